/*
 * Provides the text-to-speech settings screen: it shows the default TTS engine and language,
 * speaks a test phrase, opens the system TTS settings and sets the music-stream volume with a seek
 * bar. onStart reads the device volumes, sizes the seek bar, loads the saved preferences and
 * applies the saved speech volume, and onPause writes the preferences back. onResume uses a
 * main-thread handler to start a background thread that builds the Speaker after one second, and
 * to refresh the engine and language labels one second after that. Touching the seek bar copies
 * its progress into speechVolume and onto the music stream, and savePreferences persists that
 * value.
 */
package mag.com.control.ntspeak.demo.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import mag.com.control.ntspeak.demo.R;
import mag.com.control.ntspeak.demo.Speaker;

public class SettingSpeakFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener{

    public static boolean speakEnabled = true;
    public View rootView;
    boolean speakNumbers,speakContacts;
    int currentVolume,maxVolume;
    private AudioManager audioManager;
    /**
     * volatile because TtsInitializer assigns it on a worker thread while onClick reads it on the
     * UI thread, so the UI thread sees the newly built instance.
     */
    private volatile Speaker speaker = null; //объект класса для работы с TTS
    /**
     * speechVolume starts at 6, but onStart replaces it through loadPreferences before applyVolume
     * uses it.
     */
    int scoVolume=0, scoMaxVolume=0,speechVolume=6;



    /**
     * Sets the seek bar range and position, then sets STREAM_MUSIC to speechVolume with
     * FLAG_PLAY_SOUND so the new level is heard. Any exception, such as a null activity after
     * detach, is swallowed and leaves the volume unchanged.
     */
    public void applyVolume() {

        try {
            ((SeekBar) rootView.findViewById(R.id.seekBar1)).setMax(maxVolume);
            ((SeekBar) rootView.findViewById(R.id.seekBar1)).setProgress(speechVolume);
            ((AudioManager) getActivity()
                    .getSystemService(Context.AUDIO_SERVICE))
                    .setStreamVolume(AudioManager.STREAM_MUSIC, speechVolume,
                            AudioManager.FLAG_PLAY_SOUND);
        } catch (Exception ex) { }
    }

    private void loadPreferences(Context context) {
        SharedPreferences userPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Neither flag has a control on this screen, so savePreferences writes back the same
        // values that were loaded here.
        this.speakNumbers = userPreferences.getBoolean(
                "headset_tts_number", false);
        this.speakContacts = userPreferences.getBoolean(
                "headset_tts_contact", false);



            AudioManager audioManager =  (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        this.speechVolume = userPreferences.getInt("volumSpeech",audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)); //по умолчанию максимум



    }
    /**
     * Reads the package name of the default engine from the secure TTS_DEFAULT_SYNTH setting and
     * returns that package's application label. It returns "unknown" when the setting is absent,
     * "(unknown)" when the package cannot be found, and the initial " " if anything else throws.
     */
    private String getTtsEngineName() {
        String result=" ";
        try {
            String defaultTtsEngine;
            defaultTtsEngine = android.provider.Settings.Secure
                    .getString(getActivity().getContentResolver(),
                            Settings.Secure.TTS_DEFAULT_SYNTH);

            if (defaultTtsEngine == null) {
                result = "unknown";
            } else {
                PackageManager pm = getActivity().getPackageManager();
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(defaultTtsEngine, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                }
                result = (String) ((null != ai) ? pm
                        .getApplicationLabel(ai) : "(unknown)");
            }
        } catch (Exception ex) {
        }
        return result;
    }
    /**
     * commit writes synchronously on the calling thread, here the UI thread during onPause, so the
     * values are on disk before the fragment leaves the foreground.
     */
    protected void savePreferences(Context context) {

        SharedPreferences userPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = userPreferences.edit();
        editor.putBoolean("headset_tts_number", this.speakNumbers);
        editor.putBoolean("headset_tts_contact", this.speakContacts);
        editor.putInt("volumSpeech", this.speechVolume);
        editor.commit();


    }

    /**
     * maxVolume is the value that bounds the seek bar in onStart and applyVolume.
     */
    public void readVolumes(){
        AudioManager audioManager =  (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        this.currentVolume =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        this.maxVolume =  audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        this.scoVolume = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
        this.scoMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);

    }

    @Override
    public void onClick(View v) {
        // Any exception from these actions, for example no activity that handles the settings
        // intent, is swallowed, so the click has no effect.
        try {


            switch (v.getId()) {



                case R.id.btn_setting:

                    // FLAG_ACTIVITY_NEW_TASK starts the system TTS settings screen as its own
                    // task.
                    Intent settings = new Intent("com.android.settings.TTS_SETTINGS");
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(settings);
                    break;
                case R.id.btn_say_settingsp:
                    // Each test phrase also refreshes both labels, on top of the delayed refresh
                    // that onResume schedules, so the labels follow an engine change made in the
                    // system settings.
                    String ttsEngineName = getTtsEngineName();
                    EditText ed = (EditText) rootView.findViewById(R.id.text_settingsp);
                    String text = ed.getText().toString();

                    // Until the background initializer has finished, speaker is null; the
                    // exception is caught below and nothing is spoken.
                    speaker.speak(text);
                    ((TextView) rootView.findViewById(R.id.textTTS3)).setText(Speaker.languageName);

                    ((TextView) rootView.findViewById(R.id.textTTS1)).setText(ttsEngineName);

                    break;


                // Casts the host to MainActivity and asks it to show page 4.
                case R.id.btninstall:

                    ((MainActivity) getActivity()).showPage(4);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView= inflater.inflate(R.layout.setting_speak, container, false);
        Button btn_inst = (Button) rootView.findViewById(R.id.btninstall);
        Button btn_opt = (Button)  rootView.findViewById(R.id.btn_setting);
        Button btn_say = (Button) rootView.findViewById(R.id.btn_say_settingsp);
        btn_inst.setOnClickListener(this);
        btn_opt.setOnClickListener(this);
        btn_say.setOnClickListener(this);
        SeekBar sb = (SeekBar )  rootView.findViewById(R.id.seekBar1);
        // The seek bar has a touch listener and no change listener, so volume changes happen only
        // in onTouch.
        sb.setOnTouchListener(this);
        audioManager = (AudioManager) getActivity().
                getSystemService(Context.AUDIO_SERVICE);



        return rootView;
    }
    /**
     * Builds the Speaker off the UI thread, lowering only that thread's priority.
     */
    class TtsInitializer implements Runnable{
        Context context;
        public TtsInitializer(Context context) {
            this.context=context;
        }
        @Override
        public void run() {
            // Lowers the priority of the calling thread, which is the worker started in onResume,
            // in addition to its MIN_PRIORITY.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {


                // Clearing the field first means that, while a new Speaker is built, readers see
                // null instead of the previous instance.
                speaker=null;
                speaker = new Speaker(context);




            } catch (Exception e) {
            }
        }

    }

    @Override
    public void onPause() {
        // Saving on each pause keeps the last seek-bar volume when the user leaves the screen.
        savePreferences(getActivity());
        super.onPause();
    }

@Override
public void onResume(){
    super.onResume();
    getActivity().invalidateOptionsMenu();
    // The handler is created on the UI thread, so both delayed runnables run there; only the
    // Speaker construction is moved to a worker thread.
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
        @Override
        public void run() {
            // getActivity is read when the runnable fires, one second after resume.
            TtsInitializer ti = new TtsInitializer(getActivity());
            Thread t = new Thread(ti);
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

        }
    }, 1000);

    Handler handler2 = new Handler();
    handler2.postDelayed(new Runnable() {
        @Override
        public void run() {

            // Runs two seconds after resume, one second after the worker was started, and shows
            // the engine label and Speaker.languageName.
            String ttsEngineName = getTtsEngineName();
            ((TextView) rootView.findViewById(R.id.textTTS3)).setText(Speaker.languageName);
            ((TextView) rootView.findViewById(R.id.textTTS1)).setText(ttsEngineName);
        }
    }, 2000);

}
    @Override
    public void onStart() {
        super.onStart();


        // Order matters: readVolumes sets maxVolume before it bounds the seek bar, and
        // loadPreferences runs before applyVolume so the saved volume, not the default 6, is
        // applied.
        readVolumes();
        ((SeekBar)  rootView.findViewById(R.id.seekBar1)).setMax(maxVolume);
        loadPreferences(getActivity());
        applyVolume();

    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {
            case  R.id.seekBar1 :
                boolean action_down = event.getAction() == MotionEvent.ACTION_DOWN;
                boolean action_move = (event.getAction() == MotionEvent.ACTION_MOVE);
                // The volume is applied on press, drag and lift. It reads getProgress before the
                // seek bar handles this event because false is returned afterwards, so the value
                // applied on a drag can lag one step behind the thumb until the lift.
                if ((action_down)  |  (action_move ) | event.getAction() == MotionEvent.ACTION_UP) {
                    AudioManager audioManager =  (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

                    this.speechVolume = ((SeekBar)  rootView.findViewById(R.id.seekBar1)).getProgress();

                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            speechVolume, AudioManager.FLAG_PLAY_SOUND);



                }
                break;
            default:
                break;

        }
        // Returning false passes the touch on to the seek bar so its thumb moves; returning true
        // would consume the event and freeze the thumb.
        return false;
    }
}
