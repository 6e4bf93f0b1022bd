/*
 * Shows a full-screen dialog where the user enters name, kana, phone, birthday, gender and
 * shop-specific profile answers, and sends them to a remote API. onCreateDialog binds the views
 * and fills them from SharedData. It also loads a rules page into a WebView that ruleOn and
 * ruleOff swap with the form, and fetches the shop's question list into ProfileQuestionsAdapter.
 * Tapping OK validates the form and the question rows, posts a registration, and on its success
 * posts all fields plus the answers as a JSON contents array. Only when that second call reports
 * status 200 does result store the values in SharedData and dismiss the dialog.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.ProfileQuestionsAdapter;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.util.HttpUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The String fields name, kana, tel, birthday and genderIndex hold the user's values.
 * onCreateDialog loads them from SharedData, the OK handler overwrites them from the form, the
 * network callbacks read them to build both requests, and result writes them back. The view fields
 * are bound once in onCreateDialog and then shared by the click handlers, ruleOn and ruleOff.
 */
public class AccountDialogFragment extends DialogFragment {
    
    // RequestQueue
    private RequestQueue rq = null;
    
    // 誕生日文字列
    private String birthday = null;
    // 性別
    private String genderIndex  = null;
    // 名前用
    private String name = null;
    // フリガナ用
    private String kana = null;
    // 電話番号用
    private String tel = null;

    // 性別のスピナー
    private Spinner gender = null;
    // 名前のTextView
    private TextView nameText = null;
    // フリガナのTextView
    private TextView kanaText = null;
    // 電話番号のTextView
    private TextView telText = null;

    // 規約に同意のチェックボックス
    private CheckBox checkBox = null;
    
    // 規約に同意のTextView
    private TextView checkBox_text = null;

    // 規約WebView
    private WebView webview = null;
    // 説明文
    private TextView explain_text = null;
    // 元画面に戻る
    private Button return_button = null;
    // 生年月日Text
    private TextView birthday_text = null;


    // 名前ラベル
    private TextView label_name = null;
    // フリガナラベル
    private TextView label_kana = null;
    // 生年月日ラベル
    private TextView label_birthday = null;

    // 生年月日Picker
    private DatePicker birthday_picker = null;

    // 性別レイアウト
    private LinearLayout gender_layout = null;
    // 規約ボタンレイアウト
    private LinearLayout rule_layout = null;
    
    // Canncel
    private Button cancelBtn = null;
    //  OK
    private Button okBtn = null;
    
    /**
     * Shop id taken from the fragment arguments. It goes into the rules page query, both POST
     * requests and the question list request, so every call made by this dialog is scoped to the
     * same shop.
     */
    private String shopId = null;

    private LinearLayout updateColumn;
    
    /**
     * Set to true in onCreateDialog when SharedData reports the stamp flag as false, at the same
     * point the red notice is shown.
     */
    private boolean stamp_flg = false;
    
    // postのkey
    private static final String PARAM_NAME = "name" ;
    private static final String PARAM_KANA = "kana" ;
    private static final String PARAM_TEL = "tel" ;
    private static final String PARAM_BIRTHDAY = "birthday" ;
    private static final String PARAM_GENDER = "gender" ;

    /**
     * Both start true and are cleared in onCreateDialog when the matching label argument is null
     * or a single full-width space; that case also hides the label and field. isDispKana decides
     * whether the OK handler reads kana from the field and checks it for katakana. When it is
     * false, kana keeps the value loaded from SharedData and that value is what gets posted.
     */
    private boolean isDispName = true;
    private boolean isDispKana = true;

    /**
     * Read from SharedData before onCreateDialog clears the first-segment flag, so it reflects the
     * stored state from before this dialog opened and selects the welcome text.
     */
    private boolean is_first_launch = false;

    // カスタムプロフィール用Variable//
    private ProfileQuestionsAdapter profileQuestionAdapter;// 質問項目用アダプタ
    /**
     * Filled in response order from the items array of the profile-item request. Each entry is
     * then added to the adapter, so adapter positions follow this order.
     */
    private ArrayList<JSONObject> questions;//質問項目弁数
    private ListView profileQuestionList;//プロフィール一覧用ListView
    /**
     * Replaced by the adapter's own map on each OK tap, for each row that needs it. Keys are the
     * text of a row's item_id view, and values are cast to ArrayList<String>, so the adapter must
     * store lists of selected ids here. A missing key or an empty list counts as no answer.
     */
    private HashMap multiSelectedIdsHashMap = new HashMap();//複数選択リストアイテムのHashmap
    /**
     * Also replaced from the adapter before each use. Keys are item_id text and the value is the
     * single chosen answer, which is sent via toString; a null value means nothing was chosen.
     */
    private HashMap selectedIdHashMap = new HashMap();//リストアイテムのHashmap

    
    /**
     * Builds the dialog and wires all behaviour. The order of steps matters: the first-segment and
     * stamp flags in SharedData are read here and then overwritten, and stored profile values must
     * be applied after the defaults they replace. The profile-question request starts last, so its
     * rows appear whenever its callback runs, after the dialog object already exists.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created only when absent, so a fragment instance that builds its dialog again keeps the
        // same queue.
        if(rq == null){
            rq = Volley.newRequestQueue(getActivity());
        }

        // 初回起動かを取得
        is_first_launch = SharedData.isFirstSegment(getActivity());
        
        // Starts empty. The OK handler reads its selection maps and the profile-item callback
        // fills it, so both share this one instance.
        profileQuestionAdapter = new ProfileQuestionsAdapter(getActivity(), 0, new ArrayList<JSONObject>());
        
        // 店舗idを取得
        Bundle args     = getArguments();
        // getArguments must return a bundle here. The name, kana and birthday arguments are
        // display labels, used as each field's label text and hint, not as the user's values.
        shopId          = args.getString("shopId");
        String nameArg  = args.getString("name");
        String kanaArg  = args.getString("kana");
        String birthArg = args.getString("birthday");

        // Holo Light theme without a title bar. The soft keyboard is kept hidden when the window
        // gains focus, and the transparent window background lets the layout's own background
        // show.
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The layout must be set before the findViewById calls below, which look views up inside
        // it.
        dialog.setContentView(R.layout.account);
        
        cancelBtn = (Button) dialog.findViewById(R.id.cancel_button);
        okBtn = (Button) dialog.findViewById(R.id.create_button);
        
        gender = (Spinner)dialog.findViewById(R.id.gender_spinner);// 性別のスピナー
        nameText = (TextView)dialog.findViewById(R.id.name);// 名前のTextView
        kanaText = (TextView)dialog.findViewById(R.id.kana);// フリガナのTextView
        telText = (TextView)dialog.findViewById(R.id.telText);// 電話番号のTextView

        checkBox = (CheckBox)dialog.findViewById(R.id.confirm_terms_checkBox);// 規約に同意のチェックボックス
        checkBox_text = (TextView)dialog.findViewById(R.id.checkBox_text);// 規約に同意のTextView


        webview = (WebView)dialog.findViewById(R.id.webViewkiyaku);

        // API21 以上はhttp,httpsの混合のコンテンツを表示する為の処理

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // Lets the rules page load http resources inside an https page; below API 21 the
              // WebView's default mixed-content handling applies.
              webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }


        explain_text = (TextView)dialog.findViewById(R.id.explain_text);// 説明文
        return_button = (Button)dialog.findViewById(R.id.return_button);// 元画面に戻る


        updateColumn = (LinearLayout)dialog.findViewById(R.id.update_colum_layout);
        birthday_picker = (DatePicker)dialog.findViewById(R.id.birthdate_datePicker);// 生年月日Picker
        gender_layout = (LinearLayout)dialog.findViewById(R.id.gender_layout);// 性別レイアウト
        rule_layout = (LinearLayout)dialog.findViewById(R.id.rule_layout);// 規約ボタンレイアウト



        label_name = (TextView)dialog.findViewById(R.id.label_name);// 名前ラベル
        label_kana = (TextView)dialog.findViewById(R.id.label_kana);// フリガナラベル
        label_birthday = (TextView)dialog.findViewById(R.id.label_birthday);// 生年月日ラベル

        // Receives the question rows. Validation and posting read the answers from this list's
        // child views and the adapter's maps, not from the questions list.
        profileQuestionList = (ListView) dialog.findViewById(R.id.profileQuestionList);

        if (nameArg == null || nameArg.equals("　")) {
            label_name.setVisibility(View.GONE);
            nameText.setVisibility(View.GONE);
            isDispName = false;
        }

        if (kanaArg == null || kanaArg.equals("　")) {
            label_kana.setVisibility(View.GONE);
            kanaText.setVisibility(View.GONE);
            isDispKana = false;
        }

        // Without a birthday argument the label falls back to this fixed text, whereas missing
        // name and kana labels hide their fields instead.
        if (birthArg == null) {
            birthArg = "お誕生日";
        }

        // The argument text serves both as the visible label and as the hint shown while the field
        // is empty.
        label_name.setText(nameArg);
        nameText.setHint(nameArg);

        label_kana.setText(kanaArg);
        kanaText.setHint(kanaArg);

        label_birthday.setText(birthArg);
        if(birthday_text != null){
            birthday_text.setHint(birthArg);
        }


        // Any certificate error cancels loading rather than proceeding, so the rules page does not
        // load over a rejected certificate.
        webview.setWebViewClient(new WebViewClient() {
              @Override
              public void onReceivedSslError(WebView view,
                      SslErrorHandler handler, SslError error) {
                  // 証明書エラー時は読み込みを中止する
                  handler.cancel();
              }

              @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {
                  // Deferring to the base class returns false, which keeps link taps loading
                  // inside this WebView instead of handing them to another app.
                  return super.shouldOverrideUrlLoading(view, url);
              }
          });
        Log.d("log",String.format("https://coupon-api.example/sp/info/rule?sid=%1$s", shopId));
        // The rules URL carries the shop id in the sid parameter. The page is loaded once here;
        // ruleOn and ruleOff only change visibility afterwards.
        webview.loadUrl(String.format("https://coupon-api.example/sp/info/rule?sid=%1$s", shopId));



        // The stamp flag is read before setStamp(true) runs below, so this check sees the value
        // stored before this dialog opened. The red notice appears only when that value is false.
        if (!SharedData.isStamp(getActivity())) {
            stamp_flg = true;
            explain_text.setText("この機能をご利用頂くにはメールアドレス/パスワードを必ずご登録ください。");
            explain_text.setTextColor(Color.RED);
            explain_text.setTextSize(18);

        } else {
            // The welcome text replaces the layout's own text only when the stamp flag was set and
            // this is the first launch; otherwise explain_text keeps what the layout defines.
            if(is_first_launch){
                explain_text.setText("プロフィールを登録してお店からお得な最新情報・クーポンをチェックしよう！");
            }
        }

        SharedData.setStamp(getActivity(), true);

        // Position 1 is the default; a stored genderIndex overrides it further down.
        gender.setSelection(1);

        // The picker starts at 1990-01-01 and keeps that date unless a stored birthday replaces it
        // below. Calendar.MONTH is zero-based, matching DatePicker.updateDate, so January is
        // passed as 0.
        Calendar init_birth = this.stringToCalendar("1990-01-01", "yyyy-MM-dd");
        birthday_picker.updateDate(init_birth.get(Calendar.YEAR),init_birth.get(Calendar.MONTH),init_birth.get(Calendar.DAY_OF_MONTH));
        
        // Values saved by result(). They fill the fields, and they remain the values sent for any
        // field the OK handler does not read back, such as kana when isDispKana is false.
        name = SharedData.getName(getActivity());
        kana = SharedData.getKana(getActivity());
        tel = SharedData.getTel(getActivity());
        genderIndex = SharedData.getGender(getActivity());
        birthday = SharedData.getBirthDay(getActivity());

        dialog.setTitle(R.string.user_insert);


        // The return button leaves the rules view and restores the form via ruleOff.
        return_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ruleOff();
            }
        });

        // A stored birthday must be in yyyy-MM-dd form; otherwise stringToCalendar throws a
        // RuntimeException, which propagates out of onCreateDialog.
        if(birthday != null && birthday.length() != 0) {
            Calendar bd = this.stringToCalendar(birthday, "yyyy-MM-dd");
            birthday_picker.updateDate(bd.get(Calendar.YEAR), bd.get(Calendar.MONTH), bd.get(Calendar.DAY_OF_MONTH));
        }
        
        if(genderIndex != null){
            Spinner spinner1 = (Spinner)dialog.findViewById(R.id.gender_spinner);

            // Restores the spinner as the inverse of the OK handler's mapping: "1" gives position
            // 0, while "2" and the empty string give position 1. Any other non-empty code, such as
            // "3", gives position 0.
            int select = (genderIndex.equals("")) ? 1 : 0;

            if(select == 0 && (!genderIndex.equals("2"))){
                spinner1.setSelection(select);
            } else {
                spinner1.setSelection(1);
            }
        }
        
        // A null stored value shows as an empty field, since TextView treats null text as empty.
        nameText.setText(name);
        telText.setText(tel);
        kanaText.setText(kana);

        cancelBtn.setText(R.string.button_cancel);

        // Tapping the agreement text, not the checkbox itself, switches to the rules view.
        checkBox_text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ruleOn();
            }
        });

        // Cleared only after is_first_launch has been read, so the welcome text depends on the
        // flag's earlier value.
        SharedData.setFirstSegment(getActivity(), false);

        // Runs validation, then two chained POSTs. The button is disabled first to block double
        // taps. It is re-enabled when the agreement is unchecked, kana is not katakana, a required
        // question is unanswered, the update returns a non-200 status, or either HTTP call fails.
        okBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // ２度押し防止の為、押せないようにする
                okBtn.setEnabled(false);

                // Nothing is read from the form while the agreement box is unchecked; the toast is
                // shown and the tap ends here.
                if (!checkBox.isChecked()) {//チェックの入ってない場合真となる。
                    Toast.makeText(getActivity(), getString(R.string.msg_check_error), Toast.LENGTH_LONG).show();

                    okBtn.setEnabled(true);

                } else {

                    // 生年月日を取得
                    birthday = dateStringFormat(
                            birthday_picker.getYear(),
                            birthday_picker.getMonth(),
                            birthday_picker.getDayOfMonth()
                            );

                    gender = (Spinner)dialog.findViewById(R.id.gender_spinner);
                    
                    // Position 0 is sent as "1" and every other position as "2"; these are the
                    // codes that the restore logic in onCreateDialog maps back.
                    if(gender.getSelectedItemPosition() == 0) {
                        genderIndex = "1";
                    }else{
                        genderIndex = "2";
                    }
                    
                    // 名前のTextBoxから名前を取得
                    if(nameText != null) name = nameText.getText().toString().trim();

                    // フリガナからフリガナを取得
                    if(kanaText != null && isDispKana) {
                        // The text is trimmed before the check, so leading or trailing spaces are
                        // accepted but inner spaces are not.
                        kana = kanaText.getText().toString().trim();

                        // The range U+30A0 to U+30FF is the Katakana block, which includes the
                        // long-vowel mark. The anchors with + require one or more of these
                        // characters across the whole string. For example, "ヤマダ" passes, while
                        // "やまだ", "ヤマダ タロウ" with a space, and an empty field all fail.
                        String regex = "^[\\u30A0-\\u30FF]+$";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(kana);
                        // Because of both anchors, find succeeds only when the entire trimmed text
                        // matches. A failure returns before the phone number and the question rows
                        // are read.
                        if(!m.find()){
                            Toast.makeText(getActivity(),
                                    label_kana.getText() + "にはカタカナを入力してください" ,
                                    Toast.LENGTH_LONG).show();

                            okBtn.setEnabled(true);     
                            return;
                        }
                    }

                    // 電話番号のTextBoxから番号を取得
                    if(telText != null) tel = telText.getText().toString().trim();

                    // プロファイル質問項目の必須チェック
                        String errMsg = "";
                        // Checks each row view currently attached to the list. Every problem is
                        // appended to errMsg, so the user sees all missing answers in one toast
                        // instead of stopping at the first.
                        int lines_cnt = profileQuestionList.getChildCount();

                        for (int i = 0 ; i < lines_cnt ; i++){

                            View row = profileQuestionList.getChildAt(i);
                            TextView __koumoku_type_id = (TextView) row.findViewById(R.id.koumoku_type_id);
                            TextView requireFlg = (TextView) row.findViewById(R.id.requireFlg);

                            try{
                                // The row's type id text selects the check. Text that is not a
                                // number throws NumberFormatException, which the catch below logs,
                                // and that row is skipped.
                                switch (Integer.parseInt(__koumoku_type_id.getText().toString())){
                                    case 1://type id 種別ID 1で自由記述（数値を除く）
                                        EditText freeWord = (EditText) row.findViewById(R.id.profileQuestionFreeWord);
                                        TextView fwTitle = (TextView) row.findViewById(R.id.questionTitle);
                                        // Only rows whose required-flag text is exactly "1" are
                                        // checked. The length test is on untrimmed text, so an
                                        // entry of only spaces counts as filled.
                                        if (requireFlg.getText().toString().equals("1")){
                                            // 必須チェック
                                            if (freeWord.getText().length() == 0){
                                                // エラーメッセージ
                                                errMsg += fwTitle.getText() + "を入力してください。\n";
                                            }
                                        }
                                        Log.i("Question: ", "1 free word");
                                        break;
                                    case 2://2：単一選択
                                        TextView fwTitle2 = (TextView) row.findViewById(R.id.questionTitle);
                                        TextView select_item_id = (TextView) row.findViewById(R.id.item_id);
                                        // The adapter's map is fetched again for each row, so the
                                        // check sees answers chosen since the last tap.
                                        selectedIdHashMap = profileQuestionAdapter.getSelectedIdHashMap();
                                        String str_select_item_id = select_item_id.getText().toString();
                                        Object select_answer = selectedIdHashMap.get(str_select_item_id);


                                        // A required single-choice row fails when the adapter has
                                        // no entry for its item_id.
                                        if (requireFlg.getText().toString().equals("1") && select_answer == null){
                                            errMsg += fwTitle2.getText() + "を選択してください。\n";
                                        }
                                        Log.i("Question: ", "2 select");
                                        break;
                                    case 3:///3：複数選択
                                        TextView fwTitle3 = (TextView) row.findViewById(R.id.questionTitle);
                                        TextView multi_select_item_id = (TextView) row.findViewById(R.id.item_id);
                                        String str_multi_select_item_id = multi_select_item_id.getText().toString();
                                        multiSelectedIdsHashMap = profileQuestionAdapter.getMultiSelectedIdHashMap();

                                        ArrayList<String> multi_select_answer = (ArrayList<String>) multiSelectedIdsHashMap.get(str_multi_select_item_id);

                                        // A required multi-choice row fails on a missing list and
                                        // on an empty one, for example after the user deselects
                                        // every option.
                                        Boolean bln_requireFlg3 = requireFlg.getText().toString().equals("1") ? true : false;
                                        if ( bln_requireFlg3 && (multi_select_answer == null || multi_select_answer.size() == 0)){
                                            errMsg += fwTitle3.getText() + "を選択してください。\n";
                                        }
                                        Log.i("Question: ", "3 multi select");
                                        break;
                                    case 4: //4：数値
                                        EditText number = (EditText) row.findViewById(R.id.profileQuestionNumber);
                                        TextView numTitle = (TextView) row.findViewById(R.id.questionTitle);
                                        if (requireFlg.getText().toString().equals("1")){
                                            if (number.getText().length() == 0){
                                                errMsg += numTitle.getText() + "を入力してください。\n";
                                            }
                                        }
                                        Log.i("Question: ", "4 number");
                                        break;
                                    // Date rows carry no required check.
                                    case 5: //5：日付入力
                                        Log.i("Question: ", "5 date");
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception er){
                                // Any exception in a row, such as a missing view or a bad type id,
                                // is logged, and that row adds no message.
                                Log.e("質問項目の必須チェック Error:", er.toString());
                            }//end TryCatch
                        }// end for
                                            // フリガナからフリガナを取得
                    if(kanaText != null && isDispKana) {
                        kana = kanaText.getText().toString().trim();

                        String regex = "^[\\u30A0-\\u30FF]+$";
                        Pattern p = Pattern.compile(regex);
                        Matcher m = p.matcher(kana);

                        if(!m.find()){
                            Toast.makeText(getActivity(),
                                    label_kana.getText() + "にはカタカナを入力してください" ,
                                    Toast.LENGTH_LONG).show();

                            okBtn.setEnabled(true);
                            return;
                        }
                    }

                    // バリデーションNG
                    if (!errMsg.equals("")) {
                        // All collected messages are shown in one toast and nothing is posted.
                        Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                        okBtn.setEnabled(true);
                    }else{
                        // POSTデータ生成
                        RequestParams params = new RequestParams();
                        // Only non-null values are added, so a value that is null both in
                        // SharedData and from the form is left out. msid is added in every case.
                        if (name != null) params.add(PARAM_NAME, name);
                        if (kana != null) params.add(PARAM_KANA, kana);
                        if (tel != null) params.add(PARAM_TEL, tel);
                        if (birthday != null) params.add(PARAM_BIRTHDAY, birthday);
                        if (genderIndex != null) params.add(PARAM_GENDER, genderIndex);
                        params.add("msid", shopId);

                        // The query carries the shop id and the device uid from SharedData; the
                        // shop id is also in the body as msid.
                        String url = String.format(
                                "https://coupon-api.example/api/user/regist?key=YOUR_API_KEY&msid=%1$s&uid=%2$s",
                                shopId,
                                SharedData.getUUID(getActivity().getApplicationContext())
                                );


                                // The registration response is only logged. Any success callback
                                // goes straight on to the profile update, while a failure callback
                                // only re-enables the button.
                                HttpUtils.post(url, params, new JsonHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        try {
                                            Log.i("onSuccess", response.toString());


                                            // The update request carries shop, key and uid as body
                                            // fields. It repeats name, kana, birthday and gender
                                            // both as plain fields and inside contents; tel is not
                                            // part of this request.
                                            RequestParams subratu_params = new RequestParams();
                                            subratu_params.add("msid", shopId);
                                            subratu_params.add("key", getActivity().getApplicationContext().getString(R.string.api_key));
                                            subratu_params.add("uid", SharedData.getUUID(getActivity().getApplicationContext()));

                                            subratu_params.add("name", name);
                                            subratu_params.add("kana", kana);
                                            subratu_params.add("birthday", birthday);
                                            subratu_params.add("gender", genderIndex);


                                            // contents is an array of objects shaped {"item_id":
                                            // id, "value": [...]}. The fixed entries gender,
                                            // birthday, kana and name come first, then one entry
                                            // per question row, e.g.
                                            // [{"item_id":"gender","value":["1"]}, ...].
                                            JSONArray contentsArray = new JSONArray();

                                            try{
                                                // 性別
                                                {
                                                    // Each fixed entry wraps its single value in an
                                                    // array, the same shape the question entries use, so
                                                    // the receiver can read every item the same way.
                                                    JSONObject contents_parts = new JSONObject();
                                                    contents_parts.put("item_id", "gender");

                                                    JSONArray values = new JSONArray();
                                                    values.put(genderIndex);

                                                    contents_parts.put("value", values);

                                                    contentsArray.put(contents_parts);
                                                }

                                                // 誕生日
                                                {
                                                    JSONObject contents_parts = new JSONObject();
                                                    contents_parts.put("item_id", "birthday");

                                                    JSONArray values = new JSONArray();
                                                    values.put(birthday);

                                                    contents_parts.put("value", values);

                                                    contentsArray.put(contents_parts);
                                                }

                                                // フリガナ
                                                {
                                                    JSONObject contents_parts = new JSONObject();
                                                    contents_parts.put("item_id", "kana");

                                                    JSONArray values = new JSONArray();
                                                    values.put(kana);

                                                    contents_parts.put("value", values);

                                                    contentsArray.put(contents_parts);
                                                }

                                                // 名前
                                                {
                                                    JSONObject contents_parts = new JSONObject();
                                                    contents_parts.put("item_id", "name");

                                                    JSONArray values = new JSONArray();
                                                    values.put(name);

                                                    contents_parts.put("value", values);

                                                    contentsArray.put(contents_parts);
                                                }


                                                // プロファイル情報に画面に表示されたプロファイル質問項目をすべて加える
                                                int lines_cnt = profileQuestionList.getChildCount();
                                                Log.i("question count: ", String.valueOf(lines_cnt));

                                                // Walks the same attached rows as the validation
                                                // loop and appends one entry per recognised type id.
                                                // Each value is a JSON array, even for a single
                                                // answer.
                                                for (int i = 0 ; i < lines_cnt ; i++){

                                                    View row = profileQuestionList.getChildAt(i);
                                                    TextView __koumoku_type_id = (TextView) row.findViewById(R.id.koumoku_type_id);
                                                    TextView requireFlg = (TextView) row.findViewById(R.id.requireFlg);

                                                    try{
                                                        // プロファイル質問項目
                                                        Log.i("koumoku_type_id: ", __koumoku_type_id.getText().toString());
                                                        // A row whose type id is not a number throws here
                                                        // and is left out of contents via the per-row catch.
                                                        switch (Integer.parseInt(__koumoku_type_id.getText().toString())){
                                                            case 1://タイプID 種別ID 1で自由記述（数値を除く）
                                                                JSONObject contents_parts1 = new JSONObject();
                                                                EditText freeWord = (EditText) row.findViewById(R.id.profileQuestionFreeWord);
                                                                TextView fwTitle = (TextView) row.findViewById(R.id.questionTitle);
                                                                TextView free_word_item_id = (TextView) row.findViewById(R.id.item_id);
                                                                contents_parts1.put("item_id", free_word_item_id.getText().toString());
                                                                JSONArray free_word = new JSONArray();
                                                                free_word.put(freeWord.getText().toString());
                                                                contents_parts1.put("value", free_word);
                                                                contentsArray.put(contents_parts1);

                                                                Log.i("Question value: ", "1 free word");
                                                                break;
                                                            case 2://2：単一選択
                                                                JSONObject contents_parts2 = new JSONObject();
                                                                TextView fwTitle2 = (TextView) row.findViewById(R.id.questionTitle);
                                                                TextView select_item_id = (TextView) row.findViewById(R.id.item_id);
                                                                String str_select_item_id = select_item_id.getText().toString();
                                                                contents_parts2.put("item_id", str_select_item_id);
                                                                JSONArray selectedValue = new JSONArray();
                                                                selectedIdHashMap = profileQuestionAdapter.getSelectedIdHashMap();// リストアイテムのHashmap
                                                                // If no answer is stored for this item_id, get
                                                                // returns null and toString throws. The per-row
                                                                // catch then drops this question from contents, and
                                                                // the other questions are still sent.
                                                                selectedValue.put(selectedIdHashMap.get(str_select_item_id).toString());
                                                                contents_parts2.put("value", selectedValue);
                                                                contentsArray.put(contents_parts2);

                                                                Log.i("Question value: ", "2 select");
                                                                break;
                                                            case 3:///3：複数選択
                                                                JSONObject contents_parts3 = new JSONObject();
                                                                TextView multi_select_item_id = (TextView) row.findViewById(R.id.item_id);
                                                                String str_multi_select_item_id = multi_select_item_id.getText().toString();
                                                                contents_parts3.put("item_id", str_multi_select_item_id);

                                                                JSONArray multi_select_value = new JSONArray();
                                                                ArrayList<String> multi_select_answer = null;

                                                                multiSelectedIdsHashMap = profileQuestionAdapter.getMultiSelectedIdHashMap();
                                                                // When the map has no list for this item, the copy
                                                                // loop is skipped and the entry is sent with an
                                                                // empty value array.
                                                                multi_select_answer = (ArrayList<String>) multiSelectedIdsHashMap.get(str_multi_select_item_id);

                                                                if (multi_select_answer != null) {
                                                                    for (int j = 0 ; j < multi_select_answer.size() ; j++){
                                                                        multi_select_value.put(multi_select_answer.get(j));
                                                                    }
                                                                }
                                                                contents_parts3.put("value", multi_select_value);
                                                                contentsArray.put(contents_parts3);

                                                                Log.i("Question: ", "3 multi select");
                                                                break;
                                                            case 4: //4：数値
                                                                JSONObject contents_parts4 = new JSONObject();
                                                                EditText number = (EditText) row.findViewById(R.id.profileQuestionNumber);

                                                                TextView numberItem = (TextView) row.findViewById(R.id.item_id);
                                                                contents_parts4.put("item_id", numberItem.getText().toString());
                                                                JSONArray number_value = new JSONArray();
                                                                // The number is sent as typed, as a string; no
                                                                // numeric conversion happens here.
                                                                number_value.put(number.getText().toString());
                                                                contents_parts4.put("value", number_value);
                                                                contentsArray.put(contents_parts4);

                                                                Log.i("Question: ", "4 number");
                                                                break;

                                                            case 5: //5：日付入力
                                                                JSONObject contents_parts5 = new JSONObject();

                                                                // The row's yearFlg, monthFlg and dayFlg texts
                                                                // choose which parts are joined, with no separators.
                                                                // With all three "true" and the picker at year 2001,
                                                                // month index 2, day 7, the value is "20010307".
                                                                // With only month and day it is "0307", and with
                                                                // none it is the empty string.
                                                                DatePicker datePicker = (DatePicker) row.findViewById(R.id.datePicker);
                                                                TextView tv_item_id = (TextView) row.findViewById(R.id.item_id);
                                                                String item_id = tv_item_id.getText().toString();

                                                                String flg_year = ((TextView) row.findViewById(R.id.yearFlg)).getText().toString();
                                                                String flg_month = ((TextView) row.findViewById(R.id.monthFlg)).getText().toString();
                                                                String flg_day = ((TextView) row.findViewById(R.id.dayFlg)).getText().toString();
                                                                String date = "";

                                                                // 年
                                                                if (flg_year.equals("true")){
                                                                    // The year is appended as the picker reports it,
                                                                    // without padding.
                                                                    date += String.valueOf(datePicker.getYear());
                                                                }

                                                                // 月（DatePickerの月は0始まり）
                                                                if (flg_month.equals("true")){
                                                                    // Month index 2 becomes "3" and is padded to "03";
                                                                    // index 11 becomes "12" and needs no padding.
                                                                    String m =  String.valueOf(datePicker.getMonth() + 1);
                                                                    if (m.length() == 1) {
                                                                        date += "0" + m;
                                                                    }else{
                                                                        date += m;
                                                                    }
                                                                }

                                                                // 日
                                                                if (flg_day.equals("true")){
                                                                    // Day 7 is padded to "07"; two-digit days pass
                                                                    // through unchanged.
                                                                    String d =  String.valueOf(datePicker.getDayOfMonth());
                                                                    if (d.length() == 1) {
                                                                        date += "0" + d;
                                                                    } else {
                                                                        date += d;
                                                                    }
                                                                }

                                                                Log.i("datePicker", date);

                                                                contents_parts5.put("item_id", item_id);
                                                                JSONArray date_value = new JSONArray();
                                                                date_value.put(date);
                                                                contents_parts5.put("value", date_value);
                                                                contentsArray.put(contents_parts5);

                                                                Log.i("Question: ", "5 date");
                                                                break;
                                                            default:
                                                                break;
                                                        }// end switch
                                                    } catch (Exception er){
                                                        // A failure in one row is logged and the loop moves
                                                        // on, so the other answers are still sent.
                                                        Log.e("post value Error:", er.toString());

                                                    }//end TryCatch
                                                }// end for
                                            } catch (JSONException er){
                                                // A JSONException here stops further entries from
                                                // being added, but the array built so far is still
                                                // sent below.
                                                Log.e("Post valuse set", er.toString());
                                            }
                                            Log.i("param 'contents'; ", contentsArray.toString());
                                            // The whole array travels as one JSON string in the
                                            // contents form field.
                                            subratu_params.add("contents", contentsArray.toString());

                                            Log.i("COUPON API: ", "Profile Post Api Params." + subratu_params.toString());

                                            // The dialog closes only when this call returns status
                                            // 200. The status is compared as text, so both a
                                            // numeric 200 and the string "200" match.
                                            HttpUtils.post("https://coupon-api.example" + "/api/shop/update-profiles", subratu_params, new JsonHttpResponseHandler() {

                                                @Override
                                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                                    try {
                                                        Log.i("onSuccess", response.get("status").toString());
                                                        Log.i("onSuccess", response.toString());

                                                        if (response.get("status").toString().equals("200")) {
                                                            result();
                                                        } else {
                                                            // Any other status leaves the dialog open with the
                                                            // values unsaved and lets the user try again.
                                                            Toast.makeText(getActivity(), "更新に失敗", Toast.LENGTH_SHORT).show();
                                                            okBtn.setEnabled(true);

                                                        }


                                                    } catch (JSONException e) {
                                                        Log.e("COUPON APP: ", e.toString());

                                                    }


                                                }                                               

                                                @Override
                                                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                                    // errorResponse is null when no body came back.
                                                    Log.e("COUPON API: ", "Image Upload Err." + errorResponse);
                                                    // An HTTP failure of the update also re-enables OK,
                                                    // even though the registration call before it
                                                    // succeeded.
                                                    okBtn.setEnabled(true);
                                                }
                                            });

                                        } catch (Exception e) {
                                            Log.e("COUPON APP: ", e.toString());

                                        }


                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // errorResponse is null when no body came back.
                                        Log.e("COUPON API: ", "Image Upload Err." + errorResponse);
                                        // A failed registration ends the chain here, and no update
                                        // request is sent.
                                        okBtn.setEnabled(true);
                                    }
                                });
                    }
                }
            }

        });


        
        // プロフィール項目取得用URL
        String api_url = String.format("/api/shop/getprofileitems?msid=%1$s&key=%2$s&uid=%3$s", shopId, getString(R.string.api_key), SharedData.getUUID(getActivity().getApplicationContext()));
        // A fresh list per dialog build, so questions from an earlier build are not mixed in; the
        // adapter, also created in this method, starts empty too.
        questions = new ArrayList<JSONObject>();

        RequestParams params = new RequestParams();
        // Fetches the shop's profile items. Shop, key and uid travel in the query, and the params
        // object stays empty.
        HttpUtils.get("https://coupon-api.example" + api_url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("onResponseTEST: ", response.toString());
                try {
                    // A missing items key throws JSONException, which is logged. The height
                    // adjustment below still runs for whatever was added.
                    JSONArray questionArrays = (JSONArray) response.get("items");
                    for (int i = 0 ; i < questionArrays.length() ; i++){
                        JSONObject question = questionArrays.getJSONObject(i);
                        questions.add(question);
                        Log.i("getprofileitems: ", question.toString());
                    }
                    int displayCount = questions.size();// プロフィール表示項目
                    // With zero items the callback returns before setting the adapter and before
                    // resizing, so the list keeps its layout size and shows nothing.
                    if (displayCount <= 0) return;
                    // The adapter is attached only once items exist; displayQeustion then adds the
                    // rows one at a time.
                    profileQuestionList.setAdapter(profileQuestionAdapter);
                    for (int i = 0 ; i < displayCount ; i++){
                        JSONObject question = questions.get(i);
                        displayQeustion(question);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("onResponse: ", e.getMessage());
                }

                // 高さ
                int totalHeight = profileQuestionList.getPaddingTop() + profileQuestionList.getPaddingBottom();

                // Sizes the ListView to the sum of its rows' heights so all rows fit without the
                // list scrolling inside the dialog.
                for(int i = 0; i < profileQuestionAdapter.getCount(); i++) {
                    View listItem = profileQuestionAdapter.getView(i, null, profileQuestionList);
                    if(listItem instanceof ViewGroup) {
                        // Rows that are ViewGroups get wrap-content layout params so that measure
                        // has params to work from.
                        listItem.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
                    }
                    // measure(0, 0) passes unspecified specs, so each row reports its natural
                    // height.
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = profileQuestionList.getLayoutParams();
                // Adds one divider between each pair of rows. For example, three rows of 100 px,
                // 10 px padding top and bottom, and a 2 px divider give 20 + 300 + 2 × 2 = 324 px.
                params.height = totalHeight + (profileQuestionList.getDividerHeight() * (profileQuestionAdapter.getCount() - 1));
                profileQuestionList.setLayoutParams(params);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Log.e("Api call Error!!!!!!!!!", throwable.toString());
                Log.e("Api call Error!!!!!!!!!", res.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e("JSON Api call Error!!!", throwable.toString());
                // errorResponse is null when no body came back.
                Log.e("JSON Api call Error!!!", String.valueOf(errorResponse));
            }
        });
        
        // Cancel closes the dialog without sending or saving anything, so the values typed so far
        // are dropped.
        cancelBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {                
                dismiss();
            }
        });
        
        // DialogFragment shows the returned dialog; the question rows arrive later through the GET
        // callback.
        return dialog;
    }
    
    /**
     * 正常登録
     */
    public void result() {
        // Values are persisted only here, after the update call has reported 200, so a failed or
        // cancelled attempt leaves the stored profile values as they were.
        Toast.makeText(getActivity(), getString(R.string.msg_regist_complete), Toast.LENGTH_SHORT).show();
        
        SharedData.setName(getActivity(), name);
        SharedData.setKana(getActivity(), kana);
        SharedData.setTel(getActivity(), tel);
        SharedData.setBirthDay(getActivity(), birthday);
        SharedData.setGender(getActivity(), genderIndex);
        
        dismiss();
    }
    
    /**
     * エラー登録
     */
    public void result_error() {
        // Shows the generic error toast and re-enables OK so the user can try again.
        Toast.makeText(getActivity(), getString(R.string.msg_error), Toast.LENGTH_SHORT).show();
        
        // エラー時は２度押しを許可
        okBtn.setEnabled(true);
    }

    /**
     * Parses with the given pattern applied to a Japan-locale date formatter, and returns a
     * Calendar at that instant in the default time zone. The formatter is lenient by default, so
     * "1990-13-01" rolls over to January 1991 instead of failing. Text that does not fit the
     * pattern at all is rethrown as RuntimeException.
     */
    public Calendar stringToCalendar(String datetime, String format) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern(format);

        Date date;
        try {
            date = sdf.parse(datetime);
        } catch (ParseException e) {
            // 解析に失敗したときにはRuntimeException
            throw new RuntimeException(e);
        }

        // Calendarに設定して返す
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        return cal;
    }

    /**
     * month is zero-based, as DatePicker.getMonth returns it and Calendar.MONTH expects: (1990, 0,
     * 1) gives "1990-01-01" and (2001, 11, 31) gives "2001-12-31". The other Calendar fields keep
     * the current time, which the pattern does not print.
     */
    public String dateStringFormat(int year, int month, int day){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);

        String formatStr = "yyyy-MM-dd";
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
        sdf.applyPattern(formatStr);

        return sdf.format(cal.getTime());
    }

    /**
     * Shows the rules WebView and return button and hides the form, including both buttons, so OK
     * cannot be tapped while the rules are open. Each view is null-checked before use.
     */
    public void ruleOn(){

        if(webview != null) webview.setVisibility(View.VISIBLE);
        if(return_button != null) return_button.setVisibility(View.VISIBLE);

        if(explain_text != null) explain_text.setVisibility(View.GONE);
        if(birthday_text != null) birthday_text.setVisibility(View.GONE);

        if(birthday_picker != null) birthday_picker.setVisibility(View.GONE);
        if(gender_layout != null) gender_layout.setVisibility(View.GONE);
        if(rule_layout != null) rule_layout.setVisibility(View.GONE);
        if(nameText != null) nameText.setVisibility(View.GONE);
        if(kanaText != null) kanaText.setVisibility(View.GONE);

        if(label_name != null) label_name.setVisibility(View.GONE);
        if(label_kana != null) label_kana.setVisibility(View.GONE);
        if(label_birthday != null) label_birthday.setVisibility(View.GONE);

        if(cancelBtn != null) cancelBtn.setVisibility(View.GONE);
        if(okBtn != null) okBtn.setVisibility(View.GONE);

    }

    /**
     * Hides the rules view and makes visible again each form view that ruleOn hid, including both
     * buttons.
     */
    public void ruleOff(){

        if(webview != null) webview.setVisibility(View.GONE);
        if(return_button != null) return_button.setVisibility(View.GONE);

        if(explain_text != null) explain_text.setVisibility(View.VISIBLE);
        if(birthday_text != null) birthday_text.setVisibility(View.VISIBLE);

        if(birthday_picker != null) birthday_picker.setVisibility(View.VISIBLE);

        if(nameText != null) nameText.setVisibility(View.VISIBLE);
        if(kanaText != null) kanaText.setVisibility(View.VISIBLE);

        if(label_name != null) label_name.setVisibility(View.VISIBLE);
        if(label_kana != null) label_kana.setVisibility(View.VISIBLE);
        if(label_birthday != null) label_birthday.setVisibility(View.VISIBLE);

        if(gender_layout != null) gender_layout.setVisibility(View.VISIBLE);
        if(rule_layout != null) rule_layout.setVisibility(View.VISIBLE);

        if(cancelBtn != null) cancelBtn.setVisibility(View.VISIBLE);
        if(okBtn != null) okBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Appends one question row, refreshes the list and scrolls to the new row; the profile-item
     * callback calls it once per item.
     */
    public void displayQeustion(JSONObject question){
        profileQuestionAdapter.add(question);
        profileQuestionAdapter.notifyDataSetChanged();
        scroll();
    }

    private void scroll(){
        // Selects the last position. The only caller runs this right after adding a row, so the
        // count is at least one and the index is not negative.
        profileQuestionList.setSelection(profileQuestionList.getCount() - 1);
    }
}
