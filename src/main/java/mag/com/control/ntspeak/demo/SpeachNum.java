/*
 * Runs as a started service that shows a floating overlay and speaks a given text through Speaker
 * on a background thread. onStartCommand reads preferences and the Speachtext and Volumtext
 * extras, decides whether to show the overlay, and, when the startSpeech preference is set, clears
 * it and calls speak. The speech thread saves the music volume, raises it, quiets the ringer and
 * interruptions, and waits for Speaker to finish. It then restores everything and either plays the
 * ringtone loop or schedules a RestartHelper. Static flags such as ready, speaking,
 * interruptRequested, stopRingtone, speakPending and speakFinished are shared between the service,
 * its threads and SMSReceiver, and preferences carry startSpeech and the saved volume across
 * restarts.
 */
package mag.com.control.ntspeak.demo;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class SpeachNum extends Service {

    /**
     * The overlay view and its window manager are static so that each new overlay call can remove
     * the one shown before.
     */
    private static LayoutInflater layoutInflater;
    public static boolean headsetPlugged = false;
    private static View overlayView = null;
    private static WindowManager windowManager = null;
    private Speaker tts;

    /**
     * ready guards speak so that only one speech thread runs at a time; run sets it back to true
     * when speech ends without an early return.
     */
    public static boolean ready = true, speakPending, speakFinished;
    /**
     * Tick counter shared by the engine wait and the speech wait, and reset before each one.
     */
    static int waitTicks = 0;
    /**
     * The speech loop polls this every 100 ms; when it is set, the loop stops Speaker and clears
     * the flag.
     */
    public static boolean interruptRequested = false;
    public static boolean speaking = false;
    /**
     * RingtonePlayer polls this before each play and every 100 ms while a play is running.
     */
    public static boolean stopRingtone = false;
    private String speachtext = "";
    private int volumetext = 0;
    /**
     * Overlay position in pixels, read from intXPosition and intYPosition, with a default of 1800
     * each.
     */
    private int xview = 0, yview = 0;

    /**
     * Cleared by the speech thread before it speaks, so one service instance speaks at most once.
     */
    public boolean speakingEnabled = true;
    private static AudioManager am;
    /**
     * The value -5 means no volume has been saved; the stop handlers restore volume and modes only
     * when it differs.
     */
    public int savedMusicVolume = -5;
    private WindowManager.LayoutParams textviewparams = null;
    boolean smsEnabled, callSpeak;
    boolean defRing = false;
    private boolean startSpeach;
    /**
     * Number of times the text is spoken, from 1 to 3; it also scales the speech timeout.
     */
    private int speakReapet = 1;
    /**
     * The interruption filter in force before speech; 0 means none was captured, and the filter is
     * restored only when the value is positive.
     */
    private int interruptionFilter = 0;


    @SuppressLint("InflateParams")
    @SuppressWarnings("ClickableViewAccessibility")
    private void win_text(String t) {

        // Without overlay permission on API 23 and later, no overlay is shown and speaking is left
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Any previous overlay is removed first, so at most one is on screen.
        if (windowManager != null) {
            windowManager.removeView(overlayView);
            windowManager = null;
            overlayView = null;
        }

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        overlayView = layoutInflater.inflate(R.layout.win_tts, null);

        View lt = overlayView.findViewById(R.id.toast_layout_root);
        lt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Speaker.shutdown();

                // A long press stops speech and, if a volume was saved, restores ringer mode,
                // interruption filter, call mode and the music volume the thread recorded.
                if (savedMusicVolume != -5) {
                    try {
                        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        if (interruptionFilter > 0) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).setInterruptionFilter(interruptionFilter);
                        if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);

                        am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                        am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
                    } catch (Exception ignored) {
                    }
                }

                // Clearing the flag also keeps a thread that is still waiting for the engine from
                // starting to speak.
                if (speakingEnabled) {
                    speakingEnabled = false;
                    Speaker.shutdown();
                }
                // With startSpeech set, the next onStartCommand calls speak with whatever text it
                // receives.
                markSpeechStarted(getApplication());
                new RestartHelper(getApplication(), 800, AudioManager.RINGER_MODE_VIBRATE);

                return true;
            }
        }
        );
        try {

            // A non-focusable system window that lets touches outside pass through, shows over the
            // lock screen and turns the screen on. If adding the window fails, the error is
            // swallowed and no overlay appears.
            textviewparams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);

            textviewparams.x = this.xview;
            textviewparams.y = this.yview;

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.addView(overlayView, textviewparams);
            // Set only after addView succeeds.
            speaking = true;

        } catch (Exception ignored) {
        }
    }

    /**
     * Read on every start command. startSpeech defaults to false, so a start without it shows at
     * most the overlay and speaks nothing.
     */
    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.xview = prefs.getInt("intXPosition", 1800);
        this.yview = prefs.getInt("intYPosition", 1800);
        this.smsEnabled = prefs.getBoolean("chSMS", true);
        this.callSpeak = prefs.getBoolean("chInCall", true);
        startSpeach = prefs.getBoolean("startSpeech", false);
        defRing = prefs.getBoolean("defRing", false);
        speakReapet = prefs.getInt("repitSpeak", 1);

    }

    protected void markSpeechStarted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSpeech", true);
        editor.commit();
    }

    class SpeechThread implements Runnable {

        String str = " ";
        int volum = 6;
        Context appContext;

        /**
         * The constructor runs on the thread that calls speak, so the current ringer mode is
         * stored before the new thread silences the ringer.
         */
        public SpeechThread(Context context, String strSpeach, int volumSpeach) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            Log.i("DEBUG", "startSpeech_Thread");
            saveRingerMode(context);
            this.appContext = context.getApplicationContext();
            this.str = strSpeach;
            this.volum = volumSpeach;
        }

        private void saveRingerMode(Context context) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("ringmode", am.getRingerMode());
            editor.commit();

        }

        /**
         * def_volum lets a later start with startSpeech false restore this volume after a restart;
         * resetSpeechState sets it back to -5.
         */
        protected void saveVolume(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("def_volum", savedMusicVolume);
            editor.commit();
        }

        /**
         * On API 20 and later the ringer goes to vibrate, and below 20 it goes to silent. On API
         * 23 and later, the current interruption filter is saved and replaced by alarms only.
         * Failures are ignored.
         */
        public void silenceRinger(Context context) {

            try {
                // Для версий поддерживающих неполную тишину

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {
                        NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        interruptionFilter = n.getCurrentInterruptionFilter();
                        // Only alarms may interrupt while speaking; the SDK 23 check in SMSReceiver
                        // ensures policy access before this call. The filter that was on is given
                        // back when the speech ends or is stopped.
                        n.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);

                    } catch (Exception ignored) {
                    }
                }

                // Для версий поддерживающих полную тишину

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT_WATCH) am.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            } catch (Exception ignored) {
            }
        }

        @Override
        public void run() {

            try {
                tts = new Speaker(this.appContext);

                Log.i("DEBUG", "startSpeech_run");
                waitTicks = 0;
                // Waits for the engine in 600 ms steps. After 20 steps, about 12 seconds, it gives
                // up, shuts Speaker down and schedules a restart if RestartHelper is running.
                while (!tts.ready) {
                    try {
                        Thread.sleep(600);
                        waitTicks++;
                        if (waitTicks >= 20) // ТАЙМАУТ
                        {
                            Speaker.shutdown();
                            if (RestartHelper.running) new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
                            return;
                        }

                    } catch (InterruptedException e) {
                        // An interrupt forces a restart by marking RestartHelper as running first.
                        RestartHelper.running = true;
                        new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
                        return;
                    }
                }

                if (SpeachNum.this.speakingEnabled) {
                    SpeachNum.this.speakingEnabled = false;
                    // speakingEnabled is cleared first, so a service instance speaks at most once
                    // even if it returns here. The restart keeps the ringer mode the user chose.
                    if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                        new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_SILENT);
                        return;
                    }

                    // The music volume must be read before the requested volume is set, or the
                    // later restore would put back the speech volume.
                    SpeachNum.this.savedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                    saveVolume(appContext);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, this.volum, AudioManager.FLAG_PLAY_SOUND);

                    silenceRinger(this.appContext);

                    // With two repeats, "text" becomes "text. . text"; with three, it is spoken
                    // three times with the same separators.
                    if (speakReapet == 2) str = str + ". " + ". " + str;
                    if (speakReapet == 3) str = str + ". " + ". " + str + ". " + ". " + str;

                    SpeachNum.speaking = true;
                    Log.i("DEBUG", "run_tts.SpeakText(strnum)");
                    tts.speak(str);
                    // Call mode is set only when a wired headset was detected at start, and each
                    // exit path below sets the mode back to normal.
                    if (headsetPlugged) am.setMode(AudioManager.MODE_IN_CALL);

                    // защита от зацикливания
                    waitTicks = 0;
                    // Polls every 100 ms. The limit of speakReapet times 320 ticks is about 32
                    // seconds per repeat, so three repeats allow about 96 seconds before speech is
                    // forced to end.
                    while (!Speaker.speechDone) {
                        if (interruptRequested) {
                            Speaker.speechDone = true;
                            interruptRequested = false;
                            Speaker.shutdown();
                        }

                        try {

                            Thread.sleep(100);
                            waitTicks++;
                            // On timeout, speechDone is set so the loop ends, and the modes and
                            // volume are restored both here and after the loop.
                            if (waitTicks >= (speakReapet * 320)) {
                                Speaker.speechDone = true;
                                Speaker.shutdown();
                                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);
                                am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);

                                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                                if (RestartHelper.running) new RestartHelper(this.appContext, 3000, AudioManager.RINGER_MODE_SILENT);
                            }

                        } catch (InterruptedException e) {
                            // An interrupt restores the ringer, call mode and volume, then
                            // schedules a restart.
                            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                            if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                            Speaker.shutdown();
                            RestartHelper.running = true;
                            new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_SILENT);
                        }
                    }

                    // The normal end restores the ringer mode, interruption filter, call mode,
                    // audio focus and the saved volume before deciding between the ringtone and a
                    // restart.
                    Speaker.shutdown();
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    if (interruptionFilter > 0) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).setInterruptionFilter(interruptionFilter);
                    if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);
                    am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                    // A ringtone follows only when speakFinished is true and defRing is set;
                    // otherwise a restart is scheduled.
                    if (speakFinished) {
                        if (defRing) {

                            startRingtone(this.appContext);
                        } else {
                            new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
                        }

                    } else {
                        new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
                    }


                }
                // Every return above schedules a restart, which resets ready with the process.
                SpeachNum.ready = true;
            } catch (Exception e) {
                // Any failure resets the call mode and schedules a restart.
                am.setMode(AudioManager.MODE_NORMAL);
                new RestartHelper(this.appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
            }
            return;
        }

    }

    /**
     * Calls made while a thread is running are dropped, since ready stays false until that thread
     * sets it again.
     */
    public void speak(Context context, String str, int volum) {

        if (SpeachNum.ready) {
            SpeachNum.ready = false;
            Thread t = new Thread(new SpeechThread(this, str, volum));
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }
    }

    /**
     * Makes the same decision as onStartCommand. Because & binds tighter than |, the overlay shows
     * for a call start when callSpeak is on, or for an SMS start when smsEnabled is on. Speech
     * follows in both branches whenever startSpeech was set.
     */
    @Override public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        boolean pending = speakPending & smsEnabled; //if Messege
        if (!speakPending & callSpeak | pending) {
            win_text(" ");
            if (startSpeach) {
                resetSpeechState(this);
                this.speak(this, this.speachtext, this.volumetext);
            }

        } else {
            if (startSpeach) {

                resetSpeechState(this);
                this.speak(this, this.speachtext, this.volumetext);
            }
        }
    }

    /**
     * A null intent, as on a sticky restart, does nothing but return START_STICKY.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            loadSettings();
            am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Headset state is sampled once per start; the speech thread and the stop handlers use
            // this value.
            headsetPlugged = am.isWiredHeadsetOn();

            this.speachtext = intent.getStringExtra("Speachtext");
            this.volumetext = intent.getIntExtra("Volumtext", 0);
            //если запуск без речи
            if (!startSpeach) {
                try {
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);
                    int savedVolume = PreferenceManager.getDefaultSharedPreferences(this).getInt("def_volum", -5);
                    if (savedVolume != -5) am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_PLAY_SOUND);

                } catch (Exception ignored) {
                }
            }
            boolean pending = speakPending & smsEnabled;
            if ((!speakPending & callSpeak) | pending) {
                win_text(" ");
                if (startSpeach) {
                    // startSpeech and def_volum are cleared before speaking, so a restart that
                    // follows does not repeat the speech; the thread writes def_volum again once
                    // it saves the volume.
                    resetSpeechState(this);
                    this.speak(this, this.speachtext, this.volumetext);
                }
            } else {
                if (startSpeach) {

                    resetSpeechState(this);
                    this.speak(this, this.speachtext, this.volumetext);
                }
            }

        }
        return START_STICKY;
    }

    protected void resetSpeechState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSpeech", false);
        editor.putInt("def_volum", -5);
        editor.commit();
    }


    /**
     * Stops speech at once and restores the saved modes and volume, as the overlay long press
     * does. Unlike the long press, it does not set startSpeech, and it schedules a restart only
     * when RestartHelper is running.
     */
    public void onmclick(View view) {

        Speaker.shutdown(); // мгновенно закрыть голос
        if (savedMusicVolume != -5) {
            try {
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                if (interruptionFilter > 0) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).setInterruptionFilter(interruptionFilter);
                if (headsetPlugged) am.setMode(AudioManager.MODE_NORMAL);


                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, AudioManager.FLAG_PLAY_SOUND);
                am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN);

            } catch (Exception ignored) {
            }
        }

        if (speakingEnabled) {
            speakingEnabled = false;
            Speaker.shutdown();
        }
        if (RestartHelper.running) new RestartHelper(this, 800, AudioManager.RINGER_MODE_VIBRATE);

    }

    class RingtonePlayer implements Runnable {

        Uri soundUri;
        Ringtone ringtone;
        Context appContext;

        /**
         * A null or empty contactRingtone selects the default ringtone; otherwise the string is
         * parsed as a ringtone URI. A failure leaves ringtone null, and run then plays nothing.
         */
        public RingtonePlayer(Context context) {
            try {
                appContext = context.getApplicationContext();

                if (PhoneStateBroadcastReceiver.contactRingtone != null) {
                    if (PhoneStateBroadcastReceiver.contactRingtone.equals("")) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                        ringtone = RingtoneManager.getRingtone(context, soundUri);
                    } else {
                        soundUri = Uri.parse(PhoneStateBroadcastReceiver.contactRingtone);
                        ringtone = RingtoneManager.getRingtone(context, soundUri);
                    }

                } else {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ringtone = RingtoneManager.getRingtone(context, soundUri);
                }
            } catch (Exception ignored) {
            }
        }

        public void run() {
            try {
                if (ringtone == null) return;
                // Plays up to 50 times, waiting at most 5 seconds per play in 100 ms steps, about
                // 250 seconds in all. A play that ends sooner is started again at once.
                // stopRingtone stops the current play, and the next check ends the loop.
                for (long i = 0; i < 50; ) {


                    if (SpeachNum.stopRingtone) return;
                    ringtone.play();
                    long timer = 5000;
                    boolean ringerStatus = ringtone.isPlaying();
                    while (ringerStatus & (timer > 0)) {
                        timer = timer - 100;
                        if (!SpeachNum.stopRingtone) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            ringtone.stop();
                            break;
                        }
                        ringerStatus = ringtone.isPlaying();
                    }
                    i++;
                }
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Each call starts a new player thread.
     */
    public void startRingtone(Context context) {
        try {
            new Thread(new RingtonePlayer(context)).start();
        } catch (Exception ignored) {
        }
    }

    @Override public void onCreate() {
        super.onCreate();
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
