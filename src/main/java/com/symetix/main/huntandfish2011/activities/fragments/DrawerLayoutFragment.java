/*
 * Runs the app's navigation drawer and toolbar. It fills the drawer list from
 * MainActivity.modules(), builds a tapped module's fragment by reflection and swaps it into
 * R.id.content_frame. It also serves as the Stacker for screens pushed on top of a module:
 * addFragmentToStack pushes and counts them, while backPressed, removeLastFragment and
 * changeFragment unwind them. After each change, updateToolbar switches between the drawer icon
 * and the up arrow from the count. The fragments share moduleFrag, screenName, backstackCount, the
 * static navTitle and drawerOpened. onCreateView has to run before any drawer or stack method,
 * since it sets drawerLayout, drawerToggle, ab and mainView.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.joanzapata.iconify.IconDrawable;
import com.symetix.main.AppModuleSettigns;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its own count of pushed entries in backstackCount rather than asking the fragment manager,
 * so every push and pop has to go through this class to keep the two in step.
 */
public class DrawerLayoutFragment extends Fragment implements Stacker{


    /**
     * Screen names; changeFragment passes whatever screenName holds as the fragment's tag when it
     * adds or replaces a module.
     */
    public static String ABOUT_SCREEN = "About";
    public static String COMPANY_DESCRIPTION_SCREEN = "CompanyDescr";
    public static String NOTE_SCREEN = "Note";
    public static String DIALOG_SCREEN = "DialogScr";

    /**
     * The drawer click listener maps module types such as "map", "catalog" or "news" onto these
     * names; a type with no entry here is used as its own tag.
     */
    public static String MAIN_SCREEN = "Main";
    public static String SCHEDULE_SCREEN = "Schedule";
    public static String SPEAKERS_SCREEN = "Speakers";
    public static String EVENT_INFO_SCREEN = "EventInfo";
    public static String SPEAKER_INFO_SCREEN = "SpeakerInfo";
    public static String MAP_SCREEN = "Map";
    public static String COMPANIES_SCREEN = "Companies";
    public static String NEWS_SCREEN = "News";
    public static String INFO_SCREEN = "Info";
    public static String FAVORITES_SCREEN = "Favorites";
    public static String HTML_SCREEN = "Html";
    public static String SEARCH_SCREEN = "Search";
    public static String SCAN_SCREEN = "Scanning";
    public static String CABINET_SCREEN = "Cabinet";
    public static String USERS_SCREEN = "Leads";
    public static String USER_SCREEN = "Lead";

    /**
     * Bundle key read in onCreate; its value only becomes the tag of the first fragment, which is
     * still the about page.
     */
    public static String ARG_START_SCREEN = "ARG_START_SCREEN";


    /**
     * Tag for the next changeFragment call; the drawer click handler sets it to null first and
     * treats a null left behind as "no module could be built".
     */
    private String screenName = ABOUT_SCREEN;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The fragment changeFragment will show next; set by a drawer click, the cabinet listeners,
     * removeLastFragment and onCreateView.
     */
    private ModuleFragment moduleFrag = null;
    /**
     * Number of entries pushed through addFragmentToStack and not yet popped; above zero the
     * toolbar shows the up arrow instead of the drawer icon.
     */
    private int backstackCount = 0;
    /**
     * The stacked screen last reported by meCurrent; it gets the first chance to handle a back
     * press.
     */
    private StackableFragment currentFragment = null;


    /**
     * Keeps the drawer closed and unable to be swiped open; does nothing until onCreateView has
     * set drawerLayout.
     */
    public void lockDrawer() {
        if( drawerLayout != null ) {
            drawerLayout.setEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Undoes lockDrawer; like it, a no-op before the view exists.
     */
    public void unlockDrawer() {
        if( drawerLayout != null ) {
            drawerLayout.setEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Pushes a screen on top of the current one: it replaces the content frame and records a back
     * stack entry under the same tag, so one pop returns to the previous screen. Example: from a
     * module root the count goes 0 to 1, and updateToolbar then swaps the drawer icon for the up
     * arrow.
     */
    @Override
    public void addFragmentToStack(StackableFragment fragment, String tag, String title) {
        // Gives the pushed screen a way back to this class, so it can later call meCurrent or
        // removeLastFragment.
        fragment.setStacker(this);

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.content_frame, fragment, tag);
        fragmentTransaction.addToBackStack(tag);

        fragmentTransaction.commit();
        fragment.setTitle(title);
        backstackCount = backstackCount +1;

        // Stored so the drawer open and close callbacks can restore this title in the action bar.
        navTitle = title;

        updateToolbar();

    }


    // false - клак не обработан
    public boolean backPressed() {
        // ignore becomes the result: true when the visible screen or the drawer consumed the
        // press. Example: with a count of 2 and a screen that does not consume it, the count drops
        // to 1 and false is returned, so the caller pops one entry.
        boolean ignore = false;
        boolean rollBack = false;

        // Если используем стек, то ищем откатываться или нет

        if(currentFragment != null) {
            // A screen that handles back itself, for instance by closing something of its own,
            // stops the counter from changing.
            ignore = currentFragment.onBackPressed();
        }

        if(!ignore) {

            backstackCount--;

            // Going below zero means nothing of ours was left to pop; the count is clamped back to
            // 0 and the drawer branch below decides the result.
            if (backstackCount < 0) {
                backstackCount = 0;
                rollBack = true;
            }
            MainActivity.setDataUpdateListener(null);
        }

        Log.d("DRAWER", "backstackCount: " + backstackCount + " " + drawerOpened);

        // nothing left to pop: open the drawer instead of leaving
        if (rollBack) {
            if( !drawerOpened ) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            // drawerOpened is only changed by the toggle callbacks, so here it still shows the
            // state before this press. With a closed drawer, the press opens it and is consumed.
            // With an open drawer, false is returned and the caller's default back handling runs.
            ignore = !drawerOpened;
        }

        updateToolbar();

        Log.d("DRAWER", "blocked: " + ignore);
        return ignore;
    }


    /**
     * Reports this class's own counter, not the fragment manager's back stack entry count.
     */
    public int backStackSize() {
        return backstackCount;
    }


    /**
     * Called by a stacked screen when it becomes visible, so back presses go to it and its title
     * is shown; ab must already be set by onCreateView.
     */
    @Override
    public void meCurrent(StackableFragment fragment) {
        currentFragment = fragment;

        navTitle = fragment.getTitle();
        ab.setTitle(navTitle);
    }


    /**
     * With pushed screens the drawer indicator is turned off, so the toolbar shows the up arrow
     * and its taps go to the navigation click listener set in onCreateView. syncState redraws the
     * icon after the switch.
     */
    private void updateToolbar() {
        if( backstackCount > 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        drawerToggle.syncState();
    }


    /**
     * With pushed entries, it goes through the activity's back handling so the pop follows the
     * same path as the back key. With none, it falls back to the about page, replacing the module
     * root.
     */
    @Override
    public void removeLastFragment() {
        Log.d("removeLastFragment", "removeLastFragment: " +backstackCount);
        if( backstackCount > 0) {
            getActivity().onBackPressed();
        } else {
            // Same about page setup as in onCreateView and the drawer fallback: a WebviewFragment
            // pointed at about.html with the info title.
            moduleFrag = new WebviewFragment();
            Bundle aboutArgs = new Bundle();
            aboutArgs.putString(ModuleFragment.ARG_HREF, "about.html");
            moduleFrag.setArguments(aboutArgs);
            moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());

            changeFragment(false);
        }
    }


    /**
     * The support action bar built from the toolbar in onCreateView.
     */
    private ActionBar ab;
    /**
     * Static, so the last title is shared by every instance of this fragment.
     */
    private static String navTitle;
    /**
     * Used for both buttons of the login-required dialog. Only the positive button acts, opening
     * the cabinet as a new module root; the negative button just lets the dialog close.
     */
    private DialogInterface.OnClickListener loginDialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                      moduleFrag = new CabinetFragment();
                      screenName = CABINET_SCREEN;
                      changeFragment(false);
                      drawerLayout.closeDrawers();
                      break;
              }
          }
    };

    /**
     * Turns a tapped drawer row into a module screen, or asks for login when the module needs it.
     */
    private class SlideMenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            Log.d("DRAWER FRAGMENT", "onItemClick: " +position + " "+id);
            // When a header exists it takes list position 0, so module rows start at 1. Example:
            // position 3 with a header reads modules index 2; the same tap without a header reads
            // index 3.
            int offset = 0;
            if( drawerHeader != null ) {
                offset = 1;

                // clicked on header
                if( position == 0) {
                    return;
                }
            }

            // Indices line up only while this list matches the one refreshDrawer last built its
            // rows from.
            List<AppModuleSettigns> modules = MainActivity.modules();

            AppModuleSettigns mod = modules.get(position-offset);
            String moduleType = mod.type;
            Log.d("DRAWER FRAGMENT", "moduleType: " +moduleType + " "+(position-offset));

            String textClassName;
            // Maps the module type to a fragment class name; a type with no entry leaves
            // screenName null and so ends on the about page.
            textClassName = MainActivityTemplate.modulesMap.get(moduleType);

            screenName = null;

            // Modules flagged with login open only in the LOGGED_IN state; otherwise the dialog
            // below is shown and nothing is replaced.
            if( !mod.login  || Profile.getLoggedInState()==LoggedInState.LOGGED_IN) {

                if (textClassName != null) {
                    Log.d("DRAWER FRAGMENT", "className: " +textClassName );

                    Object object = null;
                    Class<?> classDefinition = null;
                    try {
                        // The class needs a public no-argument constructor. Any failure while
                        // loading or building it is caught below and leaves screenName null, and
                        // so does a result that is not a ModuleFragment.
                        classDefinition = Class.forName(textClassName);

                        Constructor<?> constructor = classDefinition.getConstructor();
                        object = constructor.newInstance();
                        Log.d("DRAWER FRAGMENT", "object: " +object);
                        if (object instanceof ModuleFragment) {
                            moduleFrag = (ModuleFragment) object;
                            // Each branch picks the screen tag and builds that module's arguments.
                            // catalog gets filters and the venued flag, schedule and speakers get
                            // filters, and html gets its link when one is set. An unknown type
                            // keeps its own string as the tag.
                            if ((moduleType.equals("map"))) {
                                screenName = MAP_SCREEN;
                            } else if ((moduleType.equals("catalog"))) {
                                screenName = COMPANIES_SCREEN;
                                Bundle args = new Bundle();
                                args.putLongArray(ModuleFragment.ARG_FILTERS, mod.filters);
                                args.putBoolean(ModuleFragment.ARG_IS_VENUED, mod.venued);
                                moduleFrag.setArguments(args);
                            } else if ((moduleType.equals("schedule"))) {
                                screenName = SCHEDULE_SCREEN;

                                Bundle args = new Bundle();
                                args.putLongArray(ModuleFragment.ARG_FILTERS, mod.filters);
                                moduleFrag.setArguments(args);


                            } else if ((moduleType.equals("news"))) {
                                screenName = NEWS_SCREEN;
                            } else if ((moduleType.equals("info"))) {
                                screenName = INFO_SCREEN;
                            } else if ((moduleType.equals("favorites"))) {
                                screenName = FAVORITES_SCREEN;
                            } else if ((moduleType.equals("speakers"))) {
                                screenName = SPEAKERS_SCREEN;
                                Bundle args = new Bundle();
                                args.putLongArray(ModuleFragment.ARG_FILTERS, mod.filters);
                                moduleFrag.setArguments(args);
                            } else if ((moduleType.equals("search"))) {
                                screenName = SEARCH_SCREEN;
                            } else if ((moduleType.equals("html"))) {
                                screenName = HTML_SCREEN;

                                Bundle args = new Bundle();
                                if (mod.link != null) {
                                    args.putString(ModuleFragment.ARG_HREF, mod.link);
                                }
                                // An html module with no link still gets a bundle, just without
                                // ARG_HREF.
                                moduleFrag.setArguments(args);
                            } else {
                                screenName = moduleType;
                            }

                            // The whole module record is handed over after the arguments are set.
                            moduleFrag.setModuleSettings(mod);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Log.d("DRAWER FRAGMENT", "screenName: " + screenName);

                // Fallback when no module fragment could be built: the about page under
                // ABOUT_SCREEN.
                if (screenName == null) {
                    screenName = ABOUT_SCREEN;
                    moduleFrag = new WebviewFragment();
                    Bundle aboutArgs = new Bundle();
                    aboutArgs.putString(ModuleFragment.ARG_HREF, "about.html");
                    moduleFrag.setArguments(aboutArgs);
                    moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());
                }

                try {

                    JSONObject logJson = new JSONObject();
                    logJson.put("moduleType", moduleType);
                }  catch (JSONException e) {
                }

                // Passing false makes changeFragment pop every pushed screen before replacing the
                // module root.
                changeFragment(false);
                drawerLayout.closeDrawers();
            }
            else {
                // Built in the InnerDialog theme and not cancelable, so the user has to pick one
                // of the two buttons to dismiss it.
                AlertDialog.Builder editDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.InnerDialog));
                editDialog.setMessage((String)getResources().getText(R.string.require_login)).setCancelable(false).setPositiveButton((String)getResources().getText(R.string.login_loginbutton), loginDialogClickListener).setNegativeButton((String)getResources().getText(R.string.cancel), loginDialogClickListener).show();
            }

        }
    }


    /**
     * first is true only for the initial screen, when the frame is empty and an add is enough.
     * Otherwise the pushed entries are popped and the module root is replaced. The pops and the
     * replace are both queued on the fragment manager, in that order. Example: with a count of 3,
     * three pops are queued, the count ends at 0, and the drawer icon returns.
     */
    private void changeFragment(boolean first) {
        Log.d("DRAWER FRAGMENT", "CHANGE FRAGMENT: " +moduleFrag);

        if (moduleFrag != null) {
            moduleFrag.setStacker(this);
            // The module's title becomes the one the drawer callbacks restore.
            navTitle = moduleFrag.getTitle();
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


        if (first == true) {
            if (moduleFrag != null) {
                fragmentTransaction.add(R.id.content_frame, moduleFrag, screenName);
            }
        } else {
            while( backstackCount > 0 ) {
                fragmentManager.popBackStack();
                backstackCount = backstackCount -1;
            }
            if (moduleFrag != null) {
                // Not added to the back stack, so a module root has no entry to pop and back from
                // it reaches the drawer branch in backPressed.
                fragmentTransaction.replace(R.id.content_frame, moduleFrag, screenName);
            }
        }
        if (moduleFrag != null) {
            // Allows state loss, so a change made after the activity saved its state does not
            // throw; nothing is committed when moduleFrag is null.
            fragmentTransaction.commitAllowingStateLoss();
        }

        updateToolbar();
    }


    /**
     * Only reads the optional start screen name; views are built in onCreateView.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FRAGMENT", "DrawerLayoutFragment create");

        Bundle arg = getArguments();
        if( arg != null ) {
            if( arg.containsKey(ARG_START_SCREEN)) {
               screenName = arg.getString(ARG_START_SCREEN);
            }
        }
    }



    /**
     * Written only by the drawer toggle callbacks and read by backPressed.
     */
    private boolean drawerOpened = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("FRAGMENT", "DrawerLayoutFragment onCreateView");

        mainView = inflater.inflate(R.layout.slide_menu_fragment, container, false);

        Toolbar toolbar = (Toolbar) mainView.findViewById(R.id.my_toolbar);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ab = ((AppCompatActivity)getActivity()).getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);

        // Both callbacks put navTitle back in the action bar and track whether the drawer is open;
        // app_name serves as both accessibility strings.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.app_name, R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                ab.setTitle(navTitle);
                drawerOpened = false;
                Log.d("DRAWER", "drawer closed");
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ab.setTitle(navTitle);
                drawerOpened = true;
                Log.d("DRAWER", "drawer opened");
            }

        };

        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs backPressed first, as the back key does, and pops one entry only when the
                // visible screen did not handle it, so the counter and the toolbar icon stay in
                // step with the fragment manager.
                if (!backPressed())
                    getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // Draws the drawer icon to match the current drawer state.
        drawerToggle.syncState();

        // Lets the toggle receive the drawer's slide and open/close events, which drive the
        // callbacks above.
        drawerLayout.setDrawerListener(drawerToggle);

        // Must come after mainView is inflated, since refreshDrawer finds the list through it.
        refreshDrawer();

        // Every start shows the about page first, added to the still empty frame.
        moduleFrag = new WebviewFragment();
        Bundle aboutArgs = new Bundle();
        aboutArgs.putString(ModuleFragment.ARG_HREF, "about.html");
        moduleFrag.setArguments(aboutArgs);
        moduleFrag.setTitle(getResources().getText(R.string.info_title).toString());
        changeFragment(true );

        final android.widget.ImageView aboutButton = (android.widget.ImageView)mainView.findViewById(R.id.button_about);
        // Fully transparent but still laid out, so its width and height can be measured below.
        aboutButton.setAlpha(0);

        // measure the brand zone once the layout is done
        final ViewTreeObserver observer = aboutButton.getViewTreeObserver();
        // Stores the button's measured size in DataSettings as the brand zone size.
        ViewTreeObserver.OnGlobalLayoutListener wiewTreeObserverListener=new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d("GET METRICS", "setBrandZoneWidth: " + aboutButton.getWidth());
                Log.d("GET METRICS", "setBrandZoneHeight: " + aboutButton.getHeight());

                DataSettings.setBrandZoneWidth(aboutButton.getWidth());
                DataSettings.setBrandZoneHeight(aboutButton.getHeight());

                try {
                    // Removed after the first pass so the brand zone size is stored once, from
                    // the view's current observer, as the one taken before attachment is no
                    // longer alive.
                    aboutButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } catch (Exception e) {

                }
            }
        };

        // Registered on the observer taken before the view is attached; the listener removes
        // itself through the view's current observer.
        observer.addOnGlobalLayoutListener(wiewTreeObserverListener);

        return mainView;
    }

    /**
     * One drawer row: the module's localized title and the icon key given to IconDrawable.
     */
    private class SlideMenuRowItem {
        public final String title;
        public final String faIcon;

        public SlideMenuRowItem(String title, String icon) {
            this.title = title;
            this.faIcon = icon;

        }

    }

    private View mainView = null;
    private View drawerHeader = null;

    /**
     * Rebuilds the whole drawer: the rows from the module list, the optional header, the adapter
     * and the click listener. It removes the previous header first, so calling it again does not
     * pile up headers.
     */
    public void refreshDrawer(){
        final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

        List<AppModuleSettigns> modulesSet = MainActivity.modules();
        // Stays empty when there is no module list, giving a drawer with no module rows.
        SlideMenuRowItem[] t = new SlideMenuRowItem[0];

        if( modulesSet != null ) {
            t = new SlideMenuRowItem[modulesSet.size()];
            for (int i=0; i<t.length; i++) {
                AppModuleSettigns module = modulesSet.get(i);
                Log.d("MY", "MODULE AT DRAWER: " + module.getName(DataSettings.getSelectedLanguage()));
                // Titles come in the currently selected language; awesome_ic is the icon key.
                t[i] = new  SlideMenuRowItem(module.getName(DataSettings.getSelectedLanguage()), module.awesome_ic);
            }

        }

        ListView mDrawerList = (ListView) mainView.findViewById(R.id.left_drawer);

        // Looks up a file path for the header image; a missing entry means no image.
        String slideBG = (String) MainActivity.getIconsF().get("slide_header");

        if( drawerHeader != null ) {
            mDrawerList.removeHeaderView(drawerHeader);
        }

        // A header is shown when there is an image or the cabinet is enabled. Its presence shifts
        // every module row down by one, which the click listener accounts for.
        if( slideBG !=null || MainActivityTemplate.withCabinet) {
            View slideHeader = inflater.inflate(R.layout.slidemenu_header, null, false);
            android.widget.ImageView img = (android.widget.ImageView) slideHeader.findViewById(R.id.background);

            if( slideBG != null ) {
                // Loads the header image from a local file path.
                img.setImageURI(Uri.fromFile(new File(slideBG)));
            } else {
                img.setVisibility(View.GONE);
            }

            // The cabinet header uses a taller image and shows the login status and name. A
            // signed-out user sees a prompt to sign in instead of a name.
            if( MainActivityTemplate.withCabinet) {
                Log.d("MY", "REDRAW CABINET HEADER");
                // CABINET HEADER
                ViewGroup.LayoutParams params = img.getLayoutParams();
                params.height = (int) getResources().getDimension(R.dimen.cabinet_header_height);
                img.setLayoutParams(params);
                slideHeader.findViewById(R.id.cabinet_header).setVisibility(View.VISIBLE);
                Log.d("MY", "REDRAW CABINET HEADER: " +Locale.getDefault());
                Log.d("MY", "REDRAW CABINET HEADER: " +getResources().getString(R.string.not_signed_in).toString());

                if (Profile.getLoggedInState() != LoggedInState.LOGGED_IN) {
                    ((TextView) slideHeader.findViewById(R.id.sign_in_status)).setText(getResources().getString(R.string.not_signed_in));
                    ((TextView) slideHeader.findViewById(R.id.full_name)).setText(R.string.sign_in_to_cabinet);
                } else {
                    ((TextView) slideHeader.findViewById(R.id.sign_in_status)).setText(getResources().getString(R.string.signed_in));
                    ((TextView) slideHeader.findViewById(R.id.full_name)).setText(Profile.getFullName());
                }

                ((TextView)slideHeader.findViewById(R.id.cabinet_lang_hint)).setText(DataSettings.localesMap.get(DataSettings.getSelectedLanguage()).value);

            } else {
                slideHeader.findViewById(R.id.cabinet_header).setVisibility(View.GONE);
            }

            // Tapping the header always opens the cabinet screen, whether or not the cabinet part
            // is visible.
            slideHeader.setOnClickListener(new CabinetOnClickListener());
            mDrawerList.addHeaderView(slideHeader);

            // Remembered so the next refresh can remove it and the click listener can offset
            // positions.
            drawerHeader = slideHeader;

        } else {
            drawerHeader = null;
        }

        mDrawerList.setAdapter(new SlideMenuListViewAdapter(getActivity(), R.layout.slide_menu_list_item, t));

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new SlideMenuItemClickListener());

        String slideMenuBG = (String) MainActivity.getIconsF().get("slide_bg");

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        Log.d("MY","currentapiVersion: " + currentapiVersion);

        if (currentapiVersion > 16) {
            if( slideMenuBG != null ) {
                Drawable backgr = mDrawerList.getBackground();

                StateListDrawable newBG = new StateListDrawable();

                    if (backgr instanceof StateListDrawable) {
                        StateListDrawable background = (StateListDrawable) backgr;


                        Drawable drawable = background.getCurrent();

                        int[] c = background.getState();

                        if (drawable instanceof LayerDrawable) {
                            LayerDrawable layer = (LayerDrawable) drawable;
                            Drawable[] layers = new Drawable[layer.getNumberOfLayers()];

                            for (int i = 0; i < layer.getNumberOfLayers(); i++) {
                                Drawable drw = layer.getDrawable(i);
                                Log.d("MY", "walk through layers " + drw + " : " + i);
                                if (drw instanceof BitmapDrawable) {
                                    Log.d("MY", "FIX BACKGROUND");
                                } else {
                                    layers[i] = drw;
                                }

                            }
                        }


                    }

            }
        }
    }


    /**
     * Opens the cabinet as a new module root, like the login dialog's positive button, and closes
     * the drawer; exceptions are only printed.
     */
    private class CabinetOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                moduleFrag = new CabinetFragment();
                screenName = CABINET_SCREEN;
                changeFragment(false);
                drawerLayout.closeDrawers();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Shows one SlideMenuRowItem per row, with the title text and an optional icon.
     */
    private class SlideMenuListViewAdapter extends ArrayAdapter<SlideMenuRowItem> {

        Context context;
        int resourceId;

        public SlideMenuListViewAdapter(Context context, int resourceId, SlideMenuRowItem[] items) {
            super(context, resourceId, items);
            this.context = context;
            this.resourceId = resourceId;
        }

        private class ViewHolder {
            TextView txtTitle;
            android.widget.ImageView imageView;
        }

        /**
         * Reuses recycled rows through a ViewHolder stored in the view's tag, so each row's child
         * views are looked up only once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SlideMenuRowItem rowItem = getItem(position);
            ViewHolder holder;

            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                convertView = mInflater.inflate(resourceId, null);
                holder = new ViewHolder();
                holder.txtTitle = (TextView) convertView.findViewById(R.id.item_title);
                holder.imageView = (android.widget.ImageView) convertView.findViewById(R.id.item_icon);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtTitle.setText(rowItem.title);

            if( rowItem.faIcon != null) {
                try {

                    // The icon is sized from the title's text size and colored with the menu text
                    // color.
                    holder.imageView.setImageDrawable(
                        new IconDrawable(this.getContext(), rowItem.faIcon).colorRes(R.color.slide_menu_txt).sizeDp((int) holder.txtTitle.getTextSize())
                    );
                } catch (IllegalArgumentException e) {
                }
            }

            return convertView;
        }

    }

}
