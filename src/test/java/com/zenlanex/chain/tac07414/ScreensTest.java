/*
 * Robolectric tests drive MainActivity and the fragments it hosts (event calendar, region and
 * favourite-shop setup, coupons, shop maps, movies and help) against StubBackend, which is started
 * once for the class. Each test builds MainActivity with an action extra, or swaps a fragment into
 * android.R.id.content itself, then polls StubBackend.idleUntil until the asynchronous loads have
 * changed the views. Views are reached by child index, so the calendar helpers depend on
 * CalendarView's fixed layout: a header, then six week rows of seven cells. The backend's request
 * log is shared across tests, so counts go through mine(), which keeps only one exact path and the
 * uid SharedData reports for the current application.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zenlanex.chain.tac07414.api.FavoriteAPI;
import com.zenlanex.chain.tac07414.calendar.CalendarView;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;
import com.zenlanex.chain.tac07414.fragment.CouponDetailFragment;
import com.zenlanex.chain.tac07414.fragment.CouponFragment;
import com.zenlanex.chain.tac07414.fragment.FavoriteDescriptionFragment;
import com.zenlanex.chain.tac07414.fragment.FavoriteShopSetupFragment;
import com.zenlanex.chain.tac07414.fragment.ImageFragment;
import com.zenlanex.chain.tac07414.fragment.MapFragment;
import com.zenlanex.chain.tac07414.fragment.MapLocationFragment;
import com.zenlanex.chain.tac07414.fragment.MovieFragment;
import com.zenlanex.chain.tac07414.fragment.ShopSearchFragment;
import com.zenlanex.chain.tac07414.fragment.WebFragment;
import com.zenlanex.chain.tac07414.model.RegionModel;
import com.zenlanex.chain.tac07414.model.ShopModel;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The native shop screens against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Runs once before any test in the class; every test expects the backend to answer the app's
     * requests.
     */
    @BeforeClass
    public static void backend() {
        StubBackend.start();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String uid() {
        // Requests that carry this uid are the ones sent by the current test's application.
        return SharedData.getUUID(app());
    }

    /** This run's requests to a path (the backend log is shared by every test). */
    private static List<String> mine(String path) {
        // The result is built fresh on each call, so a count taken earlier is not changed by
        // requests sent later.
        List<String> out = new ArrayList<String>();
        for (String line : StubBackend.requests(path)) {
            // The second space-separated token is taken as the request path and must match
            // exactly, so asking for /api/calendar does not count /api/calendar/list lines. A log
            // line with no space would throw ArrayIndexOutOfBoundsException here.
            if (line.split(" ", 3)[1].equals(path) && line.contains("uid=" + uid())) {
                out.add(line);
            }
        }
        return out;
    }

    private static MainActivity main(String action) {
        // MainActivity reads the ACTION extra to decide which screen it opens first.
        Intent intent = new Intent(app(), MainActivity.class);
        intent.putExtra(MainActivity.ACTION, action);
        // setup() takes the activity through create, start and resume, so the fragment for the
        // action is attached before this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static Fragment content(MainActivity a) {
        // The always-true condition makes no wait on any state; the call is there for the pending
        // work it runs before the fragment is looked up, such as a transaction started by a click.
        StubBackend.idleUntil(() -> true);
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static <T extends Fragment> T show(MainActivity a, T f) {
        // commitNow applies the replace at once, so the returned fragment already has its view. No
        // back-stack entry is added, so popping the back stack does not bring back the fragment it
        // replaced.
        a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
        return f;
    }

    /**
     * Arguments come as key, value pairs and every value is stored as a string; an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle args(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    private static String url(Fragment f) {
        // Reads the page address a WebFragment was given; a fragment without arguments throws
        // NullPointerException here.
        return f.getArguments().getString(WebFragment.URL);
    }

    private static void click(ListView list, int position) {
        // Rows past those already laid out have no child view, so the adapter builds one without a
        // recycled view. The row id passed to the click is the position itself.
        View row = list.getChildCount() > position ? list.getChildAt(position)
                : list.getAdapter().getView(position, null, list);
        // performItemClick calls the list's item-click listener the same way a tap does.
        list.performItemClick(row, position, position);
    }

    private static boolean progressDone() {
        // Only the most recent dialog is checked, so any dialog shown after the progress dialog
        // decides the result. No dialog at all counts as done.
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing();
    }

    // ---- calendar helpers: child 0 of CalendarView is the header, 1..6 the weeks

    private static LinearLayout cell(CalendarView cv, int week, int dow) {
        // week runs 0..5 and dow 0..6; the +1 skips the header, which is child 0.
        return (LinearLayout) ((ViewGroup) cv.getChildAt(1 + week)).getChildAt(dow);
    }

    private static String dayText(LinearLayout cell) {
        return ((TextView) cell.findViewById(R.id.calendar_day)).getText().toString();
    }

    private static boolean marked(LinearLayout cell) {
        // The mark image has a drawable only on days that have events.
        return ((ImageView) cell.findViewById(R.id.calendar_mark)).getDrawable() != null;
    }

    /** The cell of day d of the shown month (only those cells take clicks). */
    private static LinearLayout day(CalendarView cv, int d) {
        // Scans all 42 cells. Leading and trailing cells of the neighbouring months repeat day
        // numbers (a next-month "1" after the 31st), and only cells of the shown month have click
        // listeners, so that check picks the right one. Returns null when the day is not found.
        for (int w = 0; w < 6; w++) {
            for (int i = 0; i < 7; i++) {
                LinearLayout c = cell(cv, w, i);
                if (c.hasOnClickListeners() && dayText(c).equals(String.valueOf(d))) {
                    return c;
                }
            }
        }
        return null;
    }

    private static ViewGroup titleBar(CalendarView cv) {
        // The title bar holds three groups: previous button (0), title (1) and next button (2),
        // each wrapping its view as child 0.
        return (ViewGroup) ((ViewGroup) cv.getChildAt(0)).getChildAt(0);
    }

    private static String title(CalendarView cv) {
        return ((TextView) ((ViewGroup) titleBar(cv).getChildAt(1)).getChildAt(0)).getText().toString();
    }

    private static View prev(CalendarView cv) {
        return ((ViewGroup) titleBar(cv).getChildAt(0)).getChildAt(0);
    }

    private static View next(CalendarView cv) {
        return ((ViewGroup) titleBar(cv).getChildAt(2)).getChildAt(0);
    }

    private static CalendarView calendarAt(final CalendarFragment f, int year, int month) {
        // The calendar and the event list are found by id inside the fragment's view, which is
        // present once the fragment has been resumed.
        final CalendarView cv = (CalendarView) f.getView().findViewById(R.id.calendar_view);
        // Waits until the calendar has drawn its first title before the month is changed.
        assertTrue(StubBackend.idleUntil(() -> title(cv).length() > 0));
        Calendar c = Calendar.getInstance();
        // Calendar months are 0-based, so Calendar.MARCH is 2 and the expected title adds 1,
        // giving "2023年03月". Setting day 1 keeps the date valid for every month.
        c.set(year, month, 1);
        f.reset(c);
        final String want = String.format("%d年%02d月", year, month + 1);
        // reset loads the month asynchronously, so the title is polled until it shows the
        // requested month.
        assertTrue(StubBackend.idleUntil(() -> title(cv).equals(want)));
        return cv;
    }

    @Test
    public void j25_eventCalendar() {
        MainActivity a = main(MainActivity.ACTION_EVENT);
        CalendarFragment f = (CalendarFragment) content(a);
        final CalendarView cv = (CalendarView) f.getView().findViewById(R.id.calendar_view);
        final LinearLayout list = (LinearLayout) f.getView().findViewById(R.id.calendar_list_layout);
        Calendar now = Calendar.getInstance();

        // today has two events (main shop and 新宿店): the day is marked and selected, its events grouped by shop
        assertTrue(StubBackend.idleUntil(() -> list.getChildCount() == 5));
        // Five children in the list: 本店's header (0) and its event ListView (1), 新宿店's header (2)
        // and its ListView (3), then a group holding the other shop's button (4).
        assertTrue(marked(day(cv, now.get(Calendar.DAY_OF_MONTH))));
        assertEquals(String.format("%d年%02d月", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), title(cv));
        assertEquals("本店", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("新宿店", ((TextView) list.getChildAt(2)).getText().toString());
        assertEquals(1, ((ListView) list.getChildAt(3)).getAdapter().getCount());

        // only the other shop has the shop button; it opens that shop
        ((ViewGroup) list.getChildAt(4)).getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started afterwards.
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("7", shop.getStringExtra("shop_id"));
        assertEquals("chain", shop.getStringExtra("model_type"));

        // previous month
        prev(cv).performClick();
        // Stepping back from day 1 of the current month by one month gives the previous month's
        // title, and Calendar.add moves a January into the previous year's December.
        Calendar before = Calendar.getInstance();
        before.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
        before.add(Calendar.MONTH, -1);
        final String want = String.format("%d年%02d月", before.get(Calendar.YEAR), before.get(Calendar.MONTH) + 1);
        assertTrue(StubBackend.idleUntil(() -> title(cv).equals(want)));
        next(cv).performClick();
        // Back on the current month, the five children are awaited again before a row is clicked.
        assertTrue(StubBackend.idleUntil(() -> list.getChildCount() == 5));

        // a row opens its event page
        click((ListView) list.getChildAt(1), 0);
        Fragment web = content(a);
        assertTrue(web instanceof WebFragment);
        assertEquals("https://app-host.example/sp/event/detail?sid=1&eid=1", url(web));
    }

    @Test
    public void calendarDayWithoutEvents() {
        MainActivity a = main(MainActivity.ACTION_EVENT);
        CalendarFragment f = (CalendarFragment) content(a);
        CalendarView cv = calendarAt(f, 2023, Calendar.MARCH);
        final LinearLayout list = (LinearLayout) f.getView().findViewById(R.id.calendar_list_layout);
        // Taken before the click so the check below shows that an event-less day sends no further
        // /api/calendar request.
        int asked = mine("/api/calendar").size();

        day(cv, 15).performClick();
        StubBackend.idleUntil(() -> true);
        // Selecting a day with no events leaves the event list empty.
        assertEquals(0, list.getChildCount());
        assertEquals(asked, mine("/api/calendar").size());
    }

    @Test
    public void calendarMonthStartingOnSunday() {
        MainActivity a = main(MainActivity.ACTION_EVENT);
        CalendarView cv = calendarAt((CalendarFragment) content(a), 2023, Calendar.OCTOBER);
        // 2023-10-01 is a Sunday: no cell of September before it
        assertEquals("1", dayText(cell(cv, 0, 0)));
        assertTrue(cell(cv, 0, 0).hasOnClickListeners());
        assertEquals("31", dayText(cell(cv, 4, 2)));
        assertEquals("1", dayText(cell(cv, 4, 3)));
        assertFalse(cell(cv, 4, 3).hasOnClickListeners());
        assertEquals("11", dayText(cell(cv, 5, 6)));
    }

    @Test
    public void calendarFebruary() {
        MainActivity a = main(MainActivity.ACTION_EVENT);
        CalendarView cv = calendarAt((CalendarFragment) content(a), 2024, Calendar.FEBRUARY);
        // 2024-02-01 is a Thursday: January 28-31 lead, the 29th is the last day
        assertEquals("28", dayText(cell(cv, 0, 0)));
        assertEquals("31", dayText(cell(cv, 0, 3)));
        assertFalse(cell(cv, 0, 3).hasOnClickListeners());
        assertEquals("1", dayText(cell(cv, 0, 4)));
        assertEquals("29", dayText(cell(cv, 4, 4)));
        assertTrue(cell(cv, 4, 4).hasOnClickListeners());
        assertEquals("1", dayText(cell(cv, 4, 5)));
        assertFalse(cell(cv, 4, 5).hasOnClickListeners());
    }

    @Test
    public void calendarYearChange() {
        MainActivity a = main(MainActivity.ACTION_EVENT);
        final CalendarView cv = calendarAt((CalendarFragment) content(a), 2023, Calendar.DECEMBER);
        next(cv).performClick();
        assertTrue(StubBackend.idleUntil(() -> title(cv).equals("2024年01月")));
        // The month in the list request is 1-based and not zero-padded ("2024-1"); the last
        // matching request is the one sent after the click.
        assertTrue(mine("/api/calendar/list").get(mine("/api/calendar/list").size() - 1).endsWith("date=2024-1"));
        prev(cv).performClick();
        assertTrue(StubBackend.idleUntil(() -> title(cv).equals("2023年12月")));
        assertTrue(mine("/api/calendar/list").get(mine("/api/calendar/list").size() - 1).endsWith("date=2023-12"));
    }

    /** Opens a region of the region list and waits for its shops and the user's favourites. */
    private static ListView openRegion(MainActivity a, final String state) {
        // The region screen's root view is the ListView itself; the backend returns three regions.
        final ListView regions = (ListView) content(a).getView();
        assertTrue(StubBackend.idleUntil(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 3));
        int index = -1;
        // Keeps the last region whose state matches; with none, index stays -1 and the click
        // fails.
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            if (((RegionModel) regions.getAdapter().getItem(i)).getState().equals(state)) {
                index = i;
            }
        }
        click(regions, index);
        final Fragment f = content(a);
        assertTrue(f instanceof FavoriteShopSetupFragment);
        // The region's state reaches the setup fragment as the PARAM_STATE argument.
        assertEquals(state, f.getArguments().getString("PARAM_STATE"));
        final LinearLayout hall = (LinearLayout) f.getView().findViewById(R.id.hall_list);
        // Waits for one shop list, the progress dialog closed, and every shop row laid out;
        // checked() reads rows through getChildAt, so rows that are not laid out could not be
        // read.
        assertTrue(StubBackend.idleUntil(() -> hall.getChildCount() == 1 && progressDone()
                && ((ListView) hall.getChildAt(0)).getChildCount() == ((ListView) hall.getChildAt(0)).getAdapter().getCount()));
        return (ListView) hall.getChildAt(0);
    }

    private static boolean checked(ListView shops, int position) {
        // position must be a row that is laid out; the check box inside it shows whether the shop
        // is a favourite.
        return ((CheckBox) shops.getChildAt(position).findViewById(R.id.checkBox)).isChecked();
    }

    private static String confirm(MainActivity a) {
        // The count before confirming is also the index of the request this confirmation adds.
        int before = mine("/api/user/favorite").size();
        // The OK menu item opens a confirmation dialog, and its positive button sends the
        // favourites.
        shadowOf(a).clickMenuItem(R.id.menu_ok);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StubBackend.idleUntil(() -> mine("/api/user/favorite").size() > before
                && "登録しました。".equals(ShadowToast.getTextOfLatestToast())));
        String line = mine("/api/user/favorite").get(before);
        // Returns everything after "&sid=" (5 characters), the comma-terminated shop ids; the line
        // is expected to end with that parameter, as in "7,".
        return line.substring(line.indexOf("&sid=") + 5);
    }

    @Test
    public void j26_favouriteShops() {
        MainActivity a = main(MainActivity.ACTION_FAVORITE);
        assertTrue(content(a) instanceof ShopSearchFragment);

        // 東京都: 本店 and 新宿店, none a favourite yet; check 新宿店 and confirm
        ListView shops = openRegion(a, "13");
        assertEquals(2, shops.getAdapter().getCount());
        assertFalse(checked(shops, 0));
        assertFalse(checked(shops, 1));
        click(shops, 1);
        // One id with its trailing comma: only 新宿店 was checked.
        assertEquals("7,", confirm(a));

        // 大阪府: the favourite of another state is kept when this one's are sent
        a.getSupportFragmentManager().popBackStackImmediate();
        shops = openRegion(a, "27");
        click(shops, 0);
        // The shop checked in this region comes first, then the favourite kept from the other
        // region.
        assertEquals("12,7,", confirm(a));

        // the backend kept them: 新宿店 comes pre-checked
        a.getSupportFragmentManager().popBackStackImmediate();
        shops = openRegion(a, "13");
        // Reopening the region reads the favourites back from the backend, so only row 1 is
        // checked.
        assertFalse(checked(shops, 0));
        assertTrue(checked(shops, 1));
    }

    @Test
    public void j27_couponShops() {
        MainActivity a = main(MainActivity.ACTION_MENU);
        // Sends the favourite ids "7,3," straight through FavoriteAPI; the toast shows the backend
        // accepted them.
        new FavoriteAPI(a, "7,3,").load();
        assertTrue(StubBackend.idleUntil(() -> "登録しました。".equals(ShadowToast.getTextOfLatestToast())));

        CouponFragment f = show(a, new CouponFragment());
        final LinearLayout mainList = (LinearLayout) f.getView().findViewById(R.id.main_list);
        final LinearLayout shopList = (LinearLayout) f.getView().findViewById(R.id.shop_list);
        // The main shop's list is awaited first; with favourites registered, the other shops' list
        // is visible and holds two shops.
        assertTrue(StubBackend.idleUntil(() -> mainList.getChildCount() == 1));
        assertEquals(View.VISIBLE, shopList.getVisibility());
        ListView others = (ListView) shopList.getChildAt(0);
        assertEquals(2, others.getAdapter().getCount());
        assertEquals("横浜店", ((ShopModel) others.getAdapter().getItem(0)).getName());

        // the main shop's row: its details hidden, its coupon page shown
        click((ListView) mainList.getChildAt(0), 0);
        Fragment detail = content(a);
        assertTrue(detail instanceof CouponDetailFragment);
        assertEquals("本店", ((TextView) detail.getView().findViewById(R.id.title_textView)).getText().toString());
        assertEquals(View.GONE, detail.getView().findViewById(R.id.detail_layout).getVisibility());
        WebView coupon = (WebView) detail.getView().findViewById(R.id.webView);
        assertEquals("https://app-server.example/sp/coupon?sid=1", shadowOf(coupon).getLastLoadedUrl());

        // another shop's row lists its details
        a.getSupportFragmentManager().popBackStackImmediate();
        // Popping the back stack rebuilds the coupon fragment's view, so the shop list is looked
        // up again instead of reusing the old reference.
        final LinearLayout shopList2 = (LinearLayout) content(a).getView().findViewById(R.id.shop_list);
        assertTrue(StubBackend.idleUntil(() -> shopList2.getChildCount() == 1));
        // Row 1 of the other shops' list opens a detail whose text carries the address, hours,
        // closing day and phone number.
        click((ListView) shopList2.getChildAt(0), 1);
        String text = ((TextView) content(a).getView().findViewById(R.id.content_textView)).getText().toString();
        assertTrue(text, text.contains("東京都新宿区西新宿1-1") && text.contains("11:00-22:00") && text.contains("月曜日")
                && text.contains("03-0000-0007"));

        // the shop map: one marker
        MapFragment map = new MapFragment();
        // MapFragment takes every value as a string argument, including the coordinates.
        map.setArguments(args("LAT", "35.6896", "LNG", "139.7006", "TITLE", "新宿店", "SNIPPET", "東京都新宿区"));
        show(a, map);
        StubBackend.idleUntil(() -> true);
        // a.map is the activity's map; the map fragment places one marker and writes the title
        // into the activity's map layout.
        assertEquals(1, a.map.getMarkers().size());
        assertEquals("新宿店", a.map.getMarkers().get(0).getTitle());
        assertEquals("新宿店", ((TextView) a.getMapLayout().findViewById(R.id.title_textView)).getText().toString());
    }

    @Test
    public void couponWithoutFavourites() {
        MainActivity a = main(MainActivity.ACTION_MENU);
        CouponFragment f = show(a, new CouponFragment());
        final LinearLayout mainList = (LinearLayout) f.getView().findViewById(R.id.main_list);
        // With no favourites registered for this application, only the main shop list is shown and
        // the other shops' list is GONE.
        assertTrue(StubBackend.idleUntil(() -> mainList.getChildCount() == 1));
        assertEquals(View.VISIBLE, mainList.getVisibility());
        assertEquals(View.GONE, f.getView().findViewById(R.id.shop_list).getVisibility());
    }

    /** MainActivity once the user has granted the location permission it asks for. */
    private static MainActivity located(Location where) {
        MainActivity a = main(MainActivity.ACTION_MENU);
        // The permission request is recorded as a started activity; reading it here leaves only
        // the activities started later for the test to see.
        shadowOf(a).getNextStartedActivity(); // the permission request, granted:
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Calls the result callback directly with request code 1 and a granted result, as if the
        // user had answered the prompt.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        if (where != null) {
            // The last known GPS fix is set after the grant; the location screen reads it when it
            // is shown.
            LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, where);
        }
        return a;
    }

    @Test
    public void j28_nearbyShops() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.69);
        here.setLongitude(139.70);
        here.setTime(System.currentTimeMillis());
        final MainActivity a = located(here);
        show(a, new MapLocationFragment());
        // Four shops come back, and the first marker is the nearest one, 新宿店.
        assertTrue(StubBackend.idleUntil(() -> a.map.getMarkers().size() == 4));
        // The request carries the device position; the longitude 139.70 is written as 139.7, the
        // way Java prints that double.
        assertTrue(mine("/api/shop").get(0).contains("geo=35.69,139.7"));
        assertEquals("新宿店", a.map.getMarkers().get(0).getTitle());

        // the info window opens the shop
        GoogleMap map = a.map;
        Marker umeda = map.getMarkers().get(3);
        assertEquals("梅田店", umeda.getTitle());
        // The info-window listener is called directly; it starts WebViewActivity for that shop
        // with its id.
        map.getOnInfoWindowClickListener().onInfoWindowClick(umeda);
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("12", shop.getStringExtra("shop_id"));

        // navigation goes to the nearest shop, or to the marker last tapped
        View navi = a.getMapLayout().findViewById(R.id.navi_button);
        assertEquals("ナビ開始", ((TextView) navi).getText().toString());
        navi.performClick();
        // Before any marker is tapped, navigation targets the nearest shop by its coordinates and
        // name.
        assertTrue(shadowOf(a).getNextStartedActivity().getData().toString().startsWith("google.navigation:///?ll=35.6896,139.7006&q=新宿店"));
        // Tapping a marker makes it the navigation target in place of the nearest shop.
        map.getOnMarkerClickListener().onMarkerClick(umeda);
        navi.performClick();
        Intent go = shadowOf(a).getNextStartedActivity();
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", go.getComponent().getClassName());
        assertEquals("google.navigation:///?ll=34.7025,135.4959&q=梅田店", go.getData().toString());

        // a later visit, the permission already held
        final MainActivity again = main(MainActivity.ACTION_MENU);
        show(again, new MapLocationFragment());
        assertTrue(StubBackend.idleUntil(() -> again.map.getMarkers().size() == 4));
    }

    @Test
    public void noShopsNearWithoutLocation() {
        // With no last known location the request is sent with geo=dummy, no markers are placed,
        // and the navigation button starts nothing.
        final MainActivity a = located(null);
        show(a, new MapLocationFragment());
        assertTrue(StubBackend.idleUntil(() -> mine("/api/shop").size() == 1 && progressDone()));
        assertTrue(mine("/api/shop").get(0).contains("geo=dummy"));
        assertEquals(0, a.map.getMarkers().size());
        a.getMapLayout().findViewById(R.id.navi_button).performClick();
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void j29_moviesImageAndHelp() {
        MainActivity a = main(MainActivity.ACTION_MENU);
        MovieFragment f = show(a, new MovieFragment());
        // The movie screen's root view is the ListView; two movies come back from the backend.
        final ListView movies = (ListView) f.getView();
        assertTrue(StubBackend.idleUntil(() -> movies.getAdapter() != null && movies.getAdapter().getCount() == 2));
        // The first row is built through the adapter, so its title can be read whether or not the
        // row is laid out.
        assertEquals("お店紹介", ((TextView) movies.getAdapter().getView(0, null, movies).findViewById(R.id.item_title)).getText().toString());

        // The second movie opens ImageFragment, whose root WebView loads the movie's file.
        click(movies, 1);
        Fragment image = content(a);
        assertTrue(image instanceof ImageFragment);
        assertEquals("https://app-host.example/movie/m2.mp4", shadowOf((WebView) image.getView()).getLastLoadedUrl());

        // The help fragment shows the favorite_description string as the first child of its root
        // view.
        Fragment help = show(a, new FavoriteDescriptionFragment());
        assertEquals(app().getString(R.string.favorite_description),
                ((TextView) ((ViewGroup) help.getView()).getChildAt(0)).getText().toString());
    }
}
