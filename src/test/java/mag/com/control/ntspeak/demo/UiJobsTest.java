/*
 * Robolectric tests that drive MainActivity's pages, drawer, swipes, the overlay-position screen
 * and the home-screen widget through clicks, touches and key events, then check the saved
 * preferences, the fragment in R.id.container and the intents started. Every test begins with Do
 * Not Disturb access and overlay drawing granted and the kill record cleared, so restartedWithin
 * only sees kills made during that test. start builds and idles MainActivity and sets the activity
 * field that view, click and page read, so it has to run before them; the permissions a page
 * checks are granted per test through grant.
 */
package mag.com.control.ntspeak.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import mag.com.control.ntspeak.demo.ui.Frg_permission;
import mag.com.control.ntspeak.demo.ui.HelpFragment;
import mag.com.control.ntspeak.demo.ui.InstalTTSFragment;
import mag.com.control.ntspeak.demo.ui.MainActivity;
import mag.com.control.ntspeak.demo.ui.MainFragment;
import mag.com.control.ntspeak.demo.ui.SettingFragment;
import mag.com.control.ntspeak.demo.ui.SettingSpeakFragment;
import mag.com.control.ntspeak.demo.ui.SettingTimerFragment;
import mag.com.control.ntspeak.demo.ui.SpeakCallFragment;
import mag.com.control.ntspeak.demo.ui.SpeakSMSFragment;
import mag.com.control.ntspeak.demo.ui.WinPosicTest;

/** Issue 3: every page and the widget, driven from MainActivity as a person would. */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {

    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void freshProcessWithSystemGrants() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        // RestartHelper.running starts as a new process would have it.
        RestartHelper.running = true;
        // Clears kills recorded by earlier tests, which share this JVM.
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Returns the controller so tests can recreate, pause or resume the same activity.
     */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * The caller's variable type picks the view type; a wrong type fails with a ClassCastException
     * there.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after each click lets fragment changes, toasts and started intents take effect
        // before checks.
        idle();
    }

    private Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static int imageOf(ImageView image) {
        // Works only for drawables created from a resource id.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private int placeWidget() {
        // Creates an InfoWidget instance with the widgetmain layout and returns its id for
        // widgetImage.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(InfoWidget.class, R.layout.widgetmain);
    }

    private int widgetImage(int widgetId) {
        return imageOf((ImageView) shadowOf(AppWidgetManager.getInstance(app))
                .getViewFor(widgetId).findViewById(R.id.imgspeak));
    }

    private void openDrawer() {
        ArrayList<View> found = new ArrayList<>();
        // Finds the toolbar's navigation button by its content description, the drawer-open
        // string.
        view(R.id.toolbar).findViewsWithText(found, app.getString(R.string.navigation_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
        assertEquals(View.VISIBLE, view(R.id.nav_view).getVisibility());
    }

    private void tapMenuItem(String title) {
        ArrayList<View> found = new ArrayList<>();
        // Matches the visible title, so callers pass the English menu texts; the drawer is
        // expected closed afterwards.
        view(R.id.nav_view).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        assertEquals(View.GONE, view(R.id.nav_view).getVisibility());
    }

    private boolean restartedWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls the wall clock every 50 ms until the kill shows up or the time runs out, since the
        // restart does not happen within the click.
        while (System.currentTimeMillis() < end) {
            if (ShadowProcess.wasKilled(Process.myPid())) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private void swipe(float fromX, float toX, float fromY, float toY) {
        View container = view(R.id.container);
        long now = SystemClock.uptimeMillis();
        // Only a down and an up event, 100 ms apart, at container coordinates; there are no move
        // events.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    @Test
    public void mainPageCheckboxSwitchesSpeakingAndTheWidget() {
        int widget = placeWidget();
        start();
        assertTrue(page() instanceof MainFragment);

        // Unchecking saves speakPhone false, hides enabtd and turns the widget image to speak_off;
        // checking again undoes all three.
        click(R.id.checkBoxspeakPhone);
        assertFalse(prefs.getBoolean("speakPhone", true));
        assertEquals(View.GONE, view(R.id.enabtd).getVisibility());
        assertEquals(R.drawable.speak_off, widgetImage(widget));

        click(R.id.checkBoxspeakPhone);
        assertTrue(prefs.getBoolean("speakPhone", false));
        assertEquals(View.VISIBLE, view(R.id.enabtd).getVisibility());
        assertEquals(R.drawable.speak_on, widgetImage(widget));
    }

    @Test
    public void mainPageButtonsOpenTheirPages() throws Exception {
        // Contacts and phone state are granted so the call page opens instead of the permissions
        // page.
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        start();
        int[] buttons = {R.id.bt_call, R.id.bt_timer, R.id.bt_tts, R.id.bt_setting};
        Class<?>[] pages = {SpeakCallFragment.class, SettingTimerFragment.class,
                SettingSpeakFragment.class, SettingFragment.class};
        // Each button opens its page and navleft returns to MainFragment.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(pages[i], page().getClass());
            click(R.id.navleft);
            assertTrue(page() instanceof MainFragment);
        }

        // Without READ_SMS the SMS button leads to the permissions page with the grandperm toast;
        // once granted it opens the SMS page.
        click(R.id.bt_sms);
        assertTrue(page() instanceof Frg_permission);
        assertEquals(app.getString(R.string.grandperm), ShadowToast.getTextOfLatestToast());
        click(R.id.navleft);
        grant(Manifest.permission.READ_SMS);
        click(R.id.bt_sms);
        assertTrue(page() instanceof SpeakSMSFragment);
        click(R.id.navleft);

        click(R.id.bt_close);
        // Close is expected to end the process within three seconds.
        assertTrue(restartedWithin(3000));
    }

    @Test
    public void navigationGoesBackForwardByButtonsSwipeAndShowsHelp() {
        start();
        click(R.id.bt_tts);
        // btninstall on the speech page opens the voice-data install page.
        click(R.id.btninstall);
        assertTrue(page() instanceof InstalTTSFragment);

        click(R.id.navleft);
        assertTrue(page() instanceof SettingSpeakFragment);
        click(R.id.navrait);
        assertTrue(page() instanceof InstalTTSFragment);
        click(R.id.navleft);
        float y = view(R.id.container).getHeight() - 10;
        // After navleft goes back to the speech page, a 150 px leftward swipe near the bottom
        // moves forward to the install page again.
        swipe(300, 150, y, y);
        assertTrue(page() instanceof InstalTTSFragment);

        click(R.id.navhelp);
        assertTrue(page() instanceof HelpFragment);
        // Help for this page shows the info4 and phelp4 texts.
        assertEquals(app.getString(R.string.info4), ((TextView) view(R.id.text_help)).getText().toString());
        assertEquals(app.getString(R.string.phelp4), ((TextView) view(R.id.help1)).getText().toString());
        // A second help click returns to the page help was opened from.
        click(R.id.navhelp);
        assertTrue(page() instanceof InstalTTSFragment);

        // The flip menu item opens help with the about layout and starts a browser view.
        shadowOf(activity).clickMenuItem(R.id.action_flip);
        idle();
        assertTrue(page() instanceof HelpFragment);
        View about = ((View) view(R.id.content_help)).findViewById(R.id.helplayout);
        assertNotNull(about);
        assertEquals(app.getString(R.string.about_text), ((TextView) view(R.id.text_help)).getText().toString());
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://developer.example/", browser.getDataString());
    }

    @Test
    public void recreatedHelpKeepsItsPageAndOpensNoBrowser() {
        ActivityController<MainActivity> controller = start();
        click(R.id.bt_sms);
        click(R.id.navhelp);
        assertTrue(page() instanceof HelpFragment);

        controller.recreate();
        idle();
        // After recreation with help showing, no activity is expected to start, so the browser is
        // not opened again.
        assertNull(nextStarted());
    }

    @Test
    public void swipesBackwardsAndNotForShortOrVerticalMoves() {
        start();
        click(R.id.bt_tts);
        float y = view(R.id.container).getHeight() - 10;
        // A rightward swipe goes back to MainFragment, a leftward one forward to the speech page.
        swipe(150, 300, y, y);
        assertTrue(page() instanceof MainFragment);
        swipe(300, 150, y, y);
        assertTrue(page() instanceof SettingSpeakFragment);
        click(R.id.navleft);
        // A 50 px move is too short to change page.
        swipe(300, 250, y, y);
        assertTrue(page() instanceof MainFragment);
        // A move that is 300 px vertical against 150 px horizontal is not taken as a swipe.
        swipe(300, 150, y, y - 300);
        assertTrue(page() instanceof MainFragment);
    }

    @Test
    public void drawerSavesHeadsetModeAndEachItemActsAndCloses() throws Exception {
        int widget = placeWidget();
        start();
        openDrawer();
        // The switch saves onlyHeadset and the widget image becomes speakhead_on.
        click(R.id.switch1);
        assertTrue(prefs.getBoolean("onlyHeadset", false));
        assertEquals(R.drawable.speakhead_on, widgetImage(widget));

        tapMenuItem("Permissions");
        assertTrue(page() instanceof Frg_permission);

        openDrawer();
        tapMenuItem("About");
        assertTrue(page() instanceof HelpFragment);
        assertNotNull(((View) view(R.id.content_help)).findViewById(R.id.helplayout));
        nextStarted();

        openDrawer();
        tapMenuItem("Rate the app");
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(app.getString(R.string.urirate), rate.getDataString());

        openDrawer();
        tapMenuItem("Share");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.share), share.getStringExtra(Intent.EXTRA_TEXT));

        openDrawer();
        tapMenuItem("Not working?");
        Intent help = nextStarted();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(app.getString(R.string.urihelp), help.getDataString());

        openDrawer();
        // Back with the drawer open is expected to close the drawer and not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, view(R.id.nav_view).getVisibility());
        assertFalse(activity.isFinishing());

        openDrawer();
        tapMenuItem("Close");
        assertTrue(restartedWithin(3000));
    }

    @Test
    public void callPageSavesModeOrderAndText() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        start();
        click(R.id.bt_call);
        // In-call mode saves 1 both as rbSettingCall and as speeakEnabl.
        click(R.id.radioButton_inCall);
        assertEquals(1, prefs.getInt("rbSettingCall", -1));
        assertEquals(1, prefs.getInt("speeakEnabl", -1));
        Spinner first = view(R.id.spin1);
        // This mode offers 7 parts per spinner; InfoNumber mode offers 10.
        assertEquals(7, first.getAdapter().getCount());

        first.setSelection(1);
        idle();
        ((Spinner) view(R.id.spin2)).setSelection(2);
        idle();
        // Call-mode choices are saved under int_speakcont1 and int_speakcont2.
        assertEquals(1, prefs.getInt("int_speakcont1", -1));
        assertEquals(2, prefs.getInt("int_speakcont2", -1));

        ((EditText) view(R.id.editTextcell)).setText("Call from");
        // The greeting text is saved when the page is left.
        click(R.id.navleft);
        assertEquals("Call from", prefs.getString("speak_startcont", null));

        click(R.id.navrait);
        // Off saves 0 for both keys.
        click(R.id.radioButton_off);
        assertEquals(0, prefs.getInt("rbSettingCall", -1));
        assertEquals(0, prefs.getInt("speeakEnabl", -1));
    }

    @Test
    public void callPageSendsToPermissionsWithoutContactsAndPhoneState() {
        start();
        click(R.id.bt_call);
        assertTrue(page() instanceof Frg_permission);
        assertEquals(app.getString(R.string.grandperm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoNumberModeNeedsItsAppAndSavesItsOwnOrder() {
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        start();
        click(R.id.bt_call);
        click(R.id.radioButton_inCall);

        click(R.id.radioButton_Infonum);
        // Without the InfoNumber package the click opens its store page and leaves the in-call
        // mode checked and saved as 1.
        Intent store = nextStarted();
        assertEquals("market://details?id=mag.com.infotel", store.getDataString());
        assertEquals(1, prefs.getInt("rbSettingCall", -1));
        assertTrue(((RadioButton) view(R.id.radioButton_inCall)).isChecked());

        PackageInfo infoNumber = new PackageInfo();
        infoNumber.packageName = "mag.com.infotel";
        shadowOf(app.getPackageManager()).installPackage(infoNumber);
        click(R.id.radioButton_Infonum);
        // With the package installed the mode saves 2.
        assertEquals(2, prefs.getInt("rbSettingCall", -1));
        Spinner first = view(R.id.spin1);
        assertEquals(10, first.getAdapter().getCount());
        first.setSelection(6);
        idle();
        // InfoNumber choices go under int_speak1, and int_speakcont1 stays unset or 0.
        assertEquals(6, prefs.getInt("int_speak1", -1));
        assertEquals(0, prefs.getInt("int_speakcont1", 0));
    }

    @Test
    public void smsPageSavesOnStopAndShowsAgain() {
        grant(Manifest.permission.READ_SMS);
        start();
        click(R.id.bt_sms);
        ((EditText) view(R.id.editTextsms)).setText("Message");
        // smsnum is toggled from its default true to false; unchecking checkSpeakSMS switches the
        // image to no_speak.
        click(R.id.checkBoxsmsnum);
        click(R.id.checkSpeakSMS);
        assertEquals(R.drawable.no_speak, imageOf((ImageView) view(R.id.imageSMS)));

        click(R.id.navleft);
        // All four values are saved when the page is left.
        assertEquals("Message", prefs.getString("speak_startSMS", null));
        assertFalse(prefs.getBoolean("smsnumber", true));
        assertTrue(prefs.getBoolean("smsbody", false));
        assertFalse(prefs.getBoolean("smsSpeak", true));

        click(R.id.navrait);
        // Reopening the page shows the saved values, and checking speaking again restores the
        // sms_setting image.
        assertEquals("Message", ((EditText) view(R.id.editTextsms)).getText().toString());
        assertFalse(((CheckBox) view(R.id.checkBoxsmsnum)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkBoxsmsbody)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkSpeakSMS)).isChecked());
        assertEquals(R.drawable.no_speak, imageOf((ImageView) view(R.id.imageSMS)));
        click(R.id.checkSpeakSMS);
        assertEquals(R.drawable.sms_setting, imageOf((ImageView) view(R.id.imageSMS)));
    }

    @Test
    public void speechPageSetsVolumeSpeaksAndOpensEngineSettings() throws Exception {
        // The default engine and an installed package with a label let the page show "Example
        // engine".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.TTS_DEFAULT_SYNTH, "org.example.tts");
        PackageInfo engine = new PackageInfo();
        engine.packageName = "org.example.tts";
        engine.applicationInfo = new ApplicationInfo();
        engine.applicationInfo.packageName = "org.example.tts";
        engine.applicationInfo.nonLocalizedLabel = "Example engine";
        shadowOf(app.getPackageManager()).installPackage(engine);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        start();
        click(R.id.bt_tts);

        SeekBar bar = view(R.id.seekBar1);
        // One third along the track between the paddings, so progress lands strictly between 0 and
        // max.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 3f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 5, 0));
        int chosen = bar.getProgress();
        assertTrue(chosen > 0 && chosen < bar.getMax());
        // Music volume is expected to follow the bar.
        assertEquals(chosen, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Runs one second of delayed work on the main looper, after which the test thread's
        // priority is expected to be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Process.getThreadPriority(Process.myTid()));
        // Waits up to 100 times 20 ms for the engine, then reports its start-up by hand.
        for (int i = 0; i < 100 && Speaker.tts == null; i++) Thread.sleep(20);
        shadowOf(Speaker.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ((EditText) view(R.id.text_settingsp)).setText("Hello there");
        click(R.id.btn_say_settingsp);
        assertEquals("Hello there", shadowOf(Speaker.tts).getLastSpokenText());
        assertEquals("Example engine", ((TextView) view(R.id.textTTS1)).getText().toString());
        assertEquals(Speaker.languageName, ((TextView) view(R.id.textTTS3)).getText().toString());

        click(R.id.btn_setting);
        // The settings button starts the engine settings action.
        assertEquals("com.android.settings.TTS_SETTINGS", nextStarted().getAction());

        click(R.id.btninstall);
        assertTrue(page() instanceof InstalTTSFragment);
        // The chosen volume is saved under volumSpeech when the page is left.
        assertEquals(chosen, prefs.getInt("volumSpeech", -1));
    }

    @Test
    public void ttsInstallPageAsksForVoiceData() {
        start();
        click(R.id.bt_tts);
        click(R.id.btninstall);
        click(R.id.btninstalltts);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted().getAction());
    }

    private void pickTime(int button, int hour, int minute) {
        click(button);
        // The button must show a TimePickerDialog as the latest dialog; its positive button
        // confirms the time.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void nightTimerSavesThePickedWindow() {
        start();
        click(R.id.bt_timer);
        pickTime(R.id.btnstarttime, 22, 30);
        pickTime(R.id.btnstop, 6, 15);
        click(R.id.checkBoxnight);
        click(R.id.btnsavetime);

        assertEquals(22, prefs.getInt("hourstart", -1));
        assertEquals(30, prefs.getInt("minutestart", -1));
        assertEquals(6, prefs.getInt("hourstop", -1));
        assertEquals(15, prefs.getInt("minutestop", -1));
        assertTrue(prefs.getBoolean("night", false));
        assertEquals("22:30", ((TextView) view(R.id.textstartime)).getText().toString());
        // Times are shown zero-padded, so 6:15 reads "06:15".
        assertEquals("06:15", ((TextView) view(R.id.TextstopTime)).getText().toString());
    }

    @Test
    public void settingsPageSavesOnPauseShowsAgainAndOpensOverlayPosition() {
        start();
        click(R.id.bt_setting);
        click(R.id.radioRepit2);
        click(R.id.checkBoxdefring);
        click(R.id.checkBoxSMS);
        click(R.id.checkBoxonlyHead);
        click(R.id.checkBoxInCall);
        // Leaving the page saves all five choices.
        click(R.id.navleft);

        assertEquals(2, prefs.getInt("repitSpeak", -1));
        assertTrue(prefs.getBoolean("defRing", false));
        assertFalse(prefs.getBoolean("chSMS", true));
        assertTrue(prefs.getBoolean("onlyHeadset", false));
        assertFalse(prefs.getBoolean("chInCall", true));

        click(R.id.navrait);
        // Reopening shows them again, and btposic starts WinPosicTest.
        assertTrue(((RadioButton) view(R.id.radioRepit2)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkBoxdefring)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkBoxSMS)).isChecked());
        assertTrue(((CheckBox) view(R.id.checkBoxonlyHead)).isChecked());
        assertFalse(((CheckBox) view(R.id.checkBoxInCall)).isChecked());

        click(R.id.btposic);
        assertEquals(WinPosicTest.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void overlayPositionFollowsTheTouchAndIsSavedOnLeaving() {
        ActivityController<WinPosicTest> controller = Robolectric.buildActivity(WinPosicTest.class).setup();
        WinPosicTest screen = controller.get();
        WindowManagerImpl windows = (WindowManagerImpl) screen.getSystemService(Context.WINDOW_SERVICE);
        View overlay = screen.floatView;
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(overlay));
        assertEquals(R.id.toast_layout_root, overlay.getId());

        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay's offset is the touch point minus half the screen plus 10: on a 320 by 470
        // display, x = 200 - 160 + 10 = 50 and y = 300 - 235 + 10 = 75.
        assertEquals(200 - width / 2 + 10, moved.x);
        assertEquals(300 - height / 2 + 10, moved.y);

        // Pausing saves both offsets and removes the overlay window.
        controller.pause();
        assertEquals(200 - width / 2 + 10, prefs.getInt("intXPosition", 0));
        assertEquals(300 - height / 2 + 10, prefs.getInt("intYPosition", 0));
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(overlay));

        // Resuming adds the overlay again at the saved x, and a new WinPosicTest reads back the
        // saved y.
        controller.resume();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(screen.floatView));
        assertEquals(200 - width / 2 + 10, ((WindowManager.LayoutParams) screen.floatView.getLayoutParams()).x);
        controller.pause().stop().destroy();
        WinPosicTest again = Robolectric.buildActivity(WinPosicTest.class).setup().get();
        assertEquals(300 - height / 2 + 10, ((WindowManager.LayoutParams) again.floatView.getLayoutParams()).y);
    }

    @Test
    public void permissionsPageShowsGrantsAndOpensSystemSettings() {
        grant(Manifest.permission.READ_CONTACTS);
        start();
        openDrawer();
        tapMenuItem("Permissions");

        Button contacts = view(R.id.button90);
        Button phone = view(R.id.button91);
        assertEquals(app.getString(R.string.Frg_permission1), contacts.getText().toString());
        // The granted contacts permission tints the button's first layer green with a multiply
        // filter.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY),
                ((LayerDrawable) contacts.getBackground()).getDrawable(0).getColorFilter());
        assertEquals(app.getString(R.string.Frg_permission2), phone.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.laynotifikat).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.drawer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.saver).getVisibility());

        click(R.id.button91);
        // The phone button requests READ_PHONE_STATE through the permission request intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);

        // The remaining buttons open their system settings screens; the overlay one names this
        // package in its data.
        click(R.id.button194);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, nextStarted().getAction());
        click(R.id.button92);
        Intent overlay = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.getDataString());
        click(R.id.button93);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());
        click(R.id.button97);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void withoutDoNotDisturbAccessTheAppOpensThePermissionsPageOnce() {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(false);
        ActivityController<MainActivity> controller = start();
        // Without Do Not Disturb access the first start shows the permissions page with the
        // grandperm toast.
        assertTrue(page() instanceof Frg_permission);
        assertEquals(app.getString(R.string.grandperm), ShadowToast.getTextOfLatestToast());

        // Eleven pause and resume rounds follow; afterwards Back from the permissions page is
        // expected to lead to MainFragment.
        for (int i = 0; i < 11; i++) controller.pause().resume();
        idle();
        openDrawer();
        tapMenuItem("Permissions");
        assertTrue(page() instanceof Frg_permission);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertTrue(page() instanceof MainFragment);
    }

    @Test
    public void widgetShowsThePreferenceAndATapTogglesSpeaking() {
        prefs.edit().putBoolean("onlyHeadset", true).commit();
        int widget = placeWidget();
        // The widget's first image follows the onlyHeadset preference.
        assertEquals(R.drawable.speakhead_on, widgetImage(widget));
        prefs.edit().putBoolean("onlyHeadset", false).commit();

        // Tapping the widget turns speakPhone off and shows speak_off.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.imgspeak).performClick();
        idle();
        assertFalse(prefs.getBoolean("speakPhone", true));
        assertEquals(R.drawable.speak_off, widgetImage(widget));

        // The refresh broadcast addressed to InfoWidget is expected to turn speaking back on and
        // show speak_on.
        app.sendBroadcast(new Intent("ActionReceiverRefresh1").setClass(app, InfoWidget.class));
        idle();
        assertTrue(prefs.getBoolean("speakPhone", false));
        assertEquals(R.drawable.speak_on, widgetImage(widget));
    }
}
