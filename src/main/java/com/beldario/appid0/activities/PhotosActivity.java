/*
 * Shows a swipeable gallery of pictures whose list is fetched as JSON from the "url" intent extra.
 * fetchPhotos starts a JsonFetchTask behind a progress bar. On success, onGalleryLoaded reads the
 * "gallery" array into the pictures field, updates the "n/total" counter and only then builds the
 * pager, whose adapter creates one PhotoFragment per array entry. Page changes store the index in
 * the static currentPosition and refresh the counter. A failed fetch shows a toast only while a
 * network connection exists.
 */
package com.beldario.appid0.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.beldario.appid0.R;
import com.beldario.appid0.directions.PhotoFragment;
import com.beldario.appid0.helper.Helper;
import com.beldario.appid0.objects.PicPoi;
import com.beldario.appid0.data.JsonFetchTask;

public class PhotosActivity extends AppCompatActivity {

    /**
     * Static, so the last viewed position outlives a recreation of this activity; a newly opened
     * gallery starts again at its first picture.
     */
    private static int currentPosition = 0;
    private TextView counterText;
    private ProgressBar progressBar;

    private void setupPager() {
        ViewPager pager = findViewById(R.id.gallery_activity_pager);
        pager.setAdapter(new PhotosPagerAdapter(getSupportFragmentManager()));

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                showPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Reopens the page remembered across recreation; onGalleryLoaded already set the counter
        // to this position before the pager was built.
        pager.setCurrentItem(currentPosition);
    }

    /**
     * FragmentStatePagerAdapter builds pages on demand through getItem and can drop off-screen
     * fragments, so each page gets its data only from the arguments bundle created here.
     */
    private class PhotosPagerAdapter extends FragmentStatePagerAdapter {
        public PhotosPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads pictures, so the adapter may be created only after parsePictures has filled
            // the array.
            return pictures.length;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            String url = pictures[position].getPictureUrl();
            String owner = pictures[position].getAuthor();
            String license = pictures[position].getPictureLicense();
            String lastLink = pictures[position].getPicLink();

            // The author, license and source link travel with the image URL under the keys the
            // fragment reads as its arguments.
            bundle.putString("pic_url", url);
            bundle.putString("owner", owner);
            bundle.putString("license", license);
            bundle.putString("original", lastLink);

            PhotoFragment photoFragment = new PhotoFragment();
            photoFragment.setArguments(bundle);
            return photoFragment;
        }
    }

    PicPoi[] pictures;

    /**
     * Any exception thrown while parsing, updating the counter or building the pager is only
     * logged, and in that case no pager is shown.
     */
    private void onGalleryLoaded(final JsonElement response) {
        JsonObject picsAndLinks = response.getAsJsonObject();

        final JsonElement picsJson = picsAndLinks.get("gallery");
        try {
            parsePictures(picsJson);
            showPosition(currentPosition);
            setupPager();
        } catch (Exception e) {
            Log.d("PhotosActivity", "Exception = " + e.getMessage());
        }
    }

    private void fetchPhotos(String url) {
        // With no URL nothing is fetched and the progress bar is never shown.
        if (url == null || url.isEmpty()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        JsonFetchTask task = new JsonFetchTask() {

            @Override
            public void onFailure() {
                Log.d("PhotosActivity", "onError");
                showNetworkError();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(final JsonElement json) {
                Log.d("PhotosActivity", "onSuccess");
                onGalleryLoaded(json);
                progressBar.setVisibility(View.GONE);
            }
        };
        task.execute(url);
    }

    private void showNetworkError() {
        Helper helper = new Helper(this);
        boolean haveNet = helper.isInternetAvailable();
        // Without a connection the failure stays silent here; the toast appears only when a
        // network is available yet the fetch still failed.
        if (haveNet) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    private void showPosition(int position) {
        // Converts the zero-based page index to one-based text; for example, position 0 of 5
        // pictures shows "1/5".
        String counterString = (position + 1) + "/" + pictures.length;
        counterText.setText(counterString);
    }

    private void parsePictures(JsonElement picsJson) {
        if (picsJson != null && picsJson.isJsonArray()) {
            Gson gson = new Gson();
            // Gson maps each array element onto a PicPoi; a missing or non-array value leaves
            // pictures as it was.
            pictures = gson.fromJson(picsJson, PicPoi[].class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("photo_activity", new Bundle());

        Toolbar toolbar = findViewById(R.id.gallery_activity_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle("");
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        // Only a null saved state resets the index; after recreation the pager returns to the page
        // last selected.
        if (savedInstanceState == null)
            currentPosition = 0;
        final String url = getIntent().getStringExtra("url");
        counterText = findViewById(R.id.gallery_activity_text);
        progressBar = findViewById(R.id.gallery_activity_pb);
        fetchPhotos(url);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = false;
                break;
            default: {
                handled = super.onOptionsItemSelected(item);
            } break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
