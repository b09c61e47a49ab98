/*
 * Shows the message thread with one user, whose id comes from the fragment arguments, and lets the
 * user send new messages to that user. onCreate reads the id and optional prefilled text.
 * onCreateView asks Profile to resync, builds a DialogFilter over Profile.leadsDbHelper, and feeds
 * its results through a ListUniAdapter into the list view. It then focuses the edit box and opens
 * the keyboard. Between onResume and onPause the fragment is Profile's DialogSynchListener, so
 * sync callbacks re-run the query and stop the swipe spinner on the UI thread.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.DialogFilter;
import com.symetix.main.huntandfish2011.activities.filters.DialogQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.DialogSynchListener;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogMessagingFragment extends StackableFragment implements DialogSynchListener {


    /**
     * Argument key for the other party's id; onCreate reads it without a containsKey check, so a
     * missing key leaves uid null, and that null is still passed to Profile and DialogFilter.
     */
    public static String ARG_UID="uid";
    public static String ARG_MSG="msg"; // optional message to put in edit box

    private static final String TAG="DialogMessagingFragment";



    private ListView listMsgs;
    private String uid;
    /**
     * Stays null unless ARG_MSG is present; onCreateView copies it into the edit box only when
     * non-null.
     */
    private String msg=null;
    private DialogFilter dialog_filter;
    /**
     * Inflated root view; sendMessage and onBackPressed find the edit box and window token through
     * it, so they rely on onCreateView having run.
     */
    private View myview=null;
    private SwipeRefreshLayout refreshLayout;
    private ListUniAdapter dialog_adapter;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_MSG)) {
                msg = args.getString(ARG_MSG);
            }
            uid = args.getString(ARG_UID);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Registers this fragment as current with the inherited stacker before anything is
        // inflated.
        stacker.meCurrent(this);
        myview=inflater.inflate(R.layout.dialog_fragment, container, false);
        refreshLayout=(SwipeRefreshLayout)myview.findViewById(R.id.swipe_container);
        if(refreshLayout!=null) {
            refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            // A swipe only asks Profile to resync; the spinner is turned off later by dRefresh or
            // dFinishedSynch through the listener registered in onResume.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {


                    // загрузить все сообщения
                    Profile.refreshMessagingFor(uid);

                }
            });
        }
        // загрузить все сообщения
        Profile.refreshMessagingFor(uid);
        try {
            JSONObject params= new JSONObject();
            params.put("screen","Note");
        }catch (JSONException jex){}



        listMsgs=(ListView)myview.findViewById(R.id.msg_list);



        // If construction throws, the trace is printed and dialog_filter stays null, which makes
        // onCreateView return null below, so the fragment shows no view.
        try{
            dialog_filter = new DialogFilter(uid);
        }
        catch(Exception e){
            e.printStackTrace();
        }
        if(dialog_filter!=null) {
            dialog_filter.setQueryGenerator(new DialogQueryGenerator());
            dialog_filter.defineQuerying(DBRequestType.DB, Profile.leadsDbHelper);

            dialog_adapter = new ListUniAdapter();
            // Each row maps key msg to the text view, and the boolean keys dir and dirright to the
            // visibility of the left and right shift views.
            dialog_adapter.init(null, 2, "",
                    "", this.getActivity(),
                    R.layout.dialog_list_item,
                    new ListUniParams[]{
                            new ListUniParams(R.id.list_item,
                                    new String[]{"msg", "dir", "dirright"},
                                    new int[]{R.id.msgtxt, R.id.item_left_shift, R.id.item_right_shift},
                                    new DataSetType[]{
                                            DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                            DataSetType.BOOL_TO_VISIBILITY,
                                            DataSetType.BOOL_TO_VISIBILITY}, new ISetterCallback[]{null, null, null}, new IStringDataMonade[]{null, null, null}
                            )
                    },
                    0, true, new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/",
                    MainActivityTemplate.imageLoader,
                    new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(), R.drawable.no_logo_placeholder
            )
            );
            // The adapter must be the filter's listener before dRefresh, so the first query's
            // results reach the list.
            dialog_filter.setFilterListener(dialog_adapter);
            listMsgs.setAdapter(dialog_adapter);
            // onCreateView runs on the UI thread, so runOnUiThread inside dRefresh runs the query
            // immediately rather than queuing it.
            dRefresh();

        }
        else return null;
        EditText message=(EditText)myview.findViewById(R.id.msg_edit);
        if(msg!=null)
        message.setText(msg);
        // Every editor action sends, whatever actionId it carries, and returning true consumes it.
        message.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Log.d(TAG,  "onEditorAction: " + actionId);
                sendMessage();
                return true;
            }
        });
        message.requestFocus();
        // Forces the soft keyboard open for the focused box so typing can start at once;
        // onBackPressed hides it again.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
        return myview;
    }

    /**
     * Sends whatever text the box holds to uid, clears the box, then re-queries the local messages
     * so the list reflects the send.
     */
    public void  sendMessage(){


// Perform action when 'Send' button is pressed
        EditText message=(EditText)myview.findViewById(R.id.msg_edit);
        Profile.sendMessage(uid, message.getText().toString());
        message.setText("");
        dRefresh();
    }
    @Override
    public boolean onBackPressed(){
        Log.d("MY", "KEYCODE_BACK");
        EditText message = (EditText) myview.findViewById(R.id.msg_edit);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(myview.getWindowToken(), 0);
        return false;

    }
    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause, so this fragment listens for sync only while it is
        // resumed.
        Profile.setDialogSynchListener(this);


    }

    @Override
    public void onPause() {
        super.onPause();
         Profile.removeDialogSynchListener(this);
    }

    @Override
    public void dRefresh(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "refresh");
                if (dialog_filter != null) {

                    try {
                        dialog_filter.refresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                }

                // here we hide refreshing
                if(refreshLayout!=null)
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void dFinishedSynch(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "finishedDialogSynch");
                    if(refreshLayout!=null)
                refreshLayout.setRefreshing(false);
            }
        });
    }


    @Override
    public void dStartedSynch() {

    }
}
