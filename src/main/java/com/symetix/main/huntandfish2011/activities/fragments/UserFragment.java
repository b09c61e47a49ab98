/*
 * Shows one scanned contact record and its comment list. The record is loaded by code from the
 * arguments in onCreate. It is reloaded from the database on each resume and after each finished
 * synch, so the screen follows rows changed elsewhere, while refresh redraws from the held copy
 * without a read. updateBarcodeData picks the form by synch state and rebuilds the comment rows,
 * each of which opens UserCommentFragment for its position. The fragment listens for synch events
 * only between onResume and onPause, and it binds a tappable ad image when the layout has one.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.adapters.UserCommentsListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;

public class UserFragment  extends StackableFragment implements SynchListener {

    /**
     * Argument key for the record's code string. UserCommentFragment uses the same key value.
     */
    public static String ARG_BARCODE = "barcode";

    /**
     * Stays null when no code argument was given, and then every view update in this class is
     * skipped.
     */
    private Barcode barcode = null;

    private View myview = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARG_BARCODE)) {
                barcode = Profile.barcodeDbHelper.getByBarcode(bundle.getString(ARG_BARCODE), Profile.getActiveScanZone());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment with the stacker as the current screen.
        stacker.meCurrent(this);
        myview = inflater.inflate(R.layout.activity_user, container, false);
        Log.d("UserFragment", "UserFragment: " + barcode);
        if (barcode != null) {
            updateBarcodeData(barcode);
        }

        ImageView adImg = (ImageView) myview.findViewById(R.id.advertise_img);
        // The ad image is optional in the layout. When present, the shared AdsSpinner is bound to
        // it and refreshed, and a tap activates the current ad.
        if (adImg != null) {
            AdsSpinner.setAdView(adImg, getActivity());
            AdsSpinner.updateAdView();
            adImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdsSpinner.activateAd();
                }
            });
        }

        return myview;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MY", "RESUME USER FRAGMENT: " + barcode);
        Profile.addSynchListener(this);
        if (barcode != null) {
            // Reloaded rather than reused, because a synch or the comment editor may have changed
            // the stored row while this screen was paused. The fresh copy replaces the field.
            barcode = Profile.barcodeDbHelper.getByBarcode(barcode.getBarcode(), Profile.getActiveScanZone());
            updateBarcodeData(barcode);
        }
    }

    @Override
    public void startedSynch() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment receives no synch
        // callbacks.
        Profile.removeSynchListener(this);
    }

    @Override
    public void finishedSynch() {
        // View updates are posted to the UI thread because this callback is not assumed to arrive
        // on it. The record is reloaded, as the synch may have changed it in the database.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (barcode != null) {
                    barcode = Profile.barcodeDbHelper.getByBarcode(barcode.getBarcode(), Profile.getActiveScanZone());
                    updateBarcodeData(barcode);
                }
            }
        });
    }

    @Override
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (barcode != null) {
                    updateBarcodeData(barcode);
                }
            }
        });
    }

    /**
     * Fills the header from the record and rebuilds the comment rows from scratch. Calling it
     * again therefore replaces the rows instead of adding to them.
     */
    private void updateBarcodeData(final Barcode barcode) {
        Log.d("MY", "Called in ui thread: " + barcode.getSynched());
        // A synched value of zero selects the short form, which only puts the raw code in the name
        // field. Any other value fills every contact field from getDataInfo().
        if (barcode.getSynched() == 0) {
            fillFormWithUnsynchedData(barcode);
        } else {
            fillFormWithSynchedData(barcode);
        }

        UserCommentsListAdapter adapter = new UserCommentsListAdapter(getActivity(), barcode.getComments());
        LinearLayout llComments = (LinearLayout)myview.findViewById(R.id.llCommentsList);
        // Clearing first keeps repeated updates from stacking old rows under new ones.
        llComments.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout childView = (LinearLayout)adapter.getView(i, null, null);
            llComments.addView(childView);
            // An empty layout with 10 pixels of bottom padding follows each comment row as a
            // spacer. For example, three comments give six children.
            LinearLayout lineView = new LinearLayout(getActivity());
            lineView.setPadding(0, 0, 0, 10);
            llComments.addView(lineView);
            childView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     // The position is read from a tag the adapter stores under R.id.llComments.
                     // It becomes the index UserCommentFragment uses in getComments().
                     int position = (Integer) view.getTag(R.id.llComments);

                     StackableFragment fragment = new UserCommentFragment();
                     Bundle args = new Bundle();
                     // Only the code and index are passed, and the editor reloads the record
                     // itself.
                     args.putString(UserCommentFragment.ARG_BARCODE, barcode.getBarcode());
                     args.putInt(UserCommentFragment.ARG_COMMENT, position);
                     fragment.setArguments(args);
                     stacker.addFragmentToStack(fragment, DrawerLayoutFragment.USER_SCREEN, getResources().getText(R.string.comment).toString());
                 }
             }
            );
        }

        myview.findViewById(R.id.user_info).invalidate();

    }

    private void fillFormWithSynchedData(Barcode barcode) {
        Log.d("USER FRAG", "fillFormWithSynchedData");
        BarcodeDataInfo userDataInfo = barcode.getDataInfo();

        TextView userNameText = (TextView) myview.findViewById(R.id.text_user_name);
        // toUpperCase uses the device's default locale.
        userNameText.setText(userDataInfo.getFullName().toUpperCase());

        TextView companyValueText = (TextView) myview.findViewById(R.id.text_company_value);
        companyValueText.setText(userDataInfo.getCompany());

        TextView positionValueText = (TextView) myview.findViewById(R.id.text_position_value);
        positionValueText.setText(userDataInfo.getPosition());

        TextView phoneValueText = (TextView) myview.findViewById(R.id.text_phone_value);
        phoneValueText.setText(userDataInfo.getPhone());

        TextView emailValueText = (TextView) myview.findViewById(R.id.text_email_value);
        emailValueText.setText(userDataInfo.getEmail());

        TextView addressValueText = (TextView) myview.findViewById(R.id.text_address_value);
        addressValueText.setText(userDataInfo.getAddress());
    }

    private void fillFormWithUnsynchedData(Barcode barcode) {
        Log.d("USER FRAG", "fillFormWithUnsynchedData");
        TextView userNameText = (TextView) myview.findViewById(R.id.text_user_name);
        userNameText.setText(barcode.getBarcode());
    }
}
