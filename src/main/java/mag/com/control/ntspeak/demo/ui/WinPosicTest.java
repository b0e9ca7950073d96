/*
 * Lets the user place a floating system overlay by dragging on the screen, and stores where it
 * ends up. onCreate loads the stored offset and the screen size, then adds the overlay; each touch
 * moves the overlay to the touch point, measured from the screen centre. Pause, stop and destroy
 * remove the overlay and write the offset under intXPosition and intYPosition, and finish writes
 * it too. onResume adds the overlay again after a pause, and the static touchState is 1 from a
 * press until the next pause or stop.
 */
package mag.com.control.ntspeak.demo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import mag.com.control.ntspeak.demo.R;

@SuppressLint("Wakelock")
public class WinPosicTest extends Activity {
	public View floatView;
	private LayoutInflater inflater;
	private int xPosition = 0;
	private int yPosition = 0;
	private int screenWidth;
	private int screenHeight;
	int layoutWidth;
	/**
	 * Public and static, so it can be read without a reference to this activity; it is set to 1 on
	 * ACTION_DOWN and back to 0 in onPause and onStop.
	 */
	public static int touchState = 0;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	int lastX, lastY;
	boolean savePosition;

	private void showFloatView(String text) {
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		floatView = inflater.inflate(R.layout.win_tts,null);
		try {
			// The width is kept in a field so that onTouchEvent builds its layout params with the
			// same width.
			layoutWidth = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams = new WindowManager.LayoutParams(layoutWidth,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
					PixelFormat.TRANSLUCENT);
			// Overlay coordinates are offsets from the screen centre; the stored position already
			// is one, as onTouchEvent saves it and the speech overlay reads it.
			layoutParams.x = xPosition;
			layoutParams.y = yPosition;
			// windowManager is kept only once the view is added, so a failed add leaves nothing
			// for pause, stop and destroy to remove.
			WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			manager.addView(floatView, layoutParams);
			windowManager = manager;
		} catch (Exception e) {
		}
	}
	public void readScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
	protected void savePosition() {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor setEdit = prefs.edit();
		// Without the flag the editor is committed with no changes, leaving the stored offset as
		// it was.
		if (savePosition) {
			setEdit.putInt("intXPosition", xPosition);
			setEdit.putInt("intYPosition", yPosition);
		}

		setEdit.commit();
	}
	/**
	 * A missing key gives 0, which puts the overlay at the screen centre.
	 */
	public void loadPosition() {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		xPosition = prefs.getInt("intXPosition", 0);
		yPosition = prefs.getInt("intYPosition", 0);
	}
	@Override
	public void finish() {
		savePosition();
		super.finish();
	}

	@Override
	public void finishActivity(int requestCode) {
		super.finishActivity(requestCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savePosition = true;
		setContentView(R.layout.posic);
		loadPosition();
		// onTouchEvent needs the screen size to turn a touch point into an offset from the centre.
		readScreenSize();
		showFloatView("1234567890");


	}

	@Override
	protected void onDestroy() {
		if (windowManager != null)windowManager.removeView(floatView);
		windowManager = null;
		floatView = null;
		savePosition();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pause removes the overlay, so it is shown again here; onCreate has already shown it once.
		if (windowManager == null) showFloatView("1234567890");
	}

	@Override
	protected void onPause() {
		// The try block lets super.onPause run even if removeView throws; windowManager is cleared
		// so that onResume adds a fresh overlay.
		try{
		touchState = 0;
		if (windowManager != null)windowManager.removeView(floatView);
		windowManager = null;
		floatView = null;
		savePosition();
		}catch (Exception e){}
		super.onPause();
	}

	@Override
	protected void onStop() {
		touchState = 0;
		if (windowManager != null)windowManager.removeView(floatView);
		windowManager = null;
		floatView = null;
		savePosition();
		super.onStop();
	}
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
		int x = (int) event.getX();
		int y = (int) event.getY();
		if (x > lastX)xPosition = xPosition + (x - lastX);
		if (y < lastY)yPosition = yPosition - (lastY - y);
		if (y > lastY)yPosition = yPosition + (y - lastY);
		if (x < lastX)xPosition = xPosition - (lastX - x);
		lastX = x;
		lastY = y;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchState = 1;
			break;
		}
		// The offset is taken from the touch point itself: on a 1080 by 1920 screen, a touch at
		// (540, 960) gives (10, 10), just right of and below the centre.
		xPosition = x - screenWidth / 2 + 10;
		yPosition = y - screenHeight / 2 + 10;
		WindowManager.LayoutParams lay;
		lay = new WindowManager.LayoutParams(layoutWidth,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
				PixelFormat.TRANSLUCENT);
		lay.x = xPosition;
		lay.y = yPosition;
		// After onPause windowManager is null, so this call throws, and the catch passes the event
		// on to super.
		windowManager.updateViewLayout(floatView, lay);
		}catch (Exception e){}
		return super.onTouchEvent(event);
	}

}
