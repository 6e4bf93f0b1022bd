/*
 * Robolectric tests drive the profile form, the account dialog, the data-restore dialog and the
 * web page's custom links against a backend started once for the class. They then check the
 * requests that backend recorded and the values left in SharedData. Each test builds its screen
 * through the helpers, pumps the main looper with StubBackend.idleUntil until an expected
 * condition holds, and filters the request log down to its own uid. Failures are injected by
 * Fault, which hooks the app's loopj client to drop a request or replace a response; network()
 * removes those hooks after every test, and some tests call it mid-way to restore the network.
 */
package com.zenlanex.chain.tac07414;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.fragment.AccountDialogFragment;
import com.zenlanex.chain.tac07414.fragment.DataRestoreDialogFragment;
import com.zenlanex.chain.tac07414.fragment.RuleDialogFragment;
import com.zenlanex.chain.tac07414.fragment.WebFragment;
import com.zenlanex.chain.tac07414.util.HttpUtils;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.protocol.ExecutionContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Profile, restore and settings against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Looked up again before each test, so every helper works on the application of the current
     * test.
     */
    private Application app;
    /**
     * The device id under which the app talks to the backend; mine() uses it to keep only this
     * test's requests in the shared request log.
     */
    private String uid;

    @BeforeClass
    public static void backend() {
        // Started once for the whole class, so the backend's request log holds entries from
        // earlier tests as well, which is why counts always go through mine().
        StubBackend.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Read before any screen is built, so it matches the uid the app puts in its own requests.
        uid = SharedData.getUUID(app);
        // Granted up front, so code that checks the fine-location permission finds it already
        // granted.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void network() {
        // Removes by class, so every Fault added during the test goes at once, whichever paths
        // they matched; tests also call this directly to bring the network back before a later
        // step.
        Fault.loopj().removeRequestInterceptorByClass(Fault.class);
        Fault.loopj().removeResponseInterceptorByClass(Fault.class);
    }

    // ---- helpers ----

    /**
     * A fault on the app's loopj client (HttpUtils) for requests whose URL holds path: with no
     * body, the request is lost as on a dropped network (no answer at all); with a body, the
     * backend's answer is replaced by it.
     */
    static class Fault implements HttpRequestInterceptor, HttpResponseInterceptor {
        /**
         * Counts requests thrown away by the request side; it is static and never reset, so a test
         * reads it before adding a Fault and waits for it to grow past that value.
         */
        static volatile int dropped;
        private final String path;
        private final String body;

        private Fault(String path, String body) {
            this.path = path;
            this.body = body;
        }

        static AbstractHttpClient loopj() {
            // Reads the private static field named client of HttpUtils, so the interceptors land
            // on the very client the app sends with, not on a copy.
            AsyncHttpClient client = ReflectionHelpers.getStaticField(HttpUtils.class, "client");
            return (AbstractHttpClient) client.getHttpClient();
        }

        static void add(String path, String body) {
            Fault fault = new Fault(path, body);
            // The same object is registered on both sides; only one side acts, chosen by whether
            // body is null.
            loopj().addRequestInterceptor(fault);
            loopj().addResponseInterceptor(fault);
        }

        @Override
        public void process(HttpRequest request, HttpContext context) throws IOException {
            // A plain substring match on the request URI, so a path also matches longer paths and
            // any query that contains it.
            if (body == null && request.getRequestLine().getUri().contains(path)) {
                dropped++;
                // Thrown before the request leaves, so the backend never sees it and records
                // nothing; dropped is counted first so a waiting test sees the attempt.
                throw new InterruptedIOException("no network");
            }
        }

        @Override
        public void process(HttpResponse response, HttpContext context) throws IOException {
            // The response carries no URI of its own, so the request is taken from the execution
            // context to decide whether this response belongs to the matched path.
            HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            if (body != null && request.getRequestLine().getUri().contains(path)) {
                // the backend's own answer is read off first, so its connection stays usable
                EntityUtils.consume(response.getEntity());
                // The status line stays as the backend sent it; only the body changes, so a test
                // can force an error answer such as a status field of 500 inside a 200 response.
                response.setEntity(new StringEntity(body, "UTF-8"));
            }
        }
    }

    /** Lets the main looper run for a second, for callbacks already on their way. */
    private static void settle() {
        // Wall-clock deadline: idleUntil keeps running the main looper until the condition turns
        // true, about one second after this line.
        final long end = System.currentTimeMillis() + 1000;
        StubBackend.idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** Stores answers for this uid at the backend, as an earlier visit of the profile screen would. */
    private void answered(String contents) throws Exception {
        // Sent with HttpURLConnection instead of the app's loopj client, so no Fault can touch it;
        // it still counts as this uid's update-profiles request, which is why a later test waits
        // for a count of 2.
        HttpURLConnection c = (HttpURLConnection) new URL("https://backend.example/api/shop/update-profiles").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Only contents is URL-encoded; the uid goes in raw, so it must hold no characters that
        // need encoding.
        c.getOutputStream().write(("key=API_KEY&msid=1&uid=" + uid + "&contents=" + URLEncoder.encode(contents, "UTF-8")).getBytes("UTF-8"));
        // Fails the test right away if the backend refuses the stored answers, before any screen
        // is built on top of them.
        assertEquals(200, c.getResponseCode());
    }

    /** This test's requests to a path. */
    private int sent(String path) {
        // Counts only requests with this uid and exactly this path, so another test's requests or
        // a longer path never raise the number.
        return mine(path).size();
    }

    private List<String> mine(String path) {
        // Each log line is space-separated, with the path as its second field and the parameters
        // as its third, as the splits here and in the first test rely on.
        List<String> all = StubBackend.requests(path);
        // For example, with uid X a line holding POST, then /api/user/regist, then uid=X among its
        // parameters is kept, while the same line for /api/user/regist2 or for another uid is
        // removed.
        all.removeIf(l -> !l.contains("uid=" + uid) || !l.split(" ")[1].equals(path));
        return all;
    }

    private String lastSent(String path) {
        List<String> l = mine(path);
        // Throws if this test sent nothing to the path, which fails the test there and then rather
        // than in a later string check.
        return l.get(l.size() - 1);
    }

    private static void idle() {
        // Runs only what is already queued on the main looper; work that is still waiting on the
        // network needs idleUntil instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until an activity of the given class has been started and returns its intent, or null
     * when idleUntil gives up without one.
     */
    private Intent nextStarted(final Class<?> cls) {
        final Intent[] found = new Intent[1];
        StubBackend.idleUntil(() -> {
            // Every intent taken here is consumed, including ones for other classes, so a later
            // call can no longer see intents skipped on the way.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String toast() {
        // Idles first, so a toast posted by a callback already on the looper is shown before it is
        // read.
        idle();
        // String.valueOf turns a missing toast into the text null, so assertEquals reports a
        // mismatch instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** ProfileActivity with its form built from getprofileitems. */
    private ProfileActivity profile() {
        // The three extras are the label texts for name, kana and birthday that the activity would
        // otherwise get from its caller.
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("name", "お名前").putExtra("kana", "フリガナ").putExtra("birthday", "お誕生日")).setup().get();
        // Five rows, one for each question type the backend offers; the form is only usable once
        // getprofileitems has been answered and the list laid out.
        assertTrue(StubBackend.idleUntil(() -> a.findViewById(R.id.profileQuestionList) != null
                && ((ListView) a.findViewById(R.id.profileQuestionList)).getChildCount() == 5));
        return a;
    }

    /** The question row of an item id. */
    private static View row(View root, String itemId) {
        ListView list = root.findViewById(R.id.profileQuestionList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            // Rows are matched by the text of their item_id view, not by list position, so a
            // change in the order of the backend's items does not break the lookup.
            if (((TextView) r.findViewById(R.id.item_id)).getText().toString().equals(itemId)) {
                return r;
            }
        }
        // A missing row fails the test with the item id named in the message.
        throw new AssertionError("no row " + itemId);
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    private static void click(View root, int id) {
        // The click runs synchronously; the idle afterwards runs whatever it posted, such as a
        // dialog or a toast.
        root.findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialogOf(FragmentActivity a, Class<?> cls) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                // The cast assumes the fragment's dialog is an AlertDialog; returns null when no
                // fragment of that class is attached.
                return (AlertDialog) ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    private WebFragment webFragment() {
        // The ACTION_RESTORE extra makes MainActivity show the web page whose links the
        // WebFragment tests follow.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("ACTION", "ACTION_RESTORE")).setup().get();
        // The fragment is looked up in the activity's content container, where MainActivity places
        // it.
        return (WebFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static boolean follow(WebFragment f, String url) {
        WebView view = f.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Calls the WebViewClient directly, as the WebView would for a link on the page; the
        // result says whether the app took the URL over instead of loading it.
        boolean handled = client.shouldOverrideUrlLoading(view, url);
        idle();
        return handled;
    }

    private DataRestoreDialogFragment restoreDialog() {
        WebFragment f = webFragment();
        // The restore link must be handled by the app, which then shows the dialog under the tag
        // dialog.
        assertTrue(follow(f, "restore:"));
        return (DataRestoreDialogFragment) f.getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private AccountDialogFragment accountDialog(String shopId, int rows) {
        // A bare FragmentActivity hosts the dialog, so the dialog is tested without any of the
        // app's own activities.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AccountDialogFragment d = new AccountDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("shopId", shopId);
        args.putString("name", "お名前");
        args.putString("kana", "フリガナ");
        args.putString("birthday", "お誕生日");
        d.setArguments(args);
        d.show(host.getSupportFragmentManager(), "account");
        // Copied into a final local so the lambda below can read it.
        final int n = rows;
        // Three conditions must hold together: the dialog exists, its list shows the expected
        // number of rows, and exactly one getprofileitems request from this uid was sent; for an
        // unknown shop the rows expected are 0.
        assertTrue(StubBackend.idleUntil(() -> d.getDialog() != null
                && ((ListView) d.getDialog().findViewById(R.id.profileQuestionList)).getChildCount() == n
                && sent("/api/shop/getprofileitems") == 1));
        return d;
    }

    // ---- first start: profile form ----

    @Test
    public void firstStartBuildsTheFormRegistersAndOpensTheMenu() {
        ProfileActivity a = profile();
        // The third field of the log line holds the parameters; msid=1 must be the first of them.
        assertEquals("msid=1", lastSent("/api/shop/getprofileitems").split(" ")[2].split("&")[0]);
        // the five question types
        assertTrue(row(a.findViewById(android.R.id.content), "201").findViewById(R.id.profileQuestionFreeWord) != null);
        View root = a.findViewById(android.R.id.content);
        Spinner select = row(root, "202").findViewById(R.id.profileQuestionSelectSpinner);
        // Four entries in the select spinner; the assertion below pins the text at position 1.
        assertEquals(4, select.getAdapter().getCount());
        assertEquals("会社員", select.getAdapter().getItem(1).toString());
        MultiSpinner multi = row(root, "203").findViewById(R.id.profileQuestionMultiSelectListView);
        assertTrue(row(root, "204").findViewById(R.id.profileQuestionNumber) != null);
        assertEquals("true", ((TextView) row(root, "205").findViewById(R.id.dayFlg)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.restore_button).getVisibility());
        click(root, R.id.restore_button);
        // On a first start the restore button is shown and opens MainActivity in restore mode,
        // before the form itself is filled in.
        assertEquals("ACTION_RESTORE", nextStarted(MainActivity.class).getStringExtra("ACTION"));

        type(root, R.id.name, "山田花子");
        type(root, R.id.kana, "ヤマダハナコ");
        type(row(root, "201"), R.id.profileQuestionFreeWord, "友人の紹介");
        // Spinner position 2 is sent as value 2, as the update check below expects.
        select.setSelection(2);
        idle();
        multi.performClick();
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Positions 0 and 2 of the choice list are ticked; they are sent as the one-based values 1
        // and 3.
        choices.getListView().performItemClick(null, 0, 0);
        choices.getListView().performItemClick(null, 2, 2);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ランチ, デザート", multi.getSelectedItem().toString());
        type(row(root, "204"), R.id.profileQuestionNumber, "4");
        ((DatePicker) row(root, "205").findViewById(R.id.datePicker)).updateDate(2010, 5, 1);
        ((DatePicker) root.findViewById(R.id.birthdate_datePicker)).updateDate(1985, 2, 4);
        ((Spinner) root.findViewById(R.id.gender_spinner)).setSelection(1);
        click(root, R.id.create_button);

        // Waiting for the menu activity also waits for the registration and the profile update to
        // finish.
        Intent next = nextStarted(MenuActivity.class);
        assertNotNull(next);
        assertEquals(1, sent("/api/user/regist"));
        String update = lastSent("/api/shop/update-profiles");
        assertTrue(update, update.contains("{\"item_id\":\"201\",\"value\":[\"友人の紹介\"]}"));
        assertTrue(update, update.contains("{\"item_id\":\"202\",\"value\":[\"2\"]}"));
        assertTrue(update, update.contains("{\"item_id\":\"203\",\"value\":[1,3]}"));
        assertTrue(update, update.contains("{\"item_id\":\"204\",\"value\":[\"4\"]}"));
        assertTrue(update, update.contains("{\"item_id\":\"205\",\"value\":[\"20100601\"]}"));
        assertEquals("山田花子", SharedData.getName(app));
        assertEquals("ヤマダハナコ", SharedData.getKana(app));
        assertEquals("1985-03-04", SharedData.getBirthDay(app));
        assertEquals("2", SharedData.getGender(app));
        // After registering, the start-up flag is cleared, so later runs of the app go into edit
        // mode rather than first start.
        assertFalse(SharedData.isStartUp(app));
        assertEquals("1", SharedData.getInitialActivation(app));
        // /api/topmenu answered: the talk shop came from it
        assertEquals("1", SharedData.getTalkShopId(app));
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedProfileRequestsLeaveTheFormUsable() {
        // the items are lost on the way: the loading dialog goes away
        Fault.add("/api/shop/getprofileitems", null);
        // Built without extras, since this part only watches the loading dialog.
        Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)).setup();
        assertTrue(StubBackend.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Brings the network back before profile() builds a second activity that needs the items.
        network();

        // the registration or the update lost, or the update refused: OK can be pressed again
        ProfileActivity a = profile();
        View root = a.findViewById(android.R.id.content);
        View ok = root.findViewById(R.id.create_button);
        type(root, R.id.name, "山田花子");
        type(root, R.id.kana, "ヤマダハナコ");
        type(row(root, "201"), R.id.profileQuestionFreeWord, "友人の紹介");
        // Three failures in turn: the registration dropped, the update dropped, and the update
        // answered with a status of 500 in its body.
        String[][] faults = {{"/api/user/regist", null}, {"/api/shop/update-profiles", null},
                {"/api/shop/update-profiles", "{\"status\":\"500\"}"}};
        for (String[] fault : faults) {
            Fault.add(fault[0], fault[1]);
            click(root, R.id.create_button);
            // After each failure the OK button must come back enabled; the message names the Fault
            // that was active when it does not.
            assertTrue(fault[0] + " " + fault[1], StubBackend.idleUntil(ok::isEnabled));
            // Cleared before the next case, so only one Fault is active at a time.
            network();
        }
        // None of the three failures may close the form.
        assertFalse(a.isFinishing());
    }

    @Test
    public void introducedUserGoesToTheBenefit() {
        // the launch stored an introduce type 2 (stamp benefit)
        SharedData.setIntroduceType(app, "2");
        ProfileActivity a = profile();
        View root = a.findViewById(android.R.id.content);
        type(row(root, "201"), R.id.profileQuestionFreeWord, "チラシ");
        click(root, R.id.create_button);
        Intent next = nextStarted(MainActivity.class);
        assertNotNull(next);
        // With introduce type 2 the app opens MainActivity for the stamp benefit instead of going
        // to the menu.
        assertEquals("ACTION_STAMP", next.getStringExtra("ACTION"));
    }

    @Test
    public void katakanaAndRequiredAnswersAreChecked() {
        ProfileActivity a = profile();
        View root = a.findViewById(android.R.id.content);
        // Hiragana in the kana field is refused before any request is made.
        type(root, R.id.kana, "やまだ");
        click(root, R.id.create_button);
        // The katakana check is answered with a toast, not a dialog, and the button stays enabled.
        assertEquals("フリガナにはカタカナを入力してください", toast());
        assertTrue(root.findViewById(R.id.create_button).isEnabled());

        type(root, R.id.kana, "ヤマダ");
        click(root, R.id.create_button);
        // With the kana in katakana but answer 201 left empty, the required-answer check shows its
        // message in a ProfileRegistFragment dialog.
        AlertDialog alert = dialogOf(a, ProfileRegistFragment.class);
        assertNotNull(alert);
        assertEquals("ご来店のきっかけを入力してください。\n", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(root.findViewById(R.id.create_button).isEnabled());
        // Neither check lets a registration request through.
        assertEquals(0, sent("/api/user/regist"));
    }

    // ---- profile edit ----

    @Test
    public void profileLinkOpensTheEditScreenWhichConfirmsBeforeSaving() {
        // With the start-up flag cleared, the form opens as the edit screen instead of first
        // registration.
        SharedData.setStartUp(app, false);
        SharedData.setName(app, "元の名前");
        WebFragment f = webFragment();
        // The profile link first fetches the item names, then starts ProfileActivity with them as
        // extras.
        assertTrue(follow(f, "profile:"));
        Intent intent = nextStarted(ProfileActivity.class);
        assertNotNull(intent);
        assertEquals(1, sent("/api/shop/getprofileitemname"));
        assertEquals("フリガナ", intent.getStringExtra("kana"));

        // Built from the intent the link produced, so the labels come from the backend's answer.
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertTrue(StubBackend.idleUntil(() -> a.findViewById(R.id.profileQuestionList) != null
                && ((ListView) a.findViewById(R.id.profileQuestionList)).getChildCount() == 5));
        View root = a.findViewById(android.R.id.content);
        // the labels carry the names the backend gave
        assertEquals("お名前", ((TextView) root.findViewById(R.id.label_name)).getText().toString());
        assertEquals("フリガナ", ((TextView) root.findViewById(R.id.label_kana)).getText().toString());
        assertEquals("生年月日", ((TextView) root.findViewById(R.id.label_birthday)).getText().toString());
        // Edit mode shows the restore-info section, which opens MainActivity with
        // ACTION_RESTORE_INFO.
        assertEquals(View.VISIBLE, root.findViewById(R.id.restore_info).getVisibility());
        click(root, R.id.restore_info_button);
        assertEquals("ACTION_RESTORE_INFO", nextStarted(MainActivity.class).getStringExtra("ACTION"));
        type(root, R.id.name, "新しい名前");
        type(row(root, "201"), R.id.profileQuestionFreeWord, "ウェブ");

        // cancel keeps the stored values
        click(root, R.id.create_button);
        AlertDialog confirm = dialogOf(a, ProfileRegistFragment.class);
        assertEquals(app.getString(R.string.msg_confirm), shadowOf(confirm).getMessage().toString());
        // Cancelling the confirmation must re-enable the button and leave the stored name
        // unchanged.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(root.findViewById(R.id.create_button).isEnabled());
        assertEquals("元の名前", SharedData.getName(app));

        // OK saves
        click(root, R.id.create_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving happens only after the backend answers, so the test waits for the stored name to
        // change.
        assertTrue(StubBackend.idleUntil(() -> SharedData.getName(app).equals("新しい名前")));
        assertEquals(1, sent("/api/shop/update-profiles"));
        // A successful save closes the edit screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void editScreenKeepsChoicesWhenRowsAreBuiltAgain() throws Exception {
        // Stores answers for item 201, for 202 with value 1, and for 203 with value 2 before the
        // screen opens, so the form starts filled with them.
        answered("[{\"item_id\":\"201\",\"value\":[\"看板\"]},{\"item_id\":\"202\",\"value\":[\"1\"]},"
                + "{\"item_id\":\"203\",\"value\":[2]}]");
        SharedData.setStartUp(app, false);
        ProfileActivity a = profile();
        View root = a.findViewById(android.R.id.content);
        ListView list = root.findViewById(R.id.profileQuestionList);
        Spinner select = row(root, "202").findViewById(R.id.profileQuestionSelectSpinner);
        // The stored value 1 selects spinner position 1.
        assertEquals(1, select.getSelectedItemPosition());
        select.setSelection(3);
        idle();
        MultiSpinner multi = row(root, "203").findViewById(R.id.profileQuestionMultiSelectListView);
        multi.performClick();
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Ticks position 2 in addition to the stored answer; the update below expects the values 2
        // and 3.
        choices.getListView().performItemClick(null, 2, 2);
        choices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // each row is built again, as the list does when it comes back into view
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView forces a fresh row, so the choices must come from the state the
            // adapter keeps, not from the old views.
            list.getAdapter().getView(i, null, list);
        }
        click(root, R.id.create_button);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the answers stored above were the first update
        assertTrue(StubBackend.idleUntil(() -> sent("/api/shop/update-profiles") == 2));
        String update = lastSent("/api/shop/update-profiles");
        // Position 3 chosen after loading must win over the stored value 1 even after the rows are
        // rebuilt.
        assertTrue(update, update.contains("{\"item_id\":\"202\",\"value\":[\"3\"]}"));
        assertTrue(update, update.contains("{\"item_id\":\"203\",\"value\":[2,3]}"));
    }

    // ---- account dialog ----

    @Test
    public void accountDialogChecksThenRegistersAndStores() {
        // Shop 1 offers all five question rows.
        AccountDialogFragment d = accountDialog("1", 5);
        Dialog dialog = d.getDialog();
        View ok = dialog.findViewById(R.id.create_button);

        ok.performClick();
        // The terms checkbox is checked first: with it unticked, nothing else is looked at.
        assertEquals(app.getString(R.string.msg_check_error), toast());

        ((CheckBox) dialog.findViewById(R.id.confirm_terms_checkBox)).setChecked(true);
        type(dialog.getWindow().getDecorView(), R.id.kana, "やまだ");
        ok.performClick();
        // Next comes the katakana check on the kana.
        assertEquals("フリガナにはカタカナを入力してください", toast());

        type(dialog.getWindow().getDecorView(), R.id.kana, "ヤマダ");
        ok.performClick();
        // Then the required answer to 201; in this dialog every check reports through a toast.
        assertEquals("ご来店のきっかけを入力してください。\n", toast());
        assertTrue(ok.isEnabled());
        // No check lets a registration request through, and OK stays enabled after each refusal.
        assertEquals(0, sent("/api/user/regist"));

        type(dialog.getWindow().getDecorView(), R.id.name, "山田");
        type(row(dialog.getWindow().getDecorView(), "201"), R.id.profileQuestionFreeWord, "看板");
        ok.performClick();
        // On success the dialog removes itself; waiting for that also waits for both requests.
        assertTrue(StubBackend.idleUntil(() -> !d.isAdded()));
        assertEquals(1, sent("/api/user/regist"));
        assertTrue(lastSent("/api/shop/update-profiles").contains("{\"item_id\":\"201\",\"value\":[\"看板\"]}"));
        assertEquals("山田", SharedData.getName(app));
        assertEquals("ヤマダ", SharedData.getKana(app));
        assertEquals(app.getString(R.string.msg_regist_complete), toast());
    }

    @Test
    public void failedUpdateKeepsTheDialogAndStoresNothing() {
        // a shop the backend does not know: update-profiles answers status 404
        AccountDialogFragment d = accountDialog("999", 0);
        Dialog dialog = d.getDialog();
        ((CheckBox) dialog.findViewById(R.id.confirm_terms_checkBox)).setChecked(true);
        type(dialog.getWindow().getDecorView(), R.id.name, "山田");
        type(dialog.getWindow().getDecorView(), R.id.kana, "ヤマダ");
        dialog.findViewById(R.id.create_button).performClick();
        // Waits for the exact failure toast, since an earlier toast could otherwise satisfy a
        // plain non-null check.
        assertTrue(StubBackend.idleUntil(() -> "更新に失敗".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        assertTrue(d.isAdded());
        assertTrue(dialog.findViewById(R.id.create_button).isEnabled());
        // Nothing is stored when the update fails, so the name stays as it was before the test.
        assertEquals("", SharedData.getName(app));
    }

    @Test
    public void accountDialogOutlivesRequestsLostWithoutAnAnswer() {
        // the questions are lost on the way
        int dropped = Fault.dropped;
        Fault.add("/api/shop/getprofileitems", null);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AccountDialogFragment d = new AccountDialogFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("shopId", "1");
        d.setArguments(args);
        // Shown without the accountDialog helper, whose wait for rows and for one sent request
        // could not succeed while the request is dropped.
        d.show(host.getSupportFragmentManager(), "account");
        assertTrue(StubBackend.idleUntil(() -> Fault.dropped > dropped));
        // Lets callbacks of the lost request run out before the network comes back, so they cannot
        // interfere with the next step.
        settle();
        network();

        // so is the registration: OK can be pressed again
        Dialog dialog = d.getDialog();
        View ok = dialog.findViewById(R.id.create_button);
        ((CheckBox) dialog.findViewById(R.id.confirm_terms_checkBox)).setChecked(true);
        type(dialog.getWindow().getDecorView(), R.id.name, "山田");
        type(dialog.getWindow().getDecorView(), R.id.kana, "ヤマダ");
        Fault.add("/api/user/regist", null);
        ok.performClick();
        // A dropped registration must hand OK back to the user, and the dialog must stay open.
        assertTrue(StubBackend.idleUntil(ok::isEnabled));
        assertTrue(d.isAdded());
    }

    // ---- data restore ----

    @Test
    public void restoreCodeStoresTheReturnedProfile() {
        DataRestoreDialogFragment d = restoreDialog();
        Dialog dialog = d.getDialog();
        // The backend knows this code and answers with a stored profile.
        type(dialog.getWindow().getDecorView(), R.id.code_editText, "RESTORE1");
        click(dialog.getWindow().getDecorView(), R.id.restore_button);
        // The dialog closes itself only after the profile has been stored.
        assertTrue(StubBackend.idleUntil(() -> !d.isAdded()));
        assertEquals("山田太郎", SharedData.getName(app));
        assertEquals("09000000001", SharedData.getTel(app));
        assertEquals("1990-05-01", SharedData.getBirthDay(app));
        assertEquals("1", SharedData.getGender(app));

        // forget mode sends the reset request and returns to restore mode
        DataRestoreDialogFragment d2 = restoreDialog();
        final View root = d2.getDialog().getWindow().getDecorView();
        // Switches the dialog to forget mode, which swaps the two buttons.
        click(root, R.id.forget_text);
        assertEquals(View.VISIBLE, root.findViewById(R.id.restore_button2).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.restore_button).getVisibility());
        type(root, R.id.code_editText, "100001");
        click(root, R.id.restore_button2);
        // The dialog returns to restore mode once the reset request is answered.
        assertTrue(StubBackend.idleUntil(() -> root.findViewById(R.id.restore_button).getVisibility() == View.VISIBLE));
        assertEquals(app.getString(R.string.msg_forget_mail_send), toast());
        // The code typed in forget mode is sent as exchange_code.
        assertTrue(lastSent("/api/user/password-reset").contains("exchange_code=100001"));
    }

    @Test
    public void wrongAndEmptyRestoreCodesAreRefused() {
        DataRestoreDialogFragment d = restoreDialog();
        View root = d.getDialog().getWindow().getDecorView();
        // With an empty code the input error is shown and nothing is sent.
        click(root, R.id.restore_button);
        assertEquals(app.getString(R.string.msg_input_error), toast());
        assertEquals(0, sent("/api/user/logincode"));

        // Cleared so the wait below sees only the toast that follows the wrong code.
        ShadowToast.reset();
        type(root, R.id.code_editText, "WRONG1");
        click(root, R.id.restore_button);
        assertTrue(StubBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(app.getString(R.string.msg_input_error), toast());
        // A wrong code does reach the backend once, but the dialog stays open and nothing is
        // stored.
        assertEquals(1, sent("/api/user/logincode"));
        assertTrue(d.isAdded());
        assertEquals("", SharedData.getName(app));
    }

    // ---- WebFragment page actions ----

    @Test
    public void webFragmentPageActions() {
        WebFragment f = webFragment();
        FragmentActivity a = f.getActivity();
        // Clears the activities started while building the screen, so later reads see only those
        // the links start.
        shadowOf(app).clearNextStartedActivities();

        // restore-do: checks its fields, then logs in with the code
        assertTrue(follow(f, "restore-do://?user_id=&code=&agree=false"));
        // All three field errors are joined into one toast, one per line, in this order.
        assertEquals("会員IDを入力してください。\nPINを入力してください。\n利用規約に同意するにチェックを入れてください。", toast());
        assertTrue(follow(f, "restore-do://?user_id=100001&code=RESTORE1&agree=true"));
        assertNotNull(nextStarted(MenuActivity.class));
        assertEquals("アカウントを復元しました。", toast());
        // A successful restore clears the start-up flag and opens the menu.
        assertFalse(SharedData.isStartUp(app));

        // favoriteadd: confirms, posts and reloads
        assertTrue(follow(f, "favoriteadd://?shop_id=3&act=0"));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The favourite request goes out only after the confirmation is accepted; act=0 is sent as
        // act=add.
        assertTrue(StubBackend.idleUntil(() -> sent("/api/favorite") == 1));
        String fav = lastSent("/api/favorite");
        assertTrue(fav, fav.contains("sid=3") && fav.contains("act=add"));

        // setting: notification, location, SNS
        ShadowToast.reset();
        // The notification setting is stored locally at once and sent as pf=0; the toast comes
        // after the backend answers.
        assertTrue(follow(f, "setting://?key=notification&value=0"));
        assertFalse(SharedData.getPush(app));
        assertTrue(StubBackend.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(lastSent("/api/user/setting").contains("pf=0"));
        assertEquals(app.getString(R.string.msg_regist_complete), toast());
        assertTrue(follow(f, "setting://?key=location&value=1"));
        assertTrue(SharedData.getLocation(app));
        assertTrue(follow(f, "setting://?key=twitter&value=1"));
        // The share link opens a view intent for posting text; it is read straight from the queue
        // because it is started synchronously.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        assertTrue(share.getDataString().startsWith("https://twitter.com/intent/tweet?text="));

        // handover:, rule:, mailto:, branchshop:, shoppage:, copy
        assertTrue(follow(f, "handover:"));
        // The handover link loads the handover page in place, with this uid and shop id 1 in its
        // query.
        assertEquals("https://app-host.example/sp/setting/handover?uid=" + uid + "&sid=1", shadowOf(f.getWebView()).getLastLoadedUrl());
        assertTrue(follow(f, "rule:"));
        boolean rule = false;
        for (Fragment x : a.getSupportFragmentManager().getFragments()) {
            // The rule dialog may sit among other fragments, so every fragment is checked.
            rule |= x instanceof RuleDialogFragment;
        }
        assertTrue(rule);
        assertTrue(follow(f, "mailto:info@mail.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(follow(f, "branchshop://?shop_id=3"));
        // The branch-shop link starts an activity for a result, carrying the shop id.
        assertEquals("3", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("shop_id"));
        assertTrue(follow(f, "shoppage://?shop_id=7"));
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("7", shop.getStringExtra("shop_id"));
        // The copy link puts the value of code on the clipboard.
        assertTrue(follow(f, "uplink-browser://copy?code=ABC123"));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clip.getText().toString());

        // the use-setting page is remembered and loaded in place
        String use = "https://app-host.example/sp/setting/use-setting?sid=1";
        assertTrue(follow(f, use));
        // The use-setting page is remembered in SharedData and loaded in the same WebView.
        assertTrue(SharedData.isUseSetting(app));
        assertEquals(use, shadowOf(f.getWebView()).getLastLoadedUrl());

        // restore-cancel: with no history closes the screen
        assertTrue(follow(f, "restore-cancel:"));
        // With no page history to go back to, restore-cancel closes the activity.
        assertTrue(a.isFinishing());
    }
}
