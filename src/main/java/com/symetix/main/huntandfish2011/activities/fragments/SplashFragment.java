/*
 * Shows a splash view: it installs the layout's toolbar as the action bar with the app name and no
 * up button, and, when a file path was passed under ARG_SPLASH, decodes that file into the splash
 * image. A missing path or a file that fails to decode leaves the layout's default image.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.symetix.main.huntandfish2011.R;

public class SplashFragment extends Fragment {

    /**
     * Null until onCreate finds ARG_SPLASH in the arguments.
     */
    private String splashF = null;

    /**
     * The fragment argument holding the splash image file path.
     */
    public static final String ARG_SPLASH = "ARG_SPLASH";

    public SplashFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey(ARG_SPLASH)) splashF = args.getString(ARG_SPLASH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SPLASH FRAGMENT","SPLASH FRAGMENT CREATE "+getActivity());

        View rootView = inflater.inflate(R.layout.splash_fragment_inner, container, false);

        // The hosting activity must be an AppCompatActivity, or the casts below throw.
        Toolbar toolbar = rootView.findViewById(R.id.my_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setTitle(R.string.app_name);

        if( splashF != null ) {
            ImageView imageView = rootView.findViewById(R.id.loadedSplashScreen);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(splashF, bmOptions);
            if( bitmap != null ) imageView.setImageBitmap(bitmap);
        }
        return rootView;
    }
}
