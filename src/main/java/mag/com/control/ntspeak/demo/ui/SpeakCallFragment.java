/*
 * Sets how incoming calls are announced. Three radio buttons choose mode 0, 1 or 2, stored under
 * rbSettingCall. Modes 1 and 2 each keep a phrase and eight spinner choices under separate keys:
 * speak_startcont and int_speakcontN for mode 1, speak_start and int_speakN for mode 2. One
 * ArrayAdapter over the shared options list backs all eight spinners, and the populate methods
 * refill that list for the current mode and reselect the stored indices. onStart restores the mode
 * and the spinners, onClick saves the phrase under the old mode before switching, onItemSelected
 * stores each spinner change at once, and onStop saves the phrase.
 */
package mag.com.control.ntspeak.demo.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import mag.com.control.ntspeak.demo.R;

public class SpeakCallFragment extends Fragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {

    public View rootView;
    private int callMode = 0; // 0-не озвучивать вх звонки, 1 - озвучивать номер телеф., 2- номер телеф и из ИнфоНомер.
    /**
     * Nine slots per mode, but the spinners map only to slots 1–8. Slot 0 is loaded and saved
     * along with the others and never set from the UI.
     */
    int[] infoSpeakIds = new int[9];
    int[] callSpeakIds =  new int[9];
    /**
     * Backing list of the shared adapter, so clearing or refilling it changes all eight spinners
     * at once.
     */
    ArrayList<String> options = new ArrayList<String>(1);
    ArrayAdapter<String> adapter =  null;

    /**
     * Stores the edit-text phrase under the key of the given mode. Mode 0 matches neither key, so
     * the commit writes nothing new.
     */
    private void saveSpeakText(int mode) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        String et = ((EditText) rootView.findViewById(R.id.editTextcell)).getText().toString();
        if (mode == 1) editor.putString( "speak_startcont", et);
        if (mode == 2) editor.putString( "speak_start", et);
        editor.commit();
    }

    /**
     * Reads the stored mode, defaulting to 1, and sets the matching radio button and image. In
     * mode 1, if either the contacts or the phone-state permission is missing, mode 2 is stored,
     * MainActivity shows page 8 with a toast and no radio button is checked; the callMode field
     * stays 1 in that branch.
     */
    private void restoreCallMode(Context context) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.callMode = prefs.getInt("rbSettingCall",1);

        switch (callMode) {
            case 0:
                ((RadioButton) rootView.findViewById(R.id.radioButton_off)).setChecked(true);
                ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.no_speak);
                ((EditText) rootView.findViewById(R.id.editTextcell)).setText("  ");
                break;
            case 1:

                int rc2 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_CONTACTS);

                int rc1 = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_PHONE_STATE);
                boolean permissionMissing = (rc1 != PackageManager.PERMISSION_GRANTED);
                 permissionMissing |= (rc2 != PackageManager.PERMISSION_GRANTED);
                if (permissionMissing) {
                    saveCallMode(context,2);
                    ((MainActivity) getActivity()).showPage(8);
                    Toast.makeText(getActivity(),R.string.grandperm,Toast.LENGTH_SHORT).show();

                } else {
                    ((RadioButton) rootView.findViewById(R.id.radioButton_inCall)).setChecked(true);
                    ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.phone_setting);
                }
                break;
            case 2:
                ((RadioButton) rootView.findViewById(R.id.radioButton_Infonum)).setChecked(true);
                ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.infonum);
                break;
        }
    }


    /**
     * Loads the mode-1 phrase, defaulting to R.string.speak2, and all nine stored spinner indices.
     */
    private void loadInCallSpeech(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String et = prefs.getString("speak_startcont",getString(R.string.speak2));
        ((EditText) rootView.findViewById(R.id.editTextcell)).setText(et);

        for (int i=0; i<9; i++) {
            callSpeakIds[i] =  prefs.getInt("int_speakcont" + String.valueOf(i),0);
        }
    }

    private void loadInfoSpeech() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String et = prefs.getString("speak_start",getString(R.string.speak2));
        ((EditText) rootView.findViewById(R.id.editTextcell)).setText(et);

        for (int i=0; i<9; i++) {
            infoSpeakIds[i] =  prefs.getInt("int_speak" + String.valueOf(i),0);
        }


    }

    /**
     * Order: the shared adapter is attached, options is emptied, the stored text and indices are
     * loaded, and then seven entries are added, so valid indices are 0–6. Each spinner is found by
     * building its resource name, so i = 3 looks up "spin3".
     */
    private void populateInCallSpinners() {


        bindSpinnerAdapters();
        options.clear();
        loadInCallSpeech();
        options.add( getString(R.string.speak3));
        options.add( getString(R.string.speak4));
        options.add(getString(R.string.speak9));
        options.add(getString(R.string.speak10));
        options.add(getString(R.string.speak11));
        options.add(getString(R.string.speak12));
        options.add(getString(R.string.speak48));

        for (int i=1; i<9; i++) {  //цикл по спиннерам, захват и присвоение подготовленных данных для отображения

            int rid = getResources().getIdentifier("spin"+String.valueOf(i), "id", getActivity().getPackageName());

            Spinner spinner = (Spinner) rootView.findViewById(rid);
            spinner.setAdapter(adapter);
            spinner.setSelection(callSpeakIds[i]);
            spinner.setOnItemSelectedListener(this);
            spinner.clearFocus();
        }
    }

    /**
     * Attaches the shared adapter to spinners spin1 to spin8 without changing their selection or
     * listener.
     */
    private void bindSpinnerAdapters() {
        for (int i=1; i<9; i++) {  //цикл по спиннерам, захват и присвоение подготовленных данных для отображения
            int rid = getResources().getIdentifier("spin" + String.valueOf(i), "id", getActivity().getPackageName());
            Spinner spinner = (Spinner) rootView.findViewById(rid);
            spinner.setAdapter(adapter);
        }
    }

    /**
     * Fills ten entries, so valid indices are 0–9. The lists differ by position: speak9 is index 2
     * in mode 1 but index 6 here, which is why each mode keeps its own index array and key family.
     */
    private void populateInfoSpinners() {


        bindSpinnerAdapters();
        options.clear();
        loadInfoSpeech();
        options.add( getString(R.string.speak3));
        options.add( getString(R.string.speak4));
        options.add( getString(R.string.speak5));
        options.add(getString(R.string.speak6));
        options.add(getString(R.string.speak7));
        options.add(getString(R.string.speak8));

        options.add(getString(R.string.speak9));
        options.add(getString(R.string.speak10));
        options.add( getString(R.string.speak11));
        options.add(getString(R.string.speak12));


        for (int i=1; i<9; i++) {  //цикл по спиннерам, захват и присвоение подготовленных данных для отображения

            int rid = getResources().getIdentifier("spin"+String.valueOf(i), "id", getActivity().getPackageName());

            Spinner spinner = (Spinner) rootView.findViewById(rid);
            spinner.setAdapter(adapter);
            spinner.setSelection(infoSpeakIds[i]);
            spinner.setOnItemSelectedListener(this);
        }


    }

    /**
     * Rewrites the phrase and all nine mode-1 indices after each spinner change.
     */
    protected void saveInCallSpeech() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        String et = ((EditText) rootView.findViewById(R.id.editTextcell)).getText().toString();
        editor.putString("speak_startcont",et);
        for (int i=0; i<9; i++) {
            editor.putInt("int_speakcont" + String.valueOf(i),callSpeakIds[i]);
        }
        editor.commit();


    }
    /**
     * Writes the same mode number under two keys: rbSettingCall, which restoreCallMode reads, and
     * speeakEnabl.
     */
    protected void saveCallMode(Context context,int callmode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rbSettingCall",callmode);

        editor.putInt("speeakEnabl",callmode);
        editor.commit();
    }
    /**
     * Existence check only: a NameNotFoundException means not installed.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }



    protected void saveInfoSpeech() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        String et = ((EditText) rootView.findViewById(R.id.editTextcell)).getText().toString();
        editor.putString("speak_start",et);
        for (int i=0; i<9; i++) {
            editor.putInt("int_speak" + String.valueOf(i),infoSpeakIds[i]);
        }
        editor.commit();


    }

    @Override
    public void onClick(View v) {


        // Saves the phrase under the mode being left, before callMode changes, so edits go to the
        // mode they were made in.
        saveSpeakText(callMode);
        switch (v.getId()) {
            case R.id.radioButton_off :  //отключить

                ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.no_speak);
                ((EditText) rootView.findViewById(R.id.editTextcell)).setText(" ");
                this.saveCallMode(getActivity(),0);
                callMode = 0;

                options.clear();
                bindSpinnerAdapters();
                break;
            case R.id.radioButton_inCall :  //озвучка номера


                    ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.phone_setting);
                    this.saveCallMode(getActivity(),1);
                    callMode = 1;
                    options.clear();
                    bindSpinnerAdapters();
                populateInCallSpinners() ;
                break;

            case R.id.radioButton_Infonum :  //плюс инфо номер

                // The single & runs both lookups. When neither package is present, the store page
                // is opened and callMode is left unchanged; if no activity can handle that intent,
                // a toast is shown instead.
                if ((!isPackageInstalled("mag.com.infotel")) &(!isPackageInstalled("mag.com.infotel.trial"))  )
                {
                    try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=mag.com.infotel"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);}

                    catch (Exception ex) { Toast.makeText(getActivity(),"Установите Инфо номер!",Toast.LENGTH_LONG).show();};
                } else {
                    ((ImageView) rootView.findViewById(R.id.imageCallSelect)).setImageResource(R.drawable.infonum);
                    this.saveCallMode(getActivity(),2);
                    callMode = 2;
                    options.clear();
                    bindSpinnerAdapters();
                    populateInfoSpinners() ;
                }
                break;
        }
        // Re-reads the stored mode to set the radio button and image. After the store redirect
        // this re-checks the previous mode's button, and for mode 1 it repeats the permission
        // check.
        restoreCallMode(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.setting_call, container, false);


        RadioButton btnoff = (RadioButton) rootView.findViewById(R.id.radioButton_off);

        RadioButton btnInfcall = (RadioButton) rootView.findViewById(R.id.radioButton_inCall);
        RadioButton btninfo = (RadioButton) rootView.findViewById(R.id.radioButton_Infonum);
        btnoff.setOnClickListener(this);
        btnInfcall.setOnClickListener(this);
        btninfo.setOnClickListener(this);

        // Clearing an old adapter also empties options, because the adapter wraps that same list;
        // the new adapter is built over options and shared by every spinner.
        if (adapter !=null) adapter.clear();
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.myspinner_item, options);
        adapter.setDropDownViewResource(R.layout.my_spiner);


       return rootView;
    }

    /**
     * Copies the selected position into slot 1–8 of the current mode's array and saves that whole
     * mode. In mode 0 selections are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        int rid = adapterView.getId();

        if (callMode==1) {

            switch (rid) {
                case R.id.spin1:
                    this.callSpeakIds[1] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin2:
                    this.callSpeakIds[2] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin3:
                    this.callSpeakIds[3] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin4:
                    this.callSpeakIds[4] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin5:
                    this.callSpeakIds[5] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin6:
                    this.callSpeakIds[6] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin7:
                    this.callSpeakIds[7] = i;
                    this.saveInCallSpeech();
                    break;
                case R.id.spin8:
                    this.callSpeakIds[8] = i;
                    this.saveInCallSpeech();
                    break;

            }
        }

        if (callMode==2) {
                switch (rid) {
                    case R.id.spin1:
                        this.infoSpeakIds[1] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin2:
                        this.infoSpeakIds[2] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin3:
                        this.infoSpeakIds[3] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin4:
                        this.infoSpeakIds[4] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin5:
                        this.infoSpeakIds[5] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin6:
                        this.infoSpeakIds[6] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin7:
                        this.infoSpeakIds[7] = i;
                        this.saveInfoSpeech();
                        break;
                    case R.id.spin8:
                        this.infoSpeakIds[8] = i;
                        this.saveInfoSpeech();
                        break;

                }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
@Override
    public void onResume() {
        super.onResume();
        // Asks the activity to rebuild its options menu for this page.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Empties the shared list so mode 0 shows empty spinners; modes 1 and 2 refill it below
        // after restoreCallMode has set callMode.
        options.clear();
        restoreCallMode(getActivity());
        if (callMode==1)
            {
                populateInCallSpinners();
            }

        if (callMode==2)
        {

            populateInfoSpinners();
        }


    }

    @Override
    public void onStop() {
        // Saves the phrase under the current mode, then clears the adapter, which also empties
        // options. System.gc only requests a collection.
        this.saveSpeakText(callMode);
        if (adapter !=null)
        adapter.clear();
        super.onStop();
        System.gc();

    }

}
