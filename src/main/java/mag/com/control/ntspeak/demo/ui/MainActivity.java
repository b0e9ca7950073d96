/*
 * Hosts the app's pages as fragments in one container and moves between them through a page
 * history kept in pageOrder and indexed by currentPage. showPage writes a page number into the
 * next history slot and creates that page's fragment in pages on first use. goNext and goBack swap
 * the container's fragment and move currentPage; the arrow icons, horizontal swipes and the Back
 * key all reach them. toggleHelp flips the help fragment in over the current page, and while it
 * shows, goNext and goBack change nothing. Drawer items open pages or outside links, the drawer
 * switch stores the headset-only preference, and stepping back can show an interstitial ad at most
 * three times per process.
 */
package mag.com.control.ntspeak.demo.ui;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import mag.com.control.ntspeak.demo.InfoWidget;
import mag.com.control.ntspeak.demo.R;
import mag.com.control.ntspeak.demo.RestartHelper;

public class MainActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,View.OnTouchListener {
	public static int requestCode=1234;
	public static boolean showInterstitialOnStart=true;
	public static boolean adPending=false;
	public static boolean swipeEnabled=true;
	/**
	 * Counts calls to maybeShowAd, not ads actually shown. Because it is static it outlives any
	 * one activity instance, so the three-call cap holds for the whole process.
	 */
	private static int adShowCount=0;
	public static boolean adsEnabled=true;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	/**
	 * True while the help fragment covers the page. While it is set, goNext and goBack do nothing
	 * and Back finishes the activity.
	 */
	private boolean helpShowing = false;
	/**
	 * Fragments indexed by page number: slot 0 is the help page, slot 1 the main page, and
	 * showPage fills other slots on first request and reuses them afterwards.
	 */
	public TabEntry[] pages = new TabEntry[12];
	/**
	 * Index into pageOrder of the page on screen. It starts at 1 and goBack never takes it below
	 * 1, so showPage never writes pageOrder[0].
	 */
	public int currentPage = 1;
	/**
	 * History of page numbers, one per step. A 0 marks an empty slot, which goNext treats as the
	 * end of the forward history.
	 */
	public int[] pageOrder = new int[12];
	/**
	 * Pointer positions saved at ACTION_DOWN and ACTION_UP in onTouch to measure a swipe.
	 */
	private float downX, downY, upX, upY;
	/**
	 * Created in onCreate and stays null if creating it throws, which is why maybeShowAd checks
	 * for null.
	 */
	com.google.android.gms.ads.InterstitialAd interstitialAd;
	public final int callbackId = 1298;

	/**
	 * Showing help replaces the container's fragment with a card-flip animation and puts that
	 * change on the back stack. Hiding pops that entry, which is on top because goNext and goBack
	 * commit nothing while help shows. A mode above 0 opens help for the page on screen; mode 0
	 * passes pageOrder[0], which stays 0.
	 */
	private void toggleHelp(int mode)
	{
		if (helpShowing)
		{
			helpShowing=false;
			getFragmentManager().popBackStack();
			ImageView helpIcon = (ImageView) findViewById(R.id.navhelp);
			// helpShowing has just been cleared, so this always sets the plain help icon.
			helpIcon.setImageDrawable(helpShowing?getResources().getDrawable(R.drawable.ic_action_undo):
					getResources().getDrawable(R.drawable.ic_action_help));
		}
		else
		{
			int index=mode>0?currentPage:0;
			helpShowing=true;
			((HelpFragment)pages[0].fragment).setPage(pageOrder[index]);
			getFragmentManager().beginTransaction()
					.setCustomAnimations(
							R.animator.card_flip_right_enter,
							R.animator.card_flip_right_exit,
							R.animator.card_flip_left_enter,
							R.animator.card_flip_left_exit)
					.replace(R.id.container, pages[0].fragment)
					.addToBackStack(null).commit();

		}
	}

	/**
	 * Requests a fresh interstitial. The listener set in onCreate calls this again after every
	 * failed load.
	 */
	private void loadAd()
	{
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	String adUnitId="YOUR_AD_UNIT_ID";
	boolean autoLoadAds=true;

	/**
	 * The call is counted even when no ad is ready. With adShowCount at 2, one more call uses up
	 * the last of the three chances whether or not an ad appears.
	 */
	private void maybeShowAd()
	{
		if (adShowCount<3) {
			adShowCount++;
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		}
	}


    /**
     * Called from onCreateOptionsMenu, so every menu rebuild sets these three listeners again,
     * replacing the earlier ones.
     */
    private void setupNavButtons()
    {

        ((ImageView)findViewById(R.id.navleft)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        ((ImageView)findViewById(R.id.navrait)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        final  ImageView iv = (ImageView)findViewById(R.id.navhelp);

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleHelp(1);
                // toggleHelp has already flipped helpShowing, so the undo icon appears while help
                // is open and the help icon returns once it closes.
                iv.setImageDrawable(helpShowing?getResources().getDrawable(R.drawable.ic_action_undo):
                        getResources().getDrawable(R.drawable.ic_action_help));
            }
        });
    }

	DrawerLayout drawerLayout;
    /**
     * Stores the drawer switch as onlyHeadset with a synchronous commit, then asks InfoWidget to
     * update its widgets. SettingFragment reads and writes the same key for its headset-only
     * checkbox.
     */
    @SuppressLint("CommitPrefEdits")
	private void saveHeadsetSetting()
	{

		SwitchCompat headsetSwitch = (SwitchCompat)findViewById(R.id.switch1);
		boolean val = headsetSwitch.isChecked();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e=prefs.edit();
		e.putBoolean("onlyHeadset",val).commit();
		InfoWidget.updateWidgets(this);
	}

	/**
	 * Sets the drawer switch from onlyHeadset, defaulting to off; this runs each time the drawer
	 * opens.
	 */
	private void loadHeadsetSetting()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean val = prefs.getBoolean("onlyHeadset",false);
		SwitchCompat headsetSwitch = (SwitchCompat)findViewById(R.id.switch1);
		headsetSwitch.setChecked(val);
	}

	/**
	 * Opens pageNum as the next history position, creating its fragment on first use. Writing
	 * pageOrder[currentPage+1] drops any forward history beyond it. The page already shown is not
	 * pushed again, so the history stays well below its 12 slots.
	 */
	public void showPage(int pageNum)
	{
		// Asking for the page already on screen does nothing, so repeated requests add no history,
		// such as onResume opening page 8 on every resume.
		if (pageOrder[currentPage] == pageNum) return;
		int pagePos = currentPage+1;

		// The requested page is already the next step forward, so goNext reaches it without
		// rewriting the history.
		if (pageOrder[pagePos] == pageNum)
		{
			goNext();
		}
		else
		{
			// Example: at currentPage 1, showPage(8) sets pageOrder[2] to 8, creates
			// Frg_permission in pages[8], and goNext moves currentPage to 2.
			pageOrder[pagePos] = pageNum;
			// While help shows, goNext does nothing, so the slot is written but the page appears
			// only on a later goNext.
			if (pages[pageNum] == null)
			{
				switch(pageNum)
				{
					case 1:
						pages[pageNum] = new TabEntry(pageNum, new MainFragment());
						break;
					case 2:
						pages[pageNum] = new TabEntry(pageNum, new SpeakCallFragment());
						break;
					case 3:
						pages[pageNum] = new TabEntry(pageNum, new SpeakSMSFragment());
						break;
					case 4:
						pages[pageNum] = new TabEntry(pageNum, new InstalTTSFragment());
						break;
					case 5:
						pages[pageNum] = new TabEntry(pageNum, new SettingSpeakFragment());
						break;
					case 6:
						pages[pageNum] = new TabEntry(pageNum, new SettingTimerFragment());
						break;
					case 7:
						pages[pageNum] = new TabEntry(pageNum, new SettingFragment());
						break;
					case 8:
						pages[pageNum] = new TabEntry(pageNum, new Frg_permission());
						break;
					// Any number outside 1 to 8 gets its own SpeakCallFragment in that slot.
					default:
						pages[pageNum] = new TabEntry(pageNum, new SpeakCallFragment());
						break;
				}
				goNext();
			}
			else
				goNext();
		}
	}

	/**
	 * Every item, handled or not, ends with the drawer closed and the selection reported as
	 * consumed.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.onpermiss)
			showPage(8);
		else if (id == R.id.about)
		{

			// Mode 0 shows help for page 0, not for the page on screen.
			toggleHelp(0);
			final ImageView iv = (ImageView)findViewById(R.id.navhelp);
			iv.setImageDrawable(helpShowing?getResources().getDrawable(R.drawable.ic_action_undo):
					getResources().getDrawable(R.drawable.ic_action_help));
		}
		else if (id == R.id.m_close)
		{
			// Used here as the close action: the process ends after 10 ms.
			new RestartHelper(this,10,AudioManager.RINGER_MODE_SILENT);
		}
		else if (id == R.id.menurate)
		{
			// Any failure to start the viewer, for example when no app handles the link, is shown
			// as a toast instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.urirate)));
				startActivity(intent);
			} catch (Exception ev) {
				Toast.makeText(this, R.string.notconnect1, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.nav_share)
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
			intent.setType("text/plain");
			startActivity(intent);
		}
		else if (id == R.id.notwork)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(getString(R.string.urihelp)));
			startActivity(intent);

		}


		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return true;
	}

	/**
	 * Moves one step forward only when help is hidden, the next slot holds a page number and that
	 * page's fragment exists; otherwise nothing changes. Any exception is dropped, including the
	 * index error from stepping past the last of the 12 slots.
	 */
	public void goNext()
	{
		try
		{
			if (!helpShowing)
				if (pageOrder[currentPage + 1] != 0)
					if (pages[pageOrder[currentPage + 1]] != null) {
						transaction = getFragmentManager().beginTransaction();
						transaction.setCustomAnimations(
								R.animator.slide_out_left,
								R.animator.slide_out_right
								);
						// A fragment already on screen is not replaced, but the transaction still
						// goes on the back stack and currentPage still advances.
						if (!pages[pageOrder[currentPage + 1]].fragment.isVisible())
							transaction.replace(R.id.container, pages[pageOrder[currentPage + 1]].fragment);
						transaction.addToBackStack(null);
						transaction.commit();
						currentPage++;
					}
		}
		catch (Exception ee){}
	}

	/**
	 * Every call schedules maybeShowAd 700 ms later, even when no step is taken, such as on the
	 * first page or with help open. Otherwise it shows pageOrder[currentPage - 1] and decrements
	 * currentPage. Forward slots are left in place, so goNext can return to them.
	 */
	public void goBack()
	{
		Handler handler = new Handler();
		Runnable runnable =  new Runnable() {
			@Override
			public void run() {
				if (adsEnabled)
					maybeShowAd();
			}

		};
		handler.postDelayed(runnable, 700);
		// The non-short-circuit | evaluates both sides; neither has side effects, so it acts like
		// ||.
		if (!(currentPage ==1 | helpShowing))
		{
			transaction = getFragmentManager().beginTransaction();
			transaction.setCustomAnimations(
					R.animator.slide_in_left,
					R.animator.slide_in_right
			);
			if (!pages[pageOrder[currentPage - 1]].fragment.isVisible())
				transaction.replace(R.id.container, pages[pageOrder[currentPage - 1]].fragment);
			transaction.addToBackStack(null);
			transaction.commit();
			currentPage--;
		}
	}

	@Override
	public void onBackPressed()
	{
		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START))
		{
			drawer.closeDrawer(Gravity.START);
		}
		else
		{
			super.onBackPressed();

		}
	}

    /**
     * Sets up the toolbar, drawer and navigation listener, makes the container the swipe target,
     * and seeds the history with the main page at position 1. It then starts loading an
     * interstitial.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(
				this,drawerLayout, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close)
		{

			// Closing the drawer also saves the switch, so a change made by dragging it without a
			// click is still stored.
			@Override
			public void onDrawerClosed(View view)
			{
				invalidateOptionsMenu();
				saveHeadsetSetting();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				invalidateOptionsMenu();
				SwitchCompat headsetSwitch = (SwitchCompat)findViewById(R.id.switch1);
				// The click listener is set again on every opening, replacing the previous one,
				// and the switch is then reloaded from preferences.
				headsetSwitch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveHeadsetSetting();
					}
				});
				loadHeadsetSetting();

			}
		};
		drawerLayout.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

        FrameLayout layout =  (FrameLayout) findViewById(R.id.container);
        assert  layout != null;
        layout.setOnTouchListener(this);

        // The MainFragment added here is replaced below by pages[1]'s own instance, so the
        // fragment on screen is the one tracked in pages.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(
                    R.id.container, new MainFragment()).commit();

		pages[0] = new TabEntry(0, new HelpFragment());
		pages[1] = new TabEntry(1, new MainFragment());

		pageOrder[1]=1;
		currentPage=1;
		fragmentManager = getFragmentManager();
		transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(
				R.animator.slide_in_left,
				R.animator.slide_in_right
		);
		transaction.replace(R.id.container, pages[pageOrder[currentPage]].fragment);
		transaction.addToBackStack(null);
		transaction.commit();

		adsEnabled=true;

		if (adsEnabled) {
			try {
				interstitialAd = new com.google.android.gms.ads.InterstitialAd(
						MainActivity.this
				);
				interstitialAd.setAdUnitId(adUnitId);
				com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
				interstitialAd.loadAd(adRequest);
				interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdFailedToLoad(int i) {
						// A failed load requests a new ad at once.
						loadAd();
					}

					@Override
					public void onAdClosed() {
						// Reloads after an ad closes, so the next maybeShowAd can find one ready.
						if (!interstitialAd.isLoaded()) {
							com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
							interstitialAd.loadAd(adRequest);
						}

					}
				});
			}catch(Exception ee){}
		}

    }

	/**
	 * Adds the About item with the action_flip id that onOptionsItemSelected checks, then rebinds
	 * the nav buttons. MainFragment.onResume invalidates the menu, so this runs again each time
	 * that fragment resumes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem item1 = menu.add(Menu.NONE, R.id.action_flip, Menu.NONE, "About");
		item1.setIcon(R.drawable.ic_action_info);
		item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		setupNavButtons();
		return true;
	}

	/**
	 * Updates widgets, sets RestartHelper.running, and starts the same helper the close item uses,
	 * with 1000 in place of 10.
	 */
	@Override
	protected void onDestroy()
	{
		InfoWidget.updateWidgets(this);
		RestartHelper.running=true;
		new RestartHelper(this, 1000, AudioManager.RINGER_MODE_SILENT);
		super.onDestroy();
	}

	/**
	 * Back with the drawer closed never calls super. On the first page or with help open it
	 * finishes the activity; elsewhere it steps back through goBack, so Back never pops the
	 * fragment back stack.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		boolean ret=true;
		// With the drawer open, Back goes on to onBackPressed, which closes the drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK && !drawerLayout.isDrawerOpen(Gravity.START))
		{
			if ((currentPage ==1) | helpShowing)
			{ finish(); }
			else
			{goBack(); }
		}
		else
		    ret=super.onKeyDown(keyCode, event);
		return ret;
    }

    /**
     * The About item opens help for page 0, the same path as the drawer's about item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean ret=false;
		if (item.getItemId() == R.id.action_flip)
		{
			toggleHelp(0);
			final ImageView iv = (ImageView)findViewById(R.id.navhelp);
			iv.setImageDrawable(helpShowing?getResources().getDrawable(R.drawable.ic_action_undo):
					getResources().getDrawable(R.drawable.ic_action_help));
			ret=true;
		}
		else
			ret=super.onOptionsItemSelected(item);

        return ret;
    }

	@Override
	protected void onResume()
	{
		super.onResume();
		try {
			// Both permission checks exist only from API 23; the whole block's exceptions are
			// dropped. Each resume with a missing permission opens page 8 unless it is shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (!notificationManager.isNotificationPolicyAccessGranted()) {
					Toast.makeText(this, R.string.grandperm, Toast.LENGTH_SHORT).show();
					showPage(8);
				}else
					if (!Settings.canDrawOverlays(this)) {
						Toast.makeText(this, R.string.grandperm, Toast.LENGTH_SHORT).show();
						showPage(8);
					}
			}
		}catch(Exception ee){}

	}

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

	/**
	 * Returning true on ACTION_DOWN keeps the rest of the gesture coming to the container, which
	 * the ACTION_UP branch needs. A move counts only when its longer axis exceeds 100 px, and ties
	 * count as vertical. Example: down at x 400 and up at x 250 gives deltaX 150, so goNext runs;
	 * up at x 520 gives -120, so goBack runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean ret=false;
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				ret=true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				upX = event.getX();
				upY= event.getY();

				float deltaX = downX - upX;
				float deltaY = downY - upY;

				// swipe horizontal?
				if(Math.abs(deltaX) > Math.abs(deltaY))
				{
					if(Math.abs(deltaX) > 100)
					{
						// left or right
						if(deltaX > 0) {
							goNext ( );
							ret=true;
							break; }
						if(deltaX < 0) { goBack ( ); ret=true;break; }
					}
					else
					{
						Log.i("ActivitySwipeDetector", "Horizontal Swipe was only " + Math.abs(deltaX) + " long, need at least " + 100);
						break;
					}
				}
				else
				{
					// vertical
					if(Math.abs(deltaY) > 100)
					{
						// top or down
						if(deltaY < 0) {  ret=true;break; }
						// Vertical moves over 100 px are consumed but change no page.
						if(deltaY > 0) {  ret=true;break; }
					}
					else
					{
						Log.i("ActivitySwipeDetector", "Vertical Swipe was only " + Math.abs(deltaY) + " long, need at least " + 100);
						break;
					}
				}

				break;
			}
		}
		return ret;
	}

	/**
	 * Only hides help. While help is hidden it does nothing, and the hiding path ignores the mode
	 * argument.
	 */
	public void onflip(View v)
	{
		if (helpShowing)
			toggleHelp(1);
	}
}
