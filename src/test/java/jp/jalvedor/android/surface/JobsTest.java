package jp.jalvedor.android.surface;

import static jp.jalvedor.android.surface.MainActivityTest.assertMapShown;
import static jp.jalvedor.android.surface.MainActivityTest.click;
import static jp.jalvedor.android.surface.MainActivityTest.install;
import static jp.jalvedor.android.surface.MainActivityTest.row;
import static jp.jalvedor.android.surface.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.jalvedor.android.StartApp;
import jp.jalvedor.android.railwaymap.R;
import jp.jalvedor.android.setting.SettingPrefActivity;

/** The app's jobs after the first run, each from the start through taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest extends ServerAndDeviceSetup {
    // Tapping a station on the map shows its card.
    @Test
    public void tappingAStationShowsItsCard() throws Exception {
        MainActivity activity = install(start().get());
        tapStation(activity, 720, 336);
        assertEquals("Chuo", text(activity, R.id.st_handle_station_name_u));
        assertEquals("Metro City", text(activity, R.id.st_handle_pref_name));
    }

    // Panning past the map's right edge loads the next map (Metro City East).
    @Test
    public void panningPastTheEdgeShowsTheNextMap() throws Exception {
        MainActivity activity = install(start().get());
        SubsamplingScaleImageView map = activity.findViewById(R.id.surface);
        await(map::isReady);
        drag(map, map.getWidth() - 10, 10);
        // The map asks for the next one 0.2 s after the pan (a timer thread).
        await(() -> prefs(activity).getInt("FC", 0) == 81002);
        assertEquals(81002, prefs(activity).getInt("FC", 0));
        assertMapShown(activity);
    }

    // The card opens the station's tabs: its lines, the map with the hotel form, the
    // timetable page, its photos and the weather (in °C).
    @Test
    public void stationTabsShowTheirData() throws Exception {
        MainActivity activity = install(start().get());
        tapStation(activity, 720, 336);
        click(activity.findViewById(R.id.st_handle));
        assertTrue(shown(activity, "Red Line") && shown(activity, "Blue Line"));
        tab(activity, R.id.station_tab, "Map");
        assertTrue(activity.findViewById(R.id.hotel_check_in_dm).isShown());
        tab(activity, R.id.station_tab, "Timetable");
        assertTrue(loaded(activity.findViewById(R.id.timetable)).contains("timetable.php?sc=810003"));
        tab(activity, R.id.station_tab, "Photos");
        assertEquals("Photo: stand-in team", text(activity, R.id.photo_owner));
        tab(activity, R.id.station_tab, "Weather");
        int now = Integer.parseInt(text(activity, R.id.weather_t_temp));
        assertTrue(now > -40 && now < 50);
        assertEquals("°C", text(activity, R.id.weather_t_unit_temp));
    }

    // The photo page kept from a station (Chuo's second photo) is past the photos of the next
    // station opened (Nishimachi has one), which shows its own.
    @Test
    public void photosOfAStationWithFewerPhotos() throws Exception {
        MainActivity activity = install(start().get());
        tapStation(activity, 720, 336);
        click(activity.findViewById(R.id.st_handle));
        tab(activity, R.id.station_tab, "Photos");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        activity.getSearchView().setQuery("Nishi", false);
        StartApp.settle();
        item(activity.findViewById(R.id.station_list), "Nishimachi");
        click(activity.findViewById(R.id.st_handle));
        tab(activity, R.id.station_tab, "Photos");
        assertEquals("Photo: stand-in team", text(activity, R.id.photo_owner));
    }

    // A line of the station opens its stops, and its status tab.
    @Test
    public void aLineShowsItsStopsAndStatus() throws Exception {
        MainActivity activity = install(start().get());
        tapStation(activity, 720, 336);
        click(activity.findViewById(R.id.st_handle));
        item(activity.findViewById(R.id.traffic_list), "Red Line");
        assertTrue(shown(activity, "Nishimachi") && shown(activity, "Kawabata"));
        tab(activity, 1, R.id.stop_tab);
        assertTrue(loaded(activity.findViewById(R.id.traffic)).contains("line_traffic_content.php"));
    }

    // Two stations added to the route give the route page (Japan's route service).
    @Test
    public void routeInJapanShowsTheResultPage() throws Exception {
        MainActivity activity = install(start().get());
        addRoute(activity, 720, 336);
        addRoute(activity, 480, 348);
        click(activity.getRouteSearchFragment().fabRouteResult);
        assertTrue(loaded(activity.getRouteResultFragment().getView().findViewById(R.id.route_result)).contains("scf=810003&sct=810002"));
    }

    // In France the route gives the transit list; a row opens its detail.
    @Test
    public void routeInFranceShowsTransitListAndDetail() throws Exception {
        MainActivity activity = install(start().get(), 48.862, 2.320);
        addRoute(activity, 360, 342);
        addRoute(activity, 600, 324);
        click(activity.getRouteSearchFragment().fabRouteResult);
        AdapterView<?> list = activity.findViewById(R.id.transit_result_list);
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StartApp.settle();
        assertTrue(activity.findViewById(R.id.transit_summary_time_start).isShown());
        assertTrue(shown(activity, "Green Line"));
    }

    // A station found by name; tapping the hit shows it on its map with its card.
    @Test
    public void searchByNameAndTapTheHit() throws Exception {
        MainActivity activity = install(start().get());
        activity.getSearchView().setQuery("Chu", false);
        StartApp.settle();
        item(activity.findViewById(R.id.station_list), "Chuo");
        assertMapShown(activity);
        assertEquals("Chuo", text(activity, R.id.st_handle_station_name_u));
    }

    // The language menu lists the languages of the country.
    @Test
    public void languageMenuListsTheLanguages() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "language");
        assertTrue(shown(activity.findViewById(R.id.lang_list), "English") && shown(activity.findViewById(R.id.lang_list), "Japanese"));
        // The same when English, the last language, has no default secondary language.
        prefs(activity).edit().putString("countries_str", prefs(activity).getString("countries_str", "").replace("|ja,en|en,ja|", "|ja,en|ja,|")).apply();
        activity.onBackPressed();
        menu(activity, "language");
        assertTrue(shown(activity.findViewById(R.id.lang_list), "English") && shown(activity.findViewById(R.id.lang_list), "Japanese"));
    }

    // The map list shows the country's maps; choosing one shows it.
    @Test
    public void mapListOpensTheChosenMap() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "area");
        click(row(activity.findViewById(R.id.area_list), "Metro City East"));
        // The list hands the choice on after 0.5 s (a timer thread).
        await(() -> prefs(activity).getInt("FC", 0) == 81002);
        assertEquals(81002, prefs(activity).getInt("FC", 0));
        assertMapShown(activity);
    }

    // On the free plan another country takes the rewarded ad; once watched (the
    // stand-in rewards) the map of France shows.
    @Test
    public void countrySwitchThroughTheRewardedAd() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "country");
        click(row(activity.getCountryFragment().getView(), "France"));
        assertEquals("Border", text(activity, R.id.confirm_title));
        click(activity.findViewById(R.id.confirm_done));
        assertEquals(33001, prefs(activity).getInt("FC", 0));
        assertMapShown(activity);
    }

    // Topics list the articles; one opens its page.
    @Test
    public void topicsOpenAnArticle() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "topics");
        AdapterView<?> list = activity.findViewById(R.id.article_list);
        assertTrue(list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        StartApp.settle();
        assertTrue(loaded(activity.findViewById(R.id.web)).contains("article"));
    }

    // Help opens its web page; the location notice its screen.
    @Test
    public void helpPageAndLocationNotice() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "help");
        assertTrue(loaded(activity.findViewById(R.id.web)).endsWith("help.html"));
        menu(activity, "about_my_location");
        assertTrue(activity.getMyLocationFragment().isResumed());
    }

    // Offline, a web page offers a retry, again once the screen is turned; a page that starts
    // loading after the user has left it offers none when its time is up.
    @Test
    public void aWebPageOffersARetryWhileItIsShown() throws Exception {
        ActivityController<MainActivity> controller = start();
        install(controller.get());
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        menu(controller.get(), "help");
        Dialog retry = ShadowDialog.getLatestDialog();
        String failure = controller.get().getString(R.string.mes_load_page_failure);
        assertTrue(dialogSays(failure));
        controller.recreate();
        StartApp.settle();
        assertTrue(ShadowDialog.getLatestDialog() != retry && dialogSays(failure));
        network.setActiveNetworkInfo(online);
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        WebView web = controller.get().findViewById(R.id.web);
        assertTrue(loaded(web).endsWith("help.html"));
        controller.get().onBackPressed();
        shadowOf(web).getWebViewClient().onPageStarted(web, loaded(web), null);
        Thread.sleep(15500);
        StartApp.settle();
        assertFalse(dialogSays(failure));
    }

    // Feedback, once confirmed, is posted to the server, which answers its number.
    @Test
    public void feedbackReachesTheServer() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "feedback");
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.mes_feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    // A setting changed in the settings screen shows its new value as summary.
    @Test
    public void settingChangedShowsItsSummary() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "setting");
        Activity settings = Robolectric.buildActivity(SettingPrefActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.layout_container);
        ListPreference unit = (ListPreference) fragment.findPreference("unit_temp");
        unit.setValue("F");
        StartApp.settle();
        assertEquals(unit.getEntries()[unit.findIndexOfValue("F")], unit.getSummary());
        assertEquals("F", prefs(activity).getString("unit_temp", ""));
    }

    // The upgrade screen lists the plans; restoring finds nothing to restore.
    @Test
    public void upgradeListsPlansAndRestoresNothing() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "upgrade");
        assertTrue(shown(activity, "jp.jalvedor.railwaymap.premium") && shown(activity, "jp.jalvedor.railwaymap.passport"));
        upgradeRow(activity, "restore");
        assertTrue(dialogSays(activity.getString(R.string.mes_upgrade_restore_disabled)));
        assertNull(prefs(activity).getString("receipt_product_id", null));
    }

    // A purchase (the test's own, through the billing stand-in) stores the receipt; the plan
    // is paid: no banner, and another country opens without the rewarded ad.
    @Test
    public void purchaseMakesThePlanPaid() throws Exception {
        MainActivity activity = install(start().get());
        menu(activity, "upgrade");
        BillingClient.addTestPurchase(activity, "subs", "{\"productId\":\"jp.jalvedor.railwaymap.premium\","
                + "\"purchaseToken\":\"token-1\",\"purchaseTime\":1,\"acknowledged\":false}");
        upgradeRow(activity, "product_0");
        assertTrue(dialogSays(activity.getString(R.string.mes_upgrade_success)));
        assertEquals("jp.jalvedor.railwaymap.premium", prefs(activity).getString("receipt_product_id", ""));
        click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, activity.findViewById(R.id.layout_ad_banner_main).getHeight());
        menu(activity, "country");
        click(row(activity.getCountryFragment().getView(), "France"));
        assertEquals(33001, prefs(activity).getInt("FC", 0));
    }

    // The map's banner slot holds the AdMob banner, which the stand-in leaves unfilled.
    @Test
    public void bannerSlotHoldsAnUnfilledBanner() throws Exception {
        MainActivity activity = install(start().get());
        ViewGroup slot = activity.findViewById(R.id.layout_ad_banner_main);
        assertTrue(slot.getChildAt(0) instanceof AdView);
        assertEquals(0, ((AdView) slot.getChildAt(0)).getChildCount());
    }

    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static boolean shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view.isShown()) return true;
        return false;
    }

    // The page a WebView was asked to load (Robolectric's WebView loads nothing).
    private static String loaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    private static boolean dialogSays(String message) {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message);
    }

    // A tap (down and up) on the shown map, which it takes as a single tap once the double-tap
    // time is past; then the station's card.
    private static void tapStation(MainActivity activity, int x, int y) throws InterruptedException {
        SubsamplingScaleImageView map = activity.findViewById(R.id.surface);
        await(map::isReady);
        PointF p = map.sourceToViewCoord(x, y);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        await(() -> activity.findViewById(R.id.st_handle) != null);
    }

    // The app's steps run until the condition holds (10 s at most: timers run in real time).
    private static void await(BooleanSupplier condition) throws InterruptedException {
        StartApp.settle();
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            StartApp.settle();
        }
    }

    // A finger dragged across the view from x0 to x1 at mid height.
    private static void drag(View view, float x0, float x1) throws InterruptedException {
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y, 0));
        StartApp.settle();
    }

    // The station's card, then its route button.
    private static void addRoute(MainActivity activity, int x, int y) throws InterruptedException {
        tapStation(activity, x, y);
        click(activity.findViewById(R.id.st_handle_route));
    }

    private static void tab(Activity activity, int tabs, String name) throws InterruptedException {
        TabLayout layout = activity.findViewById(tabs);
        for (int i = 0; i < layout.getTabCount(); i++) {
            if (name.contentEquals(layout.getTabAt(i).getText())) tab(activity, i, tabs);
        }
    }

    private static void tab(Activity activity, int index, int tabs) throws InterruptedException {
        ((TabLayout) activity.findViewById(tabs)).getTabAt(index).select();
        StartApp.settle();
    }

    // The drawer's row with the code.
    private static void menu(MainActivity activity, String code) throws InterruptedException {
        for (int i = 0; i < activity.getDrawerAdapter().getCount(); i++) {
            if (code.equals(((Map<?, ?>) activity.getDrawerAdapter().getItem(i)).get("code"))) {
                activity.getDrawerList().performItemClick(null, i, i);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no menu " + code);
    }

    private static void upgradeRow(Activity activity, String code) throws InterruptedException {
        AdapterView<?> list = activity.findViewById(R.id.upgrade_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("code"))) {
                list.performItemClick(null, i, i);
                StartApp.settle();
                return;
            }
        }
        throw new AssertionError("no row " + code);
    }

    // The list item showing the text, tapped.
    private static void item(AdapterView<?> list, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (view.getParent() != list) view = (View) view.getParent();
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        StartApp.settle();
    }
}
