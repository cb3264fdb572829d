/*
 * Shows the search or map tip chosen by the "tip_key" int extra and, when OK is pressed, saves 1
 * under that tab's preference key before finishing. Keys start at 1 here, so 0 and the -1 default
 * for a missing extra both give empty text and save nothing.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid0.R;

// The tip of three tabs
public class TipTabActivity extends Activity {

    public static final int SEARCH = 1;
    public static final int MAP = 2;

    MyPreferencesManager myPreferencesManager;

    // key - type of text
    private String getTipText(int key) {
        String text = "";
        switch (key) {
            case SEARCH:
                text = getString(R.string.tip_search);
                break;
            case MAP:
                text = getString(R.string.tip_map);
                break;
        }
        return text;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tip_three_tab);
        final int key = getIntent().getIntExtra("tip_key", -1);
        TextView tipText = (TextView) findViewById(R.id.tip_three_tab_text);
        tipText.setText(getTipText(key));

        myPreferencesManager = new MyPreferencesManager(this);
        Button btnOk = (Button) findViewById(R.id.tip_three_tab_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The map tip uses the same string resource as TipLeftRightActivity but records
                // its own key.
                if (key == MAP)
                    myPreferencesManager.saveIntPreferences("tip_tab_key_map", 1);
                if (key == SEARCH)
                    myPreferencesManager.saveIntPreferences("tip_tab_key_search", 1);
                finish();
            }
        });
    }
}
