/*
 * Shows one picture full screen inside the drawer layout. The address comes from the "url" intent
 * extra, or from the address saved on an earlier visit when that extra is absent or empty.
 * onCreate works in order: it inflates the content into the drawer, resolves the address, sets up
 * the optional browser button from "click_url", attaches the zoom helper, and then starts the
 * download. The download callbacks hide the progress bar and refresh the zoom. The action bar
 * title comes from the "title" extra.
 */
package com.beldario.appid0.images;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.helper.IntentChooser;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.theme.TitleColorStore;
import com.beldario.appid0.map_module.CircleView;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity for showing a zoomable image. Implemented by a library.
 */

public class ImageActivity extends DrawerActivity {

    final String LOG_TAG = "ImageActivity";
    PhotoViewAttacher mAttacher;
    ProgressBar progressBar;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.image, null, false);
        // Index 0 places the content before any child that mDrawer already holds.
        mDrawer.addView(view, 0);

        MyPreferencesManager preferencesManager = new MyPreferencesManager(ImageActivity.this);
        ImageView image = (ImageView) findViewById(R.id.image_image);

        String url = getIntent().getStringExtra("url");
        // An empty extra counts as missing, so a launch with url "" shows the last saved picture.
        // A non-empty url overwrites the saved one, so a later launch without a url shows that
        // picture again.
        if (url == null || url.equals("")) {
//            fall back to the last saved url
            url = preferencesManager.loadStringPreferences("image_activity_pic_url");
        } else {
//            remember the url for later
            preferencesManager.saveStringPreferences("image_activity_pic_url", url);
        }

        CircleView fab = (CircleView) findViewById(R.id.image_circle);

        // The address is final so that the click listener below can capture it. A null or empty
        // value hides the button, so nothing can be opened.
        final String clickUrl = getIntent().getStringExtra("click_url");
        Log.d(LOG_TAG, "click url = " + clickUrl);
        if (clickUrl == null || clickUrl.equals("")) {
            fab.setVisibility(View.GONE);
        } else {
            int color = new TitleColorStore(this).getTitleColor();
            fab.setImageResource(R.drawable.ic_open_in_browser_white_24dp);
            fab.setPressedBackground(color);
            fab.setVisibility(View.VISIBLE);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "click");
                    new IntentChooser(ImageActivity.this, "site", clickUrl, null);
                }
            });
        }

        progressBar = (ProgressBar) findViewById(R.id.image_progress_bar);

        // Attached before the load starts. update() then recomputes the zoom matrix once the
        // bitmap arrives.
        mAttacher = new PhotoViewAttacher(image);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mAttacher.update();

        Log.d(LOG_TAG, "pic url= " + url);
        // When neither the extra nor the saved preference supplies an address, no load starts and
        // the image view keeps whatever the layout gives it.
        if (url != null && !url.equals("")) {

            ImageLoader imageLoader = ImageLoader.getInstance();
            // The loader is a process-wide singleton, so the default configuration is applied only
            // the first time any screen reaches this point.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            }
            // Disk caching keeps the downloaded file, so a later visit to the same address can be
            // shown without fetching it again.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).build();

            // The callbacks call mAttacher.update(); mAttacher is assigned before this call, as
            // a cached image or an immediate failure calls them before it returns.
            imageLoader.displayImage(url, image, options, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                    // Failure, completion and cancellation each hide the progress bar and refresh
                    // the zoom matrix, so the screen ends in the same state whichever way the load
                    // ends.
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    progressBar.setVisibility(View.GONE);
                    mAttacher.update();
                }
            });
        }
    }

    public void setTag() {
        // Sets the TAG field inherited from DrawerActivity.
        TAG = "ImageActivity";
    }

    @Override
    public void setActionBarTitle() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // A launch without a "title" extra passes null to setTitle.
            ab.setTitle(getIntent().getStringExtra("title"));
        }
    }
}
