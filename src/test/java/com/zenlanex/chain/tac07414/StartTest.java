/*
 * Tests the launch sequence and the top menu against StubBackend, which is started once for the
 * whole class. Each test reads the device uid from SharedData and launches SplashActivity through
 * launch(). It then checks the stored preferences, the requests the backend recorded and the
 * screen that opens next. Repeated launches within one test raise the stored start count, which is
 * what brings up the rating prompt on the third start.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.zenlanex.chain.tac07414.api.UserRegistApi;
import com.zenlanex.chain.tac07414.common.SharedData;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * The start (launcher, registration, rating prompt) and the top menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Both fields are reset before each test; uid is the value the backend requests are matched
     * against.
     */
    private Application app;
    private String uid;

    @BeforeClass
    public static void backend() {
        StubBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        uid = SharedData.getUUID(app);
    }

    /** Launches the splash screen and waits until it opens the next screen. */
    private Intent launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        final Intent[] next = new Intent[1];
        // Waiting also ends when a dialog appears, because the rating prompt holds back the next
        // screen. In that case the returned intent is null.
        StubBackend.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return next[0];
    }

    @Test
    public void firstStartRegistersAndOpensTheMenuThenTheProfile() {
        Intent next = launch();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The first launch stores a start count of 1.
        assertEquals(1, SharedData.getStarted(app));
        List<String> sent = StubBackend.requests("/api/user/regist");
        // Checks only the most recent registration request for this uid.
        assertTrue(sent.get(sent.size() - 1).contains("uid=" + uid));

        // The menu is built with the intent the splash screen started, as it would be on a device.
        Robolectric.buildActivity(MenuActivity.class, next).setup();
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingPromptStoresTheProfileAndSendsItsJudge() throws Exception {
        // Stores the profile at the backend before launching, so the assertions below show that
        // launching copies the name and tel into SharedData.
        post("/api/user/regist", "uid=" + uid + "&name=" + URLEncoder.encode("佐藤花子", "UTF-8") + "&tel=0311112222");
        launch();
        launch();
        // Two launches leave the start count at 2.
        assertEquals(2, SharedData.getStarted(app));
        assertEquals("佐藤花子", SharedData.getName(app));
        assertEquals("0311112222", SharedData.getTel(app));

        // the backend asks for a rating on the third start
        Intent next = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(null, next);
        // Accepting the prompt must send a judge request with state=3 and then open the menu.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(StubBackend.idleUntil(() -> judges().contains("state=3")));
        assertEquals(MenuActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closingTheRatingPromptOpensTheMenu() {
        launch();
        launch();
        launch();
        // Cancelling the dialog, without pressing any button, must still lead to the menu.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Intent[] next = {null};
        assertTrue(StubBackend.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(MenuActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void failedRegistrationStillOpensTheMenu() {
        // Every request on this queue fails with NoConnectionError, so the test passes only if
        // UserRegistApi still calls its completion callback on failure.
        RequestQueue offline = new RequestQueue(new NoCache(), request -> {
            throw new NoConnectionError();
        });
        offline.start();
        boolean[] finished = {false};
        new UserRegistApi(app, offline, "1", () -> finished[0] = true).load();
        assertTrue(StubBackend.idleUntil(() -> finished[0]));
    }

    @Test
    public void topMenuLoadsItsPageAndStoresTheTitles() {
        // These stored values are set so that the expected top-menu URL below, with
        // isInitialAccess=0, holds.
        SharedData.setStartUp(app, false);
        SharedData.setInitialActivation(app, "0");
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("https://app-backend.example/sp/top-menu?sid=1&uid=" + uid + "&isInitialAccess=0",
                shadowOf((WebView) activity.findViewById(R.id.webViewTop)).getLastLoadedUrl());

        TopmenuData titles = new TopmenuData(app);
        // The titles arrive asynchronously, so the test waits until the shop title is non-empty
        // before comparing them.
        assertTrue(StubBackend.idleUntil(() -> titles.getShopTitle().length() > 0));
        assertEquals("店舗一覧", titles.getShopTitle());
        assertEquals("イベント", titles.getEventTitle());
        assertEquals("0", titles.getFoceUpdate());
        // At least one recorded top-menu request must be a POST carrying this uid.
        assertTrue(StubBackend.requests("/api/topmenu").stream().anyMatch(r -> r.contains("uid=" + uid)
                && r.startsWith("POST /api/topmenu ")));
    }

    /**
     * Joins this uid's judge requests with newlines, giving an empty string when there are none.
     */
    private String judges() {
        StringBuilder all = new StringBuilder();
        for (String r : StubBackend.requests("/api/notice/judge")) {
            if (r.contains("uid=" + uid)) {
                all.append(r).append('\n');
            }
        }
        return all.toString();
    }

    /** Stores a profile for this uid at the backend, as the profile screen would. */
    private static void post(String path, String form) throws Exception {
        // The request goes straight to the backend over HttpURLConnection, bypassing the app.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://coupon-api.example" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The fixed key and msid fields are prepended to the caller's form before it is
            // encoded as UTF-8.
            out.write(("key=YOUR_API_KEY&msid=1&" + form).getBytes("UTF-8"));
        }
        // Reading the response code completes the request, and the assertion fails on any status
        // other than 200.
        assertEquals(200, connection.getResponseCode());
    }
}
