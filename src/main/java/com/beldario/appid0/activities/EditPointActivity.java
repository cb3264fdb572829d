/*
 * Lets the user rename one Marker passed in as the serializable extra "marker" and hands it back
 * as the activity result. onCreate reads the marker, fills the name field and wires three actions:
 * Enter and the save button both go through saveMarker, which writes the field into the marker,
 * sets RESULT_OK and finishes; the close icon only clears the field; the home arrow finishes
 * without setting a result. attachBaseContext applies the stored language before any resources
 * load, and the action bar takes its colour from TitleColorStore.
 */
package com.beldario.appid0.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.MyContextWrapper;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.objects.Marker;
import com.beldario.appid0.theme.TitleColorStore;

public class EditPointActivity extends AppCompatActivity {
    private EditText nameField;

    private Marker marker = null;
    /**
     * Puts the marker back under the same "marker" key it arrived with; when no marker was passed,
     * the result is still RESULT_OK but carries a null extra.
     */
    private void saveMarker() {
        Intent i = new Intent();
        if (marker != null)
            marker.setName(nameField.getText().toString());
        i.putExtra("marker", marker);
        setResult(RESULT_OK, i);
        finish();
    }

    private int themeColor;

    private void setupBackButton() {
        ActionBar ab = getSupportActionBar();
        // Runs before setupActionBar, so the title checked here is the one the toolbar had before
        // it is cleared to an empty string.
        if (ab != null && ab.getTitle() != null) {
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    private void setupActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(new ColorDrawable(themeColor));
            ab.setTitle("");
            ab.setElevation(0f);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // An empty "user_lang_pref" means no language was chosen, and the unwrapped context keeps
        // the system locale.
        final String locale = new MyPreferencesManager(newBase).loadStringPreferences("user_lang_pref");
        if (!locale.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(newBase, locale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);

        themeColor =  new TitleColorStore(this).getTitleColor();

        Toolbar mToolbar = findViewById(R.id.edit_point_toolbar);
        setSupportActionBar(mToolbar);

        Intent intent = getIntent();
        if (intent != null) {
            marker = (Marker) intent.getSerializableExtra("marker");
        }

        nameField = findViewById(R.id.edit_point_name);
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter saves, so one press finishes the activity once;
                // key-up and every other key return false and reach the field normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveMarker();
                    handled = true;
                }
                return handled;
            }
        });
        if (marker != null)
            nameField.setText(marker.getName());
        // Puts the cursor after the prefilled name; with no marker the field is empty and the
        // cursor sits at 0.
        nameField.setSelection(nameField.getText().length());
        ImageView close = findViewById(R.id.edit_point_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameField.setText("");
            }
        });
        Button save = findViewById(R.id.edit_point_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMarker();
            }
        });

        setupBackButton();
        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // No result is set before finishing, so the caller gets the activity's default
                // cancelled result and its marker is left unchanged.
                finish();
                handled = false;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
