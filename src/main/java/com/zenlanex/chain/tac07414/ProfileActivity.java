/*
 * Shows a profile form whose fields and extra questions come from a server, checks the input and
 * registers it. onCreate fetches the profile items, and its success callback hands the JSON to
 * settingColumns. settingColumns builds the screen, fills name, kana, birthday and gender, and
 * loads each question into a list adapter. The OK button reads the form into shared fields; at
 * start-up it calls onOk at once, and otherwise it shows a confirmation dialog first. onOk posts
 * the basic registration, its success calls profileRegist to post the answers, and a body status
 * of 200 there leads to result, which saves locally and, at start-up, fetches the top menu to
 * choose the next screen. okBtn stays disabled while a submission is pending; the validation exits
 * and the failure callbacks re-enable it.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.zenlanex.chain.tac07414.fragment.RuleDialogFragment;
import com.zenlanex.chain.tac07414.item.ProgressDialogEx;
import com.zenlanex.chain.tac07414.util.HttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザプロフィール編集画面
 */
public class ProfileActivity extends ActionBarActivity {
    /**
     * Form keys for the optional fields that onOk posts; onOk leaves out any field whose value is
     * still null.
     */
    private static final String PARAM_NAME = "name";
    private static final String PARAM_KANA = "kana";
    private static final String PARAM_TEL = "tel";
    private static final String PARAM_BIRTHDAY = "birthday";
    private static final String PARAM_GENDER = "gender";
    /**
     * Birthday as yyyy-MM-dd. settingColumns fills it from the server's eight-digit value, each OK
     * tap overwrites it from the picker, and onOk and profileRegist post it.
     */
    private String birthday = null;
    /**
     * After an OK tap this holds '1' or '2' (spinner position 0 gives '1', any other position
     * gives '2'). Before that it holds the server's raw gender_value, which settingColumns maps
     * back to a spinner position.
     */
    private String genderIndex = null;
    /**
     * name, kana and tel are first filled from the server or from SharedData. An OK tap replaces
     * them with trimmed field text, and result later stores them.
     */
    private String name = null;
    private String kana = null;
    private String tel = null;
    private Spinner gender = null;
    private TextView nameText = null;
    private TextView kanaText = null;
    private TextView telText = null;
    private TextView checkBox_text = null;
    private WebView webview = null;
    private Button return_button = null;
    private LinearLayout restore_info_button = null;
    private LinearLayout restore_info = null;
    private TextView account_id = null;
    private TextView birthday_text = null;
    private TextView label_name = null;
    private TextView label_kana = null;
    private TextView label_birthday = null;
    private DatePicker birthday_picker = null;
    private LinearLayout gender_layout = null;
    private LinearLayout birthday_layout = null;
    private LinearLayout columns = null;
    private LinearLayout rule_layout = null;
    private LinearLayout footer = null;
    private ListView profileQuestionList;
    private Button cancelBtn = null;
    private TextView birthdayRequiredText = null;
    private TextView genderRequiredText = null;
    private Button okBtn = null;
    private LinearLayout restore_button = null;
    /**
     * Question objects taken from the items array of the profile-items response. onCreate creates
     * the list before sending the request, so settingColumns can append to it in the callback.
     */
    private ArrayList<JSONObject> questions;
    /**
     * Created empty in settingColumns. Before that, displayQeustion and the OK checks would have
     * no adapter to use.
     */
    private ProfileQuestionsAdapter profileQuestionAdapter;
    private String shopId = null;
    private boolean stamp_flg = false;
    private LinearLayout updateColumn;
    /**
     * Set to false in settingColumns when the server hides the field. The kana check on OK runs
     * only when both isDispKana and profileNameKanaDisplay are true.
     */
    private boolean isDispName = true;
    private boolean isDispKana = true;
    private boolean profileNameKanaDisplay;
    /**
     * Refreshed from the adapter before each read. It maps a question's item_id to an ArrayList of
     * the chosen ids.
     */
    private HashMap multiSelectedIdsHashMap = new HashMap();
    /**
     * Refreshed from the adapter before each read. It maps a question's item_id to the single
     * chosen id; a question with no choice has no entry.
     */
    private HashMap selectedIdHashMap = new HashMap();
    /**
     * Progress dialog shown while the profile items load; one of the three request callbacks
     * dismisses it.
     */
    private ProgressDialogEx loading = null;

    /**
     * Request code sent with the fine-location permission request in onCreate.
     */
    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*
         *位置情報許可確認
         */
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Asks for fine location only when it is not yet granted. The request runs alongside
            // loading the profile items, which does not wait for the user's answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

            /*
             *URL情報
             * Path URL => /api/shop/getprofileitems?msid={msid}&key={key}&uid={uid}
             * Method   => Get
             */

        if  (SharedData.isStartUp(this)) {
            //タイトル

            setTitle(R.string.user_new_profile);
            // At start-up the screen is a first-time registration: it uses the new-profile title
            // and hides the home icon. Together with back(), this leaves no back navigation.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
        } else {
            // When editing, the up arrow is shown with a custom logo. The null check covers an
            // activity that has no action bar.
            setTitle(R.string.user_profile);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setLogo(R.drawable.arrow_header);
            }
        }

        // The user cannot cancel the dialog, so it covers the screen until a callback below
        // dismisses it.
        loading = new ProgressDialogEx(this);
        loading.setCancelable(false);
        loading.show();

        // %1$s, %2$s and %3$s take the shop id, the API key and the device UUID, in that order.
        String path = String.format("/api/shop/getprofileitems?msid=%1$s&key=%2$s&uid=%3$s",
                getString(R.string.shop_main_id),
                getString(R.string.api_key),
                SharedData.getUUID(getApplicationContext()));

        questions = new ArrayList<JSONObject>();

        // The 60,000 ms timeout is set before the request is sent, so it applies to this call.
        HttpUtils.setTimeout(60 * 1000);   // タイムアウト時間をここで設定します
        HttpUtils.get("https://backend.example" + path, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // setContentView is called inside settingColumns, so the form appears only after a
                // successful response, and only once the dialog is gone.
                loading.dismiss();
                settingColumns(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // On failure the dialog is dismissed but settingColumns never runs, so no form is
                // built.
                loading.dismiss();
                Log.e("Api call Error!!!!!!!!!", throwable.toString());
                Log.e("Api call Error!!!!!!!!!", responseString.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                loading.dismiss();
                Log.e("JSON Api call Error!!!", throwable.toString());
                // errorResponse is null when no body came back.
                Log.e("JSON Api call Error!!!", String.valueOf(errorResponse));
            }
        });
    }

    /**
     * Parses date_str with the given pattern into a Calendar, and an unparseable string surfaces
     * as a RuntimeException. For '1990-01-01' with 'yyyy-MM-dd', the result has YEAR 1990, MONTH 0
     * and DAY_OF_MONTH 1, which is the form DatePicker.updateDate expects.
     */
    public Calendar stringToCalendar(String date_str, String format){
        // A Japan-locale medium date format is fetched only to be given a new pattern by
        // applyPattern.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern(format);

        Date date = null;
        try {
            date = sdf.parse(date_str);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // The parsed Date is at midnight of that day; the caller only needs the date fields.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Takes the month zero-based, as DatePicker returns it, so (1990, 0, 1) gives '1990-01-01'.
     * Only the date fields of the current instant are replaced, and the pattern leaves out the
     * time of day.
     */
    public String dateStringFormat(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);

        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * 同意する
     *
     */
    public void ruleOff() {
    }

    /**
     * 規約ダイアログ出力
     *
     */
    public void ruleOn() {
        // Opens the terms dialog for the shop. shopId is assigned in settingColumns, which is also
        // where checkBox_text is wired to this method, so the id is set before any tap can arrive.
        RuleDialogFragment dialog = new RuleDialogFragment();

        //シリアライズ
        Bundle bundle = new Bundle();
        bundle.putString("shopId", shopId);
        // フラグメントにデータを受け渡し
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(),"");
    }

    /**
     * 問題文の表示
     *
     */
    public void displayQeustion(JSONObject question) {
        // Appends one more question row and jumps to it. This requires settingColumns to have
        // created the adapter.
        profileQuestionAdapter.add(question);
        profileQuestionAdapter.notifyDataSetChanged();
        scroll();
    }

    /**
     * スクロール処理
     */
    private void scroll() {
        // Selecting the last index scrolls the list so the newest row is visible.
        profileQuestionList.setSelection(profileQuestionList.getCount() - 1);
    }

    /**
     *
     */
    public void result() {
        //プロフィール登録完了

        SharedData.setQuestionType(this.getApplicationContext(), SharedData.getQuetionTypeTmp(this.getApplicationContext()));

        // Runs after the update-profiles POST reports status 200. It confirms completion, then
        // stores the values submitted in this session so later screens can read them from
        // SharedData.
        Toast.makeText(this.getApplicationContext(), getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
        SharedData.setName(getApplicationContext(),this.name);
        SharedData.setKana(getApplicationContext(),this.kana);
        SharedData.setTel(getApplicationContext(),this.tel);
        SharedData.setBirthDay(getApplicationContext(),this.birthday);
        SharedData.setGender(getApplicationContext(),this.genderIndex);
        // Only a first-time registration goes on to the top menu. This check must come before
        // setStartUp(false) further down.
        if (SharedData.isStartUp(this)) {
            //キー追加
            SharedData.setInitialActivation(this, "1");
            //起動時
            String path = String.format("/api/topmenu?msid=%1$s&key=%2$s",
                    getString(R.string.shop_main_id),
                    getString(R.string.api_key));

            // If any of the three talk values is still empty, branch_shop_id=1 is added to the
            // request.
            if (SharedData.getTalkShopId(this.getApplicationContext()).isEmpty()
                    || SharedData.getTalkShopName(this.getApplicationContext()).isEmpty()
            || SharedData.getTalkMultiShopFlg(this.getApplicationContext()).isEmpty()) {
                path = path + "&branch_shop_id=1";
            }

            Log.i("get menu info", "https://backend.example"+path);
            // The request is asynchronous, so the finish() at the end of result runs before this
            // callback. The callback still starts the next screen from ProfileActivity.this.
            HttpUtils.get("https://backend.example"+path, new RequestParams(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject menuInfo) {
                    try {
                        Log.i("NINFO", menuInfo.toString());
                        // Header image, text color and header color are always overwritten from
                        // the response.
                        SharedData.setHeaderImagePath(getApplicationContext(), menuInfo.getString("top_menu_header_image_path"));
                        SharedData.setHeaderTextColor(getApplicationContext(), menuInfo.getString("top_menu_heder_text_color"));
                        SharedData.setHeaderColor(getApplicationContext(), menuInfo.getString("top_menu_header_color"));
                        //マルチフラグと branch_shop_id　セットされている場合はそちらを優先する
                        if (SharedData.getTalkMultiShopFlg(getApplicationContext()).isEmpty()) {
                            // Talk values already stored locally take priority; only the empty
                            // ones are filled from the response.
                            SharedData.setTalkMultiShopFlg(getApplicationContext(), menuInfo.getString("multi_flg"));
                        }
                        if (SharedData.getTalkShopId(getApplicationContext()).isEmpty()) {
                            SharedData.setTalkShopId(getApplicationContext(), menuInfo.getString("branch_shop_id"));
                        }
                        if (SharedData.getTalkShopName(getApplicationContext()).isEmpty()) {
                            SharedData.setTalkShopName(getApplicationContext(), menuInfo.getString("branch_shop_name"));
                        }
                        //タイムラインを表示するかどうか
                        if (menuInfo.getString("initial_type").equals("6")) {

                            //タイムラインを表示する
                        SharedData.setTalkShowTop(getApplicationContext(), "1");
                            // With initial_type '6', the talk timeline becomes the next screen and
                            // the flag to show it at the top is stored first.
                            Intent intentTalk = new Intent(ProfileActivity.this, TalkTimelineActivity.class);
                            intentTalk.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intentTalk);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                    } else {
                            //タイムラインを表示しない
                        ActivityUtils utils = new ActivityUtils();
                            // For any other initial_type, ActivityUtils.switchIntroduceBenefit
                            // chooses the next screen.
                            utils.switchIntroduceBenefit(ProfileActivity.this);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }
                    } catch (Exception e) {
                        // Any exception in the block, such as getString throwing JSONException for
                        // a missing key, falls back to the menu screen.
                        Log.i("NINFO", e.toString());
                        //エラーが発生したらメニュー画面へ
                        Intent intent = new Intent(ProfileActivity.this, MenuActivity.class);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e("Api call Error!!!!!!!!!", throwable.toString());
                    Log.e("Api call Error!!!!!!!!!", responseString.toString());
                    // Failures only show a toast; the screen has already been closed by the
                    // finish() below.
                    Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("JSON Api call Error!!!", throwable.toString());
                    Toast.makeText(getApplicationContext(), "予期せぬエラーが発生しました！", Toast.LENGTH_LONG).show();
                }
            });
        }
        // Cleared only after the isStartUp checks above, so from here on every check treats the
        // app as out of start-up mode.
        SharedData.setStartUp(this, false);

        // Closes the screen at once, whether or not the top-menu request is still running.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // During start-up no menu is inflated, so the action bar offers no navigation.
        boolean isStart = SharedData.isStartUp(this);
        if (isStart) {
            return super.onCreateOptionsMenu(menu);
        }

        try {
            // Reflection sets the private sHasPermanentMenuKey flag to isStart. isStart is always
            // false here because the start-up case returned above, so the overflow menu shows in
            // the action bar. Any failure of the reflection is printed and ignored.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, isStart);
            }
        } catch (Exception ex) {
            // Ignore
            ex.printStackTrace();
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_menu, menu);

        // ハンバーガーメニューのカスタムアクションバーレイアウト作成
        Hamburger hburger = new Hamburger(this, menu);
        // Hamburger is given the inflated menu, and the menu returned by cook() is what super
        // receives.
        return super.onCreateOptionsMenu(hburger.cook());
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // メーニューが開いたら ×ボタンに変更
        String hamburger = getString(R.string.hamburger);
        // The toggle button is found by its content description matching the hamburger string. The
        // code takes the first match, so at least one such view must exist; here it is switched to
        // the close icon.
        ViewGroup rootLayout = (ViewGroup) this.getWindow().getDecorView();
        final ArrayList<View> outViews = new ArrayList<View>();
        rootLayout.findViewsWithText(outViews, hamburger, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton hburger = (ImageButton)outViews.get(0);
        hburger.setImageDrawable(this.getResources().getDrawable(R.drawable.batsu));
        return super.onMenuOpened(featureId, menu);
    }
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        // メーニューが閉じたら　ＸボタンをもとのHamburgerに戻す
        String hamburger = getString(R.string.hamburger);
        // Same lookup as in onMenuOpened; here the hamburger icon is put back when the panel
        // closes.
        ViewGroup rootLayout = (ViewGroup) this.getWindow().getDecorView();
        final ArrayList<View> outViews = new ArrayList<View>();
        rootLayout.findViewsWithText(outViews, hamburger, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton hburger = (ImageButton)outViews.get(0);
        hburger.setImageDrawable(this.getResources().getDrawable(R.drawable.hamburger));
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, and back() decides whether anything happens.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * BACK処理
     */
    private void back() {
        // During start-up back does nothing, so a new user cannot leave the form by going back.
        boolean isStart = SharedData.isStartUp(this);
        if (isStart) {
            // 起動時は、戻る不可
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Home goes through back(), so the start-up lock also covers the up button. super still
        // runs afterwards.
        if (id == android.R.id.home) {
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Second step of registration, called from onOk's success; the regist response is only logged.
     * It packs the four fixed fields and each question row's answer into a contents array of
     * {item_id, value:[...]} objects, then posts them with the basic fields. It calls result()
     * when the response status is '200'.
     */
    private void profileRegist(JSONObject result) {
        try {
            Log.i("onSuccess", result.toString());
            // パラメータに付加する contents項目を生成
            JSONArray contents = new JSONArray();

            try {
                // The fixed fields go first, in the order gender, birthday, kana, name. Each value
                // is wrapped in a one-element array, the same shape the question answers use.
                JSONObject postGender = new JSONObject();
                postGender.put("item_id", "gender");
                JSONArray postGenderData = new JSONArray();
                postGenderData.put(genderIndex);
                postGender.put("value", postGenderData);
                contents.put(postGender);

                JSONObject postBirthday = new JSONObject();
                postBirthday.put("item_id", "birthday");
                JSONArray postBirthdayData = new JSONArray();
                postBirthdayData.put(birthday);
                postBirthday.put("value", postBirthdayData);
                contents.put(postBirthday);

                JSONObject postKana = new JSONObject();
                postKana.put("item_id", "kana");
                JSONArray postKanaData = new JSONArray();
                postKanaData.put(kana);
                postKana.put("value", postKanaData);
                contents.put(postKana);

                JSONObject postName = new JSONObject();
                postName.put("item_id", "name");
                JSONArray postNameData = new JSONArray();
                postNameData.put(name);
                postName.put("value", postNameData);
                contents.put(postName);

                // user question対応
                int count = profileQuestionList.getChildCount();
                Log.i("question count: ", String.valueOf(count));

                // Only rows currently laid out as list children are read. settingColumns sizes the
                // list to the sum of its row heights so that every row is expected to be a child.
                // Each row keeps its type, required flag and item_id as text in TextViews inside
                // the row.
                for (int i = 0; i < count; i++) {
                    View row = profileQuestionList.getChildAt(i);
                    TextView koumoku_type = (TextView) row.findViewById(R.id.koumoku_type_id);
                    TextView requireFlg = (TextView) row.findViewById(R.id.requireFlg);

                    // Errors are caught per row, so a bad row is logged and skipped while the
                    // others are still collected.
                    try {
                        // 回答保存
                        Log.i("koumoku_type_id: ", koumoku_type.getText().toString());
                        // Types are 1 free text, 2 single choice, 3 multiple choice, 4 number and
                        // 5 date; any other number adds nothing to contents.
                        switch (Integer.parseInt(koumoku_type.getText().toString())){
                            case 1:
                                //1.自由記述
                                EditText freeWorldText = (EditText) row.findViewById(R.id.profileQuestionFreeWord);
                                TextView questionTitle1 = (TextView) row.findViewById(R.id.questionTitle);
                                String item_id = ((TextView)row.findViewById(R.id.item_id)).getText().toString();
                                //新規オブジェクト作成
                                JSONObject freeWord = new JSONObject();
                                freeWord.put("item_id", item_id);

                                JSONArray freeWordValue = new JSONArray();
                                freeWordValue.put(freeWorldText.getText().toString());
                                freeWord.put("value", freeWordValue);

                                contents.put(freeWord);
                                Log.i("Question value: ", "1 free word");
                                break;
                            case 2:
                                //2.単一選択：ラジオボタン
                                TextView questionTitle2 = (TextView) row.findViewById(R.id.questionTitle);
                                String item_id2 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();

                                //新規オブジェクト作成
                                JSONObject singleSelectJson = new JSONObject();
                                singleSelectJson.put("item_id", item_id2);

                                //setting HashMap
                                JSONArray itemValue = new JSONArray();
                                // Single choice reads the adapter's map by item_id. If nothing was
                                // chosen, the lookup returns null, toString throws, and the catch
                                // below drops the row.
                                selectedIdHashMap = profileQuestionAdapter.getSelectedIdHashMap();
                                itemValue.put(selectedIdHashMap.get(item_id2).toString());
                                singleSelectJson.put("value", itemValue);
                                contents.put(singleSelectJson);
                                Log.i("Question value: ", "2 select");
                                break;
                            case 3:
                                //3.複数選択：チェックボックス
                                String item_id3 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();

                                // get selectedIdHashMap
                                multiSelectedIdsHashMap = profileQuestionAdapter.getMultiSelectedIdHashMap();
                                // A multiple-choice question with no entry in the map is still
                                // sent, with an empty value array.
                                ArrayList selectIds = (ArrayList)multiSelectedIdsHashMap.get(item_id3);

                                //新規オブジェクト作成
                                JSONObject multiSelectJson = new JSONObject();
                                multiSelectJson.put("item_id", item_id3);
                                JSONArray selectArray= new JSONArray();

                                if (selectIds != null) {
                                    for (int j = 0; j < selectIds.size(); j++) {
                                        selectArray.put(selectIds.get(j));
                                    }
                                }

                                multiSelectJson.put("value",selectArray);
                                contents.put(multiSelectJson);
                                Log.i("Question: ", "3 multi select");

                                break;
                            case 4:
                                //4.数値
                                EditText numberText = (EditText) row.findViewById(R.id.profileQuestionNumber);
                                String item_id4 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();

                                //新規オブジェクト作成
                                JSONObject number = new JSONObject();
                                number.put("item_id", item_id4);

                                JSONArray numberValue = new JSONArray();
                                // The raw text is sent, so an empty field gives an empty string
                                // rather than a missing entry.
                                numberValue.put(numberText.getText().toString());
                                number.put("value", numberValue);

                                contents.put(number);
                                Log.i("Question: ", "4 number");

                                break;
                            case 5:
                                //5.日付
                                DatePicker datePicker = (DatePicker) row.findViewById(R.id.datePicker);
                                String item_id5 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();
                                String isYearFlg = ((TextView)row.findViewById(R.id.yearFlg)).getText().toString();
                                String isMonthFlg = ((TextView)row.findViewById(R.id.monthFlg)).getText().toString();
                                String isDayFlg = ((TextView)row.findViewById(R.id.dayFlg)).getText().toString();
                                String datePickerText = "";
                                // Only the parts whose flag text is 'true' are joined, with no
                                // separators, and month and day are padded to two digits. With
                                // year and month on and the picker at 5 March 2001, getMonth() is
                                // 2, so the value is '200103'. With only the day on, it is '05'.
                                if (isYearFlg.equals("true")) {
                                    datePickerText += String.valueOf(datePicker.getYear());
                                }

                                if (isMonthFlg.equals("true")) {
                                    // Adding 1 converts the picker's zero-based month to a
                                    // calendar month.
                                    String m =  String.valueOf(datePicker.getMonth() + 1);
                                    if (m.length() == 1 ) {
                                        datePickerText += "0" + m;
                                    } else {
                                        datePickerText += m;
                                    }
                                }
                                if (isDayFlg.equals("true")) {
                                    String d =  String.valueOf(datePicker.getDayOfMonth());
                                    if (d.length() == 1) {
                                        datePickerText += "0" + d;
                                    } else {
                                        datePickerText += d;
                                    }
                                }
                                Log.i("datePicker", datePickerText );

                                //新規オブジェクト作成
                                JSONObject dateQ = new JSONObject();
                                dateQ.put("item_id", item_id5);

                                JSONArray dateValue = new JSONArray();
                                dateValue.put(datePickerText);
                                dateQ.put("value", dateValue);

                                contents.put(dateQ);
                                Log.i("Question: ", "5 date");
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("post value Error:", e.toString());
                    }
                }
            } catch (JSONException e) {
                // A JSONException here stops further answers from being added, but the request
                // below is still sent with what was built.
                Log.e("Post valuse set", e.toString());
            }
            Log.i("param 'contents'; ", contents.toString());

            // The basic fields are sent again alongside contents, which is serialized to a JSON
            // string for a single form value.
            RequestParams params = new RequestParams();
            params.add("msid", this.shopId);
            params.add("key", getString(R.string.api_key));
            params.add("uid", SharedData.getUUID(getApplicationContext()));
            params.add("name", this.name);
            params.add("kana", this.kana);
            params.add("birthday", this.birthday);
            params.add("gender", this.genderIndex);
            params.add("contents", contents.toString());
            Log.i("UPLINK API: ", "Profile Post Api Params." + params.toString());

            // Success requires both an HTTP success and a body status of '200'; only then does
            // result() save the data and close the screen.
            HttpUtils.post("https://backend.example" + "/api/shop/update-profiles",
                    params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                Log.i("onSuccess", response.get("status").toString());
                                Log.i("onSuccess", response.toString());
                                if (response.get("status").toString().equals("200")) {
                                    result();
                                } else {
                                    // On any other status, a toast reports the failure and the
                                    // button is re-enabled so the user can try again.
                                    Toast.makeText(getApplicationContext(), "更新に失敗", Toast.LENGTH_SHORT).show();
                                    okBtn.setEnabled(true);
                                    return;
                                }
                            } catch (JSONException e) {
                                Log.e("UPLINK APP: ", e.toString());
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            // errorResponse is null when no body came back.
                            Log.e("UPLINK API: ", "Image Upload Err." + errorResponse);
                            // A failed request re-enables the button for a retry.
                            okBtn.setEnabled(true);
                        }
                    });
        } catch (Exception e) {
            Log.e("UPLINK APP: ", e.toString());
        }
    }

    /**
     * Builds the form from the profile-items response. It sets the layout and binds the views,
     * then sets up the buttons for start-up or edit mode and copies the server's current values
     * into the fields. Next it wires the listeners, applies the display and required flags, and
     * loads the questions into the adapter. Last, it sizes the list to fit all rows.
     */
    private void settingColumns(JSONObject response) {

        // The layout is set only here, so every findViewById below depends on this line running
        // first.
        setContentView(R.layout.profile);
        // The adapter starts empty; questions are added near the end of this method.
        profileQuestionAdapter = new ProfileQuestionsAdapter(this, 0, new ArrayList<JSONObject>());
        //パラメータの取得
        Intent intent = getIntent();

        //パスの生成
        shopId = getString(R.string.shop_main_id);

        // The label texts come from intent extras and are null when the starting Intent did not
        // carry them.
        String nameTitle = intent.getStringExtra("name");
        String kanaTitle = intent.getStringExtra("kana");

        String birthdayTitle = intent.getStringExtra("birthday");

        //取り消しボタン
        cancelBtn = (Button) findViewById(R.id.cancel_button);
        //設定ボタン
        okBtn = (Button) findViewById(R.id.create_button);

        //既存ユーザ
        restore_button = (LinearLayout)findViewById(R.id.restore_button);
        /**
         * Variable
         */
        gender = (Spinner) findViewById(R.id.gender_spinner);
        nameText = (TextView) findViewById(R.id.name);
        kanaText = (TextView) findViewById(R.id.kana);
        telText = (TextView) findViewById(R.id.telText);
        checkBox_text = (TextView) findViewById(R.id.checkBox_text);
        webview = (WebView) findViewById(R.id.webViewkiyaku);

        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        return_button = (Button) findViewById(R.id.return_button);
        restore_info_button = (LinearLayout) findViewById(R.id.restore_info_button);
        restore_info = (LinearLayout) findViewById(R.id.restore_info);
        updateColumn = (LinearLayout) findViewById(R.id.update_colum_layout);
        birthday_picker = (DatePicker) findViewById(R.id.birthdate_datePicker);

        gender_layout = (LinearLayout) findViewById(R.id.gender_layout);
        birthday_layout = (LinearLayout) findViewById(R.id.birthday_layout);
        columns = (LinearLayout) findViewById(R.id.columns);
        rule_layout = (LinearLayout) findViewById(R.id.rule_layout);
        footer = (LinearLayout) findViewById(R.id.footer);
        label_name = (TextView) findViewById(R.id.label_name);
        account_id = (TextView) findViewById(R.id.account_id);
        label_kana = (TextView) findViewById(R.id.label_kana);
        label_birthday = (TextView) findViewById(R.id.label_birthday);
        label_name.setText(nameTitle);
        label_kana.setText(kanaTitle);
        label_birthday.setText(birthdayTitle);
        profileQuestionList = (ListView) findViewById(R.id.profileQuestionList);
        this.birthdayRequiredText = (TextView) findViewById(R.id.birthdayRequireText);
        this.genderRequiredText = (TextView) findViewById(R.id.genderRequireText);
        /**
         * ボタン初期設定
         */
        if(SharedData.isStartUp(this)) {
            // At start-up the return and cancel buttons are hidden, so the remaining ways out are
            // registering or the restore button.
            return_button.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
        }
        //最初の画面のタイトルの変更
        if (SharedData.isStartUp(this)) {
            // The same start-up check picks the OK text and which restore entry is shown:
            // restore_button for a new user, restore_info when editing.
            okBtn.setText(getString(R.string.user_regsit_button_name_default));
            restore_button.setVisibility(View.VISIBLE);
        } else {
            okBtn.setText(getString(R.string.ok));
            restore_info.setVisibility(View.VISIBLE);
        }

        Log.i("nameTitle", nameTitle);
        Log.i("kanaTitle", kanaTitle);

        try {
            // ユーザー名表示
            if (response.getBoolean("name_display_flg")) {
                String nameValue = response.getString("name_value");
                // Android's JSONObject.getString returns the text 'null' for a JSON null, so that
                // text is treated like an empty value.
                if (nameValue.equals("null") || nameValue.equals("")) {
                    this.name = "";
                } else {
                    this.name = nameValue;
                }
            }
            // カナ表示
            if (response.getBoolean("name_kana_display_flg")) {
                String kanaValue = response.getString("kana_value");
                if (kanaValue.equals("null") || kanaValue.equals("")) {
                    this.kana = "";
                } else {
                    this.kana = kanaValue;
                }
            }
            // 生年月日表示
            if (response.getBoolean("birthday_display_flg")) {
                String birthdayValue = response.getString("birthday_value");
                int dateLength = birthdayValue.length();
                // Only an eight-digit value is accepted: '19900101' becomes '1990-01-01'. Any
                // other length leaves birthday null, so the picker keeps its 1990-01-01 default.
                if (dateLength == 8) {
                    this.birthday = String.format("%1$s-%2$s-%3$s", birthdayValue.substring(0, 4), birthdayValue.substring(4, 6), birthdayValue.substring(6, dateLength));
                }
            }
            // 性別表示
            if (response.getBoolean("gender_display_flg")) {
                // The raw value is kept here and mapped to a spinner position further down.
                this.genderIndex = response.getString("gender_value");
            }
            // アカウントID
            account_id.setText(response.getString("user_id"));

        } catch (Exception e) {
                // A missing key makes a getter throw, which skips the remaining fields in this
                // block, including the account id.
                e.printStackTrace();
            Log.e("onResponse: ", e.getMessage());
        }
        // SSL errors cancel the page load; other navigation follows WebViewClient's default
        // handling.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 証明書エラー時は読み込みを中止する
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        Log.d("log", String.format("https://backend.example/sp/info/rule?sid=%1$s", shopId));
        // Loads the terms page for shopId into the embedded WebView.
        webview.loadUrl(String.format("https://backend.example/sp/info/rule?sid=%1$s", shopId));

        // Position 1 is the default; the server's gender_value can change it below.
        gender.setSelection(1);

        // Default date for the picker, replaced below when the server sent a usable birthday.
        String date = "1990-01-01";
        Calendar birthdayCal = stringToCalendar(date, "yyyy-MM-dd");
        birthday_picker.updateDate(birthdayCal.get(Calendar.YEAR), birthdayCal.get(Calendar.MONTH), birthdayCal.get(Calendar.DAY_OF_MONTH));

        //電話番号
        this.tel = SharedData.getTel(this);

        /**
         * ボタン登録
         */
        return_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ruleOff();
            }
        });

        //カレンダーをセット
        if (this.birthday != null && this.birthday.length() != 0) {
            // '0000-00-00' counts as no birthday, so the default date stays.
            if (!this.birthday.equals("0000-00-00")) {
                Calendar cal = stringToCalendar(this.birthday, "yyyy-MM-dd");
                birthday_picker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            }
        }


        if (this.genderIndex != null) {
            Spinner spinner = (Spinner) findViewById(R.id.gender_spinner);
            int index = 0;

            // '' and '2' select position 1, and any other value selects position 0. This is the
            // inverse of the OK handler, which maps position 0 to '1' and other positions to '2'.
            if (this.genderIndex.equals("")) {
                index = 1;
            } else if (this.genderIndex.equals("2")) {
                index = 1;
            } else {
                index = 0;
            }
            spinner.setSelection(index);
        }

        // When a name is already known, the keyboard is kept hidden on entry.
        if (this.name != null && !this.name.equals("")) {
            //キーボードを表示しない
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }

            // Values that were never set are null, and TextView shows null as empty text.
            nameText.setText(this.name);
            telText.setText(this.tel);
            kanaText.setText(this.kana);

        cancelBtn.setText(R.string.button_cancel);
        checkBox_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ruleOn();
            }
        });
        // Both restore entries open MainActivity with an ACTION extra naming the flow; SINGLE_TOP
        // reuses an instance already on top.
        restore_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("ACTION", "ACTION_RESTORE");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        restore_info_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra("ACTION", "ACTION_RESTORE_INFO");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        //プロフィールの登録完了ボタンをタップ
        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Disabled first so a second tap cannot submit twice. The validation exits below
                // re-enable it, and after submission the request callbacks do.
                okBtn.setEnabled(false);

                // The birthday is always taken from the picker, even when the birthday row is
                // hidden.
                birthday = dateStringFormat(birthday_picker.getYear(), birthday_picker.getMonth(), birthday_picker.getDayOfMonth());
                gender = (Spinner) findViewById(R.id.gender_spinner);

                // Spinner position 0 gives '1' and any other position gives '2'.
                if (gender.getSelectedItemPosition() == 0) {
                    genderIndex = "1";
                } else {
                    genderIndex = "2";
                }

                if (nameText != null) name = nameText.getText().toString().trim();
                // カナ表示時チェック
                if (kanaText != null) {
                    if (isDispKana && profileNameKanaDisplay) {
                        kana = kanaText.getText().toString().trim();
                        // トリムして空文字の場合はチェックしない
                        String checkKana = StringUtil.trim(kana);
                        // The kana must consist only of characters in the Katakana block
                        // U+30A0–U+30FF: 'ヤマダ' passes, while 'やまだ' shows the toast and stops. A
                        // kana that is blank after trimming skips the check.
                        if (!checkKana.equals("")) {
                            // カタカナチェック
                            if(Pattern.compile("^[\\u30A0-\\u30FF]+$").matcher(checkKana).find()) {
                                // カタカナ
                            } else {
                                Toast.makeText(getApplicationContext(), label_kana.getText() +"にはカタカナを入力してください", Toast.LENGTH_LONG).show();
                                okBtn.setEnabled(true);
                                return;
                            }
                        }
                    }
                }

                if (telText != null) tel = telText.getText().toString().trim();
                // user question対応
                int count = profileQuestionList.getChildCount();
                String requireString = "";
                // Builds one message line for each required question left empty; a question is
                // required when its flag text is '1'. Date questions (type 5) have no check, and a
                // row that throws is logged and ignored.
                for (int i = 0; i < count; i++) {
                    View row = profileQuestionList.getChildAt(i);
                    TextView koumoku_type = (TextView) row.findViewById(R.id.koumoku_type_id);
                    TextView requireFlg = (TextView) row.findViewById(R.id.requireFlg);

                    try {
                        // 必須チェック
                        switch (Integer.parseInt(koumoku_type.getText().toString())){
                            case 1:
                                //1.自由記述
                                EditText freeWorldText = (EditText) row.findViewById(R.id.profileQuestionFreeWord);
                                TextView questionTitle1 = (TextView) row.findViewById(R.id.questionTitle);

                                if (requireFlg.getText().equals("1")) {
                                    if (freeWorldText.getText().length() == 0) {
                                        requireString += questionTitle1.getText() + "を入力してください。\n";
                                    }
                                }

                                Log.i("Question: ", "1 free word");
                                break;
                            case 2:
                                //2.単一選択：ラジオボタン
                                TextView questionTitle2 = (TextView) row.findViewById(R.id.questionTitle);
                                String item_id2 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();

                                // get selectedIdHashMap
                                selectedIdHashMap = profileQuestionAdapter.getSelectedIdHashMap();

                                if (requireFlg.getText().equals("1")) {
                                    // A single-choice question counts as unanswered when the
                                    // adapter's map has no entry for its item_id.
                                    if (selectedIdHashMap.get(item_id2) == null) {
                                        requireString += questionTitle2.getText() + "を選択してください。\n";
                                    }
                                }

                                Log.i("Question: ", "2 select");

                                break;
                            case 3:
                                //3.複数選択：チェックボックス
                                TextView questionTitle3 = (TextView) row.findViewById(R.id.questionTitle);
                                String item_id3 = ((TextView)row.findViewById(R.id.item_id)).getText().toString();

                                // get selectedIdHashMap
                                multiSelectedIdsHashMap = profileQuestionAdapter.getMultiSelectedIdHashMap();
                                ArrayList<String> selectIds = (ArrayList<String>)multiSelectedIdsHashMap.get(item_id3);

                                // 必須項目の場合 nullチェック
                                // 選択されていない場合 Alert
                                if (requireFlg.getText().equals("1")) {
                                    // A multiple-choice question counts as unanswered when it has
                                    // no entry or an empty list.
                                    if (selectIds == null || selectIds.size() == 0) {
                                        requireString += questionTitle3.getText() + "を選択してください。\n";
                                    }
                                }
                                Log.i("Question: ", "3 multi select");
                                break;
                            case 4:
                                //4.数値
                                EditText numberText = (EditText) row.findViewById(R.id.profileQuestionNumber);
                                TextView questionTitle4 = (TextView) row.findViewById(R.id.questionTitle);

                                if (requireFlg.getText().equals("1")) {
                                    if (numberText.getText().length() == 0) {
                                        requireString += questionTitle4.getText() + "を入力してください。\n";
                                    }
                                }
                                Log.i("Question: ", "4 number");

                                break;
                            case 5:
                                //5.日付
                                Log.i("Question: ", "5 date");
                                break;
                        }
                    } catch (Exception e) {
                        Log.e("質問項目の必須チェック Error:", e.toString());
                    }
                }

                // Any message blocks submission and shows ProfileRegistFragment with is_alert '1',
                // listing the messages. The button is re-enabled so the user can correct the input
                // and retry.
                if (!requireString.equals("")) {
                    okBtn.setEnabled(true);
                    Bundle args = new Bundle();
                    args.putString("title",getString(R.string.msg_require));
                    args.putString("message",requireString);
                    args.putString("is_alert","1");
                    DialogFragment dialog = new ProfileRegistFragment();
                    FragmentManager manager = getSupportFragmentManager();
                    dialog.setArguments(args);
                    dialog.show(manager, "");
                } else {

                    // A first-time registration submits at once. An edit first shows a
                    // confirmation through ProfileRegistFragment, with is_alert '0'.
                    if (SharedData.isStartUp(getApplicationContext())) {
                        onOk();
                    } else {

                        //ダイアログの生成と表示
                        //シリアライズ
                        Bundle args = new Bundle();
                        args.putString("title",getString(R.string.msg_regist_user));
                        args.putString("message",getString(R.string.msg_confirm));
                        args.putString("is_alert","0");
                        DialogFragment dialog = new ProfileRegistFragment();

                        FragmentManager manager = getSupportFragmentManager();
                        //データを渡すための構文
                        dialog.setArguments(args);

                        dialog.show(manager, "");
                    }
                }
            }
        });

        //取り消しボタンをタップ
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // プロフィール登録NOをセット
                SharedData.setProfileYet(getApplicationContext(), true);

                // The profile is recorded as still pending before the screen is left.
                back();
            }
        });

        Log.i("onResponseTEST: ", response.toString());
        // Second pass over the response, for the flags. A missing key ends the block, so the steps
        // after it, including setting the adapter, are skipped.
        try {

            // 必須表示フラグ
            Boolean birthdayRequiredFlg = response.getBoolean("birthday_required_flg");
            Boolean genderRequiredFlg = response.getBoolean("gender_required_flg");

            boolean birthdayDisplayFlg = response.getBoolean("birthday_display_flg");
            boolean genderDisplayFlg = response.getBoolean("gender_display_flg");
            boolean nameDisplayFlg = response.getBoolean("name_display_flg");
            // Kept in a field because the OK handler's kana check reads it.
            profileNameKanaDisplay = response.getBoolean("name_kana_display_flg");

            // ユーザー名表示フラグ
            if (!nameDisplayFlg) {
                label_name.setVisibility(View.GONE);
                nameText.setVisibility(View.GONE);
                // isDispName and isDispKana only ever change from true to false here, following
                // the server flags.
                isDispName = nameDisplayFlg;
            }
            // カナ表示フラグ
            if (!profileNameKanaDisplay) {
                label_kana.setVisibility(View.GONE);
                kanaText.setVisibility(View.GONE);
                isDispKana = profileNameKanaDisplay;
            }
            // 生年月日表示フラグ
            if (!birthdayDisplayFlg) {
                birthday_layout.setVisibility(View.GONE);
                birthday_picker.setVisibility(View.GONE);
            }
            // 性別表示フラグ
            if (!genderDisplayFlg) {
                gender_layout.setVisibility(View.GONE);
            }

            // 必須表示
            if (birthdayRequiredFlg) {
                // The required markers are only shown here; the OK handler does no separate
                // birthday or gender check.
                this.birthdayRequiredText.setVisibility(View.VISIBLE);
            }
            if (genderRequiredFlg) {
                this.genderRequiredText.setVisibility(View.VISIBLE);
            }

            // Each entry of items is copied into questions, which onCreate created.
            JSONArray items = (JSONArray) response.get("items");
            // サーバーから取得した質問項目の読み出し
            for (int i = 0; i < items.length(); i++) {
                JSONObject ques = items.getJSONObject(i);
                questions.add(ques);
                Log.i("getprofileitems: ", ques.toString());
            }

            // 表示設定項目が全てOFFかつ質問項目が無い場合は入力枠を非表示にする
            if (!nameDisplayFlg && !profileNameKanaDisplay && !birthdayDisplayFlg && !genderDisplayFlg && items.length() == 0) {
                // カラムを非表示
                columns.setVisibility(View.GONE);
                // When every fixed field is hidden and there are no questions, the input area and
                // the footer are hidden together.
                footer.setVisibility(View.GONE);
            }

            int qSize= questions.size();
            for (int i = 0; i < qSize; i++) {
                JSONObject q = questions.get(i);
                profileQuestionAdapter.add(q);
            }

            // With no questions the method ends here: the list gets no adapter and the height code
            // below does not run.
            if (qSize <= 0) {
                return;
            }
            // The adapter is attached only after it holds every question.
            profileQuestionList.setAdapter(profileQuestionAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("onResponse: ", e.getMessage());
        }

        /**
         * 動的にリストの高さを変える
         */
        // get listview height
        int totalHeight = 0;
        int adapterCount = profileQuestionAdapter.getCount();
        // The total height starts with the list's vertical padding.
        totalHeight = profileQuestionList.getPaddingTop() + profileQuestionList.getPaddingBottom();
        for (int i = 0; i < adapterCount; i++) {
            // Each row is built fresh and measured with no size limit. Rows that are ViewGroups
            // get wrap-content parameters first, so measure has layout parameters to use.
            View listItem = profileQuestionAdapter.getView(i, null, profileQuestionList);
            if (listItem instanceof ViewGroup) {
                listItem.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            }
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        // Height = padding + row heights + dividers between rows. For example, three rows of 120
        // px with 10 px padding at top and bottom and a 2 px divider give 20 + 360 + 4 = 384.
        ViewGroup.LayoutParams params = profileQuestionList.getLayoutParams();
        // listview height
        params.height = totalHeight + (profileQuestionList.getDividerHeight() * (adapterCount - 1));
        profileQuestionList.setLayoutParams(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause clears the first-segment flag stored through SharedData.
        SharedData.setFirstSegment(this, false);
    }



    /**
     * ユーザ登録
     */
    public void onOk() {

        //問題が無ければPOSTする
        String path = String.format("/api/user/regist?key=API_KEY_PLACEHOLDER&msid=%1$s&uid=%2$s",
                shopId, SharedData.getUUID(getApplicationContext()));

        // First registration step, reached at once at start-up or after the confirmation dialog.
        // The path carries key, msid and uid. The body carries only the non-null fields, plus ua
        // and msid. On success profileRegist posts the answers, so a full submission is two
        // requests in sequence.
        RequestParams params = new RequestParams();
        if (this.name != null) {
            params.add(PARAM_NAME, this.name);
        }
        if (this.kana != null) {
            params.add(PARAM_KANA, this.kana);
        }
        if (this.tel != null) {
            params.add(PARAM_TEL, this.tel);
        }
        if (this.birthday != null) {
            params.add(PARAM_BIRTHDAY, this.birthday);
        }
        if (this.genderIndex != null) {
            params.add(PARAM_GENDER, this.genderIndex);
        }

        params.add("ua", SharedData.getUA(getApplicationContext()));
        params.add("msid", this.shopId);

        // The values read by the OK handler are sent, and the regist response is passed on to
        // profileRegist.
        HttpUtils.post("https://backend.example" + path, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            profileRegist(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // errorResponse is null when no body came back.
                Log.e("UPLINK API: ", "Image Upload Err." + errorResponse);
                // A failed request re-enables the button for a retry.
                okBtn.setEnabled(true);
            }
        });
    }
    public void onClose() {
        // Re-enables the OK button so a later tap can submit again.
        okBtn.setEnabled(true);
    }
}
