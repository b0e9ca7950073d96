/*
 * Announces incoming calls by voice. Every broadcast first reloads the user's settings and returns
 * early if Do Not Disturb access is missing or headset-only mode finds no headset. A
 * "SpeakInfoAction" intent carrying caller details, or a RINGING phone-state change combined with
 * a contact lookup, fills numbered text slots. Those slots are joined in a user-defined order and
 * passed with a volume to the SpeachNum service, but only while the ringer is in normal mode.
 * OFFHOOK and IDLE states stop the Speaker and construct a RestartHelper. The static
 * callSpeakAllowed flag keeps one ring from being announced twice.
 */
package mag.com.control.ntspeak.demo;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set to the stored "numberTel" by loadSettings, then replaced by the cleaned incoming number
	 * when a call rings.
	 */
	private String phoneNumber;
	private boolean numberFilterEnabled = false;
	public static Context appContext;
	public static boolean speakEnabled = true;
	public static boolean busy = false;

	/**
	 * Shared gate between both speech paths: whichever path runs first clears it, and later
	 * RINGING broadcasts return early until it is set true again.
	 */
	public static boolean callSpeakAllowed = true;
	public static boolean incomingCallSeen = false;

	/**
	 * Holds lookupContactRingtone's result: null for an empty number, "" when no contact matches,
	 * otherwise the contact's column value.
	 */
	public static String contactRingtone;
	
	String startText;
	public Speaker speaker = null;
	int speakMode = 0;
	/**
	 * Positions 1–9 each name the speakMatr slot to say next. Slot 0 is never filled, so the
	 * default value 0 adds nothing. Stored values must stay within speakMatr's length (10 or 11).
	 */
	int[] speakOrder = new int[11];
	
	/**
	 * Only a starting value; loadSettings replaces it on every broadcast.
	 */
	int volume = 6;
	boolean speakPhone = true;

	// для ночного рижима
	int startHour = 0;
	int startMinute = 0;
	int stopHour = 0;
	int stopMinute = 0;
	boolean nightMode = false;

	// headset режим
	boolean onlyHeadset = false;

@Override
	public void onReceive(Context context, Intent runningIntent){

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
	
	    appContext = context.getApplicationContext();
	
		// Settings must load before the night and headset checks below, because both read fields
		// set here.
		loadSettings(appContext);

		// для проверки активации режима DND для 6.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NotificationManager notificationManager =(NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
			boolean permission = notificationManager.isNotificationPolicyAccessGranted();
			if(!permission) {
				return;
			}
		};


		// проверяем находимся мы в ночном режиме мил нет
		boolean night = false;
		if (nightMode & isNightTime()){
			night = true;
		};

		// This return also skips the phone-state handling, so without a headset even the hang-up
		// cleanup does not run.
		if (onlyHeadset && !isHeadsetConnected(appContext)){
			return;
		};

		// проверяем, если это вызов на встроенном приложении, читаем из него
		if(night==false & runningIntent.getAction().equals("SpeakInfoAction")){
			// Cleared before speaking so that the RINGING broadcast for the same call returns
			// early.
			callSpeakAllowed=false;
			saveRingerMode(appContext);
			// получаем данные из встроенного приложения

			String speakMatr[] = new String[10];

			Bundle bundle = runningIntent.getExtras();
			String rezNumber = (String) bundle.get("Number");
			String rezCountry = (String) bundle.get("Country");
			String rezRegion = (String) bundle.get("Region");
			String rezCity = (String) bundle.get("City");
			// The quotes are added even when the extra is missing, which would give the text
			// "\"null\"". The check below therefore tests the raw bundle value instead.
			String rezOperator = "\""+(String) bundle.get("Operator")+"\"";
			String rezFio = (String) bundle.get("Fio");
			String rezFirma = (String) bundle.get("Firma");
			String rezDolvh = (String) bundle.get("Dolvh");
			String rezPrim = (String) bundle.get("Prim");

			if (rezNumber !=null)
				speakMatr[1] = rezNumber;
			if (rezCountry !=null)
				speakMatr[2] = rezCountry;
			if (rezRegion !=null)
			    speakMatr[3] = rezRegion;
			if (rezCity !=null)
		     	speakMatr[4] = rezCity;
			if (bundle.get("Operator") !=null)
			 	speakMatr[5] = rezOperator;
			if (rezFio !=null)
				speakMatr[6] = rezFio;
			if (rezFirma!=null)
				speakMatr[7] = rezFirma;
			if (rezDolvh!=null)
				speakMatr[8] = rezDolvh;
			if (rezPrim!=null)
		     	speakMatr[9] = rezPrim;

			// The main-queue order keys are used here, not the "cont" keys used for contacts.
			loadSpeakSettings(context);

			// разбиваем номер на группы, чтоб проговаривал по частям
			if(rezNumber.length()>(rezNumber.startsWith("+") ? 11 : 10)){
				String[] symb = new String[rezNumber.length()];
				for(int i=0; i<rezNumber.length(); i++){
					symb[i] = String.valueOf(rezNumber.charAt(i));
				};
				if(symb[0].equals("+")){
					rezNumber=" , " +symb[0]+". "+symb[1]+". "+symb[2]+symb[3]+symb[4]+". "+symb[5]+symb[6]+symb[7]+
							". "+symb[8]+symb[9]+". "+symb[10]+symb[11];
				} else {
					rezNumber=" , " +symb[0]+". "+symb[1]+symb[2]+symb[3]+". "+symb[4]+symb[5]+symb[6]+
							". "+ symb[7]+symb[8]+". "+symb[9]+symb[10];
				}
			};
			speakMatr[1] = rezNumber;

			// собираем текст в порядке из настроек
			String speakText = startText;
			for(int i=1; i<10; i++){
				String part = speakMatr[speakOrder[i]];
				speakText = part != null ? speakText + ". " + part : speakText;
			}

			// Mode 2 selects this details path, while mode 1 selects the ring path below.
			if(speakMode==2& speakPhone) {

				int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();

				try {
					if ((ringerMode != AudioManager.RINGER_MODE_SILENT) & (ringerMode != AudioManager.RINGER_MODE_VIBRATE)) {
						// The "startSpeech" flag is committed before the service starts.
						markSpeechStarted(context);
						// создаем сервис
						Intent dialogIntent = new Intent(context, SpeachNum.class);
						dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						dialogIntent.putExtra("Speachtext", speakText);
						dialogIntent.putExtra("Volumtext", volume);
						// SpeachNum's static flags are reset before each new speech request.
						SpeachNum.speakFinished = true;
						SpeachNum.speakPending=false;
						context.startService(dialogIntent);
					}
				} catch (Exception ex) {


				};

			};
		}

		if (runningIntent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			String phoneState = runningIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (phoneState.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
				// Skips speech when the gate is already cleared or the broadcast carries no
				// number.
				if(!PhoneStateBroadcastReceiver.callSpeakAllowed || runningIntent.getStringExtra("incoming_number") == null) return;
				PhoneStateBroadcastReceiver.callSpeakAllowed = false;

				try{
			        // A missing permission returns after the gate has been cleared, so that ring
			        // is never announced.
			        boolean contactPermMissing = (ContextCompat.checkSelfPermission(context, (Manifest.permission.READ_CONTACTS))
                        != PackageManager.PERMISSION_GRANTED);
                    boolean phonePermMissing = (ContextCompat.checkSelfPermission(context, (Manifest.permission.READ_PHONE_STATE))
                        != PackageManager.PERMISSION_GRANTED);
                    if  (contactPermMissing |phonePermMissing) {
                    return;
                }

        saveRingerMode(appContext);

			incomingCallSeen = true;
			// Keeps only digits, commas and '+'. For example, "+1 (234) 567-8901" becomes
			// "+12345678901".
			phoneNumber = runningIntent.getStringExtra("incoming_number").replaceAll("[^0-9,+]", "");
			String incomingNumber =  phoneNumber;

			contactRingtone = lookupContactRingtone(context,incomingNumber);
				// The night check, mode 1 and the speakPhone toggle must all agree before the
				// contact is looked up and spoken.
				if(incomingNumber!=null & night==false & speakMode==1& speakPhone){
							ContactInfo mContact = new ContactInfo();
							mContact.lookupContact(context,incomingNumber);
							// преобразуем номер чтоб проговаривал по символам
							String speakNu = incomingNumber;
							// добавляем пробелы в номер
							if(incomingNumber.length()>(incomingNumber.startsWith("+") ? 11 : 10)){
								String[] symb = new String[incomingNumber.length()];
								for(int i=0; i<incomingNumber.length(); i++){
									symb[i] = String.valueOf(incomingNumber.charAt(i));
								};
								if(symb[0].equals("+")){
									speakNu=" " +symb[0]+symb[1]+". "+symb[2]+symb[3]+symb[4]+". "+symb[5]+symb[6]+symb[7]+"."
									+
											" "+symb[8]+symb[9]+". "+symb[10]+symb[11];
								} else {

									speakNu=" " +symb[0]+". "+symb[1]+symb[2]+symb[3]+". "+symb[4]+symb[5]+symb[6]+
											". "+ symb[7]+symb[8]+". "+symb[9]+symb[10];

								}
							};

							// Slot layout: 1 number, 2 name, 3 organization, 4 job title, 5 note,
							// 6 address. Slots 0 and 7–10 stay empty.
							String speakMatr[] = new String[11];
							if(speakNu !=null)
								speakMatr[1] = speakNu;
							if(mContact.displayName !=null)
								speakMatr[2] = mContact.displayName;
							if(mContact.organization !=null)
							     speakMatr[3] = mContact.organization;
							if(mContact.jobTitle !=null)
								 speakMatr[4] = mContact.jobTitle;
							if(mContact.address !=null)
							 	speakMatr[6] = mContact.address;
							if(mContact.note !=null)
								speakMatr[5] = mContact.note;

					// The contact path reads its own "speak_startcont" and "int_speakcont"
					// settings.
					loadSpeakSettingsCont(context);
					speakMatr[1] = speakNu;

					// собираем текст в порядке из настроек
					String speakText = startText;
					for(int i=1; i<10; i++){
						String part = speakMatr[speakOrder[i]];
						speakText = part != null ? speakText + ". " + part : speakText;
					}

				           	int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
							try {
				            	 // A silent or vibrate ringer suppresses speech, although the gate
				            	 // is already cleared.
				            	 if (ringerMode!= AudioManager.RINGER_MODE_VIBRATE & ringerMode!= AudioManager.RINGER_MODE_SILENT) {
									markSpeechStarted(context);

									// создаем сервис
								     	Intent dialogIntent = new Intent(context, SpeachNum.class);

								        		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                                        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										        dialogIntent.putExtra("Speachtext", speakText);
										        dialogIntent.putExtra("Volumtext", volume);

												SpeachNum.speakFinished = true;
												SpeachNum.speakPending=false;
								        	context.startService(dialogIntent);

				                } ;

							} catch (Exception ex) {


							};

				};// конец контроля вкл и откл чтения номера абонента
                } catch (Exception ex) {

                };

				// конец распознавания входящего вызова
			} ;
			// контроль любого звонка
			if(phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){


				// закрываем движок и скидываем сервис потока водящего звонка
				Speaker.ready = true;
				// When the call is answered, the Speaker flags are set and the engine is shut
				// down. RestartHelper gets 500 here and 1500 on IDLE.
				Speaker.speechDone = true;
				Speaker.shutdown();

				RestartHelper.running = true;
				new RestartHelper(appContext,500,AudioManager.RINGER_MODE_VIBRATE);
			};
if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
				
				// получаем настройки
						
						Speaker.ready = true;
						Speaker.speechDone = true;
						// Settings are reloaded again at the end of the call, before the helper is
						// constructed.
						loadSettings(appContext);
						// создаем сервис для запуска движка
					
								RestartHelper.running = true;
								new RestartHelper(appContext,1500,AudioManager.RINGER_MODE_VIBRATE);

					};	
			
		};

}


/**
 * Zero-pads to two characters so "HH:mm" parses, for example 7 becomes "07".
 */
private static String twoDigits(int n) {
    return (n>=10)? String.valueOf(n) : "0"+String.valueOf(n);
}

	/**
	 * Start, stop and the current time are all parsed onto the same date, so only hour and minute
	 * are compared, with both bounds exclusive. If start is later than stop (22:00–06:00), 23:30
	 * counts as night because it is after the start. If start is earlier, the time must lie
	 * between them. Equal times, such as the 00:00 defaults, never count as night.
	 */
	private boolean isNightTime(){
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");  
	 	try {
	 		Date d1 = sdf.parse(twoDigits(startHour)+ ":" + twoDigits(startMinute));
	        Date d2 = sdf.parse(twoDigits(stopHour)+ ":" + twoDigits(stopMinute));
	        Time time = new Time();
	        time.setToNow();
            Date d3 = sdf.parse(twoDigits(time.hour)+ ":" + twoDigits(time.minute));
	        
	        boolean afterStart = d1.compareTo(d3)==-1, beforeStop = d2.compareTo(d3)==1;
	        return d1.compareTo(d2)==1 ? (afterStart | beforeStop) : (afterStart & beforeStop);
  
	    } catch (ParseException e) {
	        return false;
	    }
	    
		
	}

	// читаем установки для распознавания начального текста из основной очереди
	private void loadSpeakSettings(Context context){
		// получаем настройки
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to the speak1 string resource when no start text has been saved.
		startText =  prefs.getString("speak_start", context.getString(R.string.speak1));

		for(int i=0; i<11; i++){
			speakOrder[i] =  prefs.getInt("int_speak"+String.valueOf(i), 0);
		}

	}
	// читаем установки для распознавания начального текста из вторичной очереди
	private void loadSpeakSettingsCont(Context context){
		// получаем настройки
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		startText =  prefs.getString("speak_startcont", context.getString(R.string.speak1));

		for(int i=0; i<11; i++){
			speakOrder[i] =  prefs.getInt("int_speakcont"+String.valueOf(i), 0);
		}

	}

	/**
	 * Stores the ringer mode in effect when speech handling begins, under "ringmode".
	 */
	private void saveRingerMode(Context context){
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("ringmode",audio.getRingerMode());
		editor.commit();
	}

	/**
	 * Matches the number through the PhoneLookup filter URI. A match whose custom ringtone is
	 * unset yields null, while no match yields "".
	 */
	public String lookupContactRingtone(Context context, String incomingNumber)
	{
	  if (incomingNumber.length() == 0)
	    return null;

	  String contactRingtone = null;
	  Uri uri = Uri.withAppendedPath(

	      ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	      Uri.encode(incomingNumber));

	   Cursor cursor = context.getContentResolver().query(
	      uri,
	      new String[]{
	        ContactsContract.Contacts._ID,
	        ContactsContract.Contacts.DISPLAY_NAME,
	    	ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE
	      },
	      null, null, null);
	  try
	  {
	    if (cursor != null && cursor.getCount() > 0)
	    {
	      // Moves to the first row, so only the first matching contact is used.
	      cursor.moveToNext();
	      contactRingtone = cursor.getString(cursor.getColumnIndex(

	          ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE));
	    }
	    else
	      contactRingtone = "";
	  }
	  finally
	  {
	    // The cursor is closed in finally, so a failed read still releases it.
	    if (cursor != null)
	      cursor.close();
	  }

	  return contactRingtone;
	}

// контроль определения подключения BlueTooth устройства
	
public boolean isHeadsetConnected(Context context) {
		
		// Returns true for a wired headset or for a Bluetooth headset profile in the connected
		// state. The Bluetooth check runs only when an adapter exists and is enabled.
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		boolean blueOn = false;
		boolean wireOn = am.isWiredHeadsetOn();
		// проверяем valid ли блютуз адаптер
	 	 BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 	 // если блютуз включен то проверяем подключение
	 	 if(mBluetoothAdapter !=null&& mBluetoothAdapter.isEnabled()){
	 		 int headsetState = mBluetoothAdapter.getProfileConnectionState(android.bluetooth.BluetoothProfile.HEADSET);
		     if(headsetState==android.bluetooth.BluetoothProfile.STATE_CONNECTED){
		    	 blueOn = true;
		    	 
		     }; 
	 	 };
		
		if(blueOn | wireOn)return true;
		return false;

	   }

public void loadSettings (Context context){
	
	// читаем установки
	
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	
   	phoneNumber = prefs.getString("numberTel", null);
   	numberFilterEnabled = prefs.getBoolean("blnumerhave", false);
   	// Defaults to mode 1, the contact path on ringing.
   	speakMode =  prefs.getInt("speeakEnabl", 1);
    // устанавливаем громкость с учетом настроек начальных
 	volume = prefs.getInt("volumSpeech", ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	speakPhone = prefs.getBoolean("speakPhone", true);

	onlyHeadset = prefs.getBoolean("onlyHeadset", false);

	//  для ночного режима считываем значения стопа и старта
	startHour = prefs.getInt("hourstart", 0);
	startMinute =  prefs.getInt("minutestart",0);
	stopHour =  prefs.getInt("hourstop",0);
	stopMinute =  prefs.getInt("minutestop",0);
	nightMode =  prefs.getBoolean("night",false);

}

	/**
	 * commit writes synchronously, so the flag is stored before startService runs.
	 */
	protected void markSpeechStarted(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("startSpeech", true);

		editor.commit();
	}

}
