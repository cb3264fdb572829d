/*
 * Shows one photo from the "pic_url" argument with a "Photo: owner" credit beneath it; tapping the
 * credit opens a PicDialog with the owner, license and original values from the same arguments.
 */
package com.beldario.appid0.directions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.beldario.appid0.R;
import com.beldario.appid0.views.PicDialog;

public class PhotoFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required; they are read without a null check.
        Bundle args = getArguments();
        final String picUrl = args.getString("pic_url");
        final String owner = args.getString("owner");
        final String license = args.getString("license");
        final String original = args.getString("original");
        View rootView = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView iv = (ImageView) rootView.findViewById(R.id.pic_fragment_iv);
        // A null or empty URL skips loading, leaving the image as the layout defines it.
        if (picUrl != null && !picUrl.isEmpty())
            Picasso.with(getActivity()).load(picUrl).into(iv);
        TextView ownerView = (TextView) rootView.findViewById(R.id.pic_fragment_owner);
        if (ownerView != null) {
            SpannableString content = new SpannableString("Photo: " + owner);
            // The span starts at 7, the length of "Photo: ", so only the owner is underlined;
            // owner "abc" covers characters 7 to 10. A null owner reads "Photo: null".
            content.setSpan(new UnderlineSpan(), 7, content.length(), 0);
            ownerView.setText(content);
            ownerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PicDialog dialog = new PicDialog(getContext(), owner, license, original);
                    dialog.show();
                }
            });
        }
        return rootView;
    }

}
