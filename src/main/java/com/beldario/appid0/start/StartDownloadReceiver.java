/*
 * Waits for the completion broadcast of the database download tracked by DownloadHelper, reads its
 * status from DownloadManager, and then either starts CopyDatabaseService with the two hashes or
 * reports the failure to StartActivity. The hashes must be set through setNewHash and setOldHash
 * before the download finishes, because they are read only when the copy service starts. On
 * success, and on a failure reported to a StartActivity, the receiver unregisters itself from the
 * activity.
 */
package com.beldario.appid0.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid0.helper.DownloadHelper;
import com.beldario.appid0.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {

    final String logTag = "StartDownloadReceiver";
	MyPreferencesManager preferencesManager;
	String newHash = "";
	private String oldHash = "";
	private FirebaseAnalytics analytics;

	public StartDownloadReceiver() {
		super();
	}

	DownloadHelper downloadHelper;
	Activity activity;

	/**
	 * onReceive reads downloadHelper, so the receiver has to be built with this constructor; the
	 * no-argument one leaves every dependency null.
	 */
	public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager preferencesManager, FirebaseAnalytics analytics) {
		this.downloadHelper = downloadHelper;
		this.preferencesManager = preferencesManager;
		this.activity = activity;
		this.analytics = analytics;
	}

	private Cursor queryDownload() {
		DownloadManager.Query query = new DownloadManager.Query();
		// Only the download with id getEnqueue(2) is queried; onReceive passes over completion
		// events for other downloads.
		query.setFilterById(downloadHelper.getEnqueue(DownloadHelper.DB));

		DownloadManager dm = downloadHelper.getDownloadManager();
		return dm.query(query);

	}

	/**
	 * Logs the generic failure first, then the status code, and only then lets StartActivity
	 * react.
	 */
	private void handleDownloadError(final Cursor c, int columnIndex) {
		logEvent("start", "db updater", "finish download with error");
		logDownloadError(c, columnIndex);
		notifyStartActivityOfError();
	}

	private void startCopyService() {
		analytics.logEvent("new_user_db_startCopyService", new Bundle());
		Intent intent = new Intent(activity, CopyDatabaseService.class);
		intent.putExtra("newHash", newHash);
		intent.putExtra("oldHash", oldHash);
		activity.startService(intent);
	}

	private void logDownloadError(Cursor c, int columnIndex) {
		try {
			// columnIndex points at COLUMN_STATUS, so the logged number is the download's status
			// value.
			logEvent("start", "db updater", "finish download with error=" + c.getInt(columnIndex) + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")");
		} catch (Exception e) {
			logEvent("errors", "start download receiver", "sendEventWithDetails");
		}
	}

	private void notifyStartActivityOfError() {
		try {
			// Only a StartActivity host is told about the error and unregisters the receiver; any
			// other activity leaves it registered.
			if (activity instanceof StartActivity) {
				StartActivity startActivity = (StartActivity) activity;
				startActivity.installationDbErrorFound();
				activity.unregisterReceiver(this);
			}

		} catch (Exception e) {
			logEvent("errors", "start download receiver", "installationDbErrorFound");
		}
	}

	public void setNewHash(String newHash){
		this.newHash = newHash;
	}

	public void logEvent(String eventName, String param, String paramValue) {

		// A null or empty value is logged as "load", so the event always carries a value.
		if (paramValue == null || paramValue.isEmpty()) {
			paramValue = "load";
		}

		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put(param, paramValue);

		FlurryAgent.logEvent(eventName, eventParams);
	}

	public void setOldHash(String oldHash) {
		this.oldHash = oldHash;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Completion broadcasts for any other download id fall through to the notification check
		// only.
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
				&& intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadHelper.getEnqueue(DownloadHelper.DB)) {
            analytics.logEvent("new_user_db_download_complete", new Bundle());
			Cursor c = queryDownload();

			// An empty cursor is only logged, and the receiver stays registered.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {

					Log.d(logTag, "Все успешно скачали");

					String mapStorage = preferencesManager.loadStringPreferences("maps_storage");
					// A storage path outside the external storage directory shows a copying status
					// before the service starts; this step casts the host to StartInitActivity.
					if (!mapStorage.isEmpty()) {
						String mapStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
						if (!mapStorage.contains(mapStoragePath)) {
							((StartInitActivity) activity).setStatus("Copying to SD card");
						}
					}
					startCopyService();
					// Unregistering after starting the service stops later broadcasts from
					// reaching this receiver.
					activity.unregisterReceiver(this);
				} else {
					handleDownloadError(c, columnIndex);
				}
			} else {
				logEvent("start", "db updater", "cursor is null");
			}
			// The cursor is closed after success, failure and an empty result alike.
			c.close();
		}

		if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Log.d(logTag, "ACTION_NOTIFICATION_CLICKED");
		}

	}
}
