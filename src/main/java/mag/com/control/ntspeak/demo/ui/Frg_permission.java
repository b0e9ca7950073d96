/*
 * Shows which runtime permissions and special accesses the app holds and sends the user where to
 * grant them. onCreateView inflates the layout, binds eight buttons with this fragment as their
 * click listener and reveals sections that need API 23. onClick maps each button id either to a
 * runtime permission request or to a system settings screen. onResume, which also runs after each
 * permission result, calls updateButtonStates, which tints each status button green with one label
 * when access is granted, or the default tint with another label when not.
 */
package mag.com.control.ntspeak.demo.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import mag.com.control.ntspeak.demo.R;

public class Frg_permission extends Fragment implements View.OnClickListener  {

/**
*******************************************************************************
********************************************************************************
********************* Peremennyie  *********************************************
********************************************************************************
*******************************************************************************/   

View               rootView;
/**
 * The buttons are bound in onCreateView, and updateButtonStates dereferences them, so it must not
 * run before the view exists.
 */
private Button permissionSmsButton;
private Button permissionPhoneStateButton;
private Button permissionAppDetailsButton;
private Button permissionAutoStartButton;
private Button permissionBatteryButton;
private Button permissionAppearOnTopButton;
private Button permissionContactsButton;
private Button permissionDndButton;

public static int requestCode=1234;
/**
 * Shared by all three runtime requests, so onRequestPermissionsResult can't tell which one was
 * answered and refreshes every button instead.
 */
public final int permissionRequestCode=77885;
public final int extraCode=1298;

/**
*******************************************************************************
********************************************************************************
********************* OnClick pereklyuchateley *********************************
********************************************************************************
*******************************************************************************/   
@Override
public void onClick(View v) {
	Intent intent ;
	switch (v.getId()) {
	// Opens this app's system details page, where any permission can be granted by hand.
	case R.id.button97:
	    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
	    Uri.fromParts("package",getActivity().getPackageName(), null));
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	break;
	case R.id.button90:
	requestContactsPermission();
	break;
	case R.id.button91:
	requestPhoneStatePermission();
	break;
	case R.id.button96:
	requestSmsPermission(); 
	break;
	case R.id.button94:
	openAutoStartSettings();
	break;
	case R.id.button93:
	// The activity is passed as the context that starts the settings screen.
	openBatterySettings(getActivity());
	break;
	case R.id.button92:
	openOverlaySettings();    
	break;
	case R.id.button194:
		openNotificationPolicySettings();
	break;
        }// SWITCH
} //onCLick 

    public void updateButtonStates() {
        {
          // Each block follows the same rule: granted gives a green multiply tint and text
          // Frg_permission1, otherwise the light material colour and text Frg_permission2.
          if (PackageManager.PERMISSION_GRANTED==
        	  ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_CONTACTS)) {
              permissionContactsButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
              permissionContactsButton.setText(R.string.Frg_permission1);
          }
          else { 
                permissionContactsButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                permissionContactsButton.setText(R.string.Frg_permission2);
          }
        }//contacts
        {
          if (PackageManager.PERMISSION_GRANTED==
        	  ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_PHONE_STATE)) {
              permissionPhoneStateButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
              permissionPhoneStateButton.setText(R.string.Frg_permission1);
          }
          else { 
                permissionPhoneStateButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                permissionPhoneStateButton.setText(R.string.Frg_permission2);
          }
        }//phone state
        {
          if (PackageManager.PERMISSION_GRANTED==
        	  ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_SMS)) {
              permissionSmsButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
              permissionSmsButton.setText(R.string.Frg_permission1);
          }
          else { 
                permissionSmsButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                permissionSmsButton.setText(R.string.Frg_permission2);
          }
        }//sms

        // Do Not Disturb policy access only exists from API 23, so below that this button is left
        // as the layout defines it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isDndGranted;
            NotificationManager notificationManager=(NotificationManager)this.getActivity().
        		 getSystemService(Context.NOTIFICATION_SERVICE);
                isDndGranted=notificationManager.isNotificationPolicyAccessGranted();

                if (isDndGranted) {
                  permissionDndButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                  permissionDndButton.setText(R.string.Frg_permission1);
                }
                else { 
                  permissionDndButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                  permissionDndButton.setText(R.string.Frg_permission2);
                }
            } // dnd access, API 23+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
              boolean isAppearOnTop;
                // canDrawOverlays is API 23+, which is why it sits inside the version check.
                isAppearOnTop=(Settings.canDrawOverlays(this.getActivity()));
              if (isAppearOnTop) {
                permissionAppearOnTopButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                permissionAppearOnTopButton.setText(R.string.Frg_permission1);
              }  
              else { 
                permissionAppearOnTopButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                permissionAppearOnTopButton.setText(R.string.Frg_permission2);
              }
              boolean ignoresBattery;
            	// True when the app is exempt from battery optimisation, which is what the battery
            	// button reports.
            	ignoresBattery=((PowerManager)this.getActivity().getSystemService(Context.POWER_SERVICE))
            	.isIgnoringBatteryOptimizations(this.getActivity().getPackageName());
          
                if (ignoresBattery) {
                  permissionBatteryButton.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                  permissionBatteryButton.setText(R.string.Frg_permission1);
                }  
                else { 
                  permissionBatteryButton.getBackground().setColorFilter(this.getResources().getColor(R.color.button_material_light), PorterDuff.Mode.MULTIPLY);
                  permissionBatteryButton.setText(R.string.Frg_permission2);
                }
              } // API 23+
              
              // For the four device makers matched here (case-insensitive), the autostart section
              // is shown; openAutoStartSettings picks its target screen from the same names.
              if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi")||
              	Build.MANUFACTURER.equalsIgnoreCase("oppo")||
              	Build.MANUFACTURER.equalsIgnoreCase("vivo")||
              	Build.MANUFACTURER.equalsIgnoreCase("huawei") 
               ) {

                  ((LinearLayout)rootView.findViewById(R.id.laylinxiaomi)).
                    setVisibility(LinearLayout.VISIBLE);

              }
    } //update
    
    public void showMessage(String msg) {
   } 

/**
 * Builds an explicit intent for the maker's autostart manager, chosen by Build.MANUFACTURER. For
 * any other maker the intent has no component and is not started. Any exception is swallowed, so a
 * failed launch does nothing visible.
 */
public void openAutoStartSettings() {

try {
    Intent intent = new Intent();
    String manufacturer = Build.MANUFACTURER;
    if ("xiaomi".equalsIgnoreCase(manufacturer)) {
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
    } else if ("oppo".equalsIgnoreCase(manufacturer)) {
        intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
    } else if ("vivo".equalsIgnoreCase(manufacturer)) {
        intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
    } else if ("huawei".equalsIgnoreCase(manufacturer)) {
        intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
    }

    // Starting only when the package manager resolves the intent keeps a missing vendor screen
    // from throwing ActivityNotFoundException.
    if (this.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
        startActivity(intent);
    }
} catch (Exception e) {
}

}
public void openOverlaySettings()
{
 // The "package:" URI opens the overlay screen directly on this app rather than on the full app
 // list.
 Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getActivity().getPackageName()));
 getActivity().startActivity(intent);
}
/**
     * Open battery settings
     *
     * @param context <p>The context</p>
     */
  public void openBatterySettings(Context context)
      {
          // Below API 23 the click does nothing.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
              {
        	      Intent intent = new Intent();
        	      intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        	      context.startActivity(intent);
                  
             }
      } 
  
  public void openNotificationPolicySettings()
  {
	   // Opens the system list of apps with Do Not Disturb access; the user grants it there, and
	   // onResume refreshes the button on return.
	   Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
	   getActivity().startActivity(intent);
  }	
  
@TargetApi(Build.VERSION_CODES.M)
public void requestSmsPermission() {
	  // Newer than LOLLIPOP_MR1 means API 23+, where runtime permissions exist; on earlier
	  // versions they are granted at install, so nothing is requested.
	  if(android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
		     requestPermissions(new String[]{Manifest.permission.READ_SMS},
		                 permissionRequestCode);        
	  }
};//permissionHandler
  
@TargetApi(Build.VERSION_CODES.M)
public void requestPhoneStatePermission() {
	  if(android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
		     requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
		                 permissionRequestCode);        
	  }
};//permissionHandler
  
  @TargetApi(Build.VERSION_CODES.M)
  public void requestContactsPermission() {
	  if(android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1) {
		     requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
		                 permissionRequestCode);        
	  }
  };//permissionHandler  

// END OF PERMISSION HANDLING *************************************

@Override
public boolean onOptionsItemSelected(MenuItem item) {
                     // Reports every menu item as handled.
                     return true;
}    
@Override
public void onRequestPermissionsResult(int permissionRequestCode2, String[] permissions,
		int[] grantResults) {
	// Both branches call onResume, so any answer refreshes all buttons, whether granted, denied or
	// an empty result from a cancelled dialog.
	switch (permissionRequestCode2) {
	  case permissionRequestCode:
	  {
           if (grantResults.length > 0
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               
        	   onResume();
          
           } else {
        	  onResume();
           }
	    return;
	  }
	}
}

@Override
public void onResume() {
	super.onResume();
    showMessage(getString(R.string.Frg_permission3));
    // Running on every resume picks up changes the user made in the system settings screens opened
    // from this fragment.
    updateButtonStates();

}


/**
*******************************************************************************
********************************************************************************
********************* Inizializacia deystviy v fraglete ************************
********************************************************************************
*******************************************************************************/      
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        rootView = inflater.inflate(R.layout.frg_table, container, false);
 
	        permissionContactsButton=(Button)rootView.findViewById(R.id.button90);
	        permissionPhoneStateButton=(Button)rootView.findViewById(R.id.button91);
	        permissionDndButton=(Button)rootView.findViewById(R.id.button194);
	        permissionAppearOnTopButton=(Button)rootView.findViewById(R.id.button92);
	        permissionBatteryButton=(Button)rootView.findViewById(R.id.button93);
	        permissionAutoStartButton=(Button)rootView.findViewById(R.id.button94);
	        permissionSmsButton=(Button)rootView.findViewById(R.id.button96);
	        
	        permissionAppDetailsButton=(Button)rootView.findViewById(R.id.button97);
	        
	        permissionContactsButton.setOnClickListener(this);
	        permissionDndButton.setOnClickListener(this);
	        permissionPhoneStateButton.setOnClickListener(this);
	        permissionAppearOnTopButton.setOnClickListener(this);
	        permissionBatteryButton.setOnClickListener(this);
	        permissionAutoStartButton.setOnClickListener(this);
	        permissionSmsButton.setOnClickListener(this);
	        permissionAppDetailsButton.setOnClickListener(this);
	     
	        // These sections hold controls whose checks and settings screens need API 23, so they
	        // are shown only there.
	        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
	        {
	        	((LinearLayout)rootView.findViewById(R.id.saver)).setVisibility(View.VISIBLE);
	        	((LinearLayout)rootView.findViewById(R.id.drawer)).setVisibility(View.VISIBLE);
	        	((LinearLayout)rootView.findViewById(R.id.laynotifikat)).setVisibility(View.VISIBLE);
	        }
	        
	        return rootView;
}

  @Override
  public void onStart() {
          super.onStart();
                }
}
