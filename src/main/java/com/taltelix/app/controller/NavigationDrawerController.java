/*
 * Runs the app's side drawer: it wires the toggle and menu button, switches between two sets of
 * menu groups, sends item taps to other controllers and shows unread counters. start() has to run
 * first, because it looks up the drawer, makes this object the item listener, builds the counter
 * views and loads the font that later restyling uses. Other screens recompute the lock state
 * through notifyChange and notifyHeaderChange. flgRestore links closing and reopening: close(true)
 * leaves the current menu groups in place, and notifyHeaderChange reopens the drawer once the
 * search header is visible again. Logout ends in doLogout, which clears stored credentials and
 * restarts the activity.
 */
package com.taltelix.app.controller;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.crashlytics.android.Crashlytics;
import com.taltelix.app.App;
import com.taltelix.app.MainActivity;
import com.taltelix.app.R;
import com.taltelix.app.model.ReservationInfo;
import com.taltelix.app.model.UserOption;
import com.taltelix.util.CustomTypefaceSpan;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.material.navigation.NavigationView;

public class NavigationDrawerController extends AppController
    implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Items that need a signed-in user. start() grays their titles while App.isLogined is false,
     * and onNavigationItemSelected returns false for them then, so a guest's tap does nothing.
     */
    final private static int[] LOGIN_REQUIRED_IDS = {
        R.id.nav_my_ticket,
        R.id.nav_station_status,
        R.id.nav_navigation_history,
    };

    /**
     * The last lock state given to setEnable. open() returns early while it is false, so the menu
     * button cannot open a locked drawer.
     */
    private boolean lastEnable;
    private DrawerLayout drawer;
    /**
     * True while groups 1a and 1b are visible and 2a and 2b are hidden; changeMenu with a null
     * argument flips this value.
     */
    private boolean shownDefaultMenu = true;
    private Typeface font;
    private int lastMyTicketCount;
    /**
     * Cached counts. The red oval on the menu button is shown when their sum is above zero, and
     * start() re-applies both counts to the counter views it builds.
     */
    private int lastInformationCount;
    /**
     * Counter TextViews found inside the action views that start() attaches. They are null until
     * then, which the two update methods check for.
     */
    private TextView tvMyTicketCounter;
    private TextView tvInformationCounter;
    /**
     * Set by close(boolean). While it is true, onDrawerClosed leaves the menu groups as they are,
     * and the next notifyHeaderChange that finds the header shown reopens the drawer and clears
     * the flag.
     */
    private boolean flgRestore = false;
    
    /**
     * Looks the drawer up on every call, so this also works before start().
     * LOCK_MODE_LOCKED_CLOSED keeps the user from swiping the drawer open.
     */
    public void setEnable(boolean enable){
        this.drawer = findViewById(R.id.drawer_layout);

        if(enable) this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        else this.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        this.lastEnable = enable;
    }
    
    /**
     * Call once the activity layout is inflated. The method ends with setEnable(true), so the
     * drawer is unlocked only after all wiring is done.
     */
    public void start(){
        NavigationView navigationView = findViewById(R.id.nav_view);
        drawer = findViewById(R.id.drawer_layout);

        // The toolbar is null, so the toggle draws no toolbar icon; the ivMenu button below opens
        // the drawer instead.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawer,
            // レイアウト中のToolbarの指定
            null,
            // Toolbar左部のアイコンが表示されていないときの「開く」ボタンの説明
            R.string.navigation_drawer_open,
            // Toolbar左部のアイコンが表示されているときの「閉じる」ボタンの説明

            R.string.navigation_drawer_close) {
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // restore the default menu unless the drawer is to be reopened
                    if(!flgRestore) changeMenu(navigationView, true);
                }
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // メニューを開いたとき
                    App.track("menu");
                }
            };

        // Registering the toggle as the drawer listener is what makes its onDrawerClosed and
        // onDrawerOpened overrides run.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // A null tint list keeps each menu icon in its own colors instead of the navigation view's
        // tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        findViewById(R.id.ivMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.track("map,main,click,btn_menu");
                open();
            }
        });

        // Header setup sits in a try block, so a missing header view is reported to Crashlytics
        // instead of stopping start(); the menu styling below still runs.
        try {
            TextView tvUserId = navigationView.findViewById(R.id.tvUserId);
            tvUserId.setText(loadUserId());
            tvUserId.setEllipsize(TextUtils.TruncateAt.END);
            tvUserId.setHorizontallyScrolling(true);
            Util.applyFonts(tvUserId);

            View tvLoginInDrawer = findViewById(R.id.tvLoginInDrawer);
            View ivUserArrow = findViewById(R.id.ivUserArrow);

            // show "Login"
            tvLoginInDrawer.setVisibility(App.isLogined ? View.GONE : View.VISIBLE);
            ivUserArrow.setVisibility(App.isLogined ? View.VISIBLE : View.GONE);

            tvLoginInDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openLoginForm(null);
                    close();
                }
            });

            // Only signed-in users get the header tap that swaps the menu groups; guests see the
            // Login text and no arrow.
            if(App.isLogined) {
                // if user has already logined to the service
                findViewById(R.id.lUserInfoContainer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        App.track("menu,menu,click,change_usermenu");
                        changeMenu(navigationView, null);
                    }
                });
            }
        }
        catch(Exception e){
            Crashlytics.logException(e);
        }

        // apply font to all menu item text
        font = Util.findFont("ProximaNova-Medium", Util.AssetsFonts());
        Menu menu = navigationView.getMenu();
        for(int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            final SubMenu subMenu = mi.getSubMenu();
            // Submenu items are styled here because the outer loop only visits top-level items.
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    L.d("sub menu:" + mi.getTitle());
                    applyFontToMenuItem(subMenuItem, font, true);
                }
            }

            // Only these two items get the counter layout. The view tagged tvCounter starts
            // hidden, and updateCount shows it once a nonzero count arrives.
            if(mi.getItemId() == R.id.nav_information || mi.getItemId() == R.id.nav_my_ticket) {
                ViewGroup actionView = createView(R.layout.drawer__red_counter);
                View counterView = actionView.findViewWithTag("tvCounter");
                mi.setActionView(actionView);
                counterView.setVisibility(View.GONE);

                if(mi.getItemId() == R.id.nav_information) {
                    tvInformationCounter = (TextView) counterView;
                } else if(mi.getItemId() == R.id.nav_my_ticket) {
                    tvMyTicketCounter = (TextView) counterView;
                }
            }

            L.d("menu:" + mi.getTitle());
            applyFontToMenuItem(mi, font, true);
        }

        // This runs after the loop above, so for guests these titles are restyled with the
        // gray-out color on top of the plain gray just applied.
        for(int id : LOGIN_REQUIRED_IDS) setItemEnable(id, App.isLogined);

        // Counts that arrived before start() are re-applied here; the counter fields are set by
        // now, so they are drawn at once.
        updateMyTicketCount(lastMyTicketCount);
        updateInformationCount(lastInformationCount);

        setEnable(true);
    }

    /**
     * Reached only from the menu button. It does nothing while the drawer is locked; otherwise it
     * refreshes the menu and slides the drawer in from the left.
     */
    private void open(){
        if(!lastEnable) return;
        updateNissan();
        updateCHAdeMO();
        drawer.openDrawer(Gravity.LEFT);
    }

    /**
     * When show is true, groups 1a and 1b are visible with a down arrow; when false, groups 2a and
     * 2b with an up arrow; null toggles. Example: shownDefaultMenu true and show null give show
     * false, so 2a and 2b appear and the arrow points up.
     */
    private void changeMenu(NavigationView navigationView, Boolean show){
        ImageView ivUserArrow = findViewById(R.id.ivUserArrow);
        if(show == null) show = !shownDefaultMenu;

        navigationView.getMenu().setGroupVisible(R.id.group1a, show);
        navigationView.getMenu().setGroupVisible(R.id.group1b, show);
        navigationView.getMenu().setGroupVisible(R.id.group2a, !show);
        navigationView.getMenu().setGroupVisible(R.id.group2b, !show);
        ivUserArrow.setImageResource(show ? R.drawable.triangle_down : R.drawable.triangle_up);

        shownDefaultMenu = show;

        updateNissan();
    }

    /**
     * Wraps the current title in a SpannableString with two spans over its whole length: the
     * typeface, and a color that is Color.GRAY when enable is true and drawer_item_gray_out when
     * it is false.
     */
    private void applyFontToMenuItem(MenuItem mi, Typeface font, boolean enable) {
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mNewTitle.setSpan(enable ? new ForegroundColorSpan(Color.GRAY) : new ForegroundColorSpan(getColor(R.color.drawer_item_gray_out)), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    /**
     * Returns false for a guest's tap on a LOGIN_REQUIRED_IDS item and for logout, and true
     * otherwise. doClose ends up true only for nav_information, so close(!doClose) closes that
     * item with the default menu restored; every other handled item closes with flgRestore set,
     * which keeps the current groups and allows a later reopen.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem){
        final int id = menuItem.getItemId();
        boolean doClose = true;

        if(!App.isLogined){
            for(int loginId : LOGIN_REQUIRED_IDS){
                if(id == loginId){
                    return false;
                }
            }
        }

        switch(id){
        case R.id.nav_my_ticket:
            App.track("menu,menu,click,btn_my_ticket");
            App.myTicketController.show(true);
            doClose = false;
            break;

        case R.id.nav_navigation_history:
            App.track("menu,menu,click,btn_navigation_history");
            App.navigationHistoryController.show();
            doClose = false;
            break;

        case R.id.nav_station_status:
            App.track("menu,menu,click,btn_station_stats");
            CongestionStatusListController c = new CongestionStatusListController();
            c.show(true);
            doClose = false;
            break;

        case R.id.nav_help:
            App.track("menu,menu,click,btn_help");
            App.helpController.show();
            doClose = false;
            break;

        case R.id.nav_about:
            App.track("menu,menu,click,btn_about");
            App.aboutController.show();
            doClose = false;
            break;

        case R.id.nav_change_password:
            App.track("menu,menu,click,btn_user_change_pw");
            App.registrationController.initRegistrationChangePassword();
            doClose = false;
            break;

        case R.id.nav_logout:
            App.track("menu,menu,click,btn_logout");
            // The confirm button asks the wizard controller to log out and runs doLogout in its
            // callback, then closes the drawer at once; the cancel listener is null.
            confirm(
                "Log out",
                getString(R.string.confirm_logout),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.wizardController.logout(new Runnable() {
                            @Override
                            public void run() {
                                doLogout();
                            }
                        });
                        close();
                    }
                },
                null
            );

            // don't show drawer menu. not close
            return false;
        case R.id.nav_discount_timetable:
            App.track("menu,menu,click,btn_discount_timetable");
            App.discountTimetableController.show();
            doClose = false;
            break;
        case R.id.nav_information:
            App.track("menu,menu,click,btn_information");
            App.informationController.showOrUpdate(true);
            break;
        case R.id.nav_setting:
            App.track("menu,menu,click,btn_settings");
            App.settingController.show();
            doClose = false;
            break;
        case R.id.nav_user_evgo_account:
            App.evgoAccountController.show();
            doClose = false;
            break;
        // The three user items share one handler that receives the item id; their differing
        // tracking events are sent in the second switch.
        case R.id.nav_user1:
        case R.id.nav_user2:
        case R.id.nav_user3:
            App.registrationController.updateRegistration(id);
            doClose = false;
            break;
        default:
            doClose = false;
            break;
        }

        switch(id) {
            case R.id.nav_user1:
                App.track("menu,menu,click,btn_user_reg");
                break;
            case R.id.nav_user2:
                App.track("menu,menu,click,btn_car_info");
                break;
            case R.id.nav_user3:
                App.track("menu,menu,click,btn_station_service");
                break;
        }

        // Example: tapping Help leaves doClose false, so close(true) sets flgRestore, the closed
        // drawer keeps its menu groups, and a later notifyHeaderChange with the header shown opens
        // it again.
        close(!doClose);
        return true;
    }

    /**
     * Returns false until start() or setEnable has looked up the drawer.
     */
    public boolean isOpen(){
        if(drawer == null) return false;
        return drawer.isDrawerOpen(GravityCompat.START);
    }

    /**
     * The drawer field is dereferenced directly, so start() or setEnable must have set it first.
     */
    public void close(boolean flgRestore){
        this.flgRestore = flgRestore;
        drawer.closeDrawer(GravityCompat.START);
    }

    public void close(){
        close(false);
    }

    private void updateCHAdeMO(){
    }

    /**
     * Locks the drawer while the search header is hidden. setEnable runs before open(), so
     * lastEnable is already true when a pending restore reopens the drawer.
     */
    public void notifyHeaderChange(){
        boolean isShownHeader = findViewById(R.id.lHeaderSearchBox).isShown();
        setEnable(isShownHeader);

        // restore
        if(isShownHeader && flgRestore) {
            open();
            flgRestore = false;
        }
    }

    /**
     * The drawer is enabled only when the menu button is shown, the tutorial is not shown (if that
     * controller exists) and the wizard root is not shown. The non-short-circuit & gives the same
     * result as && here because both sides are plain booleans.
     */
    public void notifyChange(){
        boolean isShown = findViewById(R.id.ivMenu).isShown();
        if(App.tutorialController != null) isShown = isShown & !App.tutorialController.isShown();
        isShown = isShown & !findViewById(R.id.lRootWizard).isShown();
        setEnable(isShown);
    }

    /**
     * Stops intervals first, then removes the encrypted credentials, clears the registration and
     * the reservation alarm, resets user options and restarts MainActivity. commit() writes the
     * preferences synchronously, before the restart.
     */
    public void doLogout(){
        Util.clearIntervalAll();

        // clear save data
        {
            SharedPreferences.Editor edit = pref.edit();
            edit.remove("ENCRYPTED_USER_ID");
            edit.remove("ENCRYPTED_PASSWORD");
            edit.commit();
        }

        // clear registration
        App.registrationController.clean();

        ReservationInfo.clearAlarm();

        App.userOption = new UserOption();

        ((MainActivity) getActivity()).restart();
    }

    public void updateNissan(){
        NavigationView navigationView = findViewById(R.id.nav_view);

        if(navigationView == null) return;

        if(navigationView.getMenu() == null) return;
    }

    /**
     * Returns without change if the navigation view, its menu or the item is missing. It uses the
     * font field, so call it after start() has loaded the font.
     */
    private void setItemEnable(int id, boolean enable){
        NavigationView navigationView = findViewById(R.id.nav_view);
        if(navigationView == null) return;

        Menu menu = navigationView.getMenu();
        if(menu == null) return;

        MenuItem mi = menu.findItem(id);
        if(mi == null) return;

        applyFontToMenuItem(mi, font, enable);
    }

    /**
     * Before start() has built the counter, it schedules one retry after 1000 ms with the same
     * count and does not cache it; if the counter is still null then, updateCount refreshes only
     * the oval. Once the counter exists, the count is cached and then drawn.
     */
    public void updateMyTicketCount(final int count){
        if(tvMyTicketCounter == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCount(tvMyTicketCounter, count);
                }
            }, 1000);
            return;
        }

        this.lastMyTicketCount = count;
        updateCount(tvMyTicketCounter, count);
    }

    /**
     * Both view changes are posted to handler, so they run there in posting order. The oval reads
     * the cached fields when it runs, not the count argument. Example: cached information 0 and my
     * ticket 2 make the oval visible, since 0 + 2 > 0.
     */
    private void updateCount(final TextView tvCounter, final int count) {
        if(tvCounter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tvCounter.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
                    tvCounter.setText(String.valueOf(count));
                }
            });
        }

        final View menuRedOval = findViewById(R.id.menuRedOval);
        if(menuRedOval != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    menuRedOval.setVisibility(lastInformationCount + lastMyTicketCount > 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Works like updateMyTicketCount, for the information counter and its cached count.
     */
    public void updateInformationCount(final int count){
        if(tvInformationCounter == null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCount(tvInformationCounter, count);
                }
            }, 1000);
            return;
        }

        this.lastInformationCount = count;
        updateCount(tvInformationCounter, count);
    }
}
