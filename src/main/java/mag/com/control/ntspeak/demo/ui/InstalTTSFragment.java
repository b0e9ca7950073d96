/*
 * Shows a page with one button that asks the installed text-to-speech engine to install its voice
 * data, and has the host activity rebuild its options menu each time the page resumes.
 */
package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import mag.com.control.ntspeak.demo.R;

/**
 * Page 4: lets the user install the text-to-speech engine's voice data.
 */
public class InstalTTSFragment extends Fragment implements View.OnClickListener {

	public View rootView;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btninstalltts) {
			Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			// The flag starts the install screen in a new task rather than inside this app's
			// stack.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(install);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.instal_tts, container, false);
		((Button) rootView.findViewById(R.id.btninstalltts)).setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Makes the activity's menu callbacks run again now that this page is showing.
		getActivity().invalidateOptionsMenu();
	}
}
