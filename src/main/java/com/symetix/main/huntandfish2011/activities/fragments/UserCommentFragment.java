/*
 * Opens one comment of a stored scan record for editing. onCreate loads the record by its code in
 * the active scan zone and then picks the comment at the passed index, so the comment argument
 * only works together with the barcode argument. onCreateView puts that comment's text into an
 * edit field. Saving writes the edited text back, stores it and returns to the previous screen.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.neoprofilelib.Profile;

public class UserCommentFragment  extends StackableFragment {

    public static String ARG_COMMENT = "comment";
    public static String ARG_BARCODE = "barcode";

    private Barcode barcode = null;
    private Comment comment = null;

    private View myview = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARG_BARCODE)) {
                // The record is looked up by its code and the active scan zone, so the same code
                // in another zone resolves to a different row.
                barcode = Profile.barcodeDbHelper.getByBarcode(bundle.getString(ARG_BARCODE), Profile.getActiveScanZone());
            }
            if (bundle.containsKey(ARG_COMMENT)) {
                int commentNo = bundle.getInt(ARG_COMMENT);
                Log.d("FRAGMENT", "UserCommentFragment comment: " + commentNo + " " + barcode.getComments().size());
                // The index is a position in getComments(), as set by the row that opened this
                // screen, and the list element is cast to Comment.
                comment = (Comment) barcode.getComments().get(commentNo);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);
        myview = inflater.inflate(R.layout.activity_editcomment, container, false);
        Log.d("FRAGMENT", "UserCommentFragment create: " + comment);
        ((EditText) myview.findViewById(R.id.edit_comment)).setText(comment.getComment());
        myview.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters here. The text is set on the record first, because both the
                // database update and the lead upsert read it from the record. onBackPressed then
                // closes this screen.
                barcode.setComment(((EditText) myview.findViewById(R.id.edit_comment)).getText().toString());
                Profile.barcodeDbHelper.update(barcode, false);
                Profile.upsertLead(barcode.getBarcode(), null, barcode.getComment());
                getActivity().onBackPressed();
            }
        });
        return myview;
    }
}
