/*
 * Edits a daily time window and a night-mode flag, stored in the default shared preferences under
 * hourstart, minutestart, hourstop, minutestop and night. onCreateView loads the stored values
 * into fields and displays them as HH:MM. The two time pickers update the fields and labels as the
 * user picks, but nothing is stored until the save button calls saveTimer, which reads the
 * checkbox and commits all five values together.
 */
package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import mag.com.control.ntspeak.demo.R;

public class SettingTimerFragment extends Fragment implements View.OnClickListener{

    private boolean nightMode = false;


    private int startHour;
    private int startMinute;
    private int stopHour;
    private int stopMinute;
    public View rootView;

    /**
     * Pads 0–9 with a leading zero for the label: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int n) {
        return (n < 10) ? ("0" + String.valueOf(n)) : String
                .valueOf(n);
    }

/**
 * With nothing stored, both times show as 00:00 and night mode is off.
 */
private void loadSettings(){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

     this.startHour = prefs.getInt("hourstart",  0);
     this.startMinute = prefs.getInt("minutestart",  0);
    this.stopHour = prefs.getInt("hourstop",   0);
    this.stopMinute = prefs.getInt("minutestop",   0);
    this.nightMode = prefs.getBoolean("night",   false);
}
    /**
     * The checkbox is read only here, so toggling it without pressing save leaves the stored flag
     * unchanged.
     */
    public void saveTimer() {


        this.nightMode= ((CheckBox) rootView.findViewById(R.id.checkBoxnight)).isChecked();
        persistSettings();
    }

    /**
     * Writes the picked time into the fields that persistSettings later stores. For example,
     * picking 9:05 sets startHour 9 and startMinute 5 and shows "09:05".
     */
    private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int min) {
            startHour = hour;
            startMinute = min;
            ((TextView ) rootView.findViewById(R.id.textstartime)).setText( twoDigits(startHour) + ":" + twoDigits(startMinute));

        }

    };

    /**
     * Works like the start listener but fills stopHour and stopMinute and updates the stop label.
     */
    private TimePickerDialog.OnTimeSetListener stopTimeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker timePicker, int hour, int min) {
            stopHour = hour;
            stopMinute = min;
            ((TextView) rootView.findViewById(R.id.TextstopTime)).setText( twoDigits(stopHour) + ":" + twoDigits(stopMinute));
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView= inflater.inflate(R.layout.settingmain_timer, container, false);
        loadSettings();

        ((CheckBox) rootView.findViewById(R.id.checkBoxnight)).setChecked(this.nightMode);

        ((TextView) rootView.findViewById(R.id.TextstopTime)).setText(
                twoDigits(stopHour) + ":"
                        + twoDigits(stopMinute));
        ((TextView)rootView.findViewById(R.id.textstartime)).setText(
                twoDigits(startHour) + ":"
                        + twoDigits(startMinute));
        ((Button) rootView.findViewById(R.id.btnstarttime)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnstop)).setOnClickListener(this);
        ((Button) rootView.findViewById(R.id.btnsavetime)).setOnClickListener(this);


        return rootView;


    }


    public void showStartTimePicker() {
        // Opens on the current field values in 24-hour mode (the final true), so reopening shows
        // the last pick even if it has not been saved yet.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),R.style.TimePicker, startTimeListener, startHour,
                startMinute, true);
        dialog.setTitle("начало периода");
        dialog.show();

    }
    public void showStopTimePicker() {
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),R.style.TimePicker, stopTimeListener, stopHour,
                stopMinute, true);
        dialog.setTitle("конец периода");
        dialog.show();

    }


    /**
     * Writes all five values in one synchronous commit.
     */
    protected void persistSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("hourstart",  this.startHour);
        editor.putInt("minutestart",  this.startMinute);
        editor.putInt("hourstop",  this.stopHour);
        editor.putInt("minutestop",  this.stopMinute);
        editor.putBoolean("night", this.nightMode);


        editor.commit();
    }

    @Override
    public void onClick(View v) {

        // Each button id matches at most one of these independent checks.
        if(v.getId()==R.id.btnstop) {
            showStopTimePicker();
        }

        if(v.getId()==R.id.btnstarttime) {
            showStartTimePicker();
        }
        if(v.getId()==R.id.btnsavetime) {
            saveTimer();
        }

    }


}
