/*
 * Lets the user type a stamp code, optionally starting with "-" to take stamps back, checks it on
 * the device and sends it with StampAuthApi, whose outcome comes back through result() or
 * apiFail(). The send handler works out a stamp count from the code and asks for confirmation when
 * that count is two or more. It also records in isDelMode and delCount what the pending request
 * was, and result() later reads both to pick its message and SharedData flags. isSending blocks
 * further sends until one of the two callbacks clears it. back() then either returns to
 * MainActivity's stamp screen, when SharedData says stamps were given or taken, or just finishes.
 */
package com.zenlanex.chain.tac07414;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.api.StampAuthApi;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// スタンプコード送信・認証
public class StampCodeAuthActivity extends ActionBarActivity {
    /**
     * Holds the activity so the anonymous listeners below can pass it to StampAuthApi, where a
     * bare this would mean the listener.
     */
    private StampCodeAuthActivity self = this;
    private EditText editText = null;
    private ImageView minus_button = null;

    private RequestQueue rq = null;
    private Button sendBtn = null;

    /**
     * Send clicks are ignored while this is true: from a send until its answer arrives.
     */
    private boolean isSending = false;

    /**
     * Read from the "shopId" intent extra in onCreate and passed to every StampAuthApi request;
     * StampQRActivity fills that extra from the shop_main_id string resource.
     */
    private String shopId = null;

    private String seq = null;

    /**
     * Set by each send click when the code starts with "-"; result() reads it when the answer
     * arrives to choose between cancel and grant handling, so it must describe the request in
     * flight.
     */
    private boolean isDelMode = false;
    /**
     * Stamp count for the cancel success toast; it is written only on cancel paths and read only
     * when isDelMode is true.
     */
    private int delCount = 0;


    /**
     * 初期化処理
     * @param savedInstanceState 保存データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.stamp_get_code);

        /* タイトル行設定 */
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.arrow_header);
        }
        setTitle(R.string.stamp_code);

        // リクエストキュー生成
        if (rq == null) {
            // One Volley queue per activity instance, shared by every StampAuthApi call made from
            // this screen and stopped in onDestroy().
            rq = Volley.newRequestQueue(this);
        }

        // ショップID取得
        shopId = getIntent().getExtras().getString("shopId");

        // 認証ボタン
        sendBtn = (Button) findViewById(R.id.btn_auth_stamp_code);

        // The handler reads editText, which is assigned further down in onCreate; clicks can only
        // arrive after onCreate has returned, so it is set by then.
        sendBtn.setOnClickListener(new View.OnClickListener() {
            // スタンプコード送信・認証ボタン
            public void onClick(View v) {
                // isSending が立っている間は処理しない
                if (isSending) {
                    return;
                }

                // Trimmed so surrounding spaces neither break the leading "-" test nor count
                // toward the four trailing digits.
                final String code = editText.getText().toString().trim();

                // 未入力判定
                if (TextUtils.isEmpty(code)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.msg_auth_code_empty), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // マイナス削除の場合
                isDelMode = false;
                // code is non-empty here, so substring(0, 1) cannot fail.
                String head = code.substring(0, 1);
                String delStamp = null;
                if (head.equals("-")) {
                    isDelMode = true;
                    // マイナス部分をトル
                    Matcher matcherMinus = Pattern.compile("-").matcher(code);
                    // The first character is "-", so replaceFirst removes exactly that one, e.g.
                    // "-31234" becomes "31234".
                    delStamp = matcherMinus.replaceFirst("");
                } else {
                    delStamp = code;
                }

                // 認証コードから後ろ4の削除
                Matcher matcherShopId = Pattern.compile("\\d{4}$").matcher(delStamp);
                // Whatever comes before the final four digits is the stamp count: "31234" gives
                // "3", "1234" gives "", and "12" stays "12" because it has no four trailing
                // digits.
                String sendCode = matcherShopId.replaceFirst("");

                if (sendCode.equals("")) {
                    // A code of exactly four digits means one stamp, so "1234" is sent at once
                    // without confirmation.
                    sendCode = "1";
                }

                // parseInt runs before the length test, so short non-numeric input such as "ab"
                // ends in the catch toast, while "12" or a lone "-" (count defaulted to 1) gets
                // the dialog below.
                try {
                    // A non-numeric count throws NumberFormatException, which is caught below and
                    // shown as an invalid code.
                    int codeInt = Integer.parseInt(sendCode);

                    // 枚数チェック
                    if (delStamp.length() < 4) {// 4文字未満入力
                        // The leading "-" of a cancel is not counted.
                        String message = getString(R.string.msg_auth_code_valid);
                        // エラーダイアログ＆クロージング
                        Bundle args = new Bundle();
                        args.putString("message", message);
                        DialogFragment newFragment = new StampCodeNgFragment();
                        FragmentManager fm = getSupportFragmentManager();
                        newFragment.setArguments(args);
                        newFragment.show(fm, "");
                    } else if (codeInt >= 2) {
                        // スタンプ2枚以上の付与またはキャンセルはアラートで確認
                        AlertDialog.Builder builder = new AlertDialog.Builder(StampCodeAuthActivity.this);
                        // Confirmation path, e.g. "31234" asks to grant 3 stamps and "-51234" asks
                        // to cancel 5; isSending stays false until OK is tapped.
                        builder.setTitle("スタンプ枚数確認");
                        if (isDelMode) {
                            builder.setMessage("スタンプを"+ codeInt +"枚取り消します。よろしいですか？");
                            delCount = codeInt;
                        } else {
                            builder.setMessage("スタンプを"+ codeInt +"枚付与します。よろしいですか？");
                        }

                        // The button labelled "キャンセル" is the positive one and only closes the
                        // dialog, leaving nothing pending.
                        builder.setPositiveButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 何もせずアラートDialogを閉じる
                            }
                        });

                        // The negative button carries the "OK" label and is the one that sends.
                        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 認証コード送信
                                isSending = true;
                                // Sends the whole trimmed code, sign included, so "-51234" reaches
                                // the server as a cancel after URL encoding.
                                new StampAuthApi(self, rq, shopId).load(Uri.encode(code));
                            }
                        });
                        // 背景タップでアラートDialogを閉じるかどうか
                        builder.setCancelable(true);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } else {
                        // 認証コード送信
                        String codeForCh = delStamp;
                        // Single-stamp path, e.g. "1234" or "-1234"; the sign stripped earlier is
                        // put back so the request is still a cancel, and delCount becomes 1 for
                        // the toast.
                        if (isDelMode) {
                            codeForCh = "-" + delStamp;
                            delCount = codeInt;
                        }
                        // Set before the request starts so a quick second tap is ignored; result()
                        // or apiFail() clears it.
                        isSending = true;
                        new StampAuthApi(self, rq, shopId).load(Uri.encode(codeForCh));
                    }
                } catch (Exception e){
                    // Any exception in the block, not only a bad number, lands here with the
                    // invalid-code toast and no request sent.
                    Log.e("code Stamp", "parse faild"+ e.toString());
                    Toast.makeText(getApplicationContext(), getString(R.string.msg_auth_code_valid), Toast.LENGTH_SHORT).show();
                }


            }
        });

        // EditText,ImageView取得
        editText = (EditText) findViewById(R.id.codeEditText);
        minus_button = (ImageView) findViewById(R.id.minusButton);

        // テキスト変更イベント
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
            // Only the button's look follows the text: green with white text once the field holds
            // any character, the default drawable with black text when empty. None of the three
            // overrides calls super, so the base class's own handling of these callbacks does not
            // run.
            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                Log.i("debug!!!", "code length: " + s.length());
                if (s.length() > 0) {
                    sendBtn.setBackgroundResource(R.drawable.green_button);
                    sendBtn.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    sendBtn.setBackgroundResource(R.drawable.stamp_code_auth_button);
                    sendBtn.setTextColor(Color.parseColor("#000000"));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // マイナスボタンクリックイベント
        minus_button.setOnClickListener(new View.OnClickListener() {
            // Toggles a leading "-" on the code and keeps the button image in step, active when
            // the text now starts with "-". An empty field becomes "-" and the soft keyboard is
            // forced open so digits can follow.
            public void onClick(View v) {
                editText.requestFocus();
                String code = editText.getText().toString();
                boolean isEmpty = code.equals("");

                if (isEmpty) {
                    editText.setText("-");
                    editText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    minus_button.setBackgroundResource(R.drawable.minus_button_active);
                } else {
                    String head = code.substring(0, 1);
                    if (head.equals("-")) {
                        // マイナス部分をトル
                        Matcher matcher = Pattern.compile("^-").matcher(code);
                        // The "^-" pattern matches only at the start, so a "-" elsewhere in the
                        // text is left alone.
                        code = matcher.replaceFirst("");
                        editText.setText(code);
                        minus_button.setBackgroundResource(R.drawable.minus_button);
                    } else {
                        // マイナス追加
                        Matcher matcher = Pattern.compile("^").matcher(code);
                        // Replacing the empty start anchor prepends "-", e.g. "31234" becomes
                        // "-31234".
                        code = matcher.replaceFirst("-");
                        editText.setText(code);
                        minus_button.setBackgroundResource(R.drawable.minus_button_active);
                    }
                }

                // カーソルを最後に
                code = editText.getText().toString();
                // setText leaves the cursor at the start, so it is moved to the end of the new
                // text for further typing.
                int index = code.length();
                editText.setSelection(index);
            }
        });

        // 閉じるボタン
        findViewById(R.id.btn_stamp_bluetooth_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same exit as the back key and the action bar up arrow.
                back();
            }
        });

    }

    /**
     * API失敗時処理
     */
    public void apiFail() {
        // Cleared first so the user can send again after closing the dialog.
        isSending = false;
        // 通信失敗
        String message = "通信に失敗しました。再度画面を開き直してください。";
        // エラーダイアログ表示＆クロージング
        Bundle args = new Bundle();
        args.putString("message", message);
        DialogFragment newFragment = new StampCodeNgFragment();
        FragmentManager fm = getSupportFragmentManager();
        newFragment.setArguments(args);
        newFragment.show(fm, "");

    }

    /**
     * 認証結果処理
     * @param err_cd エラーコード
     * @param total スタンプ総数
     * @param remain 残りスタンプ数
     * @param compFlg スタンプコンプリートフラグ
     */
    public void result(String err_cd, Integer total, Integer remain, Boolean compFlg) {
        // Cleared on every answer, success or not, so the send button works again.
        isSending = false;
        // 成功
        Boolean isSuccess = "000".equals(err_cd);
        // Only "000" counts as success; isSuccess is then true, so every SharedData flag written
        // below is set to true.
        if (isSuccess) {
            // isDelMode still holds what the last send click decided, which tells a cancel answer
            // from a grant.
            if (isDelMode) {
                Toast.makeText(
                        this,
                        "スタンプを" + delCount + "個取り消しました。",
                        Toast.LENGTH_LONG).show();

                // スタンプホーム画面再描画するための設定
                SharedData.setStampDelete(this, isSuccess);
                // グローバル変数セット
                SharedData.setStamped(this, isSuccess);
                // With the delete flag now set, back() starts MainActivity's stamp screen instead
                // of just finishing.
                back();
            } else {
                // グローバル変数セット
                SharedData.setStamped(this, isSuccess);
                // total and remain are stored only for grants; a cancel answer leaves the stored
                // counts as they were.
                SharedData.setStampTotal(this, total);
                SharedData.setStampRemain(this, remain);
                Log.i("tet", compFlg.toString());
                SharedData.setStampCompFlg(this, compFlg);

                // スタンプホーム画面再描画するための設定
                SharedData.setStampGet(this, isSuccess);
                // The get flag set just above makes back() go to MainActivity.
                back();
            }

            return;
        }

        // Stays null for any code not matched below; the dialog is shown with it anyway.
        String keyMessage = null;

        // 有効期限切れ
        if ("401".equals(err_cd)) {
            // Each listed code picks a string resource for the dialog, e.g. "402" shows
            // msg_error_auth_zero; the checks do not return, but only one can match a given
            // err_cd.
            keyMessage = getString(R.string.msg_auth_code_valid);
        }

        // 認証コード異常
        Boolean isCodeErr = ("403".equals(err_cd));
        // 403 is handled on its own: a toast instead of the dialog, and a SharedData flag that
        // StampQRActivity.onRestart checks to close itself too. It then calls back(), which
        // finishes unless a get or delete flag is already set.
        if (isCodeErr) {
            String strErrMsg = getString(R.string.msg_error_stamp_not_double);

            SharedData.setStampCodeErr(getApplicationContext(), isCodeErr);

            Toast.makeText(getApplicationContext(), strErrMsg, Toast.LENGTH_LONG).show();
            back();
            return;
        }

        // 再利用回数
        if ("402".equals(err_cd)) {
            keyMessage = getString(R.string.msg_error_auth_zero);
        }

        // 使用済み
        if ("501".equals(err_cd)) {
            keyMessage = getString(R.string.msg_auth_code_end);
        }

        // アカウントロック
        if ("601".equals(err_cd)) {
            keyMessage = getString(R.string.msg_error_auth_lock);
        }

        // For any err_cd not handled above, keyMessage stays null and the dialog is still shown with
        // it.

        // エラーダイアログ＆クロージング
        Bundle args = new Bundle();
        // The dialog reads its text from the "message" argument.
        args.putString("message", keyMessage);
        DialogFragment newFragment = new StampCodeNgFragment();
        FragmentManager fm = getSupportFragmentManager();
        newFragment.setArguments(args);
        newFragment.show(fm, "");
    }

    /**
     * メニュー作成
     * @param menu メニュー
     * @return メニュー作成成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false so the device
        // is treated as having no hardware menu key; if the field is missing or inaccessible, the
        // exception is printed and the menu is still built.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.common_menu, menu);
        //
        // M.I.T(Menu Icon Changing for Triangle Menu)
        //
        Hamburger hamburger = new Hamburger(this, menu);
        // The menu returned by Hamburger.cook() is the one handed to the base class.
        return super.onCreateOptionsMenu(hamburger.cook());
    }

    /**
     * 監視キー
     * @param keyCode キーコード
     * @param event キー状態
     * @return 終了
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the system does not also finish the activity after back()
        // has chosen where to go.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 「トップに戻る」処理。本アプリ内での画面遷移仕様であって、Android本来の「戻る」動作とは意味合いが違います。
     *
     * 本来のAndroidとしての「戻る」動作を実装したい場合はこのメソッドは利用しないでください。
     *
     * スタンプの取得・取り消し後はスタンプホーム画面に戻る。
     */
    private void back() {
        // Both flags are read from SharedData and are set by result() on success; if either is
        // true the user goes to MainActivity with ACTION_STAMP, otherwise this screen simply
        // closes.
        if (SharedData.isStampGet(this) || SharedData.isStampDelete(this)) {
            // スタンプホーム画面
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_STAMP");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * 戻るボタン処理
     * @param item メニューアイテム
     * @return 処理結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate takes the same path as the back key; the event still
        // goes on to the base class.
        if(item.getItemId() == android.R.id.home) {
            //
            // ここに戻るボタンが押された時のイベントを記述
            //
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * メニューオープン時処理
     * @param featureId フィーチャーID
     * @param menu メニュー
     * @return 処理結果
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        //
        // M.I.T(Menu Icon Changing for Triangle Menu)
        //
        String str_menu = getString(R.string.hamburger);
        // Finds the menu button by a content description equal to the hamburger string and shows
        // the batsu drawable while the menu is open; the first view found is cast to ImageButton.
        ViewGroup vd = (ViewGroup) getWindow().getDecorView();
        ArrayList<View> vs = new ArrayList<>();
        vd.findViewsWithText(vs, str_menu, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton button = (ImageButton) vs.get(0);
        button.setImageDrawable(getResources().getDrawable(R.drawable.batsu));
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * メニューを閉じた時に発生する処理
     * @param featureId フィーチャーID
     * @param menu メニュー
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        //
        // M.I.T(Menu Icon Changing for Triangle Menu)
        //
        String str_menu = getString(R.string.hamburger);
        // Puts the hamburger drawable back on the same button when the menu panel closes, undoing
        // onMenuOpened.
        ViewGroup vd = (ViewGroup) getWindow().getDecorView();
        ArrayList<View> vs = new ArrayList<>();
        vd.findViewsWithText(vs, str_menu, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton button = (ImageButton) vs.get(0);
        button.setImageDrawable(getResources().getDrawable(R.drawable.hamburger));
        super.onPanelClosed(featureId, menu);
    }

    /**
     * エラーダイアログを閉じた時の処理
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of the Volley queue built in onCreate.
        rq.stop();
    }

    /**
     * Called by StampNgFragment's close button when that dialog is hosted here; it sets the
     * SharedData end flag, then leaves through back().
     */
    public void onClose() {
        // ショップ終了時の設定
        SharedData.setEndFlg(this, true);

        back();
    }
}
