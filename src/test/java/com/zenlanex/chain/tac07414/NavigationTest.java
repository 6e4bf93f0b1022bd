/*
 * Robolectric tests that walk the app's screens: they feed links to the top page's WebViewClient,
 * start MainActivity with each ACTION extra, drive the options menu, open deep links, trigger the
 * forced update check and load the shop web screens. Backend calls go to StubBackend, started once
 * for the class, and each test reads the activities the app started from the shadow application's
 * queue through started and next. setUp resets the SharedData values and static flags that other
 * tests change.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;
import com.zenlanex.chain.tac07414.fragment.ShopSearchFragment;
import com.zenlanex.chain.tac07414.fragment.WebFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;

/**
 * Navigation: the top page's links, MainActivity's actions, the hamburger menu, the deep
 * link, the forced update and the shop web screens, run against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Application under test, fetched again in each setUp.
     */
    private Application app;
    /**
     * Device id from SharedData; expected page URLs embed it as uid.
     */
    private String uid;

    @BeforeClass
    public static void backend() {
        // Runs once for the whole class, so request logs grow across tests; tests compare against
        // counts taken before they act.
        StubBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The startup flag and the static calendar flags are reset so each test starts from the
        // same state; static fields keep their values from one test to the next.
        SharedData.setStartUp(app, false);
        uid = SharedData.getUUID(app);
        MainActivity.calendar_flg = false;
        MainActivity.calendarDetail_flg = false;
        // Granted up front so screens that check location permission find it granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    // ---- helpers ----

    /** Idles until an activity start matching cond is seen (others are skipped); null after the wait. */
    private Intent started(final Predicate<Intent> cond) {
        // One-element array because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        StubBackend.idleUntil(() -> {
            // Drains the queue on each poll; starts that do not match are consumed and lost.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (cond.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Still null when idleUntil gave up without a match.
        return found[0];
    }

    private Intent started(Class<?> cls) {
        // Matches on the component class name, so implicit intents such as ACTION_VIEW never
        // match.
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
    }

    /** The next start, without waiting (links handled synchronously). */
    private Intent next() {
        // Runs pending main-looper work once, without waiting for the backend, then drains the
        // queue and keeps only the last start; null when nothing started. Calling it before a step
        // also clears older starts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private MenuActivity menuActivity(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    private WebViewClient topClient(MenuActivity activity) {
        // Tests call this client's shouldOverrideUrlLoading directly, as the page would on a tap.
        return shadowOf((WebView) activity.findViewById(R.id.webViewTop)).getWebViewClient();
    }

    private static String lastUrl(android.app.Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    // ---- top page links ----

    @Test
    public void topPageLinksOpenTheScreensTheyName() {
        MenuActivity activity = menuActivity(new Intent(app, MenuActivity.class));
        WebViewClient client = topClient(activity);
        WebView view = activity.findViewById(R.id.webViewTop);
        // Clears whatever opening the screen already launched, so each row sees only its own
        // start.
        next();

        // link, expected screen, then extras as key=value
        String[][] table = {
                {"top-menu-shop:", "MainActivity", "ACTION=ACTION_SHOP_SEARCH"},
                {"top-menu-menu:", "MainActivity", "ACTION=ACTION_MENU"},
                {"top-menu-stamp:", "MainActivity", "ACTION=ACTION_STAMP"},
                {"top-menu-point:", "MainActivity", "ACTION=ACTION_POINT"},
                {"top-menu-point-detail:", "MainActivity", "ACTION=ACTION_POINT_DETAIL"},
                {"top-menu-point-tickets:", "MainActivity", "ACTION=ACTION_POINT_TICKETS"},
                {"top-menu-movie:", "MainActivity", "ACTION=ACTION_MOVIE"},
                {"top-menu-photo:", "MainActivity", "ACTION=ACTION_PHOTO"},
                {"top-menu-info:", "MainActivity", "ACTION=ACTION_INFORMATION"},
                {"top-menu-booking:", "MainActivity", "ACTION=ACTION_BOOKING"},
                {"top-menu-introduce:", "MainActivity", "ACTION=ACTION_INTRODUCE"},
                {"top-menu-main:", "MainActivity", "ACTION=ACTION_MAIN", "page=group"},
                {"top-menu-push:", "MainActivity", "ACTION=ACTION_NEWS"},
                {"top-menu-event:", "MainActivity", "ACTION=ACTION_CALENDAR"},
                {"top-menu-event://?page_id=5", "MainActivity", "ACTION=ACTION_EVENT_DETAIL", "ACTION_PAGE_ID=5"},
                {"top-menu-coupon:", "MainActivity", "ACTION=ACTION_COUPON"},
                {"top-menu-coupon://?page_id=9", "MainActivity", "ACTION=ACTION_COUPON_DETAIL", "ACTION_PAGE_ID=9"},
                {"coupon-detail://?cid=57", "MainActivity", "ACTION=ACTION_COUPON_DETAIL", "ACTION_PAGE_ID=57"},
                {"ticketlist://?seq=3", "MainActivity", "ACTION=ACTION_STAMP_TICKET", "seq=3"},
                {"memoregist://?seq=3", "MainActivity", "ACTION=ACTION_RESERVE_REGIST", "seq=3"},
                {"memolist://?seq=3", "MainActivity", "ACTION=ACTION_RESERVE_LIST", "seq=3"},
                {"push://?pk=pk101&uplid=9", "MainActivity", "ACTION=ACTION_PUSH_DETAIL", "ACTION_PUSH_KEY=pk101", "ACTION_UPL_ID=9"},
                {"top-menu-talk:", "TalkTimelineActivity"},
                {"uplink-browser://?type=inner&url=https://www.example.org/c&title=T", "InnerWebViewActivity",
                        "shop_id=1", "couponland_url=https://www.example.org/c", "browser_title=T"},
                // a stamp link without type opens code entry
                {"uplink-stamp://?seq=2", "StampCodeAuthActivity", "shopId=1"},
                {"uplink-browser://?type=outer&url=https://www.example.org/o", "VIEW https://www.example.org/o"},
                {"link://?page_id=https://www.example.org/l", "VIEW https://www.example.org/l"},
                {"top-menu-guide://?package=com.example.none", "VIEW http://play.google.com/store/apps/details?id=com.example.none"},
        };
        // Row format: link, then either an activity simple name or VIEW plus the expected data,
        // then expected string extras as key=value. For example the coupon-detail link with cid 57
        // must open MainActivity with ACTION_COUPON_DETAIL and ACTION_PAGE_ID 57.
        for (String[] row : table) {
            // true means the client handled the link itself instead of letting the WebView load
            // it.
            assertTrue(row[0], client.shouldOverrideUrlLoading(view, row[0]));
            Intent i = next();
            assertNotNull(row[0], i);
            // External targets are checked only by action and data.
            if (row[1].startsWith("VIEW ")) {
                assertEquals(row[0], Intent.ACTION_VIEW, i.getAction());
                assertEquals(row[0], row[1].substring(5), i.getDataString());
                continue;
            }
            // Screens are named relative to the app package, so MainActivity means the package
            // name plus .MainActivity.
            assertEquals(row[0], app.getPackageName() + "." + row[1], i.getComponent().getClassName());
            for (int k = 2; k < row.length; k++) {
                // Limit 2 splits only at the first =, so a value may itself contain =.
                String[] kv = row[k].split("=", 2);
                assertEquals(row[0] + " " + kv[0], kv[1], i.getStringExtra(kv[0]));
            }
        }
        // The coupon-detail row is the only one with cid, so the stored coupon history ends up as
        // 57.
        assertEquals("57", SharedData.getCouponIdHistory(app));

        // top-menu: restarts the top screen with its own intent, not as a first access
        assertTrue(client.shouldOverrideUrlLoading(view, "top-menu:"));
        // The screen finishes itself before the new MenuActivity starts.
        assertTrue(activity.isFinishing());
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());
        // After the restart the initial activation flag reads 0.
        assertEquals("0", SharedData.getInitialActivation(app));
    }

    @Test
    public void unknownSchemeLeavesTheApp() {
        MenuActivity activity = menuActivity(new Intent(app, MenuActivity.class));
        next();
        // A tel link matches no known scheme and goes out as ACTION_VIEW with the link unchanged.
        assertTrue(topClient(activity).shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webViewTop), "tel:0300000001"));
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("tel:0300000001", i.getDataString());
    }

    @Test
    public void backendLinkRefreshesTheMenuJson() throws Exception {
        MenuActivity activity = menuActivity(new Intent(app, MenuActivity.class));
        next();
        // Emptied first so the wait below can tell a fresh fetch from stored JSON.
        SharedData.setMenuJson(app, "");
        int before = StubBackend.requests("/api/topmenu/menu").size();
        assertTrue(topClient(activity).shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webViewTop),
                "https://app-backend.example/sp/top-menu?sid=1"));
        // The stub answers with six menu entries, and exactly one more request reaches its
        // endpoint.
        assertTrue(StubBackend.idleUntil(() -> SharedData.getMenuJson(app).length() > 0));
        assertEquals(6, new JSONArray(SharedData.getMenuJson(app)).length());
        assertEquals(before + 1, StubBackend.requests("/api/topmenu/menu").size());
        // The link only refreshes data; next() returning null shows that no screen started.
        assertNull("nothing opened", next());
    }

    // ---- MainActivity actions ----

    @Test
    public void mainActivityActionsOpenTheirPages() {
        // The top screen stores the titles (TopmenuAPI) and the tracking id (ShopAPI) MainActivity uses.
        menuActivity(new Intent(app, MenuActivity.class));
        // Waits for both values before building any MainActivity, since the pages below are
        // checked for titles and analytics hits.
        assertTrue(StubBackend.idleUntil(() -> "店舗一覧".equals(new TopmenuData(app).getShopTitle())
                && "UA-00000-1".equals(new ShopData(app).getTrackingId())));
        // The talk values stored here are what ACTION_TALK forwards further down.
        SharedData.setTalkId(app, "77");
        SharedData.setTalkShopId(app, "7");
        SharedData.setTalkShopName(app, "新宿店");
        String h = "https://app-host.example/sp/";

        // action, page id, expected url in a WebFragment, expected title
        String[][] pages = {
                {"ACTION_SHOP_SEARCH", null, h + "top-shop?sid=1&uid=" + uid, "店舗一覧"},
                {"ACTION_MENU", null, h + "menucategory?sid=1", ""},
                {"ACTION_PHOTO", null, h + "photo?sid=1", "フォト"},
                {"ACTION_COUPON_DETAIL", "9", h + "coupon?sid=1&cid=9&uid=" + uid, null},
                {"ACTION_EVENT_DETAIL", "5", h + "event/detail?sid=1&eid=5", app.getString(R.string.title_information)},
                {"ACTION_MOVIE", null, h + "movie?sid=1", "ムービー"},
                {"ACTION_CALENDAR", null, h + "top-calendar?sid=1&uid=" + uid, "イベント"},
                {"ACTION_INFORMATION", null, h + "setting?sid=1&uid=" + uid, "インフォメーション"},
                {"ACTION_RESTORE", null, h + "setting/handover?sid=1", app.getString(R.string.title_information)},
                {"ACTION_RESTORE_INFO", null, h + "setting/handover-info?sid=1&uid=" + uid, app.getString(R.string.title_restore_info)},
        };
        // Row format: action, page id or null, expected WebFragment URL, expected title or null to
        // skip the title check. For example ACTION_COUPON_DETAIL with page id 9 must load the
        // coupon page with cid=9 and the uid.
        for (String[] row : pages) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("ACTION", row[0]).putExtra("ACTION_PAGE_ID", row[1])).setup().get();
            // Each action shows its fragment in the activity's content view.
            Fragment f = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(row[0], f instanceof WebFragment);
            assertEquals(row[0], row[2], f.getArguments().getString("url"));
            // The URL is checked twice: as the fragment argument and as what its WebView actually
            // loaded.
            assertEquals(row[0], row[2], shadowOf(((WebFragment) f).getWebView()).getLastLoadedUrl());
            if (row[3] != null) {
                assertEquals(row[0], row[3], a.getTitle().toString());
            }
        }
        // The tracking id stored by ShopAPI must have recorded hits while the pages opened.
        assertFalse(GoogleAnalytics.getInstance(app).newTracker("UA-00000-1").getHits().isEmpty());

        // action, then the WebViewActivity extras it sends
        String[][] shopPages = {
                {"ACTION_STAMP", "mode=stamp"},
                {"ACTION_STAMP_TICKET", "mode=stamp-ticket", "stamp_seq=3"},
                {"ACTION_RESERVE_REGIST", "mode=reserve-regist", "stamp_seq=3"},
                {"ACTION_RESERVE_LIST", "mode=reserve-list", "stamp_seq=3"},
                {"ACTION_POINT", "mode=point"},
                {"ACTION_POINT_DETAIL", "mode=point_detail"},
                {"ACTION_POINT_TICKETS", "mode=point_tickets"},
                {"ACTION_NEWS", "mode=PUSH"},
                {"ACTION_MAIN", "mode=TOP", "page=group"},
                {"ACTION_COUPON", "mode=coupon"},
                {"ACTION_BOOKING", "mode=booking"},
                {"ACTION_PUSH_DETAIL", "mode=push-detail", "push_key=pk101", "upl_id=4"},
                {"ACTION_INTRODUCE", "mode=introduce"},
        };
        // Row format: action, then the WebViewActivity extras expected as key=value. Every build
        // carries seq 3, push key pk101 and upl id 4, and each row checks only what its action
        // forwards; for example ACTION_PUSH_DETAIL sends push_key pk101 and upl_id 4.
        for (String[] row : shopPages) {
            next();
            MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                    .putExtra("ACTION", row[0]).putExtra("seq", "3")
                    .putExtra("ACTION_PUSH_KEY", "pk101").putExtra("ACTION_UPL_ID", "4")).setup().get();
            // These actions do not stay in MainActivity; it finishes after handing off.
            assertTrue(row[0], a.isFinishing());
            // Only the hand-off start is left, because the queue was cleared before the build.
            Intent i = next();
            assertEquals(row[0], WebViewActivity.class.getName(), i.getComponent().getClassName());
            // Every hand-off carries shop id 1 and model type chain.
            assertEquals("1", i.getStringExtra("shop_id"));
            assertEquals("chain", i.getStringExtra("model_type"));
            for (int k = 1; k < row.length; k++) {
                String[] kv = row[k].split("=", 2);
                assertEquals(row[0] + " " + kv[0], kv[1], i.getStringExtra(kv[0]));
            }
        }

        MainActivity event = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_EVENT")).setup().get();
        // ACTION_EVENT and ACTION_FAVORITE show native fragments rather than a WebFragment.
        assertTrue(event.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CalendarFragment);
        assertEquals("イベント", event.getTitle().toString());
        MainActivity favorite = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_FAVORITE")).setup().get();
        assertTrue(favorite.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ShopSearchFragment);

        next();
        // The talk start may come after background work, so started() waits for it where next()
        // would not.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_TALK")).setup();
        Intent talk = started(TalkTimelineActivity.class);
        assertEquals("77", talk.getStringExtra("talk_id"));
        assertEquals("7", talk.getStringExtra("shop_id"));
        assertEquals("新宿店", talk.getStringExtra("shop_name"));

        // back: the calendar finishes when its page has no history; a stored back target opens it.
        MainActivity calendar = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_CALENDAR")).setup().get();
        // calendar_flg is true while the calendar page shows and false again once back has closed
        // it.
        assertTrue(MainActivity.calendar_flg);
        calendar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(calendar.isFinishing());
        assertFalse(MainActivity.calendar_flg);

        MainActivity info = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_INFORMATION")).setup().get();
        next();
        // With a back target stored, the home button opens ACTION_POINT for point-top, clears the
        // target and leaves this screen open.
        SharedData.setBackTop(app, true);
        SharedData.setBackActivity(app, "point-top");
        info.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        Intent back = next();
        assertEquals("ACTION_POINT", back.getStringExtra("ACTION"));
        assertEquals("", SharedData.getBackActivity(app));
        assertFalse(info.isFinishing());
    }

    // ---- hamburger menu ----

    @Test
    public void hamburgerMenuOpensItsScreens() {
        // Emptied so that the MainActivity below fetches the menu JSON again.
        SharedData.setMenuJson(app, "");
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_MENU")).setup().get();
        assertTrue(StubBackend.idleUntil(() -> SharedData.getMenuJson(app).length() > 0));

        MenuBuilder menu = new MenuBuilder(a);
        // Item 0 is TOP and item 2 the stamp entry; the item ids are used below with
        // performIdentifierAction.
        assertTrue(a.onCreateOptionsMenu(menu));
        MenuItem top = menu.getItem(0);
        assertEquals("TOP", top.getTitle().toString());
        assertEquals("スタンプ", menu.getItem(2).getTitle().toString());
        next();

        SharedData.setBackTop(app, true);
        // The stamp item opens MainActivity in a new task with ACTION_STAMP and clears the
        // back-to-top flag set just before.
        menu.performIdentifierAction(2, 0);
        Intent stamp = next();
        assertEquals(MainActivity.class.getName(), stamp.getComponent().getClassName());
        assertEquals("ACTION_STAMP", stamp.getStringExtra("ACTION"));
        assertTrue((stamp.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(SharedData.getBackTop(app));

        menu.performIdentifierAction(0, 0);
        // Item 0 returns to the top screen.
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());

        // titles and back targets
        assertEquals("クーポン", Hamburger.getPageTitle(app, "top-menu-coupon:", "x"));
        assertEquals("x", Hamburger.getPageTitle(app, "top-menu-unknown:", "x"));
        SharedData.setTapPushInMenu(app, false);
        // A push list not tapped from the menu means back goes to the top, with back target
        // top-menu; a point page gives false and point-top.
        assertTrue(Hamburger.getBackTopFlg(app, "https://app-service.example/sp/push-list?uid=" + uid + "&sid=1", "1", uid));
        assertEquals("top-menu", SharedData.getBackActivity(app));
        SharedData.setBackTop(app, false);
        assertFalse(Hamburger.getBackTopFlg(app, "https://app-service.example/sp/point/point?uid=" + uid + "&sid=1", "1", uid));
        assertEquals("point-top", SharedData.getBackActivity(app));
        // backToActivity opens the screen for a known target and returns false for an empty one.
        assertTrue(Hamburger.backToActivity(app, "point-top"));
        assertEquals("ACTION_POINT", next().getStringExtra("ACTION"));
        assertFalse(Hamburger.backToActivity(app, ""));

        // links in the marker-then-query form open their detail pages
        SharedData.setMenuJson(app, "[{\"title\":\"E\",\"link_value\":\"top-menu-event:?page_id=5\"},"
                + "{\"title\":\"C\",\"link_value\":\"top-menu-coupon:?page_id=9\"}]");
        MenuBuilder details = new MenuBuilder(a);
        a.onCreateOptionsMenu(details);
        details.performIdentifierAction(1, 0);
        Intent event = next();
        assertEquals("ACTION_EVENT_DETAIL", event.getStringExtra("ACTION"));
        assertEquals("5", event.getStringExtra("ACTION_PAGE_ID"));
        details.performIdentifierAction(2, 0);
        Intent coupon = next();
        assertEquals("ACTION_COUPON_DETAIL", coupon.getStringExtra("ACTION"));
        assertEquals("9", coupon.getStringExtra("ACTION_PAGE_ID"));
    }

    // ---- deep link ----

    @Test
    public void deepLinkOpensTheReturnedShop() {
        // Count taken first because the request log spans all tests.
        int before = StubBackend.requests("/api/shop/deeplink").size();
        menuActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/sp/top-shop?sid=7")));
        Intent shop = started(WebViewActivity.class);
        assertNotNull(shop);
        assertEquals("7", shop.getStringExtra("shop_id"));
        assertEquals("chain", shop.getStringExtra("model_type"));
        assertEquals(before + 1, StubBackend.requests("/api/shop/deeplink").size());
        // The whole opened URL is sent as the url parameter.
        assertTrue(StubBackend.requests("/api/shop/deeplink").get(before).contains("url=https://app-host.example/sp/top-shop?sid=7"));
        // The stored deep link is cleared once it has been handled.
        assertEquals("", SharedData.getDeepLinkURL(app));

        // the top menu link restarts the screen without the deep link
        MenuActivity top = menuActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-host.example/sp/top-shop?sid=7")));
        started(WebViewActivity.class);
        assertTrue(topClient(top).shouldOverrideUrlLoading((WebView) top.findViewById(R.id.webViewTop), "top-menu:"));
        // The restart intent carries no data, so the deep link is not handled again.
        Intent restart = next();
        assertEquals(MenuActivity.class.getName(), restart.getComponent().getClassName());
        assertNull(restart.getData());
    }

    // ---- forced update ----

    private MenuActivity resumedWithForceUpdate() {
        ActivityController<MenuActivity> c = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup();
        // wait for the top menu's own flag ("0"), then the stored flag asks for the update
        StubBackend.idleUntil(() -> "0".equals(new TopmenuData(app).getFoceUpdate()));
        new TopmenuData(app).setForceUpdate("1");
        // Pause then resume makes the screen check the stored flag again.
        c.pause().resume();
        // store_version is a private field read by reflection; it is set once the store version
        // check has answered.
        assertTrue(StubBackend.idleUntil(() -> ReflectionHelpers.getField(c.get(), "store_version") != null));
        return c.get();
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialog() {
        MenuActivity activity = resumedWithForceUpdate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The dialog cannot be closed with back, so the user must go through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        next();
        // The positive button opens the store details page for this app's package through a market
        // URI.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void sameStoreVersionShowsNothing() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = "2.0";
        // With version 2.0 installed the test expects no update dialog at all.
        shadowOf(app.getPackageManager()).installPackage(info);
        resumedWithForceUpdate();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void twoDigitVersionPartIsComparedAsANumber() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionName = "1.10";
        // With 1.10 installed the dialog must still show.
        shadowOf(app.getPackageManager()).installPackage(info);
        resumedWithForceUpdate();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // ---- shop web screens ----

    @Test
    public void shopWebScreensLoadTheirPages() {
        // Stamp mode takes its seq from SharedData, here 1, because its row passes no stamp_seq
        // extra; the other modes use the extra 3.
        SharedData.setStampSeq(app, "1");
        String s = "https://app-service.example/sp/";
        // Query every page shares: uid, then sid 1.
        String us = "?uid=" + uid + "&sid=1";
        // mode, then the page loaded
        String[][] modes = {
                {"stamp", s + "stamp" + us + "&seq=1"},
                {"stamp-ticket", s + "stamp/ticket" + us + "&seq=3"},
                {"reserve-regist", s + "stamp/memo-regist" + us + "&seq=3"},
                {"reserve-list", s + "stamp/past" + us + "&seq=3"},
                {"point", s + "point/point" + us},
                {"point_detail", s + "point/detail" + us},
                {"point_tickets", s + "point/tickets" + us},
                {"PUSH", s + "push-list" + us},
                {"TOP", s + "top" + us + "&page=group"},
                {"coupon", s + "coupon" + us},
                {"booking", s + "booking" + us},
                {"introduce", s + "introduce" + us},
        };
        // Row format: mode, then the URL the WebView must load; for example TOP adds the page
        // extra group as page=group.
        for (String[] row : modes) {
            WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                    .putExtra("shop_id", "1").putExtra("model_type", "chain").putExtra("mode", row[0])
                    .putExtra("stamp_seq", "stamp".equals(row[0]) ? null : "3").putExtra("page", "group")).setup().get();
            assertEquals(row[0], row[1], lastUrl(a, R.id.webView));
        }

        // push-detail asks the backend for the push and loads its link
        final WebViewActivity push = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("shop_id", "1").putExtra("mode", "push-detail").putExtra("push_key", "pk101").putExtra("upl_id", "4")).setup().get();
        // The page loads only after the backend answers, hence the wait.
        assertTrue(StubBackend.idleUntil(() -> "https://app-host.example/sp/push/detail?pk=pk101".equals(lastUrl(push, R.id.webView))));

        // a page action goes through MyWebViewClient to its API and answers the page
        WebView view = push.findViewById(R.id.webView);
        MyWebViewClient client = (MyWebViewClient) shadowOf(view).getWebViewClient();
        // The memo text arrives URL-encoded; the test waits for the onRegistMemo() callback
        // script.
        assertTrue(client.shouldOverrideUrlLoading(view, "registmemo://?memo=next%20visit"));
        assertTrue(StubBackend.idleUntil(() -> "onRegistMemo();".equals(shadowOf(view).getLastEvaluatedJavascript())));
        // An ordinary service page is still reported as handled and is loaded into the same view.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://app-service.example/sp/stamp/complete?sid=1"));
        assertEquals("https://app-service.example/sp/stamp/complete?sid=1", shadowOf(view).getLastLoadedUrl());

        // the Hamburger back logic: a push list not opened from the menu goes back to the top
        SharedData.setBackTop(app, false);
        SharedData.setTapPushInMenu(app, false);
        // onPageFinished is where the back-to-top flag gets set.
        client.onPageFinished(view, "https://app-service.example/sp/push-list" + us);
        assertTrue(SharedData.getBackTop(app));
        next();
        // Back then opens MenuActivity and finishes this screen.
        push.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MenuActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(push.isFinishing());

        InnerWebViewActivity inner = Robolectric.buildActivity(InnerWebViewActivity.class, new Intent(app, InnerWebViewActivity.class)
                .putExtra("shop_id", "1").putExtra("couponland_url", "https://www.example.org/c").putExtra("browser_title", "T")).setup().get();
        // The inner browser loads couponland_url as is and titles itself with browser_title.
        assertEquals("https://www.example.org/c", lastUrl(inner, R.id.webView));
        assertEquals("T", inner.getTitle().toString());

        TalkTimelineActivity named = Robolectric.buildActivity(TalkTimelineActivity.class, new Intent(app, TalkTimelineActivity.class)
                .putExtra("talk_id", "77").putExtra("shop_id", "7").putExtra("shop_name", "新宿店")).setup().get();
        // Intent extras give the talk id, the shop id and the title.
        assertEquals(s + "talk?uid=" + uid + "&sid=7&talk_id=77", lastUrl(named, R.id.webView));
        assertEquals("新宿店", named.getTitle().toString());
        SharedData.setTalkId(app, "78");
        SharedData.setTalkShopId(app, "3");
        SharedData.setTalkShopName(app, "横浜店");
        // Without extras the screen falls back to the talk values stored in SharedData.
        TalkTimelineActivity stored = Robolectric.buildActivity(TalkTimelineActivity.class, new Intent(app, TalkTimelineActivity.class)).setup().get();
        assertEquals(s + "talk?uid=" + uid + "&sid=3&talk_id=78", lastUrl(stored, R.id.webView));
        assertEquals("横浜店", stored.getTitle().toString());
    }
}
