/*
 * Robolectric tests cover the stamp screens (shop code, QR scan, beacon, Wi-Fi), point barcode
 * scanning, the WebView actions of the stamp page and the failure dialog, all against StubBackend.
 * Before each test, setUp reads preferences and the uid, clears the start-up flag, grants location
 * and camera permissions, clears BeaconManager's singleton and enables Bluetooth LE. Helpers keep
 * only this uid's stamp requests, wait through StubBackend.idleUntil, pull the MainActivity intent
 * a screen started, find DialogFragments by type, count requests added to a Volley queue and read
 * WebView shadows. WebView pages are driven by handing custom-scheme URLs to the screen's
 * WebViewClient and by fetching the loaded page directly.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.api.PointBarcodeApi;
import com.zenlanex.chain.tac07414.db.DataProvider;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stamps and points against the stand-in backend, whose shop 1 has the code 1234, the
 * QR text STAMP-QR-1, beacon 11111111-2222-3333-4444-555555555555/1/1, SSID SHOP1-WIFI and a
 * 10-stamp card (seq 1). Each test runs as a fresh device (new uid).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StampTest.TextViewToast.class)
public class StampTest {

    /**
     * Toast.makeText as the platform does it for this app's target (below 30): the toast has its
     * text view, which the beacon screen wraps (Robolectric's own shadow gives none).
     */
    @Implements(Toast.class)
    public static class TextViewToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Robolectric's own toast is kept for its bookkeeping, so
            // ShadowToast.getTextOfLatestToast and shownToastCount still see every toast made this
            // way.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            // The view is set before the toast is returned, so the caller always gets a toast
            // whose view is a TextView.
            toast.setView(view);
            return toast;
        }
    }

    /**
     * The same UUID goes into the beacon screen's intent and into each ranged beacon, so the two
     * match.
     */
    private static final String UUID = "11111111-2222-3333-4444-555555555555";

    private Application app;
    private SharedPreferences prefs;
    private String uid;

    @BeforeClass
    public static void backend() {
        StubBackend.start();
    }

    @Before
    public void setUp() {
        // The fields are set again before each test, from that test's application.
        app = RuntimeEnvironment.getApplication();
        // The screens keep stamp_total, stamp_remain, stamp_comp_flg and end_flg in the default
        // preferences read here.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        uid = SharedData.getUUID(app);
        SharedData.setStartUp(app, false);
        // Granted up front so the screens go straight to their work without a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA);
        // the beacon manager is a singleton of the library: one per test application
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        // the device has Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The default adapter is switched on so the beacon screen finds Bluetooth available.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    // ---- helpers ----

    /** This device's stamp requests, oldest first. */
    private List<String> stampRequests() {
        // Matched on the uid substring only, so requests sent by this test's application count and
        // those of other tests do not.
        List<String> mine = new ArrayList<>();
        for (String line : StubBackend.requests("/api/stamp/codestamp")) {
            if (line.contains("uid=" + uid)) {
                mine.add(line);
            }
        }
        return mine;
    }

    private void waitFor(java.util.function.BooleanSupplier cond) {
        // Fails with "timed out" when the condition never became true.
        assertTrue("timed out", StubBackend.idleUntil(cond));
    }

    private Intent startedMain() {
        Intent found = null;
        // Takes every started activity from the queue and keeps the last MainActivity intent;
        // afterwards the queue is empty, so the next call sees only later starts. Returns null
        // when no MainActivity was started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
                found = i;
            }
        }
        return found;
    }

    private StampCodeAuthActivity codeScreen() {
        // Each call builds a new code screen for shop "1".
        return Robolectric.buildActivity(StampCodeAuthActivity.class,
                new Intent(app, StampCodeAuthActivity.class).putExtra("shopId", "1")).setup().get();
    }

    /** Types a code and presses send; a count of 2 or more is confirmed with the dialog's OK. */
    private void enter(StampCodeAuthActivity a, String code, boolean confirm) {
        ((EditText) a.findViewById(R.id.codeEditText)).setText(code);
        // The screen reads the code field when the send button is pressed.
        a.findViewById(R.id.btn_auth_stamp_code).performClick();
        if (confirm) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The confirming button is the dialog's negative button, so this helper depends on
            // that button placement.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
    }

    private List<DialogFragment> dialogs(FragmentActivity a, Class<?> type) {
        List<DialogFragment> found = new ArrayList<>();
        // Only fragments still held by the manager are found; the NG dialogs in a test are not
        // dismissed, so their count keeps growing.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                found.add((DialogFragment) f);
            }
        }
        return found;
    }

    /** Waits for the n-th dialog of that type and returns it. */
    private DialogFragment dialog(final FragmentActivity a, final Class<?> type, final int n) {
        // n is 1-based; the wait ends once at least n dialogs of the type are present, and the
        // n-th oldest is returned.
        waitFor(() -> dialogs(a, type).size() >= n);
        return dialogs(a, type).get(n - 1);
    }

    private static String message(DialogFragment f) {
        // Reads the message from the dialog's own layout, so getDialog() must already be showing.
        return ((TextView) f.getDialog().findViewById(R.id.message)).getText().toString();
    }

    private static Beacon beacon(String minor) {
        // Major id is fixed at 1 and only the minor id varies.
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(minor).build();
    }

    /** The notifier the beacon screen gave the beacon manager. */
    private static RangeNotifier notifier(Activity a) {
        // Returns the first registered notifier; with one registered, that is the screen's.
        return BeaconManager.getInstanceForApplication(a).getRangingNotifiers().iterator().next();
    }

    /** Counts the requests added to queue from now on. */
    private static int[] queued(RequestQueue queue) {
        // A one-element array lets the listener raise the count; only REQUEST_QUEUED events after
        // this call are counted, and the listener is never removed.
        final int[] count = {0};
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                count[0]++;
            }
        });
        return count;
    }

    private WebViewClient client(Activity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getWebViewClient();
    }

    private static String lastUrl(Activity a, int webViewId) {
        return shadowOf((WebView) a.findViewById(webViewId)).getLastLoadedUrl();
    }

    private static String lastJs(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** Plays the WebView's part: fetches the page it was asked to load. */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes the whole stream one token; an empty response would throw
            // NoSuchElementException.
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** What zxing's capture screen returns to IntentIntegrator. */
    private static Intent scan(String contents, String format) {
        // The result intent carries the scanned text and its format under zxing's Scan keys.
        return new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, contents)
                .putExtra(Intents.Scan.RESULT_FORMAT, format);
    }

    // ---- code stamp ----

    @Test
    public void codeStampGrantsAndCancelsWithStoredTotals() {
        // The card sequence 1 is sent as seq=1 with the code stamp.
        SharedData.setStampSeq(app, "1");
        StampCodeAuthActivity a = codeScreen();
        // "3" then the shop's code: three stamps, after the confirmation dialog
        enter(a, "31234", true);
        waitFor(() -> SharedData.isStampGet(app));
        // Three stamps on a ten-stamp card leave seven remaining.
        assertEquals(3, prefs.getInt("stamp_total", 0));
        assertEquals(7, prefs.getInt("stamp_remain", 0));
        assertEquals("ACTION_STAMP", startedMain().getStringExtra("ACTION"));
        // Code stamps are sent with type=1 and the code as typed, count included.
        assertTrue(stampRequests().get(0).contains("code=31234&type=1&seq=1"));

        // a leading "-" cancels one stamp: no confirmation, a toast, the stamp page again
        StampCodeAuthActivity b = codeScreen();
        // The minus button puts "-" in the field, the start of a cancelling code.
        b.findViewById(R.id.minusButton).performClick();
        assertEquals("-", ((EditText) b.findViewById(R.id.codeEditText)).getText().toString());
        enter(b, "-1234", false);
        waitFor(() -> SharedData.isStampDelete(app));
        assertEquals("スタンプを1個取り消しました。", ShadowToast.getTextOfLatestToast());
        assertEquals("ACTION_STAMP", startedMain().getStringExtra("ACTION"));

        // the card holds 2 now: one more gives 3, sent through the screen's own queue
        StampCodeAuthActivity c = codeScreen();
        // Clearing stamp_total to 0 means the wait below ends only once this request's result has
        // been stored.
        prefs.edit().putInt("stamp_total", 0).apply();
        // rq is the screen's own request queue; exactly one request is queued on it for a single
        // stamp.
        int[] queued = queued(ReflectionHelpers.getField(c, "rq"));
        enter(c, "1234", false);
        waitFor(() -> prefs.getInt("stamp_total", 0) == 3);
        assertEquals(1, queued[0]);
    }

    @Test
    public void emptyAndShortCodesAreRefusedAndTheDialogClosesTheScreen() {
        StampCodeAuthActivity a = codeScreen();
        // A code of only spaces counts as empty: a toast is shown and no dialog opens.
        enter(a, "   ", false);
        assertEquals(app.getString(R.string.msg_auth_code_empty), ShadowToast.getTextOfLatestToast());

        // Too short for a shop code: the NG dialog opens and no stamp request is sent.
        enter(a, "12", false);
        DialogFragment ng = dialog(a, StampCodeNgFragment.class, 1);
        assertEquals(app.getString(R.string.msg_auth_code_valid), message(ng));
        assertTrue(stampRequests().isEmpty());

        // Closing the NG dialog sets end_flg and finishes the code screen.
        ng.getDialog().findViewById(R.id.close_button).performClick();
        assertTrue(prefs.getBoolean("end_flg", false));
        assertTrue(a.isFinishing());
    }

    @Test
    public void codeScreenAnswersRepeatedFullAndWrongCodesThenLocks() {
        StampCodeAuthActivity a = codeScreen();
        enter(a, "1234", false);
        waitFor(() -> prefs.getInt("stamp_total", 0) == 1);

        // the same code twice in a day (402)
        enter(a, "1234", false);
        // Dialog 1: the backend refuses a second stamp with the same code on the same day.
        assertEquals(app.getString(R.string.msg_error_auth_zero), message(dialog(a, StampCodeNgFragment.class, 1)));

        // fill the card (9 more), then any code is refused as used up (501)
        enter(a, "91234", true);
        waitFor(() -> prefs.getInt("stamp_total", 0) == 10);
        assertTrue(prefs.getBoolean("stamp_comp_flg", false));
        enter(a, "1234", false);
        // Dialog 2, since the first NG dialog is still held by the fragment manager.
        assertEquals(app.getString(R.string.msg_auth_code_end), message(dialog(a, StampCodeNgFragment.class, 2)));

        // wrong codes: 401, 401, then the lock (601), which refuses the right code too
        String[] codes = {"9999", "9998", "9997", "1234"};
        String[] expected = {app.getString(R.string.msg_auth_code_valid), app.getString(R.string.msg_auth_code_valid),
                app.getString(R.string.msg_error_auth_lock), app.getString(R.string.msg_error_auth_lock)};
        for (int i = 0; i < codes.length; i++) {
            enter(a, codes[i], false);
            // Dialogs 3 to 6 follow on the earlier two; the code is the assertion message, so a
            // failure names the code that got the wrong answer.
            assertEquals(codes[i], expected[i], message(dialog(a, StampCodeNgFragment.class, 3 + i)));
        }
        // Eight requests: 1234, 1234, 91234, 1234 and the four codes of the loop; every code
        // entered here reached the backend, the locked one included.
        assertEquals(8, stampRequests().size());
    }

    // ---- QR stamp ----

    @Test
    public void qrStampScannedFromTheTopPageOpensTheStampPage() {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        WebView view = m.findViewById(R.id.webViewTop);
        // The WebViewClient takes over the uplink-stamp URL and returns true instead of loading
        // it.
        assertTrue(client(m, R.id.webViewTop).shouldOverrideUrlLoading(view, "uplink-stamp://?type=qrcode&seq=1"));
        // Runs the main looper so the QR capture screen is started for a result.
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(StampQRActivity.class.getName(), capture.getComponent().getClassName());

        // the capture screen holds zxing's scanner view
        StampQRActivity qr = Robolectric.buildActivity(StampQRActivity.class, capture).create().get();
        assertTrue(qr.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);

        // the camera's part: the scan result handed back to the top page
        shadowOf(app).clearNextStartedActivities();
        // Hands the scan result to the top page as the capture screen would return it.
        shadowOf(m).receiveResult(capture, Activity.RESULT_OK, scan("STAMP-QR-1", "QR_CODE"));
        waitFor(() -> SharedData.isStampGet(app));
        assertEquals(1, prefs.getInt("stamp_total", 0));
        // QR stamps are sent with type=2 and the scanned text as the code.
        assertTrue(stampRequests().get(0).contains("code=STAMP-QR-1&type=2&seq=1"));
        assertEquals("ACTION_STAMP", startedMain().getStringExtra("ACTION"));
        // After the QR stamp the reader type is back at 0.
        assertEquals(0, SharedData.getReaderType(app));
    }

    // ---- beacon stamp ----

    @Test
    public void beaconStampSendsTheShopIdAndRefusesTwoBeaconsAndASecondStamp() {
        Intent intent = new Intent(app, StampBluetoothActivity.class).putExtra("shopId", "1")
                .putExtra("uuid", UUID).putExtra("major_id", "1").putExtra("minor_id", "1");
        ActivityController<StampBluetoothActivity> screen = Robolectric.buildActivity(StampBluetoothActivity.class, intent).setup();
        StampBluetoothActivity a = screen.get();
        // A region with no identifiers, used only as the argument of the direct notifier calls.
        Region region = new Region("test", null, null, null);
        int[] queued = queued(ReflectionHelpers.getField(a, "rq"));

        // Two beacons in range at once are refused with a toast and send no request.
        notifier(a).didRangeBeaconsInRegion(Arrays.asList(beacon("1"), beacon("3")), region);
        assertEquals("スタンプの取得ができません。お近くのスタッフにお伝えください。", ShadowToast.getTextOfLatestToast());

        notifier(a).didRangeBeaconsInRegion(Collections.singletonList(beacon("1")), region);
        waitFor(() -> SharedData.isStampGet(app));
        assertEquals(1, prefs.getInt("stamp_total", 0));
        assertTrue(a.isFinishing());
        assertEquals("ACTION_STAMP", startedMain().getStringExtra("ACTION"));
        List<String> sent = stampRequests();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("msid=1&"));
        // The beacon stamp sends the shop id as msid and the UUID, major and minor from the
        // intent, with type=3.
        assertTrue(sent.get(0), sent.get(0).contains("uuid=" + UUID + "&major_id=1&minor_id=1&type=3"));
        // The beacon request goes through the screen's own queue, once.
        assertEquals(1, queued[0]);

        // a device stamp once a day: the second is refused (403); the closed screen's notifier is
        // gone, and scanning paused by another screen goes on when this one is back
        screen.pause().stop().destroy();
        ActivityController<StampBluetoothActivity> again = Robolectric.buildActivity(StampBluetoothActivity.class, intent).setup();
        StampBluetoothActivity b = again.get();
        assertEquals(1, BeaconManager.getInstanceForApplication(b).getRangingNotifiers().size());
        again.pause().resume();
        assertEquals(1, BeaconManager.getInstanceForApplication(b).getRangingNotifiers().size());
        notifier(b).didRangeBeaconsInRegion(Collections.singletonList(beacon("1")), region);
        // Waits for a toast after the earlier refusal toast; the backend then refuses a second
        // device stamp on the same day.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(app.getString(R.string.msg_error_stamp_not_double), ShadowToast.getTextOfLatestToast());
        // The refused screen stays open.
        assertFalse(b.isFinishing());
    }

    // ---- Wi-Fi stamp ----

    @Test
    public void wifiStampSendsTheConnectedSsid() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A connected network other than the shop's SSID gets the code-valid message as a toast,
        // and that screen stays open.
        shadowOf(info).setSSID("OTHER-WIFI");
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(info);
        Intent intent = new Intent(app, StampWifiActivity.class).putExtra("shopId", "1");
        StampWifiActivity other = Robolectric.buildActivity(StampWifiActivity.class, intent).setup().get();
        waitFor(() -> app.getString(R.string.msg_auth_code_valid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(other.isFinishing());

        // The same WifiInfo object is changed, so the next screen reads the shop's SSID.
        shadowOf(info).setSSID("SHOP1-WIFI");
        StampWifiActivity a = Robolectric.buildActivity(StampWifiActivity.class, intent).setup().get();
        waitFor(() -> SharedData.isStampGet(app));
        assertEquals(1, prefs.getInt("stamp_total", 0));
        assertTrue(a.isFinishing());
        assertEquals("ACTION_STAMP", startedMain().getStringExtra("ACTION"));
        // Index 1, since the first screen's attempt with the wrong SSID was sent as well; Wi-Fi
        // stamps carry the ssid and type=4.
        assertTrue(stampRequests().get(1).contains("msid=1&uid=" + uid + "&ssid=SHOP1-WIFI&type=4"));
    }

    // ---- point barcode ----

    @Test
    public void pointBarcodeScannedFromTheTopPageReloadsIt() {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        WebView view = m.findViewById(R.id.webViewTop);
        // "barcode:" starts PointBarcodeActivity for a result instead of loading anything.
        assertTrue(client(m, R.id.webViewTop).shouldOverrideUrlLoading(view, "barcode:"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(PointBarcodeActivity.class.getName(), capture.getComponent().getClassName());

        PointBarcodeActivity scanner = Robolectric.buildActivity(PointBarcodeActivity.class, capture).create().get();
        assertTrue(scanner.findViewById(R.id.zxing_barcode_scanner) instanceof DecoratedBarcodeView);
        // The scanner's close button finishes it without a result.
        scanner.findViewById(R.id.btn_stamp_bluetooth_close).performClick();
        assertTrue(scanner.isFinishing());

        // A successful barcode reloads the top page, so the reload count is taken first.
        final int reloads = shadowOf(view).getReloadInvocations();
        shadowOf(m).receiveResult(capture, Activity.RESULT_OK, scan("4901234567894", "EAN_13"));
        waitFor(() -> shadowOf(view).getReloadInvocations() > reloads);
        boolean logged = false;
        for (String line : StubBackend.requests("/api/point/barcode")) {
            // Any logged line with this uid and barcode counts; lines of other tests differ in
            // uid.
            logged |= line.contains("uid=" + uid) && line.contains("barcode=4901234567894&barcode_type=EAN_13");
        }
        assertTrue(logged);

        // a refused barcode (801) is shown as an error and reloads nothing; the request goes
        // through the queue the API was given
        RequestQueue queue = Volley.newRequestQueue(app);
        int[] queued = queued(queue);
        // An empty barcode is refused by the backend with 801; the toast shows the code and the
        // page is not reloaded again.
        new PointBarcodeApi(m, queue, "1").load("", "EAN_13");
        waitFor(() -> "スタンプコードエラー: 801".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
        assertEquals(1, queued[0]);
    }

    // ---- stamp page actions ----

    private WebViewActivity stampPage() {
        // The "stamp" mode opens the stamp page of shop "1".
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("shop_id", "1").putExtra("mode", "stamp");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void stampPageStoresTheShopAndAnswersMemoNextDateAndReset() throws Exception {
        WebViewActivity w = stampPage();
        // The stamp page is loaded with this device's uid and the shop id.
        assertTrue(lastUrl(w, R.id.webView).startsWith("https://app-service.example/sp/stamp?uid=" + uid + "&sid=1"));

        // ShopApiV1 keeps the shop's row, which setMarker reads
        final String[] name = new String[1];
        // Polls the shop table through the content provider until row 1 exists; the cursor is
        // closed on each poll and the array lets the lambda hand back the name and latitude.
        waitFor(() -> {
            Cursor c = app.getContentResolver().query(DataProvider.URI_M_SHOP, null, "id = ?", new String[]{"1"}, null);
            if (c.moveToFirst()) {
                name[0] = c.getString(c.getColumnIndex("name")) + " " + c.getString(c.getColumnIndex("lat"));
            }
            c.close();
            return name[0] != null;
        });
        assertEquals("本店 35.6812", name[0]);
        // The private marker field is set once setMarker has read that row.
        com.google.android.gms.maps.model.Marker marker = ReflectionHelpers.getField(w, "marker");
        assertNotNull(marker);

        WebView view = w.findViewById(R.id.webView);
        WebViewClient client = client(w, R.id.webView);
        // The memo goes in percent-encoded; when saved, the page's onRegistMemo callback is run.
        client.shouldOverrideUrlLoading(view, "registmemo://?memo=%E6%AC%A1%E5%9B%9E%E3%82%AB%E3%83%83%E3%83%88");
        waitFor(() -> "onRegistMemo();".equals(lastJs(w)));
        // A slash-separated date is accepted, and the fetched page shows it dash-separated.
        client.shouldOverrideUrlLoading(view, "registnextdate://?date=2030/01/15");
        waitFor(() -> "onRegistNextDate();".equals(lastJs(w)));
        // fetch reads the page the WebView was last asked to load, as the WebView would.
        String page = fetch(lastUrl(w, R.id.webView));
        assertTrue(page, page.contains("<p id=\"memo\">次回カット</p><p id=\"next\">2030-01-15</p>"));

        // A date that cannot be read runs the page's error callback instead.
        client.shouldOverrideUrlLoading(view, "registnextdate://?date=someday");
        waitFor(() -> "onRegistNextDateError();".equals(lastJs(w)));
        // Deleting the next date runs the same callback as saving one, and the page shows it
        // empty.
        client.shouldOverrideUrlLoading(view, "deletenextdate:");
        waitFor(() -> "onRegistNextDate();".equals(lastJs(w)));
        assertTrue(fetch(lastUrl(w, R.id.webView)).contains("<p id=\"next\"></p>"));

        // reset: the page is told, then the stamp page is loaded again
        view.loadUrl("about:blank");
        client.shouldOverrideUrlLoading(view, "stampreset:");
        waitFor(() -> "onResetStamp();".equals(lastJs(w)));
        assertTrue(lastUrl(w, R.id.webView).startsWith("https://app-service.example/sp/stamp?"));
    }

    @Test
    public void ticketIsLoadedUsedOnceAndDeletedAndPushDetailOpens() throws Exception {
        // a full card becomes a ticket
        StampCodeAuthActivity code = codeScreen();
        // The count 10 in front of the code fills the card at once, which gives the ticket.
        enter(code, "101234", true);
        waitFor(() -> prefs.getInt("stamp_total", 0) == 10);

        WebViewActivity w = stampPage();
        WebView view = w.findViewById(R.id.webView);
        WebViewClient client = client(w, R.id.webView);
        client.shouldOverrideUrlLoading(view, "ticketload:");
        waitFor(() -> lastUrl(w, R.id.webView).contains("/sp/stamp/ticket?"));
        // The ticket id is the run of digits before the colon in the ticket element.
        Matcher ticket = Pattern.compile("class=\"ticket\">(\\d+):").matcher(fetch(lastUrl(w, R.id.webView)));
        assertTrue(ticket.find());
        String id = ticket.group(1);

        // A wrong shop code is refused with a toast.
        client.shouldOverrideUrlLoading(view, "usestamp://?complete_id=" + id + "&code=0000");
        waitFor(() -> "認証コードが違います。".equals(ShadowToast.getTextOfLatestToast()));

        // A blank page first so the wait sees the ticket page loaded after the ticket is used.
        view.loadUrl("about:blank");
        client.shouldOverrideUrlLoading(view, "usestamp://?complete_id=" + id + "&code=1234");
        waitFor(() -> lastUrl(w, R.id.webView).contains("/sp/stamp/ticket?"));

        // A used ticket cannot be used again; the backend answers 501.
        client.shouldOverrideUrlLoading(view, "usestamp://?complete_id=" + id + "&code=1234");
        waitFor(() -> "エラー: 501".equals(ShadowToast.getTextOfLatestToast()));

        view.loadUrl("about:blank");
        client.shouldOverrideUrlLoading(view, "privilegedel://?complete_id=" + id);
        waitFor(() -> lastUrl(w, R.id.webView).contains("/sp/stamp/ticket?"));
        // Once deleted, the ticket page no longer lists the ticket.
        assertFalse(fetch(lastUrl(w, R.id.webView)).contains("class=\"ticket\">" + id + ":"));

        client.shouldOverrideUrlLoading(view, "push://?pk=pk101&uplid=3");
        // This push's detail page is loaded in the stamp page's own WebView.
        waitFor(() -> "https://app-host.example/sp/push/detail?pk=pk101".equals(lastUrl(w, R.id.webView)));
        // an SNS push is handed to another app
        while (shadowOf(app).getNextStartedActivity() != null) { }
        client.shouldOverrideUrlLoading(view, "push://?pk=pk103&uplid=3");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sns = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sns.getAction());
        assertEquals("https://app-host.example/sp/sns?pk=pk103", sns.getDataString());
        // The SNS push is opened outside the app with ACTION_VIEW and a new task.
        assertTrue((sns.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // ---- the failure dialog ----

    @Test
    public void failureDialogClosesOnEveryScreenThatShowsIt() {
        MenuActivity m = Robolectric.buildActivity(MenuActivity.class, new Intent(app, MenuActivity.class)).setup().get();
        // apiFail shows StampNgFragment on the top page.
        m.apiFail();
        DialogFragment onTop = dialog(m, StampNgFragment.class, 1);
        onTop.getDialog().findViewById(R.id.close_button).performClick();
        // Runs the main looper so the dismissal takes effect before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogs(m, StampNgFragment.class).isEmpty());

        Intent intent = new Intent(app, StampBluetoothActivity.class).putExtra("shopId", "1").putExtra("uuid", UUID);
        StampBluetoothActivity b = Robolectric.buildActivity(StampBluetoothActivity.class, intent).setup().get();
        // On the beacon screen, closing the same dialog sets end_flg and finishes the screen.
        b.apiFail();
        DialogFragment onBeacon = dialog(b, StampNgFragment.class, 1);
        onBeacon.getDialog().findViewById(R.id.close_button).performClick();
        assertTrue(prefs.getBoolean("end_flg", false));
        assertTrue(b.isFinishing());

        // The QR screen is only created and started, and the dialog is shown by hand with empty
        // arguments.
        StampQRActivity qr = Robolectric.buildActivity(StampQRActivity.class, new Intent(app, StampQRActivity.class)).create().start().get();
        DialogFragment onQr = new StampNgFragment();
        onQr.setArguments(new android.os.Bundle());
        onQr.show(qr.getSupportFragmentManager(), "");
        // Running the pending transaction shows the dialog now, so getDialog() has its views.
        qr.getSupportFragmentManager().executePendingTransactions();
        onQr.getDialog().findViewById(R.id.close_button).performClick();
        assertTrue(qr.isFinishing());
    }
}
