/*
 * Holds process-wide state as static fields: the main activity and map, user options, login flag,
 * one instance of each controller, repositories and the API client. init must run with the
 * MainActivity first, since it creates most controllers, applies settings and obtains the
 * analytics instance that track relies on. Several controller fields, such as the menu, filter and
 * search ones, are not set by init. Vehicle state of charge is kept with its update time and
 * position: setSoc accepts only newer readings and refreshes the map through mapController, and
 * setSocPosition queues a driving-range redraw. track splits comma-separated keys into Firebase
 * Analytics screen views and select-content events.
 */
package com.taltelix.app;

import android.app.Activity;
import android.os.Bundle;

import com.taltelix.app.api.WebApiClient;
import com.taltelix.app.controller.AboutController;
import com.taltelix.app.controller.ActivateChargerController;
import com.taltelix.app.controller.ChargerInfoController;
import com.taltelix.app.controller.DiscountRateController;
import com.taltelix.app.controller.DiscountTimetableController;
import com.taltelix.app.controller.DrivingRangeController;
import com.taltelix.app.controller.EvgoAccountController;
import com.taltelix.app.controller.FilterButtonController;
import com.taltelix.app.controller.HelpController;
import com.taltelix.app.controller.HereButtonController;
import com.taltelix.app.controller.InformationController;
import com.taltelix.app.controller.MapController;
import com.taltelix.app.controller.MenuController;
import com.taltelix.app.controller.MyTicketController;
import com.taltelix.app.controller.NavigationDrawerController;
import com.taltelix.app.controller.NavigationHistoryController;
import com.taltelix.app.controller.QRController;
import com.taltelix.app.controller.QuestionnaireController;
import com.taltelix.app.controller.RecommendedStationsController;
import com.taltelix.app.controller.RegistrationController;
import com.taltelix.app.controller.SearchBoxController;
import com.taltelix.app.controller.SettingController;
import com.taltelix.app.controller.SocInfoController;
import com.taltelix.app.controller.SpeechController;
import com.taltelix.app.controller.StartGuideController;
import com.taltelix.app.controller.StationInfoController;
import com.taltelix.app.controller.StatsController;
import com.taltelix.app.controller.TutorialController;
import com.taltelix.app.controller.WizardController;
import com.taltelix.app.model.UserOption;
import com.taltelix.app.repository.DiscountRateRepository;
import com.taltelix.app.repository.SiteRepository;
import com.taltelix.util.L;
import com.taltelix.util.Util;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

/**
 * グローバルオブジェクト定義
 */
public class App {

    // 直前に送信した画面名を保持
    private static String preScreen = null;

    public static MainActivity act;
    public static GoogleMap mMap;
    public static SupportMapFragment mMapFragment;

    // 設定・ユーザーオプション
    public static UserOption userOption = new UserOption();

    // controller系
    public static MenuController menuController;
    public static FilterButtonController filterBtnController;
    public static HereButtonController hereBtnController;
    public static ChargerInfoController chargerInfoController;
    public static SearchBoxController searchBoxController;
    public static StationInfoController stationInfoController;
    /**
     * setSocPosition redraws only drivingRange, and only when it is non-null, because init does
     * not create either DrivingRangeController.
     */
    public static DrivingRangeController drivingRange;
    public static DrivingRangeController drivingRangeRecommend;
    public static AboutController aboutController;
    public static SettingController settingController;
    public static HelpController helpController;
    public static QRController qrController;
    public static DiscountRateController discountRateController;
    public static DiscountRateRepository discountRateRepository;
    public static DiscountRateController discountRateControllerTripPlanner;
    public static DiscountTimetableController discountTimetableController;
    public static QuestionnaireController questionnaireController;
    public static MyTicketController myTicketController;
    public static StatsController statsController;
    public static SpeechController speechController;
    public static WizardController wizardController;
    public static StartGuideController startGuideController;
    public static ActivateChargerController activateChargerController;
    public static NavigationDrawerController navigationDrawerController;
    public static MapController mapController;
    public static RegistrationController registrationController;
    public static InformationController informationController;
    public static TutorialController tutorialController;
    public static EvgoAccountController evgoAccountController;
    public static NavigationHistoryController navigationHistoryController;
    public static SocInfoController socInfoController; // 車両情報
    public static RecommendedStationsController recommendedStationsController;

    // repository系
    public static SiteRepository siteRepository;

    // API Client
    public static WebApiClient webApiClient;

    // ログイン状態
    public static boolean isLogined = false;

    // リスナー
    public static Runnable loginListener;

    public static String version;

    public static boolean shouldGoToEVgoAccountSetting;

    /**
     * Must run before setSoc and track, because mapController and the analytics instance they use
     * are created here. The cast requires the activity to be a MainActivity. Calling it again
     * resets login and vehicle state and replaces every controller it creates.
     * settingController.applyConfig runs right after its constructor, before the map controller
     * and API client exist.
     */
    public static void init(Activity act) {
        App.act = (MainActivity) act;

        isLogined = false;

        // 車両情報
        soc = -1;
        // Clearing the time lets the first setSoc after init be accepted whatever its timestamp.
        socUpdatedTime = null;

        // bind controllers
        wizardController = new WizardController();
        startGuideController = new StartGuideController();
        registrationController = new RegistrationController();
        speechController = new SpeechController();
        settingController = new SettingController();
        settingController.applyConfig();
        mapController = new MapController();
        webApiClient = new WebApiClient();
        navigationDrawerController = new NavigationDrawerController();
        navigationHistoryController = new NavigationHistoryController();
        evgoAccountController = new EvgoAccountController();
        aboutController = new AboutController();
        myTicketController = new MyTicketController();
        helpController = new HelpController();
        statsController = new StatsController();
        discountTimetableController = new DiscountTimetableController();
        discountRateRepository = new DiscountRateRepository();
        questionnaireController = new QuestionnaireController();
        recommendedStationsController = new RecommendedStationsController();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.act);

        MyApplication app = (MyApplication) act.getApplication();

    }

    // 車両状態
    private static int soc = -1;
    /**
     * Time of the last accepted reading; setSoc compares against it to reject readings that are
     * not newer.
     */
    private static Date socUpdatedTime;
    private static LatLng socPosition;

    /**
     * Returns -1 until a reading has been accepted.
     */
    public static int getSoc() {
        return soc;
    }

    public static void setSoc(int soc) {
        // Stamps the reading with the current time, so it is dropped only if the stored time is
        // already at or after now.
        setSoc(soc, new Date());
    }

    /**
     * Example: with 10:00 stored, a call dated 09:59 or 10:00 returns early with soc and UI
     * unchanged, while one dated 10:01 stores the new time and soc and calls
     * mapController.updateSocUi. The soc value itself is not range-checked.
     */
    public static void setSoc(int soc, Date updatedTime) {
        // 最終更新日が未設定の場合は日付をセットして更新
        if (socUpdatedTime == null) {
            socUpdatedTime = updatedTime;

            // 最終更新日が同じか新しい場合は更新しない
        } else if (socUpdatedTime.compareTo(updatedTime) >= 0) {
            return;
        } else {
            socUpdatedTime = updatedTime;
        }

        // SOC値をセット
        App.soc = soc;
        L.d("setSoc soc=" + soc);
        L.d("setSoc updatedTime=" + socUpdatedTime);

        mapController.updateSocUi();
    }

    public static Date getSocUpdatedTime() {
        return socUpdatedTime;
    }

    public static LatLng getSocPosition() {
        return socPosition;
    }

    public static void setSocPosition(double latitude, double longitude) {
        // A coordinate of exactly 0 in either axis counts as missing, so such positions, including
        // points on the equator or prime meridian, are discarded and the previous position is
        // kept.
        if (latitude != 0 && longitude != 0) {
            socPosition = new LatLng(latitude, longitude);
            L.d("updated soc position:" + socPosition.toString());

            if(drivingRange != null){
                // The redraw is posted to Util.handler rather than run on the calling thread.
                Util.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        drivingRange.update();
                    }
                });
            }
        }
    }

    // firebase analytics
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * One field is a screen name. Four fields are a screen followed by category, action and label.
     * Three fields are category, action and label only. Other counts are logged as errors.
     * String.split drops trailing empty fields, so "Map,Search,Tap," yields three fields and sends
     * category "Map", action "Search", label "Tap" with no screen.
     */
    public static void track(String key) {

        L.d("tracking key=" + key);
        String[] keys = key.split(",");
        if(keys.length==1){
            sendScreenIfNeeded(keys[0]);
        }else if(keys.length==4){
            sendScreenIfNeeded(keys[0]);
            sendCategoryActionLabel(keys[1], keys[2], keys[3]);
        }else if(keys.length==3){
            sendCategoryActionLabel(keys[0], keys[1], keys[2]);
        }else{
            L.e("invalid key length = " + keys.length+ " key = " + key);
        }
    }

    /**
     * A screen equal to the last one sent is skipped, so repeated track calls on one screen record
     * a single view; preScreen changes only after a send.
     */
    private static void sendScreenIfNeeded(String key) {
        if(key.equals(preScreen))return;
        String screen = key;
        mFirebaseAnalytics.setCurrentScreen(App.act, screen, null);
        L.d("send screen = " + screen);
        preScreen = screen;
    }

    /**
     * Category, action and label are carried in the ITEM_CATEGORY, ITEM_NAME and CONTENT
     * parameters of one SELECT_CONTENT event.
     */
    private static void sendCategoryActionLabel(String category, String action, String label) {
        Bundle bundleForFAnalytics = new Bundle();
        bundleForFAnalytics.putString(
            FirebaseAnalytics.Param.ITEM_CATEGORY,
            category);
        bundleForFAnalytics.putString(
            FirebaseAnalytics.Param.ITEM_NAME,
            action);
        bundleForFAnalytics.putString(
            FirebaseAnalytics.Param.CONTENT,
            label);
        mFirebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT,
            bundleForFAnalytics);
        L.d("send category = %s, action = %s, label = %s", category, action, label);
    }
}
