/*
 * Home page of MainActivity. Its buttons ask the host to open other pages by number through
 * showPage, and its speak-phone checkbox stores the speakPhone preference and shows or hides the
 * enabtd table to match. It casts getActivity() to MainActivity, so it works only when hosted
 * there.
 */
package mag.com.control.ntspeak.demo.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.Toast;

import mag.com.control.ntspeak.demo.InfoWidget;
import mag.com.control.ntspeak.demo.R;
import mag.com.control.ntspeak.demo.RestartHelper;

public class MainFragment extends Fragment implements View.OnClickListener

{
    public View rootView;


	/**
	 * Reads speakPhone, defaulting to on, into the checkbox, then sets the table's visibility from
	 * the checkbox so the two agree on first display.
	 */
	private void loadSpeakPhoneSetting()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean value = prefs.getBoolean("speakPhone",true);
		((CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone)).setChecked(value);

		boolean speakOn=((CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone)).isChecked();
		((TableLayout)rootView.findViewById(R.id.enabtd)).setVisibility(speakOn? View.VISIBLE : View.GONE);
	}

	protected void saveSpeakPhoneSetting()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();
		boolean ch = ((CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone)).isChecked();
		editor.putBoolean("speakPhone",ch);
		editor.commit();

	}

	/**
	 * Page numbers follow MainActivity.showPage: 2 SpeakCallFragment, 3 SpeakSMSFragment, 5
	 * SettingSpeakFragment, 6 SettingTimerFragment, 7 SettingFragment, 8 Frg_permission.
	 */
	@Override
	public void onClick(View v){

		switch (v.getId())
		{

			case R.id.bt_call :
				((MainActivity)getActivity()).showPage(2);
				break;
			case R.id.bt_sms:

				// Without READ_SMS granted, the permissions page opens instead of the SMS page.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) ==
						PackageManager.PERMISSION_GRANTED)
					((MainActivity)getActivity()).showPage(3);
				else
				{
					((MainActivity)getActivity()).showPage(8);
					Toast.makeText(getActivity(),R.string.grandperm,Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.bt_timer:
				((MainActivity)getActivity()).showPage(6);
				break;
			case R.id.bt_tts:
				((MainActivity)getActivity()).showPage(5);
                break;

			case R.id.bt_close :
				// Uses the same close path as MainActivity's close item, with 300 as the delay and
				// RestartHelper.running set first.
				RestartHelper.running=true;
				new RestartHelper(getActivity(),300,AudioManager.RINGER_MODE_SILENT);

				break;
			case R.id.bt_setting:
				((MainActivity)getActivity()).showPage(7);
                break;

			case R.id.checkBoxspeakPhone:
				// Saves before asking InfoWidget to update, and the table follows the new checked
				// state.
				saveSpeakPhoneSetting();
				boolean speakOn=((CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone)).isChecked();
				((TableLayout) rootView.findViewById(R.id.enabtd)).setVisibility(speakOn? View.VISIBLE:View.GONE);
				InfoWidget.updateWidgets(getActivity());
				break;

		}

	}

	/**
	 * Routes all six buttons and the checkbox to onClick, then loads the saved setting into the
	 * freshly inflated view.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_main, container, false);

		ImageButton icall=(ImageButton) rootView.findViewById(R.id.bt_call);
		ImageButton isms=(ImageButton) rootView.findViewById(R.id.bt_sms);
		ImageButton itimer=(ImageButton) rootView.findViewById(R.id.bt_timer);
		ImageButton ibsetting=(ImageButton) rootView.findViewById(R.id.bt_setting);
        ImageButton ibtts=(ImageButton) rootView.findViewById(R.id.bt_tts);
		ImageButton ibclose=(ImageButton) rootView.findViewById(R.id.bt_close);

		CheckBox speakPhoneBox=((CheckBox)rootView.findViewById(R.id.checkBoxspeakPhone));
		speakPhoneBox.setOnClickListener(this);

		icall.setOnClickListener(this);
		isms.setOnClickListener(this);
		itimer.setOnClickListener(this);
		ibsetting.setOnClickListener(this);
		ibtts.setOnClickListener(this);
		ibclose.setOnClickListener(this);


		loadSpeakPhoneSetting();
	    return rootView;
    }

	/**
	 * Invalidating the menu makes MainActivity run onCreateOptionsMenu again, which also rebinds
	 * its nav buttons.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		getActivity().invalidateOptionsMenu();

	}


}
