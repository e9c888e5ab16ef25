package com.talnotor.uploadservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Abstract class for the UploadService Broadcast Receiver.
 *  Start {@link UploadService} and when the upload starts it will send
 *  a broadcast to the receiver to notify you of progress, error and
 *  success/complete.
 *
 */
public abstract class AbstractUploadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Broadcasts with any other action, or a null intent, are ignored.
		if(intent != null && UploadService.getActionBroadcast().equals(intent.getAction())){

			String id = null;
			Exception exception = null;

			// A missing status reads as 0, which matches no case, so no callback runs.
			int status = intent.getIntExtra("status", 0);
			int progress;
			int serverResponseCode;
			String serverResponseMessage;

			// 1 = in progress, 2 = completed, 3 = error
			switch(status){
			case 3:
				id = intent.getStringExtra("id");
				// The exception is carried as a Serializable extra and cast back here.
				exception = (Exception) intent.getSerializableExtra("errorException");
				this.onError(id, exception);
				break;
			case 2:
				id = intent.getStringExtra("id");
				// A missing response code comes through as 0.
				serverResponseCode = intent.getIntExtra("serverResponseCode", 0);
				serverResponseMessage = intent.getStringExtra("serverResponseMessage");
				this.onCompleted(id, serverResponseCode, serverResponseMessage);
				break;
			case 1:
				id = intent.getStringExtra("id");
				// Progress is an int extra, 0 when absent.
				progress = intent.getIntExtra("progress", 0);
				this.onProgress(id, progress);
				break;
			}


		}

	}

	public abstract void onProgress(String passedId, int progress);

	public abstract void onCompleted(String passedId, int serverResponseCode, String serverResponseMessage);

	public abstract void onError(String passedId, Exception ex);

	/**
	 * Listens only for the UploadService broadcast action, for as long as the given activity keeps
	 * the receiver registered.
	 */
	public void register(Activity activity){
		IntentFilter activityFilter = new IntentFilter();
		activityFilter.addAction(UploadService.getActionBroadcast());

		activity.registerReceiver(this, activityFilter);
	}

	/**
	 * Call this with the same activity that was passed to register.
	 */
	public void unregister(Activity activity){
		activity.unregisterReceiver(this);
	}

}
