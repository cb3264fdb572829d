/*
 * Shows one picture inside a fragment. The host passes the picture's address, author, name and
 * license in the argument bundle. onCreateView hands them to a LicenseImageView, which loads the
 * picture and shows the credits on request. onAttach runs first and keeps a TitleColorStore built
 * from the host context.
 */
package com.beldario.appid0.images;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldario.appid0.R;
import com.beldario.appid0.map_module.MapGalleryActivity;
import com.beldario.appid0.theme.TitleColorStore;

public class GalleryFragment extends Fragment {

    MapGalleryActivity mapGalleryActivity;
    LicenseImageView imageView;
    TitleColorStore colorsManager;
    private boolean isAlong = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MapGalleryActivity) {
            mapGalleryActivity = (MapGalleryActivity) context;
        }

        colorsManager = new TitleColorStore(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the fragment is shown. A key that is absent from the
        // bundle yields null for that value.
        Bundle bundle = getArguments();
        String url = bundle.getString("pic_url");
        String author = bundle.getString("pic_author");
        String imageName = bundle.getString("pic_name");
        String license = bundle.getString("pic_license");

        View view = inflater.inflate(R.layout.gallery_fragment, container, false);

        imageView = (LicenseImageView) view.findViewById(R.id.gallery_fragment_image);
        imageView.setImageInfo(author, imageName, license);
        imageView.setImageByUrl(url);
        // Code 3 maps to FIT_CENTER in LicenseImageView.setImageScaleType, so the whole picture
        // stays visible inside the view.
        imageView.setImageScaleType(3);

        return view;
    }
}
