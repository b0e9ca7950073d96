/*
 * Settings page that mirrors five preferences into its checkboxes and repeat radios: defRing,
 * chSMS, onlyHeadset, chInCall and the repeat count repitSpeak. It loads the values in onStart and
 * onResume and writes them back in onPause and onStop, so changes are stored whenever the fragment
 * leaves the screen, including when MainActivity replaces it. onlyHeadset is the same key that
 * MainActivity's drawer switch writes.
 */
package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import mag.com.control.ntspeak.demo.R;

public class SettingFragment extends Fragment implements View.OnClickListener

{
    public View rootView;

	/**
	 * Values other than 1, 2 or 3 check no radio and leave the group as it was.
	 */
	private void selectRepeatRadio(int arg)
	{
		if (arg==1)
			((RadioButton)rootView.findViewById(R.id.radioRepit1)).setChecked(true);
		if (arg==2)
			((RadioButton)rootView.findViewById(R.id.radioRepit2)).setChecked(true);
		if (arg==3)
			((RadioButton)rootView.findViewById(R.id.radioRepit3)).setChecked(true);
	}

	/**
	 * Returns the count of the first checked radio in order 1, 2, 3, or 0 when none is checked,
	 * and that 0 is then stored as repitSpeak.
	 */
	private int getRepeatCount()
	{
		boolean c1=((RadioButton)rootView.findViewById(R.id.radioRepit1)).isChecked();
		boolean c2=((RadioButton)rootView.findViewById(R.id.radioRepit2)).isChecked();
		boolean c3=((RadioButton)rootView.findViewById(R.id.radioRepit3)).isChecked();
		return c1?1:c2?2:c3?3:0;
	}

	/**
	 * Does nothing when the view has no defring checkbox. Any exception in reading or setting the
	 * views is printed and dropped.
	 */
	private void loadSettings()
    {
		try
		{
			CheckBox defRingBox=(CheckBox)rootView.findViewById(R.id.checkBoxdefring);
			if (defRingBox!= null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				boolean ring=prefs.getBoolean("defRing",false);
				defRingBox.setChecked(ring);
				boolean chsms=prefs.getBoolean("chSMS",true);
				((CheckBox)rootView.findViewById(R.id.checkBoxSMS)).setChecked(chsms);
				boolean head=prefs.getBoolean("onlyHeadset",false);
				((CheckBox)rootView.findViewById(R.id.checkBoxonlyHead)).setChecked(head);
				boolean incall=prefs.getBoolean("chInCall",true);
				((CheckBox)rootView.findViewById(R.id.checkBoxInCall)).setChecked(incall);
				// Defaults to one repeat when nothing is stored.
				int repitcount=prefs.getInt("repitSpeak",1);
				selectRepeatRadio(repitcount);
			}
		}catch(Exception ee){ee.printStackTrace();}
    }

	/**
	 * All five values go into one editor and are written with one synchronous commit.
	 */
	protected void saveSettings()
	{
		try {
			CheckBox defRingBox = (CheckBox) rootView.findViewById(R.id.checkBoxdefring);
			if (defRingBox != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = prefs.edit();
				boolean checked = defRingBox.isChecked();
				editor.putBoolean("defRing", checked);
				checked = ((CheckBox) rootView.findViewById(R.id.checkBoxonlyHead)).isChecked();
				editor.putBoolean("onlyHeadset", checked);
				checked = ((CheckBox) rootView.findViewById(R.id.checkBoxSMS)).isChecked();
				editor.putBoolean("chSMS", checked);
				checked = ((CheckBox) rootView.findViewById(R.id.checkBoxInCall)).isChecked();
				editor.putBoolean("chInCall", checked);
				int repitcount = getRepeatCount();
				editor.putInt("repitSpeak", repitcount);
				editor.commit();
			}
		}catch(Exception ee){ee.printStackTrace();}
	}

	/**
	 * Only the btposic button is handled here; it starts WinPosicTest as a separate activity.
	 */
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btposic)
		{
			Intent intent = new Intent();
			intent.setClass(getActivity(), WinPosicTest.class);
			startActivity(intent);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.settingmain, container, false);
		Button btnp = (Button)rootView.findViewById(R.id.btposic);
		btnp.setOnClickListener(this);
	    return rootView;
    }

	@Override
	public void onPause()
	{
		saveSettings();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		loadSettings();
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		loadSettings();

	}

	@Override
	public void onStop()
	{
		saveSettings();
		super.onStop();
	}


}
