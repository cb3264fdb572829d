package com.beldario.appid0.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.DownloadHelper;

/**
 * Runs the install chain in order: map from assets, then world map, then database update check,
 * each step starting the next when done.
 */
public class StartAssetsActivity extends StartInitActivity {

	/**
	 * Проверить, установился ли по умолчанию мирвокарта, если нет, то поставить.
	 */
	private void copyWorldMap() {
        Log.d("StartAssetsActivity", "copyWorldMap");

		// An empty oldHash marks a first install, reported under separate analytics events from an
		// upgrade.
		if (oldHash.equals("")) {
			analytics.logEvent("start_copyWorldMap", new Bundle());
		} else {
			analytics.logEvent("start_old_copyWorldMap", new Bundle());
		}

		if (!unzipper.hasWorldMap()) {
			copyWorldMapAsync();
		} else {
			checkDatabase();
		}
	}

	/**
	 * Проверить, установился ли по умолчанию бд, если нет, то поставить.
	 */
	private void checkDatabase() {
		if (oldHash.equals("")) {
			analytics.logEvent("start_copyDbFromAssets", new Bundle());
		} else {
			analytics.logEvent("start_old_copyDbFromAssets", new Bundle());
		}

        Log.d("StartAssetsActivity", "copyDb");
		// Nothing is copied here; the chain ends by handing over to the
		// update check.
		checkDbUpdate();
	}


	private void copyWorldMapAsync() {

        Log.d("StartAssetsActivity", "copyWorldMapAsync");

		AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				unzipper.copyWorldMap();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				checkDatabase();
			}
		};

		// The thread pool lets this copy run alongside other AsyncTasks instead of queuing behind
		// them on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private void copyMapAsync() {

        Log.d("StartAssetsActivity", "copyMapAsync");

        AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				unzipper.copyExpansionFiles();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				if (statusView != null) {
					statusView.setText(R.string.start_begin_receive_data);
				}
				// The world map step runs only after the map copy finishes, keeping the steps
				// sequential.
				copyWorldMap();
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Проверить, установился ли по умолчанию карта, если нет, то поставить
	 */
	@Override
	protected void showInstallationError() {
      Log.d("StartAssetsActivity", "copyMapFromAssets");

		if (oldHash.equals("")) {
			analytics.logEvent("start_copyMapFromAssets", new Bundle());
		} else {
			analytics.logEvent("start_old_copyMapFromAssets", new Bundle());
		}

		// The map is copied only when it is both missing and bundled; otherwise the chain goes
		// straight to the world map.
		if (!unzipper.isMapDownloaded() && unzipper.isExpansionAvailable()) {
			copyMapAsync();
		} else {
			copyWorldMap();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As in StartActivity, a download still running from an earlier instance is only followed.
		if (!downloadTracker.isDownloading(DownloadHelper.DB)) {
			showInstallationError();
		}
	}


}
