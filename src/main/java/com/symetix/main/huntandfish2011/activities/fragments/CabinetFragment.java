/*
 * Builds the personal cabinet screen, which has a language picker overlay and either a login form
 * or the signed-in user's name, company and position. MainActivityTemplate.codeLogin decides
 * whether the form asks for a single code or for a login and password. onCreateView inflates the
 * layout, wires every listener, then calls updateLoginState, which reads Profile.getLoggedInState
 * on the UI thread and switches between the two blocks. Picking a language applies it through
 * DataSettings.setupLocale, fades the overlay out, and detaches and reattaches this fragment so
 * the whole view is rebuilt. The progressFadeAnimation field carries state between
 * updateLoginState calls, so a fade-in started while logging in is later answered by a fade-out.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, представляющий собой экран Личного кабинета.
 * На экране есть выбор языка интерфейса, а также поля для логина и пароля (либо только code),
 * если пользователь еще не аутентифицирован, или статус пользователя (имя, компания, должность).
 * Параметр codeLogin определяет - аутентификация при помощи логина и пароля или при помощи code
 */

public class CabinetFragment extends ModuleFragment {
    /**
     * Full-screen overlay holding the language list. The language_select click fades it in, and
     * tapping the overlay itself or choosing a language fades it out and sets it to GONE.
     */
    private View langSelView;
    private View view;
    /**
     * Row showing the current language name. Tapping it opens langSelView.
     */
    private View language_select = null;
    /**
     * Set to true only while the state is LOGGING_IN. Each updateLoginState run first resets it to
     * false.
     */
    private boolean isLoggingIn = false;
    /**
     * Null until the first LOGGING_IN state. This file never sets it back to null, so from then on
     * every non-logging update runs the progress fade-out.
     */
    private ViewPropertyAnimator progressFadeAnimation = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTitle() {
        // Reads the title through MainActivityTemplate.currentActivity rather than this fragment's
        // context, so that static must be set when the title is asked for.
        return MainActivityTemplate.currentActivity.getResources().getString(R.string.cabinet_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers this fragment as the stacker's current screen before its view is built.
        this.stacker.meCurrent(this);

        view = inflater.inflate(R.layout.cabinet_fragment, container, false);
        try {
            JSONObject jo = new JSONObject();
            jo.put("screen", "Cabinet");
        } catch (JSONException e) {
        }

        language_select = view.findViewById(R.id.language_select);
        langSelView = view.findViewById(R.id.language_select_view);
        // Fills the row from the selected language. That language must be a key of
        // DataSettings.localesMap, or setLanguageValue dereferences null.
        setLanguageValue();

        language_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alpha is reset to 0 before the view is made visible, so the overlay fades in
                // over 200 ms instead of flashing fully opaque.
                langSelView.setAlpha(0f);

                langSelView.setVisibility(View.VISIBLE);
                langSelView.animate().alpha(1f).setDuration(200);
                ViewGroup vg = (ViewGroup)langSelView.findViewById(R.id.language_select_panel);
                // Re-read on every opening, so the highlight follows a language change. A TextView
                // whose text equals curPair.key, ignoring case, gets the selected colour, and
                // every other label gets the unselected one.
                Pair<String,String> curPair = DataSettings.localesMap.get(DataSettings.getSelectedLanguage());
                for (int pos = 0;pos < vg.getChildCount();pos++) {
                    View vv = vg.getChildAt(pos);
                    if (vv instanceof TextView) {
                        TextView tv = (TextView) vv;
                        if (tv.getText().toString().toLowerCase().equals(
                                            curPair.key.toLowerCase())) {
                            tv.setTextColor(getResources().getColor(R.color.settings_value_selected));
                        } else {
                            tv.setTextColor(getResources().getColor(R.color.settings_value_unselected));
                        }
                    }
                }
            }
        });
        langSelView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The overlay becomes GONE only when the fade ends. The listener is then cleared
                // because a view's ViewPropertyAnimator is shared, and it would otherwise fire
                // again after the next animate() call, such as the fade-in.
                langSelView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Log.d("MY","Animation ends1: "+langSelView.getAnimation()+" : "+animation);

                        super.onAnimationEnd(animation);
                        langSelView.setVisibility(View.GONE);
                        langSelView.animate().setListener(null);
                        animation.removeAllListeners();
                    }
                });
            }
        });

        // Each TextView in the panel gets a handler that maps its visible label back to a locale
        // code.
        final ViewGroup vg = (ViewGroup)langSelView.findViewById(R.id.language_select_panel);
        final Pair<String,String> curPair = DataSettings.localesMap.get(DataSettings.getSelectedLanguage());
        for(int pos = 0;pos < vg.getChildCount();pos++) {
            View vv = vg.getChildAt(pos);
            if (vv instanceof TextView) {
                TextView tv = (TextView) vv;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    TextView tv = (TextView)v;

                    // Reverse lookup: each localesMap entry's value key is the label, and the
                    // entry key is the locale code. If several entries share one label, each match
                    // is applied in turn and the last applied wins.
                    String str = tv.getText().toString().toLowerCase();
                    for (Map.Entry<String, Pair<String,String>> e : DataSettings.localesMap.entrySet()) {
                        if (str.equals(e.getValue().key.toLowerCase())) {
                            DataSettings.setupLocale(MainActivityTemplate.currentActivity, new Locale(e.getKey()));
                            // The detach and attach at the end of the fade makes onCreateView run
                            // again, so every string on the screen is reloaded for the new locale.
                            langSelView.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    Log.d("MY","Animation ends");
                                    super.onAnimationEnd(animation);
                                    langSelView.setVisibility(View.GONE);
                                    langSelView.animate().setListener(null);
                                    animation.removeAllListeners();
                                    // refresh view
                                    getFragmentManager().beginTransaction().detach(CabinetFragment.this).attach(CabinetFragment.this).commit();
                                }
                            });
                            // The chosen label and the row text update at once, before the fade
                            // and the rebuild finish, and refreshDrawer updates the drawer for the
                            // new language.
                            tv.setTextColor(getResources().getColor(R.color.settings_value_selected));
                            setLanguageValue();
                            Log.d("MY","Language clicked: "+MainActivityTemplate.currentActivity);

                            refreshDrawer();
                        }
                    }
                    }
                });
            }
        }

        // Only one of the two login blocks is visible. The code block is prefilled with the saved
        // code when Profile has one.
        if(MainActivityTemplate.codeLogin) {
            view.findViewById(R.id.login_block_login_code).setVisibility(View.VISIBLE);
            view.findViewById(R.id.login_block_login_pwd).setVisibility(View.GONE);

            String code = Profile.getLoginCode();
            if (code != null)
                ((EditText) view.findViewById(R.id.code)).setText(code);

            ((EditText) view.findViewById(R.id.code)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the GO action submits the code. Returning false leaves the event to the
                    // editor's default handling as well.
                    if(EditorInfo.IME_ACTION_GO == actionId) {
                        Profile.loginToServer(null, null, v.getText().toString(), true, false);

                    }
                    return false;
                }
            });
        }
        else {
            view.findViewById(R.id.login_block_login_code).setVisibility(View.GONE);
            view.findViewById(R.id.login_block_login_pwd).setVisibility(View.VISIBLE);

            // In login/password mode only the login name is restored. The password field starts
            // empty.
            String login = Profile.getLoginName();
            if (login != null)
                ((AutoCompleteTextView) view.findViewById(R.id.login)).setText(login);
        }

        ((Button) view.findViewById(R.id.sign_in_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read when the button is clicked. Code mode sends only the code, with
                // null login and password, and the other mode sends login and password with a null
                // code.
                if(MainActivityTemplate.codeLogin)
                    Profile.loginToServer(null, null, ((EditText) view.findViewById(R.id.code)).getText().toString(), true, false);
                else
                    Profile.loginToServer(((AutoCompleteTextView) view.findViewById(R.id.login)).getText().toString(), ((EditText) view.findViewById(R.id.password)).getText().toString(), null, true, false);
            }
        });

        view.findViewById(R.id.leads_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragmentToStack(new UsersFragment(), DrawerLayoutFragment.USERS_SCREEN, getResources().getString(R.string.scanned_users_title));
            }
        });

        view.findViewById(R.id.sign_out_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Profile.logout(true);
            }
        });

        // Runs after every listener exists, so the first visible block matches the profile's
        // current state.
        updateLoginState();

        return view;
    }

    public void addFragmentToStack
            (StackableFragment sf, String breadcrumb4Bisection, String breadcrumb4Toolbar)
    {
        this.stacker.addFragmentToStack(sf, breadcrumb4Bisection, breadcrumb4Toolbar);
    }

    private void setLanguageValue() {
        ((TextView)language_select.findViewById(R.id.language_select_text)).setText(DataSettings.localesMap.get(DataSettings.getSelectedLanguage()).key);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    @Override
    public void refresh() {}

    @Override
    public void dataRefresh() {}

    @Override
    public void finishedSynch() {
        Log.d("CabinetFragment","finished synch");
    }

    @Override
    public void startedSynch() {
        Log.d("CabinetFragment","started synch");
    }

    @Override
    public void updateLoginState() {
        // The body is posted to the UI thread, so callers may invoke this from any thread.
        // getActivity() must be non-null, which means the fragment must be attached.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                isLoggingIn = false;
                LoggedInState status = Profile.getLoggedInState();

                View progress = view.findViewById(R.id.logging_in_progress);

                // LOGGING_IN shows the progress view fading in from 0 to 1 over 300 ms and clears
                // any old error text.
                if (status == LoggedInState.LOGGING_IN) {
                    isLoggingIn = true;

                    progress.setAlpha(0f);
                    progress.setVisibility(View.VISIBLE);
                    // The animator is kept so that later non-logging states know a fade-out is
                    // needed. The view's animator is shared, so the fade-out's hiding listener is
                    // dropped first.
                    progressFadeAnimation = progress.animate().setListener(null).alpha(1f).setDuration(300);

                    ((TextView) view.findViewById(R.id.login_error_msg)).setText("");

                } else {

                    Log.d("MY", "updateLoginState: " + status);

                    // LOGGED_IN swaps to the user block. Company and position are joined with a
                    // newline, so they show as two lines.
                    if (status == LoggedInState.LOGGED_IN) {
                        view.findViewById(R.id.login_block).setVisibility(View.GONE);
                        view.findViewById(R.id.loggedin_block).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.login_error_msg)).setText("");
                        ((TextView) view.findViewById(R.id.name_surname)).setText(Profile.getFullName());
                        ((TextView) view.findViewById(R.id.company_position)).setText(String.format("%s\n%s", Profile.getCompany(), Profile.getPosition()));
                    } else if (status == LoggedInState.NOT_LOGGED_IN) {
                        // NOT_LOGGED_IN shows the form again with the error string chosen for the
                        // current login mode, or empty text when Profile returns null. Any other
                        // state leaves both blocks as they were.
                        view.findViewById(R.id.login_block).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.loggedin_block).setVisibility(View.GONE);
                        String err = Profile.getLoginErrorString(MainActivityTemplate.codeLogin);
                        if (err != null)
                            ((TextView) view.findViewById(R.id.login_error_msg)).setText(err);
                        else
                            ((TextView) view.findViewById(R.id.login_error_msg)).setText("");
                    }

                    // The fade-out takes 500 ms and hides the progress view when it ends. It looks
                    // the view up again through the view field.
                    if (progressFadeAnimation != null)
                        progressFadeAnimation = progress.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                view.findViewById(R.id.logging_in_progress).setVisibility(View.GONE);
                                animation.removeAllListeners();
                            }
                        });
                    // The drawer is refreshed on every non-logging state, whatever the outcome.
                    refreshDrawer();
                }
            }
        });

        // Logged on the caller's thread, which can happen before the posted Runnable runs.
        Log.d("CabinetFragment","update login state");
    }
}
