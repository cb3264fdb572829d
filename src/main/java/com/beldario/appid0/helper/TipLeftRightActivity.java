/*
 * Shows one tip text chosen by the "tip_key" int extra and closes when OK is pressed. Pressing OK
 * on the CONTACT_PAGE tip stores 1 under "tip_contact_page"; the map tip saves no flag.
 */
package com.beldario.appid0.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid0.R;

// Tip screen for the contact page and the map
public class TipLeftRightActivity extends Activity {

    public static final int CONTACT_PAGE = 0;

    MyPreferencesManager myPreferencesManager;

    // key - type of text
    private String getTipText(int key) {
        String text = "";
        // Key 1 is written as a literal for the map tip; any other key, including the -1 default
        // when the extra is missing, leaves the text empty.
        switch (key) {
            case CONTACT_PAGE:
                text = getString(R.string.tip_contact_page);
                break;
            case 1:
                text = getString(R.string.tip_map);
                break;
        }
        return text;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tip_left_right);
        final int key = getIntent().getIntExtra("tip_key", -1);
        TextView tipText = (TextView) findViewById(R.id.tip_left_right_text);
        tipText.setText(getTipText(key));

        myPreferencesManager = new MyPreferencesManager(this);
        Button btnOk = (Button) findViewById(R.id.tip_left_right_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only the contact page tip records a preference before the activity finishes.
                if (key == CONTACT_PAGE)
                    myPreferencesManager.saveIntPreferences("tip_contact_page", 1);
                finish();
            }
        });
    }
}
