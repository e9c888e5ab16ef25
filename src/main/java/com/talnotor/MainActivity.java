/*
 * Hosts the single screen. It inflates the camera, player and overlay views, asks for internet,
 * camera and microphone access, and then builds a ScreenController over those views, starting it
 * with the data URI of the launching intent. Permissions are checked on each resume until one is
 * denied: when all are held, bootstrap is posted to the overlay view, and otherwise the missing
 * ones are requested. Granting them all records a flag in the "vidresponse" preferences and
 * relaunches the whole process. A denial sets a flag that makes later resumes bootstrap without
 * asking. Pausing or leaving tears the controller down and blanks the stored intent data, and
 * bootstrap rebuilds the controller.
 */
package com.talnotor;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.talnotor.screens.ScreenController;
import com.talnotor.utils.AppStrings;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private RelativeLayout 		_rootView 			= null;
	private TextureView 		_movieRecorderView 	= null;
	private VideoView 			_videoView 			= null;
	private ScreenController 	_controller 		= null;
	private ImageButton 		_privacyPolicy 		= null;
    /**
     * Data URI of the launching intent, handed to startWithURL. It is set to an empty string, not
     * null, whenever the controller is stopped, so a rebuild after a pause passes "" instead.
     */
    private String  _intentData = null;
    /**
     * These three flags are only ever set to true, in onResume, so once a permission is seen as
     * granted it stays counted as granted for this activity instance.
     */
    private boolean got_permission_result_internet = false;
    private boolean got_permission_result_camera = false;
    private boolean got_permission_result_mic = false;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS = 1;
    /**
     * Set after any denial. From then on onResume skips the checks and bootstraps with whatever
     * access exists.
     */
    private boolean _permissionsDenied = false;

	// The entry point of the application.
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			_movieRecorderView = findViewById(R.id.movie_recorder);
			_videoView = findViewById(R.id.movie_player);
			// A null media controller leaves the player without the framework's playback control
			// bar; bootstrap hands this view to the controller later.
			_videoView.setMediaController(null);
			_videoView.setVisibility(View.INVISIBLE);
			_rootView = findViewById(R.id.overlay);
			_rootView.forceLayout();
			_rootView.invalidate();
			_privacyPolicy = findViewById(R.id.privacyPolicy);
			_privacyPolicy.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is anchored to the privacy button and offers two entries, each
					// opening a fixed web page in a browser. Any other item is ignored but still
					// reported as handled.
					PopupMenu popup = new PopupMenu(MainActivity.this, _privacyPolicy);
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.popup_menu, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							if(item.getItemId()==R.id.support){
								Intent browserIntent = new Intent();
								browserIntent.setAction(Intent.ACTION_VIEW);
								browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								browserIntent.setData(Uri.parse("https://talnotor.com/video-interviewing/applicant-support/"));
								startActivity(browserIntent);
							}
							else if(item.getItemId()==R.id.terms){
								Intent browserIntent = new Intent();
								browserIntent.setAction(Intent.ACTION_VIEW);
								browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
								browserIntent.setData(Uri.parse("https://talnotor.com/privacy/"));
								startActivity(browserIntent);
							}
							return true;
						}
					});
					popup.show();
				}});

			// Hidden here; bootstrap passes the button to the controller as m_privacyPolicy.
			_privacyPolicy.setVisibility(View.INVISIBLE);
			// Loads the app strings here, before bootstrap can build any screen that reads them
			// through AppStrings.getString.
			AppStrings.initializeStrings(this);

            Intent dataIntent = getIntent();
            // May be null when the activity is launched without a data URI.
            _intentData = dataIntent.getDataString();
		}

	@Override
	public void onUserLeaveHint(){
		Log.i(Config.LOG_TAG,"OnPause!");
		if (_controller != null) {
			_controller.stop();
			_intentData = "";
			_controller = null;
		}
		super.onUserLeaveHint();
	}

	// When the activity is paused (e.g. the screen orientation changes), we simply shut down
	// the entire controller.
	@Override
	public void onPause() {
		Log.i(Config.LOG_TAG,"OnPause!");
		if (_controller != null) {
			_controller.stop();
			_intentData = "";
			_controller = null;
		}
		super.onPause();
	}

	// When the MainActivity is resumed, we rebuild the receiver controller.
	@Override
	public void onResume() {
        // Collects only the permissions not yet held, so the request asks for just those.
        ArrayList<String> needPermissionsStrings = new ArrayList<String>();

        if (!_permissionsDenied) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                needPermissionsStrings.add(Manifest.permission.INTERNET);
            } else {
                got_permission_result_internet = true;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                needPermissionsStrings.add(Manifest.permission.CAMERA);
            } else {
                got_permission_result_camera = true;
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                needPermissionsStrings.add(Manifest.permission.RECORD_AUDIO);
            } else {
                got_permission_result_mic = true;
            }

            //invoke bootstrap;
            if (got_permission_result_internet && got_permission_result_camera && got_permission_result_mic) {
                // All three are held: bootstrap is posted to the overlay's queue, so it runs on
                // the UI thread after onResume has returned rather than inside it.
                _rootView.post(new Runnable() {
                    public void run() {
                        bootstrap();
                    }});
            } else {
                // The answer arrives in onRequestPermissionsResult; bootstrap is not called on
                // this path.
                ActivityCompat.requestPermissions(this, needPermissionsStrings.toArray(new String[0]), MY_PERMISSIONS);
            }
        } else {
            // After a denial the screen starts anyway and does not ask again while this instance
            // lives.
            _rootView.post(new Runnable() {
                public void run() {
                    bootstrap();
                }});
        }

        super.onResume();
	}//end onResume

    @Override
    public void onBackPressed() {
        // Back is swallowed: super is not called, so the back key never finishes the activity.
        Log.e(Config.LOG_TAG, "MainActivity: BackButton successfully ignored.");
    }

	/**
	 * Builds the controller over the views found in onCreate and assigns them before calling
	 * startWithURL with the stored intent data.
	 */
	public void bootstrap() {
		// A denial and the resume after it both post bootstrap; one controller runs at a time.
		if (_controller != null) {
			return;
		}
		//Build the All Activity Controller
		_controller = new ScreenController(this,_rootView);
		//Assign Video player and recorder views to Controller
		_controller.m_videoView = _videoView;
		_controller.m_movieRecorderView = _movieRecorderView;
		_controller.m_imageView = findViewById(R.id.imageView);
		_controller.m_privacyPolicy = _privacyPolicy;
		//Make the Camera the Active view
		_movieRecorderView.setVisibility(View.VISIBLE);
		_controller.startWithURL(_intentData);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                boolean allGranted = grantResults.length > 0;
                // Any single refusal makes the result false. For example, [GRANTED, DENIED] leaves
                // allGranted true after the first entry and false after the second.
                for (int grantResult : grantResults) {
                    allGranted = allGranted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
                if (allGranted) {

                    // commit writes synchronously, so the flag is stored before doRestart exits
                    // the process.
                    SharedPreferences.Editor editor   = getSharedPreferences("vidresponse", Context.MODE_PRIVATE).edit();


                    editor.putInt("didJustAcceptPermissions", 1);
                    editor.commit();

                    // Relaunches the app so the next process starts with the permissions already
                    // held.
                    doRestart(this);

                } else {
                    // Denial, including a cancelled request with empty results: the flag stops
                    // onResume from asking again, and the screen starts anyway.
                    _permissionsDenied = true;
                    _rootView.post(new Runnable() {
                        public void run() {
                            bootstrap();
                        }});
                }
                return;
            }

            default: {
                // Request codes other than MY_PERMISSIONS go to the framework.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }//endswitch
    }//end onRequestPermissionResult

    /**
     * Schedules the launcher activity to start again through AlarmManager, then exits the process.
     * Every failure path only logs, and the app keeps running.
     */
    public void doRestart(Context context) {

        try {
            //check if the context is given
            if (context != null) {
                //fetch the packagemanager so we can get the default launch activity
                // (you can replace this intent with any other activity if you want
                PackageManager pm = context.getPackageManager();
                //check if we got the PackageManager
                if (pm != null) {
                    //create the intent with the default start activity for your application
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    // Re-reads the data URI from the current intent, because onPause may have
                    // cleared _intentData, and carries it into the relaunch.
                    _intentData = getIntent().getDataString();
                    if (_intentData != null) {
                        mStartActivity.setData(Uri.parse(_intentData));
                    }
                    if (mStartActivity != null) {
                        mStartActivity
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        //create a pending intent so the application is restarted after System.exit(0) was called.
                        // We use an AlarmManager to fire this intent right away
                        int mPendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
                        // request code, so the relaunch carries this intent's data.
                        PendingIntent mPendingIntent = PendingIntent
                                .getActivity(context, mPendingIntentId, mStartActivity,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC with the current time makes the alarm due at once; the system fires
                        // it after this process is gone.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                        //kill the application
                        System.exit(0);
                    } else {
                        Log.e(Config.LOG_TAG, "Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Log.e(Config.LOG_TAG, "Was not able to restart application, PM null");
                }
            } else {
                Log.e(Config.LOG_TAG, "Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            // Any exception from the steps above is only logged.
            Log.e(Config.LOG_TAG, "Was not able to restart application");
        }
    } //end doRestart
}//end MainActivity
