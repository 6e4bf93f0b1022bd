/*
 * Tests the app's push handling under Robolectric by calling its Firebase listener services
 * directly. It then checks the notifications posted, the values saved in SharedData, the intents
 * started and the requests StubBackend records. A custom runner changes how the sandbox loads
 * classes, and the stub backend is started once for the whole class. Helpers deliver messages as
 * key/value pairs and keep only this device's requests. They wait for asynchronous replies with
 * StubBackend.idleUntil or a fixed pause, and they seed backend state with plain form POSTs. Most
 * tests pair an action with a wait and then an assertion on the notification, the screen or the
 * outgoing request.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.fragment.PushListFragment;
import com.zenlanex.chain.tac07414.fragment.WebFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push: FCM's part is played by calling the services as the platform would.
 */
@RunWith(PushTest.Runner.class)
public class PushTest {

    /**
     * RegistTokenAPI's DefaultHttpClient (httpclient on the class path) must not mix with the few
     * org.apache.http classes android-all still carries, so the package comes from the class path.
     * The class entry keeps this sandbox apart from the default one (packages don't count in its equals).
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the default configuration for the method and adds two exclusions: the
            // whole org.apache.http package, and SSLSocketFactory by name, so neither is
            // instrumented from android-all.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http")
                    .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
        }
    }

    @BeforeClass
    public static void backend() {
        // The stub outlives each test, so recorded requests pile up across tests; assertions read
        // them through mine(), which filters by path and by this device's uid.
        StubBackend.start();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String uid() {
        return SharedData.getUUID(app());
    }

    /**
     * Returns recorded request lines whose path, with any trailing slash removed, equals the given
     * path and whose text contains this uid; "POST /api/user/regist/ key=..." therefore matches
     * "/api/user/regist", while "/api/push/detail" never matches "/api/push".
     */
    private static List<String> mine(String path) {
        List<String> out = new ArrayList<String>();
        for (String line : StubBackend.requests(path)) {
            // Splitting with a limit of 3 keeps the body intact as the third part; a line with no
            // space would throw ArrayIndexOutOfBoundsException on index 1.
            if (line.split(" ", 3)[1].replaceAll("/$", "").equals(path) && line.contains("uid=" + uid())) {
                out.add(line);
            }
        }
        return out;
    }

    /** Lets replies already on their way land. */
    private static void settle() {
        // The condition turns true only once a fixed 1500 ms deadline has passed, so this fits
        // checks that something did not happen, where there is no event to wait on.
        final long end = System.currentTimeMillis() + 1500;
        StubBackend.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Sets up backend state the way another client would: one form POST. */
    private static JSONObject post(String path, String form) throws Exception {
        // The form must arrive already URL-encoded; callers encode values such as the name in
        // j20_tokenRefresh.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // The body is written before getInputStream, which is what sends the request and blocks
        // for the reply.
        c.getOutputStream().write(form.getBytes("UTF-8"));
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 (end of stream) or 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // A reply that is not a JSON object raises JSONException, which fails the calling test.
        return new JSONObject(out.toString("UTF-8"));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its later value.
     */
    private static void receive(String... kv) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            data.put(kv[i], kv[i + 1]);
        }
        // A fresh service is built for each message and create() runs first, so onCreate has
        // finished before onMessageReceived sees the data.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** The service the platform hands this Firebase event to, through the manifest. */
    private static String serviceFor(String action) {
        // setPackage limits resolution to the app's own manifest; get(0) throws if no service
        // matches and takes the first if several do.
        Intent event = new Intent(action).setPackage(app().getPackageName());
        return app().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
    }

    private static Intent tapIntent(Notification n) {
        // The saved intent is the one wrapped in the notification's PendingIntent, i.e. what a tap
        // would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void j20_tokenRefresh() throws Exception {
        // Seeds a profile for this uid. The assertions below expect it back in SharedData after
        // the app's own registration, with the birthday 19950312 stored as "1995-03-12".
        post("/api/user/regist", "uid=" + uid() + "&name=" + URLEncoder.encode("鈴木花子", "UTF-8")
                + "&birthday=19950312&gender=2&tel=09011112222");

        // Checks the manifest routing before calling the service directly.
        assertEquals(MyInstanceIDListenerService.class.getName(), serviceFor("com.google.firebase.INSTANCE_ID_EVENT"));
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        List<String> sent = mine("/api/user/regist");
        // The seeding POST also matches this path, so the app's own request is taken as the last
        // entry.
        assertTrue(sent.get(sent.size() - 1).startsWith("POST /api/user/regist/ key=YOUR_API_KEY&isFcm=1&"));
        assertTrue(sent.get(sent.size() - 1).contains("rid=" + token));
        assertEquals(token, SharedData.getRegistrationId(app()));
        assertEquals("鈴木花子", SharedData.getName(app()));
        assertEquals("1995-03-12", SharedData.getBirthDay(app()));
        assertEquals("2", SharedData.getGender(app()));
        assertEquals("09011112222", SharedData.getTel(app()));
        assertEquals(MenuActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("global"));
    }

    @Test
    public void j21_pushMessage() {
        assertEquals(MyFcmListenerService.class.getName(), serviceFor("com.google.firebase.MESSAGING_EVENT"));
        // The notification id is taken from push_id (101), so the lookups below use 101.
        receive("push_key", "pk101", "push_id", "101", "title", "春のキャンペーン", "contents_type", "1");
        // The notification is posted only after an asynchronous detail request, hence the wait.
        assertTrue(StubBackend.idleUntil(() -> shadowOf(notifications()).getNotification(101) != null));
        assertTrue(mine("/api/push/detail").get(0).contains("pk=pk101&act=receive"));
        Intent tap = tapIntent(shadowOf(notifications()).getNotification(101));
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("101", tap.getStringExtra("push_id"));
        assertEquals(1, tap.getIntExtra("notification", 0));
        // The tap URL is built from the push key, pk101, not from push_id.
        assertEquals("https://app-host.example/sp/push/detail?pk=pk101", tap.getStringExtra("url"));
        assertEquals("pk101", SharedData.getPushKey(app()));
    }

    @Test
    public void pushOffPostsNothing() {
        // With push off, neither a push nor a talk message may notify, request details or store a
        // talk id.
        SharedData.setPush(app(), false);
        receive("push_key", "pk101", "push_id", "101", "title", "春のキャンペーン");
        receive("talk_id", "5", "shop_id", "7", "shop_name", "新宿店", "title", "トーク");
        // Waits a fixed time because the assertions are about absence.
        settle();
        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(mine("/api/push/detail").isEmpty());
        assertEquals("", SharedData.getTalkId(app()));
    }

    @Test
    public void soundSettingDecidesWhatNotificationsPlay() {
        // With "sound" false, the push notification has no sound. Channels named after the package
        // plus ".push_" and the push key, or ".talk_" and the talk id, also have none.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sound", false).commit();
        receive("push_key", "pk101", "push_id", "101", "title", "春のキャンペーン", "contents_type", "1");
        receive("talk_id", "5", "shop_id", "7", "shop_name", "新宿店", "title", "トーク");
        assertTrue(StubBackend.idleUntil(() -> shadowOf(notifications()).getNotification(101) != null));
        assertNull(shadowOf(notifications()).getNotification(101).sound);
        assertNull(notifications().getNotificationChannel(app().getPackageName() + ".push_pk101").getSound());
        assertNull(notifications().getNotificationChannel(app().getPackageName() + ".talk_5").getSound());

        // Turning sound on affects the next message: talk 6 gets a sound.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("sound", true).commit();
        receive("talk_id", "6", "shop_id", "7", "shop_name", "新宿店", "title", "トーク");
        // Talk notifications use talk_id as their id and are read without waiting.
        assertNotNull(shadowOf(notifications()).getNotification(6).sound);
    }

    @Test
    public void talkComesBeforeIntroduce() {
        // A message with both talk_id and introduce_type yields one notification, handled as a
        // talk that opens TalkTimelineActivity.
        receive("talk_id", "5", "shop_id", "7", "shop_name", "新宿店", "introduce_type", "1", "title", "新着トーク");
        assertEquals(1, shadowOf(notifications()).size());
        Intent tap = tapIntent(shadowOf(notifications()).getNotification(5));
        assertEquals(TalkTimelineActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", SharedData.getTalkId(app()));
        assertEquals("7", SharedData.getTalkShopId(app()));
        assertEquals("新宿店", SharedData.getTalkShopName(app()));
    }

    @Test
    public void introduceTypes() {
        // Introduce notifications here use the introduce_type value as id: type 1 opens
        // MainActivity with ACTION_POINT.
        receive("introduce_type", "1", "title", "ポイントを贈りました");
        Intent point = tapIntent(shadowOf(notifications()).getNotification(1));
        assertEquals(MainActivity.class.getName(), point.getComponent().getClassName());
        assertEquals("ACTION_POINT", point.getStringExtra("ACTION"));

        // Type 2 yields ACTION_STAMP and stores introduce_stamp_seq.
        receive("introduce_type", "2", "introduce_stamp_seq", "3", "title", "スタンプを贈りました");
        Intent stamp = tapIntent(shadowOf(notifications()).getNotification(2));
        assertEquals("ACTION_STAMP", stamp.getStringExtra("ACTION"));
        assertEquals("3", SharedData.getStampSeq(app()));
    }

    @Test
    public void failedDetailPostsNothingAndIsNotAskedAgain() {
        // Key "gone" makes the detail request fail; exactly one request must go out, and no
        // notification follows.
        receive("push_key", "gone", "push_id", "999", "title", "消えたお知らせ");
        assertTrue(StubBackend.idleUntil(() -> mine("/api/push/detail").size() == 1));
        settle();
        assertEquals(0, shadowOf(notifications()).size());
        // the same key again is taken as already handled
        receive("push_key", "gone", "push_id", "999", "title", "消えたお知らせ");
        settle();
        // The repeated key does not add a detail request, so the count stays at one.
        assertEquals(1, mine("/api/push/detail").size());
    }

    @Test
    public void j22_notificationTap() {
        // two messages arrive; the older one is tapped
        receive("push_key", "pk101", "push_id", "101", "title", "春のキャンペーン", "contents_type", "1");
        receive("push_key", "pk102", "push_id", "102", "title", "新宿店からのお知らせ", "contents_type", "2");
        // Waits for both notifications before tapping the older one.
        assertTrue(StubBackend.idleUntil(() -> shadowOf(notifications()).size() == 2));
        Intent intent = tapIntent(shadowOf(notifications()).getNotification(101));
        final MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The WebFragment replaces the content asynchronously, so the test waits for it.
        assertTrue(StubBackend.idleUntil(() ->
                a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WebFragment));
        Fragment web = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("https://app-host.example/sp/push/detail?pk=pk101", web.getArguments().getString("url"));
        // The tap reports act=read on "/api/push" and clears the saved push key to "".
        assertTrue(mine("/api/push").get(0).contains("pk=pk101&act=read"));
        assertEquals("", SharedData.getPushKey(app()));
    }

    /**
     * Builds and fully sets up a PushDialogActivity; push_id is passed as an int, unlike the
     * string values in received messages.
     */
    private static PushDialogActivity dialog(String type, String key, String title, String link, int id) {
        Intent intent = new Intent(app(), PushDialogActivity.class);
        intent.putExtra("contents_type", type);
        intent.putExtra("push_key", key);
        intent.putExtra("title", title);
        intent.putExtra("link", link);
        intent.putExtra("push_id", id);
        return Robolectric.buildActivity(PushDialogActivity.class, intent).setup().get();
    }

    @Test
    public void j23_pushDialog() {
        final PushDialogActivity a = dialog("1", "pk102", "新宿店からのお知らせ", "", 102);
        // The shop name comes from the detail reply, so its appearance marks the reply as handled.
        assertTrue(StubBackend.idleUntil(() ->
                "新宿店".equals(((TextView) a.findViewById(R.id.txtShopName)).getText().toString())));
        assertTrue(mine("/api/push/detail").get(0).contains("pk=pk102&act=receive"));
        assertEquals("2024-04-05 12:00:00", ((TextView) a.findViewById(R.id.txtSendDate)).getText().toString());
        assertEquals("https://app-host.example/sp/push/detail?pk=pk102",
                shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());

        // Confirm opens WebViewActivity with the push key, finishes the dialog and sends a read
        // report.
        a.findViewById(R.id.btnConfirm).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("pk102", shop.getStringExtra("push_key"));
        assertTrue(a.isFinishing());
        assertTrue(StubBackend.idleUntil(() -> mine("/api/push").size() == 1));
        assertTrue(mine("/api/push").get(0).contains("pk=pk102&act=read"));

        // without a contents type the detail is shown as well
        final PushDialogActivity untyped = dialog(null, "pk101", "春のキャンペーン", "", 101);
        assertTrue(StubBackend.idleUntil(() ->
                "https://app-host.example/sp/push/detail?pk=pk101".equals(shadowOf((WebView) untyped.findViewById(R.id.webView)).getLastLoadedUrl())));
    }

    @Test
    public void snsPushOffersDetailAndClose() {
        // An SNS push shows an AlertDialog with the title as its message and a negative button.
        // Its positive button opens the link with ACTION_VIEW, finishes and reports act=read.
        PushDialogActivity a = dialog("SNS", "pk103", "SNSに投稿しました", "https://app-host.example/sp/sns?pk=pk103", 103);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SNSに投稿しました", shadowOf(d).getMessage().toString());
        assertEquals("閉じる", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Called with a condition that is already true, before the started activity is read.
        StubBackend.idleUntil(() -> true);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app-host.example/sp/sns?pk=pk103", view.getDataString());
        assertTrue(a.isFinishing());
        assertTrue(StubBackend.idleUntil(() -> mine("/api/push").size() == 1));
        assertTrue(mine("/api/push").get(0).contains("pk=pk103&act=read"));
    }

    @Test
    public void j24_newsList() throws Exception {
        Intent intent = new Intent(app(), MainActivity.class);
        intent.putExtra("ACTION", "ACTION_MENU");
        // ACTION_MENU opens MainActivity; the list fragment then replaces its content, and
        // commitNow makes the fragment's ListView available at once.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PushListFragment f = new PushListFragment();
        a.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, f).commitNow();
        final ListView list = (ListView) f.getView();
        // The list fills asynchronously from "/api/news", requested with limit_count=10.
        assertTrue(StubBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        assertTrue(mine("/api/news").get(0).contains("limit_count=10"));
        // newest first; an SNS item gets its fixed title
        assertEquals("SNS配信", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_title)).getText().toString());

        // Row 1 is pk102: clicking it sends the read report and shows the detail in a WebFragment.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(StubBackend.idleUntil(() -> mine("/api/push").size() == 1));
        assertTrue(mine("/api/push").get(0).contains("pk=pk102&act=read"));
        Fragment web = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(web instanceof WebFragment);
        assertEquals("https://app-host.example/sp/push/detail?pk=pk102", web.getArguments().getString("url"));

        // Reads the news list straight from the backend: only item 102 has status "1" and every
        // other item has "0", so marking read touches only the tapped item.
        JSONArray items = post("/api/news", "uid=" + uid()).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            assertEquals(item.getString("id").equals("102") ? "1" : "0", item.getString("status"));
        }
    }
}
