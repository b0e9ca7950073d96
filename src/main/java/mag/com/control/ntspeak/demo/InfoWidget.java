/*
 * Home-screen widget that shows and toggles whether incoming calls are spoken aloud. updateWidgets
 * reads the "speakPhone" and "onlyHeadset" preferences into static flags and chooses one of three
 * icons from them. A tap sends the refreshAction broadcast back to this provider, and onReceive
 * flips "speakPhone" in preferences. The enable, update and tap paths all hand the redraw to
 * SplashActivity.updateWidget.
 */
package mag.com.control.ntspeak.demo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class InfoWidget extends AppWidgetProvider {
	
	/**
	 * Private action string, so only the widget's own click intent reaches the toggle branch in
	 * onReceive.
	 */
	private static String refreshAction = "ActionReceiverRefresh1";
	static  boolean speakEnabled = true;
	static boolean headsetOnly = false;
	
	/**
	 * Headset-only mode matters only while speaking is on: on+headset gives speakhead_on, on alone
	 * gives speak_on, and off always gives speak_off.
	 */
	public static void updateWidgets(Context mContext) {
		ComponentName widget = new ComponentName(mContext, InfoWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
		int[] appWidgetIds = manager.getAppWidgetIds(widget);

		RemoteViews updateViews = new RemoteViews(mContext.getPackageName(),R.layout.widgetmain);

		// The static flags are reloaded from preferences on every call, so they always reflect the
		// last committed toggle.
		loadPreferences(mContext);
		if (speakEnabled) {
			if (headsetOnly) {
				updateViews.setImageViewResource(R.id.imgspeak,R.drawable.speakhead_on);
			} else {
				updateViews.setImageViewResource(R.id.imgspeak,R.drawable.speak_on);
			}
		} else {
			updateViews.setImageViewResource(R.id.imgspeak,R.drawable.speak_off);
		}


		// This first pass pushes only the icon; failures for single ids are ignored so the
		// remaining widgets still update.
		for (int k : appWidgetIds) {
			try {
				manager.updateAppWidget(k, updateViews);
			} catch (Exception e1) {

			}
		}

			// a click on the widget toggles speaking
			final Intent ref = new Intent(mContext, InfoWidget.class);
			ref.setAction(refreshAction);
			// The click handler is attached after the loop, so the second update below is the one
			// that delivers both the icon and the tap action to all widgets together.
			updateViews.setOnClickPendingIntent(R.id.imgspeak, PendingIntent.getBroadcast(mContext, 0, ref, 0));
			manager.updateAppWidget(appWidgetIds, updateViews);

	}

	/**
	 * The defaults (speaking on, headset-only off) apply until the user first saves either
	 * setting.
	 */
	private static void loadPreferences(Context mContext) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		speakEnabled = prefs.getBoolean("speakPhone", true);
		headsetOnly = prefs.getBoolean("onlyHeadset",false);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		new SplashActivity().updateWidget(context);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor;
		// Toggle: the stored value is read fresh, negated and committed before the redraw. For
		// example, a stored true becomes false and the widget then shows speak_off.
		if (intent.getAction().equals(refreshAction)) {
			speakEnabled = prefs.getBoolean("speakPhone", true);
			speakEnabled = !speakEnabled;
			editor = prefs.edit();
			editor.putBoolean("speakPhone",speakEnabled);
			editor.commit();
			new SplashActivity().updateWidget(context);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		new SplashActivity().updateWidget(context);
	}

}
