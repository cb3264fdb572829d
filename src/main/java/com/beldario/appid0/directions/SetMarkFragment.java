/*
 * Shows a rating prompt with five star choices and a later button, each labeled from string
 * resources in onCreateView. Every choice goes to the host's PlacesListener, which onAttach
 * requires.
 */
package com.beldario.appid0.directions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.PlacesListener;

public class SetMarkFragment extends Fragment implements View.OnClickListener {
    private PlacesListener placesListener = null;

    /**
     * Stores only the title color, which onCreateView uses as the later button's text color.
     */
    public static SetMarkFragment newInstance(int titleColor) {
        SetMarkFragment fragment = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", titleColor);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * A host that does not implement PlacesListener fails here with ClassCastException, so onClick
     * can use placesListener without a null check.
     */
    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);

        try {
            placesListener = (PlacesListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement OnGuideManager");
        }
    }

    @Override
    public void onClick(View v) {
        // Ratings 3 to 5 call openStorePage with the package name; ratings 1 and 2 call sendSupportEmail;
        // "later" calls closeRatePrompt.
        if (v.getId() == R.id.set_mark_5 || v.getId() == R.id.set_mark_4 || v.getId() == R.id.set_mark_3) {
            Context conext = getContext();
            String packageName = conext.getPackageName();
            placesListener.openStorePage(packageName);
        }
        if (v.getId() == R.id.set_mark_2 || v.getId() == R.id.set_mark_1) {
            placesListener.sendSupportEmail();
        }
        if (v.getId() == R.id.set_mark_later) {
            placesListener.closeRatePrompt();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.set_mark, container, false);

        Bundle args = getArguments();
        // Stays 0 when the fragment has no arguments, e.g. when it is created without newInstance.
        int titleColor = 0;
        if (args != null) {
            titleColor = args.getInt("titleColor");
        }

        // Every option, the later button included, shares this fragment's onClick, which
        // dispatches by view id.
        Button later = (Button) rootView.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);
        TextView one = (TextView) rootView.findViewById(R.id.set_mark_1);
        one.setOnClickListener(this);
        String oneText = getString(R.string.stars_1);
        // Each label gets a suffix of n copies of one code point, n being its star count. Each
        // code point is above 0xFFFF, so Character.toChars returns a surrogate pair: two chars per
        // copy, or ten chars for five stars.
        String emoji = "";
        for (int i = 0; i < 1; i++) {
            int unicode = 0x1F620;
            emoji = emoji + new String(Character.toChars(unicode));
        }
        // The label and its suffix are joined by one space.
        one.setText(oneText + " " + emoji);
        TextView two = (TextView) rootView.findViewById(R.id.set_mark_2);
        two.setOnClickListener(this);
        String twoText = getString(R.string.stars_2);
        String emoji2 = "";
        // Same pattern with two copies, which gives a four-char suffix.
        for (int i = 0; i < 2; i++) {
            int unicode = 0x1F632;
            emoji2 = emoji2 + new String(Character.toChars(unicode));
        }
        two.setText(twoText + " " + emoji2);
        TextView three = (TextView) rootView.findViewById(R.id.set_mark_3);
        three.setOnClickListener(this);
        String threeText = getString(R.string.stars_3);
        String emoji3 = "";
        for (int i = 0; i < 3; i++) {
            int unicode = 0x1F61E;
            emoji3 = emoji3 + new String(Character.toChars(unicode));
        }
        three.setText(threeText + " " + emoji3);
        TextView four = (TextView) rootView.findViewById(R.id.set_mark_4);
        four.setOnClickListener(this);
        String fourText = getString(R.string.stars_4);
        String emoji4 = "";
        for (int i = 0; i < 4; i++) {
            int unicode = 0x1F60A;
            emoji4 = emoji4 + new String(Character.toChars(unicode));
        }
        four.setText(fourText + " " + emoji4);
        TextView five = (TextView) rootView.findViewById(R.id.set_mark_5);
        five.setOnClickListener(this);
        String fiveText = getString(R.string.stars_5);
        String emoji5 = "";
        for (int i = 0; i < 5; i++) {
            int unicode = 0x1F60D;
            emoji5 = emoji5 + new String(Character.toChars(unicode));
        }
        five.setText(fiveText + " " + emoji5);
        return rootView;
    }
}
