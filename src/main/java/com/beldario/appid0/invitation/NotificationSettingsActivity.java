/*
 * onCreate decides whether to show the form, adds the on/off switch where the platform version
 * allows, finds the eleven topic checkboxes and fills them from preferences. Tapping Next writes
 * every checkbox and the switch back under the same keys and sets the is_invitation_set flag. It
 * then asks AlarmHelper to schedule and closes the screen only when it was launched with
 * from_settings. A preference key renamed in saveSettings must also be renamed in restoreSettings.
 * onResume tints the action bar with the stored title color.
 */
package com.beldario.appid0.invitation;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.beldario.appid0.R;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.notifications.AlarmHelper;
import com.beldario.appid0.theme.TitleColorStore;

/**
 * Asks which notification topics the user wants, saves them, and schedules the next day's alarm.
 * When the settings were saved before and the screen was not opened from settings, it closes at
 * once without setting a layout.
 */
public class NotificationSettingsActivity extends android.support.v7.app.AppCompatActivity {

    final String LOG_TAG = "NotificationSettingsActivity";
    /**
     * Set from the from_settings extra. It both forces the form to show and makes Next close the
     * screen.
     */
    boolean fromSettings = false;

    MyPreferencesManager preferencesManager;

    CheckBox carsCheckBox, eventsCheckBox, medicineCheckBox, travelsCheckBox, financeCheckBox;
    CheckBox animalsCheckBox, cinemaCheckBox, tourismCheckBox, clothesCheckBox;
    CheckBox foodCheckBox, beautyCheckBox;
    Switch invitationSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferencesManager = new MyPreferencesManager(this);
        fromSettings = getIntent().getBooleanExtra("from_settings", false);

        // On first launch is_invitation_set is not yet true, so the form shows. After one save, a
        // normal launch finishes at once, while a launch with from_settings=true shows the form
        // again with the saved choices.
        if (preferencesManager.loadBooleanPreferences("is_invitation_set") && !fromSettings) {
//            if have saved invitation settings and it's not from settings button
            finish();
        } else {
//            if don't have saved invitation settings or if it's from settings button
            setContentView(R.layout.invitation_notification);

            TitleColorStore colorsManager = new TitleColorStore(this);
            Button next = (Button) findViewById(R.id.invitation_next_button);
            next.setBackgroundColor(colorsManager.getTitleColor());
            // Next saves, then schedules, then closes only when opened from settings. On a launch
            // that is not from settings, the screen stays open after saving.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveSettings();
                    scheduleNotifications();
                    finishIfFromSettings();
                }
            });

            final LinearLayout checkboxesLayout = (LinearLayout) findViewById(R.id.invitation_notification_checkboxes);
            // Below Honeycomb no switch is created, so invitationSwitch stays null and both
            // restoreSettings and saveSettings skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                LinearLayout switchLayout = (LinearLayout) findViewById(R.id.invitation_for_switch);
                invitationSwitch = new Switch(this);
                // The listener is attached after this setChecked, so it fires only on a later
                // change. When restoreSettings later sets a saved false, the text becomes the "no"
                // string and the checkboxes hide; a saved true causes no change, so the text stays
                // unset.
                invitationSwitch.setChecked(true);
                switchLayout.addView(invitationSwitch);

                invitationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            invitationSwitch.setText(getString(R.string.default_yes));
                            checkboxesLayout.setVisibility(View.VISIBLE);
                        } else {
                            invitationSwitch.setText(getString(R.string.default_no));
                            checkboxesLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            carsCheckBox = (CheckBox) findViewById(R.id.invitation_cars);
            eventsCheckBox = (CheckBox) findViewById(R.id.invitation_events);
            medicineCheckBox = (CheckBox) findViewById(R.id.invitation_medicine);
            travelsCheckBox = (CheckBox) findViewById(R.id.invitation_travels);
            financeCheckBox = (CheckBox) findViewById(R.id.invitation_finance);

            animalsCheckBox = (CheckBox) findViewById(R.id.invitation_animals);
            cinemaCheckBox = (CheckBox) findViewById(R.id.invitation_cinema);
            tourismCheckBox = (CheckBox) findViewById(R.id.invitation_tourism);
            clothesCheckBox = (CheckBox) findViewById(R.id.invitation_clothes);

            foodCheckBox = (CheckBox) findViewById(R.id.invitation_food);
            beautyCheckBox = (CheckBox) findViewById(R.id.invitation_beauty);

            // This runs only after every checkbox field is assigned, because restoreSettings uses
            // all of them.
            restoreSettings();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        android.support.v7.app.ActionBar ab = getSupportActionBar();
        // The color is read again on every resume, so a title color changed elsewhere appears when
        // the user returns.
        TitleColorStore colorsManager = new TitleColorStore(this);

        if (ab != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ab.setBackgroundDrawable(new ColorDrawable(colorsManager.getTitleColor()));
        }
    }

    private void scheduleNotifications() {
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.scheduleNextDay();
    }

    private void restoreSettings() {
        // Without the saved flag nothing is loaded and the checkboxes keep their layout state.
        // With the flag set, each box takes its stored boolean.
        if (preferencesManager.loadBooleanPreferences("is_invitation_set")) {
            carsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_cars"));
            eventsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_events"));
            medicineCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_medicine"));
            travelsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_travels"));
            financeCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_finance"));

            animalsCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_animals"));
            cinemaCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_cinema"));
            tourismCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_tourism"));
            clothesCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_clothes"));

            foodCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_food"));
            beautyCheckBox.setChecked(preferencesManager.loadBooleanPreferences("invitation_beauty"));

            // The switch value is restored only when the switch was created in onCreate.
            if (invitationSwitch != null) {
                invitationSwitch.setChecked(preferencesManager.loadBooleanPreferences("invitation_switch"));
            }
        }
    }

    /**
     * Writes each checkbox under the same key that restoreSettings reads. The switch key is
     * written only when the switch exists, so on versions below Honeycomb it is never stored.
     */
    private void saveSettings() {
        preferencesManager.saveBooleanPreferences("invitation_cars", carsCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_events", eventsCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_medicine", medicineCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_travels", travelsCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_finance", financeCheckBox.isChecked());

        preferencesManager.saveBooleanPreferences("invitation_animals", animalsCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_cinema", cinemaCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_tourism", tourismCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_clothes", clothesCheckBox.isChecked());

        preferencesManager.saveBooleanPreferences("invitation_food", foodCheckBox.isChecked());
        preferencesManager.saveBooleanPreferences("invitation_beauty", beautyCheckBox.isChecked());

        if (invitationSwitch != null) {
            preferencesManager.saveBooleanPreferences("invitation_switch", invitationSwitch.isChecked());
        }

//        mark the settings as saved
        preferencesManager.saveBooleanPreferences("is_invitation_set", true);
    }

    private void finishIfFromSettings() {
        // Without from_settings the activity stays open after saving.
        if (fromSettings) {
            finish();
        }
    }
}
