/*
 * Wraps one shared TextToSpeech engine kept in static fields. The constructor creates the engine
 * with this object as its init listener. onInit waits a second, installs a completion listener
 * suited to the API level, records the engine's language name and then sets ready. speak queues
 * text under the utterance id "END"; when that utterance finishes, speechDone becomes true, and on
 * API 15+ the engine is also stopped and shut down, so further speech needs a new Speaker.
 */
package mag.com.control.ntspeak.demo;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.speech.tts.TextToSpeech.OnUtteranceCompletedListener;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Speaker implements OnInitListener {
  Context appContext;

  /**
   * False until onInit finishes setup after a successful init; it stays false after a failed one.
   */
  public static boolean ready = false;
  public static boolean speechDone = false;
  public static TextToSpeech tts=null;
  public static ArrayList<Locale> locales= new ArrayList<Locale>();
  public static ArrayList<String> localeNames= new ArrayList<String>(1);
  public static ArrayList<String> localeCodes= new ArrayList<String>(1);
  public static String languageName = "";

  /**
   * The static tts is reassigned here, so the newest Speaker's engine is the one that shutdown,
   * speak and the callbacks act on.
   */
  public Speaker(Context context){
     appContext = context.getApplicationContext();
     // create TTS with specified callback as argument
     tts = new TextToSpeech(context, this);
  }
  public static void shutdown() {
	  try {
	  if (tts!=null) {
		  tts.stop();
		  tts.shutdown();
	  }
	  } catch (Exception e) {}
	}
  
  private void pause() {
	 try {
	 Thread.sleep(1000);
	 } catch (Exception e) {}
  }
  public void speak(String text){
	  HashMap<String, String> params;
	  params = new HashMap<String, String>();
      // "END" is the id that both completion listeners compare against before setting speechDone.
      params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,"END");
     try {
      // QUEUE_FLUSH drops any speech still queued or playing.
      if (tts != null) tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
     } catch (Exception e) {
     }

   }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
@Override
  public void onInit(int status)
  {
      ready = false;
      if (status == TextToSpeech.SUCCESS) {
        try {
          // Blocks the init callback for one second before configuring the engine.
          pause();
          if (tts!=null) {
           // API 15 and above use UtteranceProgressListener; older versions fall back to
           // OnUtteranceCompletedListener, which only sets speechDone and leaves the engine
           // running.
           if (Build.VERSION.SDK_INT>=
                    Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	   // ICE CREAM or ABOVE
	        	try {
	 		                     tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
	 		                         @Override
	 		                         public void onDone(final String utteranceId) {
	 		                             if(utteranceId.compareToIgnoreCase("END") == 0) {
		                                   if (tts!=null) {
		                                       tts.stop();
		                                       tts.shutdown();
		                                   }
		                                   speechDone=true;
	 		                                    Log.v("Infonumber", "onDone - "+utteranceId);
	 		        	 			    }
	 		                         }
	 		                         @Override
	 		                         public void onError(final String utteranceId) {
	 		                           // On error the engine is shut down without setting
	 		                           // speechDone.
	 		                           tts.shutdown();
	 		                           Log.v("Infonumber", "onError - "+utteranceId);
	 		                         }

	 		                         @Override
	 			                         public void onStart(final String utteranceId) {
	 		                             Log.v("Infonumber", "onStart - "+utteranceId);
	 			                         }
	 		                     });
        	} catch(Exception e) { 
        	}
           } else {
	        	try {
	                  tts.setOnUtteranceCompletedListener(new OnUtteranceCompletedListener() {
					    @Override
					    public void onUtteranceCompleted(String utteranceId) {
						      if(utteranceId.compareToIgnoreCase("END") == 0) {
						          speechDone=true;
						      }
					    }
				      });
	        	} catch(Exception e) { 
	        	}
		   }
          } // tts !=null
          if (tts!=null) { 
            Locale defloc=tts.getLanguage();
            
            if (defloc!=null) {
             languageName=defloc.getDisplayLanguage();
            }
            else {
              // One space rather than empty when the engine reports no language.
              languageName=" ";
            }
            
          }
          // Reached only if nothing above threw, so ready also signals that language detection
          // succeeded.
          ready = true;
        } catch (Exception e) {
        }
      }
  }
 
}
