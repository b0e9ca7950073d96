/*
 * Robolectric tests that follow a call, an InfoNumber request or an SMS from its broadcast to
 * spoken text: the app's receivers start SpeachNum with the text under "Speachtext", and
 * runService builds that service, waits for Speaker's engine and reports its start-up so the text
 * is spoken. Every test starts in phoneWithGrantsAndContacts, which grants permissions, sets the
 * priority interruption filter and music volume 4, and resets the static flags that the receivers,
 * SpeachNum and Speaker share. Tests that send several broadcasts call newProcess between them for
 * the same reason. Checks then compare ringer mode, interruption filter and music volume while the
 * engine speaks with their values after finishSpeech.
 */
package mag.com.control.ntspeak.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import mag.com.control.ntspeak.demo.ui.MainActivity;
import standin.ContactsStandInProvider;

/**
 * Issue 4: calls, InfoNumber calls and SMS, from the broadcast the phone sends through the
 * manifest's receivers to the SpeachNum service, Speaker and the overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {

    /**
     * The receivers' spoken form of ANNA: a leading space, then "+7" and groups of 3, 3, 2 and 2
     * digits joined by ". ".
     */
    private static final String ANNA = "+79161234567";
    private static final String ANNA_SPOKEN = " +7. 916. 123. 45. 67";

    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;
    /**
     * Set only by runService; overlay() reads this service's window manager, so it needs
     * runService first.
     */
    private SpeachNum service;
    private NotificationManager notifications;

    @Before
    public void phoneWithGrantsAndContacts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        // Priority is the filter the tests expect back after speech; while speaking they expect
        // alarms-only.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ShadowSettings.setCanDrawOverlays(true);
        // The grouped number forms expected below, such as " 8. 903. 111. 22. 33", are checked
        // with the network country set to "ru".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("ru");
        // Contact lookups go to ContactsStandInProvider under the contacts authority, so rows from
        // addContact are what the receivers find.
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        // Volume 4 is what the tests expect music to return to once speech ends or is stopped;
        // during speech they expect the stream's maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        // Statics keep their values between tests in one JVM, so each test starts from a reset.
        newProcess();
    }

    /** The app's static state as a new process has it (RestartHelper ends the old one). */
    private static void newProcess() throws Exception {
        // Each flag gets the value a newly started process has; a value left by an earlier
        // broadcast in the same test could otherwise change what the next receiver does.
        PhoneStateBroadcastReceiver.callSpeakAllowed = true;
        RestartHelper.running = true;
        SpeachNum.ready = true;
        SpeachNum.speakPending = false;
        SpeachNum.speakFinished = false;
        SpeachNum.stopRingtone = false;
        Speaker.ready = false;
        Speaker.speechDone = false;
        // With the engine cleared, runService's wait can only succeed on the engine the new
        // service creates.
        Speaker.tts = null;
        // Both fields are private statics of SpeachNum, so reflection clears them; the null target
        // works because the fields are static.
        for (String name : new String[]{"windowManager", "overlayView"}) {
            Field field = SpeachNum.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs every task due on the main looper, so broadcasts are delivered and fragment changes
     * committed before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 200 times with 50 ms pauses, about ten seconds, then asserts once more so a
        // timeout fails as an assertion rather than passing silently.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        assertTrue(condition.call());
    }

    /**
     * Inserts a contact with one phone row; only names starting with the checked prefix also get
     * organisation, note and postal rows, which the detail checks in later tests rely on.
     */
    private void addContact(String name, String number, int type) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The contact id comes from the URI the insert returns and links every data row to this
        // contact.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, contact));
        addData(id, Phone.CONTENT_ITEM_TYPE, number, String.valueOf(type), null);
        if (!name.startsWith("Anna")) return;
        addData(id, Organization.CONTENT_ITEM_TYPE, "Acme Ltd", null, "Engineer");
        addData(id, Note.CONTENT_ITEM_TYPE, "Met at the fair", null, null);
        addData(id, StructuredPostal.CONTENT_ITEM_TYPE, "12 Main Street\nSpringfield", null, null);
    }

    /**
     * For phone rows DATA2 holds the phone type, and for organisation rows DATA4 holds the job
     * title, as ContactsContract defines those columns.
     */
    private void addData(long contactId, String mimetype, String data1, String data2, String data4) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put(ContactsContract.Data.DATA1, data1);
        row.put(ContactsContract.Data.DATA2, data2);
        row.put(ContactsContract.Data.DATA4, data4);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** Chooses the mode and the spoken parts on the call page, as the user does. */
    private void orderThroughCallPage(int mode, int... parts) {
        // Builds MainActivity, opens the call page, clicks the mode button, then sets spin1 to
        // spin4 in order; at most four parts fit, and each idle lets the page save a choice before
        // the next one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.bt_call).performClick();
        idle();
        main.findViewById(mode).performClick();
        idle();
        int[] spinners = {R.id.spin1, R.id.spin2, R.id.spin3, R.id.spin4};
        for (int i = 0; i < parts.length; i++) {
            ((Spinner) main.findViewById(spinners[i])).setSelection(parts[i]);
            idle();
        }
    }

    private void orderNumberNameOrganisationAddress() {
        // In-call mode with parts 1, 2, 3 and 6; the expected texts below put number, name,
        // organisation and address in this order.
        orderThroughCallPage(R.id.radioButton_inCall, 1, 2, 3, 6);
    }

    private Intent phoneState(String state, String number) {
        // The number rides under "incoming_number"; the result is the next service intent the
        // receivers started, or null if none was started.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra("incoming_number", number));
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private Intent ring(String number) {
        return phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
    }

    private static String spokenText(Intent started) {
        // Returns null when no service started, so a silenced event reads as null text.
        return started == null ? null : started.getStringExtra("Speachtext");
    }

    /** Runs the started service up to the engine speaking; the engine reports its start-up. */
    private ShadowTextToSpeech runService(Intent started) throws Exception {
        // Flags 0 and start id 1 stand for one ordinary start request.
        service = Robolectric.buildService(SpeachNum.class, started).create().startCommand(0, 1).get();
        // Polled rather than read once, because the engine may appear after startCommand returns.
        waitFor(() -> Speaker.tts != null);
        ShadowTextToSpeech engine = shadowOf(Speaker.tts);
        // The shadow engine never reports start-up itself, so the test calls the listener with
        // SUCCESS and then waits for text to reach the engine.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitFor(() -> engine.getLastSpokenText() != null);
        return engine;
    }

    /** The engine's onDone, then the speech thread's end. */
    private static void finishSpeech() throws Exception {
        // Runs posted callbacks, among them the utterance completion, before waiting for
        // SpeachNum.ready to come back.
        idle();
        waitFor(() -> SpeachNum.ready);
    }

    private View overlay() {
        // Looks for the toast_layout_root view among the windows the service added; null means no
        // overlay is shown.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getId() == R.id.toast_layout_root) return view;
        }
        return null;
    }

    @Test
    public void incomingCallFromAContactIsSpokenThenTheRingtonePlays() throws Exception {
        addContact("Anna Maria", ANNA, Phone.TYPE_MOBILE);
        orderNumberNameOrganisationAddress();
        // defRing asks for the default ringtone to play once speech ends.
        prefs.edit().putBoolean("defRing", true).commit();
        // The shadow player can only use a data source that has media info registered; here the
        // default ringtone gets a 3000 ms length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every new player's shadow is kept so the test can see the ringtone start after speech.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Intent started = ring(ANNA);
        // The contact's address has a newline between its lines and is expected with a single
        // space there instead, after the greeting, number, name and organisation.
        String expected = app.getString(R.string.speak1) + ". " + ANNA_SPOKEN
                + ". Anna Maria. Acme Ltd. 12 Main Street Springfield";
        assertEquals(expected, spokenText(started));
        // For a call the flag is already set when the receiver has run, before the service starts.
        assertTrue(SpeachNum.speakFinished);

        ShadowTextToSpeech engine = runService(started);
        assertEquals(expected, engine.getLastSpokenText());
        assertTrue(overlay() != null);
        // While speaking the test expects vibrate, alarms-only and music at its maximum volume.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notifications.getCurrentInterruptionFilter());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        finishSpeech();
        // After speech all three are expected back: normal ringer, priority filter and music at 4.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The ringtone player is expected to start only after speech has finished.
        waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        // Raised as the test's last step; newProcess clears it again before the next test.
        SpeachNum.stopRingtone = true;
    }

    @Test
    public void callNumbersAreGroupedOrSpokenAloneOnceTheNumberArrives() throws Exception {
        orderNumberNameOrganisationAddress();
        String start = app.getString(R.string.speak1) + ". ";
        // A ring without a number starts no service.
        assertNull(ring(null));
        // Spaces, brackets and dashes are dropped and the number grouped: "+7 (903) 111-22-33"
        // becomes " +7. 903. 111. 22. 33".
        assertEquals(start + " +7. 903. 111. 22. 33", spokenText(ring("+7 (903) 111-22-33")));
        newProcess();
        // A number that does not start with +7 is spoken as it came, without the leading space.
        assertEquals(start + "+3512345678", spokenText(ring("+3512345678")));
        newProcess();
        // An 11-digit number starting with 8 gets the same grouping with "8" in front.
        assertEquals(start + " 8. 903. 111. 22. 33", spokenText(ring("89031112233")));
        newProcess();
        // A seven-digit number is spoken unchanged.
        assertEquals(start + "1234567", spokenText(ring("1234567")));
    }

    @Test
    public void offHookShutsTheEngineDown() throws Exception {
        addContact("Anna Maria", ANNA, Phone.TYPE_MOBILE);
        orderNumberNameOrganisationAddress();
        ShadowTextToSpeech engine = runService(ring(ANNA));
        assertFalse(engine.isShutdown());

        // Going off-hook is expected to shut the engine down while it still speaks.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, ANNA);
        assertTrue(engine.isShutdown());
        finishSpeech();
        // Music volume is expected back at 4 after the engine was stopped this way.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void nightWindowSilencesCallsAndSmsOnlyWhileItHoldsTheTime() throws Exception {
        orderNumberNameOrganisationAddress();
        // Noon on the first day, local time.
        setLocalTime(12 * 60);
        // A window from 11:00 to 13:00 holds noon, so both a call and an SMS are expected to stay
        // silent.
        prefs.edit().putBoolean("night", true).putInt("hourstart", 11).putInt("minutestart", 0)
                .putInt("hourstop", 13).putInt("minutestop", 0).commit();
        assertNull(ring(ANNA));
        newProcess();
        assertNull(receiveSms(ANNA, "Hello"));

        newProcess();
        // Moving the window to 13:00–14:00 leaves noon outside it, so the call is spoken again.
        prefs.edit().putInt("hourstart", 13).putInt("hourstop", 14).commit();
        assertEquals(app.getString(R.string.speak1) + ". " + ANNA_SPOKEN, spokenText(ring(ANNA)));

        // a window over midnight, 22:00 to 07:00, on the next day
        prefs.edit().putInt("hourstart", 22).putInt("hourstop", 7).commit();
        // 02:00 on the second day falls inside a 22:00–07:00 window that runs past midnight.
        setLocalTime(24 * 60 + 2 * 60);
        newProcess();
        assertNull(ring(ANNA));
        newProcess();
        assertNull(receiveSms(ANNA, "Hello"));
        // Noon on the second day lies outside that window.
        setLocalTime(24 * 60 + 12 * 60);
        newProcess();
        assertEquals(app.getString(R.string.speak1) + ". " + ANNA_SPOKEN, spokenText(ring(ANNA)));
        // 23:30 lies inside the window again, before midnight.
        setLocalTime(24 * 60 + 23 * 60 + 30);
        newProcess();
        assertNull(ring(ANNA));
    }

    /** Sets the clock to a local time, in minutes from the first midnight. */
    private static void setLocalTime(long minutes) {
        // Worked example: 26 * 60 minutes gives 93 600 000 ms of local time, 02:00 on the second
        // day.
        long local = minutes * 60_000L;
        // Subtracting the zone offset makes the wall clock show the wanted local time; in a zone
        // three hours ahead the clock is set to 82 800 000 ms UTC, which reads 02:00 locally.
        SystemClock.setCurrentTimeMillis(local - TimeZone.getDefault().getOffset(local));
    }

    @Test
    public void headsetOnlyAndSpeakOffSwitchesStopCallsAndSms() throws Exception {
        orderNumberNameOrganisationAddress();
        // With onlyHeadset on, both calls and SMS are expected to stay silent until a wired
        // headset is reported.
        prefs.edit().putBoolean("onlyHeadset", true).commit();
        assertNull(ring(ANNA));
        newProcess();
        assertNull(receiveSms(ANNA, "Hello"));
        newProcess();
        audio.setWiredHeadsetOn(true);
        assertEquals(app.getString(R.string.speak1) + ". " + ANNA_SPOKEN, spokenText(ring(ANNA)));

        newProcess();
        // speakPhone off is expected to silence calls and SMS even with the headset still on.
        prefs.edit().putBoolean("speakPhone", false).commit();
        assertNull(ring(ANNA));
        newProcess();
        assertNull(receiveSms(ANNA, "Hello"));
    }

    @Test
    public void infoNumberCallIsSpokenInTheOrderSetOnTheCallPage() throws Exception {
        PackageInfo infoNumber = new PackageInfo();
        infoNumber.packageName = "mag.com.infotel";
        // The InfoNumber package must be installed before its mode can be chosen on the call page.
        shadowOf(app.getPackageManager()).installPackage(infoNumber);
        // Mode InfoNumber with parts 6, 4, 5 and 1; the expected text below shows the order they
        // give.
        orderThroughCallPage(R.id.radioButton_Infonum, 6, 4, 5, 1);

        app.sendBroadcast(new Intent("SpeakInfoAction")
                .putExtra("Number", ANNA).putExtra("Country", "Russia").putExtra("Region", "Moscow Oblast")
                .putExtra("City", "Moscow").putExtra("Operator", "MTS").putExtra("Fio", "Anna Maria")
                .putExtra("Firma", "Acme Ltd").putExtra("Dolvh", "Engineer").putExtra("Prim", "Met at the fair"));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Name, city, the operator in quotes, then "  , " and the number with "+" as its own
        // group: "+. 7. 916. 123. 45. 67".
        String expected = app.getString(R.string.speak1)
                + ". Anna Maria. Moscow. \"MTS\".  , +. 7. 916. 123. 45. 67";
        assertEquals(expected, spokenText(started));
        assertEquals(expected, runService(started).getLastSpokenText());
        finishSpeech();

        newProcess();
        app.sendBroadcast(new Intent("SpeakInfoAction").putExtra("Number", "+3512345678").putExtra("Operator", "MTS"));
        idle();
        // With only an operator and a number that does not start with +7, the quoted operator
        // comes first and the number is spoken unchanged.
        assertEquals(app.getString(R.string.speak1) + ". \"MTS\". +3512345678", spokenText(shadowOf(app).getNextStartedService()));
    }

    /** One part of an SMS-DELIVER PDU (3GPP TS 23.040) in UCS-2, with a concatenation header. */
    private static byte[] deliverPdu(String from, String text, int part, int parts) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        // The first byte differs when a concatenation header follows, which is only when there is
        // more than one part.
        pdu.write(parts > 1 ? 0x44 : 0x04);
        // The type byte that follows depends only on whether the sender has a leading plus; the
        // plus itself is not encoded.
        boolean international = from.startsWith("+");
        String digits = international ? from.substring(1) : from;
        // The address length counts digits, not bytes: 11 for ANNA.
        pdu.write(digits.length());
        pdu.write(international ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            // Digits go in pairs with the second digit in the high nibble, and an odd count gets
            // 0xF as filler: "79161234567" becomes 97 61 21 43 65 F7.
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x62, 0x21, 0x21, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The header's last two bytes carry the part count and this part's number from 1;
        // single-part messages get no header.
        byte[] header = parts > 1 ? new byte[]{0x05, 0x00, 0x03, 0x2A, (byte) parts, (byte) part} : new byte[0];
        // Two bytes per character, big-endian, so "Hi" is 4 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // The length byte counts header and body bytes together, e.g. 4 for a one-part "Hi" and 10
        // if it had the 6-byte header.
        pdu.write(header.length + body.length);
        pdu.write(header, 0, header.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    private Intent receiveSms(String from, String... parts) {
        Object[] pdus = new Object[parts.length];
        // One PDU per text part, all from the same sender and numbered from 1.
        for (int i = 0; i < parts.length; i++) pdus[i] = deliverPdu(from, parts[i], i + 1, parts.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
        idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void smsFromAContactIsSpokenWithItsNameAndWholeBody() throws Exception {
        addContact("Anna Maria", ANNA, Phone.TYPE_MOBILE);
        // Two parts are sent; the expected text joins them into the whole body.
        Intent started = receiveSms(ANNA, "The meeting moved ", "to five o'clock.");
        // The greeting, the contact's nameLines as ContactInfo builds them, then the body.
        String expected = "New message, from  Anna\nMaria.  The meeting moved to five o'clock.";
        assertEquals(expected, spokenText(started));
        // For an SMS the service starts with speech pending and not yet finished, unlike a call.
        assertTrue(SpeachNum.speakPending);
        assertFalse(SpeachNum.speakFinished);

        assertEquals(expected, runService(started).getLastSpokenText());
        assertTrue(overlay() != null);
        finishSpeech();
    }

    @Test
    public void smsSenderIsSpokenByItsKindAndTheSpeakBoxCanSilenceIt() throws Exception {
        // An unknown 11-digit sender starting with 8 is spoken with +7 in its place and without a
        // leading space.
        assertEquals("New message, from +7. 903. 111. 22. 33.  Hi", spokenText(receiveSms("89031112233", "Hi")));
        newProcess();
        // A short number such as "900" is spoken as it is.
        assertEquals("New message, from 900.  Hi", spokenText(receiveSms("900", "Hi")));
        newProcess();
        prefs.edit().putBoolean("smsSpeak", false).commit();
        assertNull(receiveSms("900", "Hi"));
    }

    @Test
    public void ringerSetToVibrateBeforeTheEngineIsReadyRestartsTheApp() throws Exception {
        // ActivityManager reports this app's own process, so the restart path has the test's pid
        // to end.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null)));
        Intent started = receiveSms("900", "Hi");
        service = Robolectric.buildService(SpeachNum.class, started).create().startCommand(0, 1).get();
        waitFor(() -> Speaker.tts != null);
        // The ringer goes to vibrate after the engine exists but before it reports start-up.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shadowOf(Speaker.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Expects the process to be killed, and the ringer then left at vibrate.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void smsOverlaySettingHidesTheWindowButSpeechGoesOn() throws Exception {
        // chSMS off hides the overlay for SMS; the text is still expected to be spoken.
        prefs.edit().putBoolean("chSMS", false).commit();
        Intent started = receiveSms("900", "Hi");
        assertEquals(spokenText(started), runService(started).getLastSpokenText());
        assertNull(overlay());
        finishSpeech();
    }

    @Test
    public void longPressOnTheOverlayStopsSpeechAndRestoresTheVolume() throws Exception {
        addContact("Anna Maria", ANNA, Phone.TYPE_MOBILE);
        orderNumberNameOrganisationAddress();
        ShadowTextToSpeech engine = runService(ring(ANNA));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A long press on the overlay is expected to shut the engine down and restore music,
        // ringer and filter at once.
        overlay().performLongClick();
        assertTrue(engine.isShutdown());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, notifications.getCurrentInterruptionFilter());
        finishSpeech();
    }

    @Test
    public void contactInfoReadsNameLinesDetailsAndPhoneType() {
        // A number stored as "8 (916) 123-45-67" is still expected to be found by a lookup of
        // ANNA.
        addContact("Anna  Maria", "8 (916) 123-45-67", Phone.TYPE_MOBILE);
        addContact("Boris", "+79035550011", Phone.TYPE_HOME);
        addContact("Clara", "+79035550022", Phone.TYPE_WORK);

        ContactInfo anna = new ContactInfo();
        anna.lookupContact(app, ANNA);
        // A display name with a double space comes back as a leading space, then one line per
        // word.
        assertEquals(" Anna\nMaria", anna.nameLines);
        assertEquals("12 Main Street Springfield", anna.address);
        assertEquals("Met at the fair", anna.note);
        assertEquals("Acme Ltd", anna.organization);
        assertEquals("Engineer", anna.jobTitle);
        assertEquals("mobile", anna.phoneType);

        ContactInfo boris = new ContactInfo();
        boris.lookupContact(app, "+79035550011");
        assertEquals("home", boris.phoneType);
        // A contact without a postal row gives a null address.
        assertNull(boris.address);
        ContactInfo clara = new ContactInfo();
        clara.lookupContact(app, "+79035550022");
        assertEquals("work", clara.phoneType);

        ContactInfo nobody = new ContactInfo();
        nobody.lookupContact(app, "+79990000000");
        // An unknown number leaves displayName null, nameLines a single space and phoneType empty.
        assertNull(nobody.displayName);
        assertEquals(" ", nobody.nameLines);
        assertEquals("", nobody.phoneType);
    }
}
