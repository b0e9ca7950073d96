/*
 * Edits the SMS speech settings: a start phrase, plus switches for speaking the sender number,
 * speaking the body, and whether SMS are spoken at all. All of these are held in the default
 * SharedPreferences. onCreateView inflates the layout into rootView, onStart copies the stored
 * values into the widgets, and onStop writes the widgets back, so edits are stored only when the
 * fragment stops. Ticking the speak box swaps the icon at once.
 */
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

public class SpeakSMSFragment extends Fragment implements View.OnClickListener {
	public View rootView;
	/**
	 * Every missing key falls back to a default: the phrase to R.string.speak13 and each switch to
	 * true, so a first run shows all three boxes ticked. This method needs rootView, which
	 * onCreateView sets before onStart calls it.
	 */
	private void loadSettings() {
		SharedPreferences prefs;	
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());		
		String texto = prefs.getString("speak_startSMS", getString(R.string.speak13));
		EditText smsText = (EditText) rootView.findViewById(R.id.editTextsms);
		smsText.setText(texto);
		boolean num = prefs.getBoolean("smsnumber", true);
		CheckBox numberBox = (CheckBox) rootView.findViewById(R.id.checkBoxsmsnum);
		numberBox.setChecked(num);
		boolean body = prefs.getBoolean("smsbody", true);
		CheckBox bodyBox = (CheckBox) rootView.findViewById(R.id.checkBoxsmsbody);
		bodyBox.setChecked(body);
		boolean signal = prefs.getBoolean("smsSpeak", true);
		CheckBox speakBox = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
		speakBox.setChecked(signal);
		ImageView smsIcon = (ImageView) rootView.findViewById(R.id.imageSMS);
		if (signal)smsIcon.setImageResource(R.drawable.sms_setting);
		else smsIcon.setImageResource(R.drawable.no_speak);
	}
	/**
	 * Writes the same four keys that loadSettings reads; commit runs synchronously, so the values
	 * are stored before onStop returns.
	 */
	protected void saveSettings() {
		SharedPreferences prefs;	
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor setEdit = prefs.edit();
		EditText smsText = (EditText) rootView.findViewById(R.id.editTextsms);
		String texto = smsText.getText().toString();
		setEdit.putString("speak_startSMS", texto);
		CheckBox numberBox = (CheckBox) rootView.findViewById(R.id.checkBoxsmsnum);
		boolean num = numberBox.isChecked();
		setEdit.putBoolean("smsnumber", num);
		CheckBox bodyBox = (CheckBox) rootView.findViewById(R.id.checkBoxsmsbody);
		boolean body = bodyBox.isChecked();
		setEdit.putBoolean("smsbody", body);
		CheckBox speakBox = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
		boolean signal =  speakBox.isChecked();
		setEdit.putBoolean("smsSpeak", signal);
		setEdit.commit();
	}
	@Override
	public void onClick(View v) {	
		// Only the icon follows the tick here; the new state reaches the preferences later, in
		// saveSettings.
		if (v.getId() == R.id.checkSpeakSMS) {
			CheckBox speakBox = (CheckBox) rootView.findViewById(R.id.checkSpeakSMS);
			boolean signal =  speakBox.isChecked();
			ImageView smsIcon = (ImageView) rootView.findViewById(R.id.imageSMS);
			if (signal)smsIcon.setImageResource(R.drawable.sms_setting);
			else smsIcon.setImageResource(R.drawable.no_speak);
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
