/*
 * Runs as the abstract launcher activity: it holds startup until DataSettings.init() succeeds,
 * then sets up the shared Profile flags, Firebase, the image loader and the locale, and finally
 * hands off to the subclass's startApp(). onCreate fills the static modulesMap, sets the layout
 * and calls reinitDataSettings. That method retries until init passes and then calls
 * initApplication, which calls initContentView early and later calls startApp, either after the
 * splash delay or from the language dialog. Static fields (maincnt, notificationManager,
 * activityVisible, currentPushHandler) are shared with other code. onResume forwards a pending
 * PushMessage intent extra to currentPushHandler.
 */
package com.symetix.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.symetix.huntandfish2011.R;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity class.
 * 
 */
public abstract class MainActivityTemplate extends AppCompatActivity implements
		PushNotificationHandler {

	/**
	 * isMultiApp is true, so initApplication always takes the branch that sets ORGANIZER_ID as the
	 * current org. codeLogin copies the same value.
	 */
	public static final Boolean isMultiApp=true;
	public static final Boolean withCabinet=false;
	public static final Boolean codeLogin=isMultiApp;
    /**
     * Maps module keys such as "map" or "news" to fully qualified fragment class names. It is
     * refilled on every onCreate, and because put with an existing key overwrites, repeated
     * creations still leave ten entries.
     */
    public static final Map<String, String> modulesMap = new HashMap<>();



    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String ORGANIZER_ID = "JVDUBPEJGI";
    public static final String LOCATION_ID = "PS2RAL3N1R";

    /**
     * This key and PROPERTY_APP_VERSION are stored with SENDER_ID appended, for example
     * "registration_id" + SENDER_ID, so a saved ID is tied to that sender value.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String MIXPANEL_TOKEN="";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * customSetup sets this to false just before initApplication reads it, so the delayed startApp
	 * branch is the one taken.
	 */
	protected static boolean selectLang;
	/**
	 * customSetup writes "ru" here, but initApplication then overwrites it from the device
	 * language before it is used.
	 */
	protected static String defaultLocale;
	public static ImageLoader imageLoader;

	protected static Context maincnt;

	/**
	 * Set only in initApplication, so it stays null if startup never reaches that point.
	 * getNotificationManager can therefore return null, and dofinish checks for it.
	 */
	static private NotificationManager notificationManager;

	/**
	 * One flag shared by all instances: the most recent onResume or onPause decides its value.
	 */
	private static boolean activityVisible;

	/**
	 * Assigned by code outside this class; dofinish resets it to null.
	 */
	public static PushNotificationHandler currentPushHandler=null;
	public static Activity currentActivity=null;
    /**
     * Delay in milliseconds between the end of initApplication and the call to startApp.
     */
    protected static final long SPLASH_SCREEN_DURATION = 2000;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Cleared in onDestroy, so the static reference does not keep a destroyed activity.
		maincnt = this;

		modulesMap.put( "map", "com.symetix.main.huntandfish2011.activities.fragments.MapFragment" );
		modulesMap.put( "catalog", "com.symetix.main.huntandfish2011.activities.fragments.CatalogFragment" );
		modulesMap.put( "schedule", "com.symetix.main.huntandfish2011.activities.fragments.ScheduleFragment" );
		modulesMap.put( "news", "com.symetix.main.huntandfish2011.activities.fragments.NewsFragment" );
		modulesMap.put( "info", "com.symetix.main.huntandfish2011.activities.fragments.InfoFragment" );
		modulesMap.put( "favorites", "com.symetix.main.huntandfish2011.activities.fragments.FavoritesFragment" );
		modulesMap.put( "speakers", "com.symetix.main.huntandfish2011.activities.fragments.SpeakersFragment" );
		modulesMap.put( "search", "com.symetix.main.huntandfish2011.activities.fragments.SearchFragment" );
		modulesMap.put( "html", "com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment" );
		modulesMap.put( "participants", "com.symetix.main.huntandfish2011.activities.fragments.ParticipantsFragment" );

		Log.d("MY", "ON CREATE! "+savedInstanceState);
		setContentView(R.layout.activity_main_new);

		// Hides any soft keyboard for this window, using the decor view's window token, as soon as
		// the layout is set.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View currentView = this.getWindow().getDecorView();
		imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

		// Starts the init chain; everything after this depends on DataSettings.init succeeding.
		reinitDataSettings();
	}

	/**
	 * Retries every 4000 ms until DataSettings.init() succeeds or the activity is destroyed.
	 * Meanwhile the splash and the disk-permission notice stay visible, and initApplication() runs
	 * only once init passes.
	 */
	private void reinitDataSettings() {
		if (!DataSettings.init(this)){
			Log.d("MY","reinitDataSettings");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.splash_lin).setVisibility(View.VISIBLE);
					findViewById(R.id.require_disk_permissions).setVisibility(View.VISIBLE);
				}
			});
			// The Handler binds to the current thread's looper. The first call comes from
			// onCreate, so every retry also runs on the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A destroyed activity stops retrying.
					if (!isDestroyed()) reinitDataSettings();
				}
			}, 4000);
		}
		else{
			Log.d("MY","show splash");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.splash_lin).setVisibility(View.VISIBLE);
					findViewById(R.id.require_disk_permissions).setVisibility(View.GONE);
				}
			});
			// Called directly on the success path, so initApplication runs on the same thread
			// right after the splash is made visible.
			initApplication();
		}
	}

	private void initApplication() {

		// HttpGetter requests use the cookie holder that Profile supplies.
		HttpGetter.setCookiesHolder(Profile.getCookiesHolder());
		Profile.context = this;
		Profile.setSharedPreferences(getSharedPreferences(Profile.PREFS_NAME,Activity.MODE_PRIVATE));
		Profile.BOXAPI_CLIENT = false;
		Profile.WITH_FULL_BASE = false;
		Profile.WITH_FULL_SETTINGS = true;
		Profile.WITH_PHOTOS = true;
		Profile.WITH_LOCAL_ROUTER = false;
		Profile.GET_EXPOUID_FROM_ZONE = false;
		Profile.HIDE_BASE_ON_SEARCH = false;

		if (isMultiApp) {
			Profile.setCurrentOrgId(ORGANIZER_ID);
		} else {
			Profile.setCurrentOrgId(null);
		}

		// This subclass hook runs before the storage check and before imageLoader is assigned
		// further down, so on a first launch it cannot rely on imageLoader.
		initContentView();


		Log.d("FirebaseInstanceId", "FirebaseApp init");

		FirebaseApp.initializeApp(this);

		Log.d("FirebaseInstanceId", "FirebaseApp init");

		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		// If external storage is not mounted, the dialog appears and the method returns. The image
		// loader, locale setup and startApp are then all skipped, and the app can only end through
		// the dialog's button.
		String sdState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdState)) {


			dialogandexit((String) getResources().getText(R.string.insertcard));

			return;
		}

		// The loader uses a 2 * 1024 * 1024 = 2,097,152 byte memory cache and a disk cache of the
		// same size under getCacheDir(). Disk copies are limited to 480x800 and saved as JPEG at
		// quality 75. Downloads use 3 threads, a 5,000 ms connect timeout and a 30,000 ms read
		// timeout.
		imageLoader = ImageLoader.getInstance();
		// Create global configuration and initialize ImageLoader with this
		// configuration
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext())
				.memoryCacheExtraOptions(480, 800)
				.discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75,
						null).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				// You can pass your own memory cache implementation
				.discCache(new TotalSizeLimitedDiscCache(getCacheDir(), 2 * 1024 * 1024))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(), 5 * 1000,
								30 * 1000)).defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs().build();
		// ImageLoader is a singleton, so this init is reached each time initApplication runs.
		ImageLoader.getInstance().init(config);

		Iconify.with(new FontAwesomeModule());
		Log.d("EARLY START", "PRE RUNNABLE");

        Log.d("FirebaseInstanceId", "CHECK TOKEN GET");

        // The token request is asynchronous and its listener runs later. On failure it logs the
        // exception and returns; on success the token is only logged.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                            Log.d("FirebaseInstanceId", "CHECK TOKEN GET ONCOMPLETE");
                            if (!task.isSuccessful()) {
                                Log.w("FirebaseInstanceId", "getInstanceId failed", task.getException());
                                return;
                            }

                            String token = task.getResult().getToken();

                            Log.d("FirebaseInstanceId", "Got token: " + token);
                    }
                });

        // Resets selectLang and defaultLocale. Because the method is static, this call always
        // binds to MainActivityTemplate.customSetup.
        customSetup();

		try {
			// Blocks the calling thread, here the main thread, for 500 ms before the locale is
			// chosen.
			Thread.sleep(500);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		// Every device language other than "ru" maps to "en". For example, "de" gives "en" and
		// "ru" gives "ru".
		if (!"ru".equals(Locale.getDefault().getLanguage())) {
			defaultLocale = "en";
		} else {
			defaultLocale = "ru";
		}
		Log.d("EARLY START", defaultLocale + " : " + Locale.getDefault().getLanguage());

		this.setupLocale(new Locale(defaultLocale));
		Log.d("EARLY START", selectLang + "");
		if (!selectLang)
		{
			// Shows the splash for SPLASH_SCREEN_DURATION (2000 ms) and then runs startApp on the
			// main thread.
			Handler handler = new Handler();
		      handler.postDelayed(new Runnable() {
		         public void run() {
		        	 startApp();
		         }
		      }, SPLASH_SCREEN_DURATION);
		}
		else
		{
			languageSelect();
		}
	}

	/**
	 * Returns null until initApplication has passed the storage check.
	 */
	public static NotificationManager getNotificationManager(){
		return notificationManager;
	}

	protected static void customSetup(){

		selectLang = false;
		defaultLocale = "ru";
	}

	protected abstract void initContentView();

	/**
	 * Subclass entry point for the real UI. initApplication calls it once, either after the splash
	 * delay or through the language dialog.
	 */
	protected abstract void startApp();
	/**
	 * Shows dialog of language selection.
	 * 
	 */
	protected void languageSelect() {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		     public void onClick(DialogInterface dialog, int which) {

		    	 JSONObject obj = new JSONObject();
		         try {
		             switch (which){
		                 case DialogInterface.BUTTON_POSITIVE:obj.put("lang", "en");break;
		                 case DialogInterface.BUTTON_NEGATIVE:obj.put("lang", "ru");break;
		             }
		         } catch(JSONException ignored) {}

		         
		         // The negative button switches to "ru" and the positive button to "en". Any other
		         // button value starts the app with the locale unchanged.
		         switch (which){
	                 case DialogInterface.BUTTON_NEGATIVE:
	                	 setupLocale(new Locale("ru"));
	                	 startApp();
	                	 break;
	                 case DialogInterface.BUTTON_POSITIVE:
	                	 setupLocale(new Locale("en"));
	                	 startApp();
	                	 break;
	                 default:
                		 startApp();
	             }

		     }
		};

		
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();

		dialog.setMessage(this.getResources().getString(
				com.symetix.neoapplib.R.string.select_language));
		// The positive button is English and the negative button is Russian; the listener's switch
		// relies on this pairing.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "English", listener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Русский", listener);
		
		dialog.show();
		
		// Attached after show(). The back key cancels the dialog and finishes the activity, so
		// startApp is never called on that path. Returning true consumes the key, and other keys
		// return false and pass through.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
			     switch(keyCode)
			     {
			         case KeyEvent.KEYCODE_BACK:
			        	 arg0.cancel();
			             finish();
			             return true;
			     }
			     return false;
			}
		});
	}

	/**
	 * Changes default locale to {@code locale}.
	 * 
	 * @param locale
	 *            Chosen locale.
	 */
	protected void setupLocale(Locale locale) {
		// Hands the locale and this activity to DataSettings, which applies the change.
		DataSettings.setupLocale(MainActivityTemplate.this, locale);
	}

	/**
	 * Shows alert dialog with reason of app's finishing.
	 * 
	 * @param message Reason for finishing application.
	 */
	protected void dialogandexit(String message) {
		// The dialog cannot be cancelled, so its button is the only way out. The button runs
		// dofinish and then System.exit(0), which ends the process.
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.closedialog);
		dialog.setCancelable(false);
		TextView text = (TextView) dialog.findViewById(R.id.tv_dialog_1);
		text.setText(message);
		Button button = (Button) dialog.findViewById(R.id.btn_dialog);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dofinish();
				System.exit(0);
			}
		});
		dialog.show();
	}

	/**
	 * Reached from onDestroy and from the exit dialog, so it may run twice on one shutdown path.
	 * It clears map data, the push handler and every notification posted through
	 * notificationManager.
	 */
	protected void dofinish() {
		Log.d("MY","DESTROY MAIN APP");
		
	    
    	MapManager.cleanAndDetachMapData();
    	currentPushHandler=null;

		if(notificationManager!=null){
			notificationManager.cancelAll();
		}
	}

	
/**
 * Returns true only when Play Services reports SUCCESS. A recoverable error shows the resolution
 * dialog; any other error finishes the activity. Both failure paths return false.
 */
private boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    if (resultCode != ConnectionResult.SUCCESS) {
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            Log.i("GCM", "This device is not supported.");
            finish();
        }
        return false;
    }
    return true;
}

/**
 * Gets the current registration ID for application on GCM service, if there is one.
 * <p>
 * If result is empty, the registration ID is empty.
 */
private String getRegistrationId(Context context) {
    // A missing ID reads as "", so the method returns "". A missing version reads as
    // Integer.MIN_VALUE, which fails the comparison below against any other versionCode, so the ID
    // is then treated as absent.
    final SharedPreferences prefs = getGCMPreferences(context);
    String registrationId = prefs.getString(PROPERTY_REG_ID+SENDER_ID, "");
    if (registrationId.isEmpty()) {
        Log.i("GCM", "Registration not found.");
        return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION+SENDER_ID, Integer.MIN_VALUE);
    int currentVersion = getAppVersion(context);
    if (registeredVersion != currentVersion) {
        Log.i("GCM", "App version changed.");
        return "";
    }
	Log.i("GCM", "REGISTRATION ID: "+registrationId);
    return registrationId;
}

/**
 * @return Application's {@code SharedPreferences}.
 */
private SharedPreferences getGCMPreferences(Context context) {
    // The preference file name comes from the class literal, so it is "MainActivityTemplate"
    // whichever subclass is running.
    return getSharedPreferences(MainActivityTemplate.class.getSimpleName(),
            Context.MODE_PRIVATE);
}

/**
 * @return Application's version code from the {@code PackageManager}.
 */
private static int getAppVersion(Context context) {
    try {
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        // A NameNotFoundException is rethrown as a RuntimeException that carries the original
        // message text.
        return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
        // should never happen
        throw new RuntimeException("Could not get package name: " + e);
    }
}

/**
 * Runs an empty background task and logs its result.
 */
private void registerInBackground() {
    // doInBackground runs off the main thread, and onPostExecute receives its empty string on the
    // main thread.
    new AsyncTask<String, String, String>() {
		@Override
		protected void onPostExecute(String result) {
			Log.d("GCM", "register on post execute" + result);

		}

		@Override
		protected String doInBackground(String... params) {
			String msg = "";
			
			return msg;
		}
    }.execute();
	
}


/**
 * Stores the registration ID and the app versionCode in the application's
 * {@code SharedPreferences}.
 *
 * @param context application's context.
 * @param regId registration ID
 */
private void storeRegistrationId(Context context, String regId) {
    final SharedPreferences prefs = getGCMPreferences(context);
    int appVersion = getAppVersion(context);
    Log.i("GCM", "Saving regId on app version " + appVersion);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(PROPERTY_REG_ID+SENDER_ID, regId);
    editor.putInt(PROPERTY_APP_VERSION+SENDER_ID, appVersion);
    // commit writes both keys synchronously on the calling thread.
    editor.commit();
}

public static boolean isActivityVisible() {
	return activityVisible;
}

public static void activityResumed() {
	activityVisible = true;
}

public static void activityPaused() {
	activityVisible = false;
}

//Basic methods
@Override
protected void onResume() {
	super.onResume();
	Intent intent = getIntent();

	
	// The extra is removed once a handler has taken it, so a later resume with the same intent
	// does not repeat the call. Missing type or id arrive as -1.
	String message = intent.getStringExtra("PushMessage");

	Log.d("GCM", message+" "+intent);
	// Both values must be present. If no handler is set yet, the extra is left in place so a later
	// resume can deliver it.
	if(message!=null && currentPushHandler!=null) {
		callPushNotification(message, intent.getIntExtra("PushMessageType", -1), intent.getIntExtra("PushMessageId", -1));
		intent.removeExtra("PushMessage");
	}
	// Marks the activity visible only after any pending push has been dispatched.
	activityResumed();
}

@Override
protected void onPause() {
	super.onPause();
	Log.d("MY","PAUSE MAIN APP");
	activityPaused();
}

@Override
protected void onDestroy() {

	// Clears the reference only when it still points to this instance, so a newer instance's
	// reference survives when an older one is destroyed later.
	if (maincnt == this) maincnt = null;
	// dofinish resets currentPushHandler even if another screen had set it.
	dofinish();
	super.onDestroy();
}

/**
 * Static, so callers outside this activity can also use it. With no handler set, the call only
 * logs; otherwise the message, type and id are passed through unchanged.
 */
public static void callPushNotification(String message, int msgType, int msgId) {
	Log.d("GCM", "CALL PUSH NOTIFICATION: "+message+" "+msgType+" "+msgId);


	Log.d("GCM", currentPushHandler+" "+currentActivity);
	if(currentPushHandler!=null)	{
		currentPushHandler.handlePushNotification(message, msgType, msgId);
	}
}


}
