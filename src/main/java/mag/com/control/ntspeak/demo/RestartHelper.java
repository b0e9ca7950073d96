/*
 * Kills and restarts this app's own process after a delay, first restoring the saved ringer mode
 * when the helper was created in vibrate mode. The constructor starts a background RestartTask
 * only while the static running flag is true, and clears it, so further requests are ignored while
 * one is pending. The task sleeps, restores the ringer mode again if needed, kills the matching
 * process and then sets running back to true; an interrupted sleep also resets the flag.
 */
package mag.com.control.ntspeak.demo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.List;

public class RestartHelper {

	/**
	 * Shared by every instance; false while a restart task is pending.
	 */
	public static boolean running=true;
	
	public class RestartTask implements Runnable {
	    Context context;
	    int   sleepMillis;
	    int counter=0;
	    public RestartTask (Context c,int delay) {
	      context=c;
	      sleepMillis=delay;
	    }
      @Override
      public void run () {
    	try {
             Thread.sleep (sleepMillis);
             ActivityManager activityManager;
             activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
             List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
             // The ringer mode is restored a second time after the delay, just before the process
             // is killed.
             if (RestartHelper.this.ringerMode==AudioManager.RINGER_MODE_VIBRATE) {
               // restore ringer mode
               restoreRingerMode(context);
             }
             for (ActivityManager.RunningAppProcessInfo service : services) {
            	    final String processName=service.processName;
            	    // Only the process whose name equals this package name is killed and
            	    // restarted.
            	    if (processName.equals("mag.com.control.ntspeak.demo")) {
                     android.os.Process.killProcess(service.pid);
                     activityManager.restartPackage(processName);
            	    }
             }
             RestartHelper.running=true;
         } catch (InterruptedException e) {
           RestartHelper.running=true;
         }
      }
	}


    public int ringerMode;
	public RestartHelper (Context context,int sleepMillis,int ringerModeInitial) {
      ringerMode=ringerModeInitial;
	  final  Thread t;
	  // A second call while a task is pending does nothing, not even the ringer restore.
	  if (RestartHelper.running) {
	    RestartHelper.running=false;
	    if (ringerMode==AudioManager.RINGER_MODE_VIBRATE) {
	      // restore ringer mode
	      restoreRingerMode(context);
	    }
	    t = new Thread (new RestartTask (context,sleepMillis));
	    t.start ();
	  }
	}//CONSTRUCT	
	private void restoreRingerMode(Context context) {
      try {
          AudioManager audioManager = (AudioManager) context
             .getSystemService(Context.AUDIO_SERVICE);
          SharedPreferences settings = 
   	        	   PreferenceManager.getDefaultSharedPreferences(context);
          // Falls back to normal ringer mode when no "ringmode" value was saved; any error from
          // the audio service is swallowed.
          int ring_mode=settings.getInt("ringmode", AudioManager.RINGER_MODE_NORMAL);
          audioManager.setRingerMode(ring_mode);	           
      } catch (Exception e) {
      }

	}	
} //CLASS
