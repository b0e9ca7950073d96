/*
 * Turns an incoming SMS broadcast into spoken text by starting the SpeachNum service. onReceive
 * loads preferences into the fields, then passes a chain of gates: the shared
 * PhoneStateBroadcastReceiver.callSpeakAllowed flag, notification policy access, the night window,
 * the headset requirement, the speak toggles and a normal ringer mode. It then joins the message
 * parts, replaces the sender with a contact name or a regrouped number, and hands the text and
 * volume to the service. Before that it writes the startSpeech preference and the SpeachNum static
 * flags that the service reads. Any exception ends handling silently.
 */
package mag.com.control.ntspeak.demo;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMSReceiver extends BroadcastReceiver {


    private Context appContext;
    boolean smsSpeak = true;
    boolean smsOnlyHeadset;
    boolean speakNumber;
    boolean speakPhone;
    boolean speakBody;
    boolean onlyHeadset = false;
    String speakStartSmsText;
    String speakStartText;
    boolean headsetStatus;
    int volumeSpeech = 6, volumeRing = 0, volumeMusic = 0;
    public static Speaker speechEngine = null;
    int hourStart = 0, minuteStart = 0, hourStop = 0, minuteStop = 0;
    boolean nightMode = false;

    /**
     * Zero-pads to two digits for the HH:mm strings in isNightTime, so 7 gives "07" and 12 stays
     * "12".
     */
    private static String twoDigits(int n) {
        return (n >= 10) ? String.valueOf(n) : "0" + String.valueOf(n);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The shared flag is cleared on entry, so this receiver handles no further broadcast
            // until the flag is true again.
            if (PhoneStateBroadcastReceiver.callSpeakAllowed) {
                PhoneStateBroadcastReceiver.callSpeakAllowed = false;
                // Settings must be loaded before any gate below reads the fields.
                loadAllSettings(context);
                appContext = context;

                // On API 23 and later, the message is not spoken without notification policy
                // access, or if the check itself throws.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    try {

                        NotificationManager n = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (!n.isNotificationPolicyAccessGranted())
                            return;
                    } catch (Exception ignored) {
                        return;
                    }
                }


                // Collects the reasons not to speak: the night window when night mode is on, and
                // either the smsSpeak or the speakPhone toggle being off.
                boolean smsNotSpeak = false;

                if (nightMode && isNightTime()) smsNotSpeak = true; // ночное время
                // When the headset-only option, or the SMS one, is on and no wired or Bluetooth
                // headset is found, the message is dropped silently.
                if (onlyHeadset | smsOnlyHeadset) {
                    if (!isHeadsetConnected(appContext)) {

                        return;
                    }
                }
                if (!smsSpeak) smsNotSpeak = true;
                if (!speakPhone) smsNotSpeak = true;


                if (!smsNotSpeak) {

                    // Only the SMS_RECEIVED action is handled, compared ignoring case; any other
                    // intent falls through without effect.
                    if ((intent != null) && (intent.getAction() != null)
                            && ("android.provider.Telephony.SMS_RECEIVED".compareToIgnoreCase(intent.getAction()) == 0)) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) {
                            // Each entry of the pdus extra is one raw part, and a long message
                            // arrives as several. A missing pdus extra throws, and the outer catch
                            // swallows it.
                            Object[] pduArray = (Object[]) extras.get("pdus");
                            SmsMessage[] messages = new SmsMessage[pduArray.length];
                            for (int i = 0; i < pduArray.length; i++) {
                                messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                            }

                            // The sender comes from the first part only, while the body joins
                            // every part in arrival order.
                            String sender = messages[0].getDisplayOriginatingAddress();
                            StringBuilder bodyText = new StringBuilder();
                            for (int i = 0; i < messages.length; i++) {
                                bodyText.append(messages[i].getMessageBody());
                            }
                            String body = bodyText.toString();
                            boolean usePhoneInfo = false;
                            ContactInfo info = null;

                            // Only senders longer than 9 characters get a contact lookup and
                            // regrouping. "+79161234567" (12 characters) qualifies, while a short
                            // code such as "900" is spoken as received.
                            if (sender.length() > 9) {
                                try {
                                    info = new ContactInfo();
                                    info.lookupContact(appContext, sender);
                                    sender = formatPhoneNumber(appContext, sender);
                                    usePhoneInfo = true;
                                } catch (Exception e) {

                                    // If the lookup throws, the number is still regrouped, but
                                    // usePhoneInfo stays false so no name is used.
                                    try {
                                        sender = formatPhoneNumber(appContext, sender);
                                    } catch (Exception ignored) {
                                    }
                                }
                            }


                            if (usePhoneInfo) {
                                // If the lookup leaves nameLines as a single space, the regrouped
                                // number is kept instead of a name.
                                if (!info.nameLines.equals(" ")) sender = info.nameLines;
                            }
                            String strnum = "", strBody = "";
                            // Re-reads the number and body toggles just before the text is built.
                            loadSpeakSettings(context);
                            if (speakNumber) strnum = context.getString(R.string.speak15) + sender;
                            if (speakBody) strBody = body;

                            // With both toggles on, the text is the SMS start phrase, then the
                            // speak15 string plus the sender, then ".  " and the body. With both
                            // toggles off, only the start phrase and ".  " remain.
                            String speachtext = speakStartSmsText + strnum + ".  " + strBody;

                            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                            // Speech starts only in normal ringer mode, so a phone set to silent
                            // or vibrate gets no spoken SMS.
                            int ringerMode = audioManager.getRingerMode();

                            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                                try {
                                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH)
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                } catch (Exception ignored) {
                                }
                                if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                                    // The startSpeech preference written here is what makes the
                                    // service call speak, and the service clears it again before
                                    // speaking.
                                    markSpeechStarted(appContext);
                                    Intent intSpeach = new Intent(appContext, SpeachNum.class);
                                    intSpeach.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intSpeach.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    // These extra keys must match the ones read in
                                    // SpeachNum.onStartCommand.
                                    intSpeach.putExtra("Speachtext", speachtext); // передача текста на обработку
                                    intSpeach.putExtra("Volumtext", volumeSpeech); // передача вольюма
                                    // speakPending marks the start as an SMS, so SpeachNum shows
                                    // its overlay only when SMS display is enabled. Setting
                                    // speakFinished to false makes the speech thread end with a
                                    // restart rather than the ringtone.
                                    SpeachNum.speakFinished = false;
                                    SpeachNum.speakPending = true;
                                    appContext.startService(intSpeach);
                                } else {
                                    if (RestartHelper.running) new RestartHelper(appContext, 800, AudioManager.RINGER_MODE_VIBRATE);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the second character is not a letter, a leading 8 becomes +7 and the digits are split
     * 2-3-3-2-rest. For "89161234567" this gives "+7(916)123-45-67", and the brackets and dashes
     * are then turned into ". ", giving "+7. 916. 123. 45. 67". A string too short for the fixed
     * offsets throws, and the number comes back with only the prefix change already made.
     */
    private String formatPhoneNumber(Context context, String number) {

        try {
            if ((!Character.isLetter(number.charAt(1))) && !number.equals("")) {// проверка перыми симфолами строки
                number = number.replaceAll("^8", "+7");
                int leng = number.length();
                String strnum = number.substring(0, 2);
                // Each group is appended once, when i reaches 3, 6, 8 or 10; the length decides
                // which of those steps are reached.
                for (int i = 3; i < leng; i++) {
                    if (i == 3) strnum = strnum + "(" + number.substring(2, 5) + ")";
                    if (i == 6) strnum = strnum + number.substring(5, 8);
                    if (i == 8) strnum = strnum + "-" + number.substring(8, 10);
                    if (i == 10) strnum = strnum + "-" + number.substring(10);
                }
                number = strnum.replaceAll("[-]", ". ").replaceAll("[(]", ". ")
                        .replaceAll("[)]", ". ");
            }
        } catch (Exception e) {

        }
        return number;


    }

    /**
     * Checks whether the current time of day falls inside the quiet window; all three values parse
     * to the same epoch day, so only hours and minutes count. Example: start 22:00, stop 07:00,
     * now 23:15 gives startTime true and stopTime false; start is later than stop, so the OR
     * applies and the result is true. With the default 00:00 to 00:00, neither case holds and
     * night mode never triggers. A parse failure also returns false.
     */
    @SuppressLint("SimpleDateFormat")
    private boolean isNightTime() {

        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            Date dateStart = format.parse(twoDigits(hourStart) + ":" + twoDigits(minuteStart));
            Date dateStop = format.parse(twoDigits(hourStop) + ":" + twoDigits(minuteStop));
            Time time = new Time();
            time.setToNow();
            Date d3 = format.parse(twoDigits(time.hour) + ":" + twoDigits(time.minute));
            boolean startTime = false;
            boolean stopTime = false;
            // Both bounds are strict. A window whose start is later than its stop (22:00 to
            // 07:00) wraps past midnight: it holds after the start or before the stop.
            if (dateStart.compareTo(d3) == -1) startTime = true;
            if (dateStop.compareTo(d3) == 1) stopTime = true;

            return dateStart.compareTo(dateStop) == 1 ? startTime | stopTime : startTime & stopTime;
        } catch (ParseException ignored) {
            return false;
        }
    }

    /**
     * A wired headset counts, and so does a connected Bluetooth headset profile; Bluetooth is
     * checked only when an adapter exists and is enabled.
     */
    private static boolean isHeadsetConnected(Context context) {
        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Устаревший способ
        boolean b = audioManager.isWiredHeadsetOn();


        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Новый способ
        // Проверяем, готов ли к работе Bluetooth-адаптер
        // и подключена ли к нему какая-нибудь гарнитура.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            int headsetState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            b = b | (headsetState == BluetoothProfile.STATE_CONNECTED);
        }
        return b;
    }

    /**
     * Reads the same smsnumber and smsbody keys with the same defaults as loadAllSettings, plus
     * the speak_start phrase.
     */
    private void loadSpeakSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        speakStartText = prefs.getString("speak_start", context.getString(R.string.speak13));
        speakNumber = prefs.getBoolean("smsnumber", true);
        speakBody = prefs.getBoolean("smsbody", true);

    }

    /**
     * Every key has a default, so a fresh install speaks SMS with number and body at volume 6,
     * with night mode off and no headset requirement.
     */
    private void loadAllSettings(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        speakStartSmsText = prefs.getString("speak_startSMS", context.getString(R.string.speak16));
        smsSpeak = prefs.getBoolean("smsSpeak", true);
        volumeSpeech = prefs.getInt("volumSpeech", 6);
        volumeRing = prefs.getInt("volRing", 6);
        volumeMusic = prefs.getInt("volumMusic", 6);
        speakNumber = prefs.getBoolean("smsnumber", true);
        speakBody = prefs.getBoolean("smsbody", true);
        speakPhone = prefs.getBoolean("speakPhone", true);
        hourStart = prefs.getInt("hourstart", 0);
        minuteStart = prefs.getInt("minutestart", 0);
        hourStop = prefs.getInt("hourstop", 0);
        minuteStop = prefs.getInt("minutestop", 0);
        nightMode = prefs.getBoolean("night", false);
        smsOnlyHeadset = prefs.getBoolean("smsonlyhead", false);
        headsetStatus = prefs.getBoolean("headset_status", false);
        onlyHeadset = prefs.getBoolean("onlyHeadset", false);
    }

    /**
     * commit writes the preference synchronously, before startService is called.
     */
    protected void markSpeechStarted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("startSpeech", true);
        editor.commit();
    }

}
