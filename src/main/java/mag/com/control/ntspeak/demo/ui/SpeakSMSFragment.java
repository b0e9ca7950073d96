package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import mag.com.control.ntspeak.demo.R;

/**
 * Settings screen for spoken SMS alerts; the view state is loaded from shared preferences on start
 * and written back on stop.
 */
public class SpeakSMSFragment extends Fragment implements View.OnClickListener {
	public View rootView;
	private void loadSettings() {
		SharedPreferences getPrefs;	
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		// Every default here must match the default used wherever these keys are read elsewhere,
		// or the first run will behave differently from what this screen shows.
		String texto = getPrefs.getString("speak_startSMS", getString(R.string.speak13));
		EditText xxx = (EditText) rootView.findViewById(R.id.editTextsms);
		xxx.setText(texto);
		boolean num = getPrefs.getBoolean("smsnumber", true);
		CheckBox xxx1 = (CheckBox) rootView.findViewById(R.id.checkBoxsmsnum);
		xxx1.setChecked(num);
		boolean body = getPrefs.getBoolean("smsbody", true);
		CheckBox xxx2 = (CheckBox) rootView.findViewById(R.id.checkBoxsmsbody);
		xxx2.setChecked(body);
		boolean signal = getPrefs.getBoolean("smsSpeak", true);
		CheckBox xxx3 = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
		xxx3.setChecked(signal);
		ImageView xxx4 = (ImageView) rootView.findViewById(R.id.imageSMS);
		// The icon mirrors the speak checkbox; onClick keeps it in sync after load.
		if (signal)xxx4.setImageResource(R.drawable.sms_setting);
		else xxx4.setImageResource(R.drawable.no_speak);
	}
	/**
	 * Runs from onStop, so rootView must still be inflated; the keys written here are the same
	 * ones loadSettings reads.
	 */
	protected void saveSettings() {
		SharedPreferences getPrefs;	
		getPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor setEdit = getPrefs.edit();
		EditText xxx = (EditText) rootView.findViewById(R.id.editTextsms);
		String texto = xxx.getText().toString();
		setEdit.putString("speak_startSMS", texto);
		CheckBox xxx1 = (CheckBox) rootView.findViewById(R.id.checkBoxsmsnum);
		boolean num = xxx1.isChecked();
		setEdit.putBoolean("smsnumber", num);
		CheckBox xxx2 = (CheckBox) rootView.findViewById(R.id.checkBoxsmsbody);
		boolean body = xxx2.isChecked();
		setEdit.putBoolean("smsbody", body);
		CheckBox xxx3 = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
		boolean signal =  xxx3.isChecked();
		setEdit.putBoolean("smsSpeak", signal);
		// commit writes synchronously, so the values are on disk before the fragment stops.
		setEdit.commit();
	}
	@Override
	public void onClick(View v) {	
		// Only the speak checkbox registers this listener, but the id check keeps other views from
		// changing the icon.
		if (v.getId() == R.id.checkSpeakSMS) {
			CheckBox xxx3 = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
			boolean signal =  xxx3.isChecked();
			ImageView xxx5 = (ImageView) rootView.findViewById(R.id.imageSMS);
			if (signal)xxx5.setImageResource(R.drawable.sms_setting);
			else xxx5.setImageResource(R.drawable.no_speak);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		rootView = inflater.inflate(R.layout.setting_sms, container, false);
		CheckBox chk = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
		chk.setOnClickListener(this);
		return rootView;
	}
	@Override
	public void onStart() {
		super.onStart();
		loadSettings();	
	}
	@Override
	public void onStop() {
		super.onStop();
		saveSettings();
	}
}
