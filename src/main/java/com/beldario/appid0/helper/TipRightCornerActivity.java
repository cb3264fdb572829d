/*
 * Shows one of three route tips chosen by the "tip_key" int extra, then on OK stores 1 under a
 * preference key for that tip and finishes. The three constants map each key both to its string
 * resource in getTipText and to its preference key in the click handler, so a new tip needs an
 * entry in both places.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid0.R;

// Tips on the right corner
public class TipRightCornerActivity extends Activity {

    public static final int GENERATE_NEW_ROUTE = 0;
    public static final int ADD_POINT_FROM_FAVORITE = 1;
    public static final int SHOW_LINES_BTW_POINTS = 2;

    MyPreferencesManager myPreferencesManager;

    // key - type of text
    private String getTipText(int key) {
        String text = "";
        // An unknown key, or the -1 default when the extra is missing, leaves the text empty.
        switch (key) {
            case GENERATE_NEW_ROUTE:
                text = getString(R.string.generate_new_route);
                break;
            case ADD_POINT_FROM_FAVORITE:
                text = getString(R.string.add_point_from_favorite);
                break;
            case SHOW_LINES_BTW_POINTS:
                text = getString(R.string.show_route_between_points);
                break;
        }
        return text;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tip_right_coner);
        final int key = getIntent().getIntExtra("tip_key", -1);
        TextView tipText = (TextView) findViewById(R.id.tip_right_coner_text);
        tipText.setText(getTipText(key));

        myPreferencesManager = new MyPreferencesManager(this);
        Button btnOk = (Button) findViewById(R.id.tip_right_coner_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Each key matches at most one branch; an unknown key writes nothing and the
                // activity just closes.
                if (key == GENERATE_NEW_ROUTE)
                    myPreferencesManager.saveIntPreferences("tip_routes_key_generate", 1);
                if (key == ADD_POINT_FROM_FAVORITE)
                    myPreferencesManager.saveIntPreferences("tip_routes_key_add_point", 1);
                if (key == SHOW_LINES_BTW_POINTS)
                    myPreferencesManager.saveIntPreferences("tip_routes_draw_offline", 1);
                finish();
            }
        });
    }
}
