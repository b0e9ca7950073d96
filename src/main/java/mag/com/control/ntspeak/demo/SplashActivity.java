/*
 * Acts as a launch screen: it opens MainActivity and finishes at once, so it does not stay on the
 * back stack. updateWidget pushes a fresh widgetmain layout to every InfoWidget instance, skipping
 * any that fails, and then calls InfoWidget.updateWidgets.
 */
package mag.com.control.ntspeak.demo;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import mag.com.control.ntspeak.demo.ui.MainActivity;

public class SplashActivity extends Activity {


    public void updateWidget(Context context) {

        ComponentName thisWidget = new ComponentName(context, InfoWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // One RemoteViews object is shared by all widget ids.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widgetmain);

        for (int widgetId : allWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(widgetId, views);
            }
            catch (Exception ignored) {}
        }
        InfoWidget.updateWidgets(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
