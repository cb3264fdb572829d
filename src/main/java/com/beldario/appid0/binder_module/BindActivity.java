/*
 * Drawer activity that inflates the binder layout and, when the launching intent has a "url"
 * extra, runs MyTaskGet on it; onStop drops the list and adapter references.
 */
package com.beldario.appid0.binder_module;

import android.os.Bundle;
import android.widget.ListView;

import com.beldario.appid0.R;
import com.beldario.appid0.activities.DrawerActivity;
import com.beldario.appid0.helper.MyTaskGet;

public class BindActivity extends DrawerActivity {

    @Override
    public void setTag() {
        TAG = "BindActivity";
    }

    BinderListAdapter adapter;
    ListView listView;

    public void loadUrlFromIntent() {

        // Get url from intent
        String url = getIntent().getStringExtra("url");

        // Create task then execute
        MyTaskGet task = new MyTaskGet(this, "BindActivity");
        // Without a url extra nothing is fetched and the layout stays as inflated.
        if(url != null ) {
            task.execute(url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate layout
        setContentView(R.layout.binder);
        super.loadLeftMenu();
        loadUrlFromIntent();
    }

    @Override
    public void setActionBarTitle() {
    }

    @Override
    public void onStop() {
        super.onStop();
        listView = null;
        adapter = null;
    }
}
