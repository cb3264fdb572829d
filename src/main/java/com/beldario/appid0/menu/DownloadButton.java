/*
 * A Button that serves as the download control for one offline map folder. setType stores a mode
 * string and picks the label, setupClickListener binds clicks to that mode, and setOnMapDownload
 * supplies the StepListener that does the downloading. The "startDownload", "cancel" and "update"
 * modes forward to the listener, while "delete" asks for confirmation and removes the folder
 * itself. setType must run before the first click, because the click handler reads the stored
 * mode.
 */
package com.beldario.appid0.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.StepListener;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;

import java.io.File;
import java.util.Random;

public class DownloadButton extends Button {

	// region Variables

	final String LOG_TAG = "DownloadButton";

	/**
	 * Read on every click to choose the action, so a later setType call changes what a click does
	 * without rebinding the listener.
	 */
	private String type;

	private StepListener downloadListener;

	// endregion

	// region Constructors

	public DownloadButton(final Context context) {
		super(context);
	}

	public DownloadButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	// endregion

	// region Map Delete Methods

	private void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory == null) {
			return;
		}

		// Children are removed first, because File.delete only removes a directory once it is
		// empty.
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursively(child);
			}
		}

		fileOrDirectory.delete();
	}

	public void setupClickListener(final Activity activity, final File file) {

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only the exact string "delete" opens this dialog, although setType gives any
				// unrecognized mode the delete label.
				if (type.equals("delete")) {

					final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
					final ProgressBar progress = new ProgressBar(activity);

					progress.setVisibility(View.GONE);

					alert.setMessage(activity.getString(R.string.map_delete_offline_map));
					alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							final String id = new Settings().getAppId(activity);
							// The saved build date is blanked under a key built from the app id,
							// e.g. id 7 gives map_build_date_v3_device_7.
							new MyPreferencesManager(activity).saveStringPreferences("map_build_date_v3_device_" + id, "");

							progress.setVisibility(View.VISIBLE);

							// Deletion runs on the UI thread inside the dialog callback, and the
							// listener refreshes the button only afterwards.
							renameAndDelete(file);

							if (downloadListener != null) {
								downloadListener.refreshDownloadButton();
							}
						}
					});

					alert.setView(progress);

					alert.setNegativeButton(activity.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});

					alert.show();

				} else if (type.equals("startDownload")) {

					if (downloadListener != null) {
						downloadListener.startDownload();
					}

				} else if (type.equals("cancel")) {

					// Cancelling stops the download, then refreshes the button state.
					if (downloadListener != null) {
						downloadListener.cancelDownload();
						downloadListener.refreshDownloadButton();
					}

				} else if (type.equals("update")) {

					if (downloadListener != null) {

						// The old map is removed before the new download starts, and only when a
						// listener exists.
						renameAndDelete(file);
						downloadListener.startDownload();
					}
				}
			}
		});
	}

	public void renameAndDelete(File file) {

		// The new name stays in the same parent folder, e.g. maps becomes _maps42 with a random
		// number from 0 to 99, and the renamed tree is what gets deleted.
		final File to = new File(file.getParent() + File.separator + "_" + file.getName() + new Random().nextInt(100));
		file.renameTo(to);
		deleteRecursively(to);
	}

	// endregion

	// region Public Methods

	public void setType(final String type, final int progress, final boolean file, final boolean unpack) {

		this.type = type;

		Log.d(LOG_TAG, "setType= " + type);

		if (type.equals("startDownload")) {
			// Either flag switches the start label from download to unpack, but a click still
			// calls startDownload.
			if (file || unpack) {
				setText(getResources().getString(R.string.unpack));
			} else {
				setText(getResources().getString(R.string.default_download));
			}
		} else if (type.equals("cancel")) {
			// Progress appears only in the cancel label, e.g. 42 appends " (42%)".
			setText(getResources().getString(R.string.default_cancel) + " (" + progress + "%)");
		} else if (type.equals("update")) {
			setText(getResources().getString(R.string.renew));
		} else {
			setText(getResources().getString(R.string.default_delete));
		}
	}

	public void setBackGround(final int color) {

		final ColorDrawable color1 = new ColorDrawable(color);
		final ColorDrawable color2 = new ColorDrawable(getResources().getColor(R.color.LightBlue));

		final StateListDrawable stateDrawable = new StateListDrawable();
		stateDrawable.addState(new int[] {android.R.attr.state_pressed}, color2);
		// The pressed state must be added before the wildcard, since StateListDrawable uses the
		// first matching entry and WILD_CARD matches every state.
		stateDrawable.addState(StateSet.WILD_CARD, color1);

		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(stateDrawable);
		} else {
			setBackgroundDrawable(stateDrawable);
		}
	}

	public void setOnMapDownload(final StepListener listener) {
		downloadListener = listener;
	}

	// endregion
}
