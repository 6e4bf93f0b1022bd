/*
 * Reads the shopId extra, shows the shared Bluetooth stamp layout, and sends the current Wi-Fi
 * SSID to StampAuthApi, which reports back through result or apiFail. Success saves the stamp
 * counts and flags in SharedData. Every way out goes through back, which opens the stamp screen of
 * MainActivity when a stamp was got or deleted, and then finishes.
 */
package com.zenlanex.chain.tac07414;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.api.StampAuthApi;
import com.zenlanex.chain.tac07414.common.SharedData;

/**
 * 接続中のWi-FiのSSIDでスタンプを認証する画面。結果は result() か apiFail() に返る。
 */
public class StampWifiActivity extends ActionBarActivity {
    // HTTP
    private RequestQueue rq = null;

    // extra情報
    private String shopId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバーを設定
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setLogo(R.drawable.arrow_header);
        }

        // パラメータ取得
        shopId = getIntent().getStringExtra("shopId");

        // レイアウト設定(ビーコン画面と同じ)
        setContentView(R.layout.stamp_get_bluetooth);
        setTitle(R.string.stamp_qrcode);

        // ×ボタン
        findViewById(R.id.btn_stamp_bluetooth_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }
        });

        // コード入力へ
        findViewById(R.id.btn_stamp_code_jump).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Code entry gets the same shopId, and this screen stays below it.
                Intent intent = new Intent(getApplicationContext(), StampCodeAuthActivity.class);
                intent.putExtra("shopId", shopId);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // 接続中のSSIDを取得(前後の""を除く)
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID wraps names that decode as UTF-8 in double quotes, so a network named Cafe
        // arrives quoted and leaves the next step as Cafe.
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info.getSSID();
        // The length check matters: a lone quote both starts and ends with a quote, and
        // substring(1, 0) would throw.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        // スタンプ認証
        rq = Volley.newRequestQueue(this);
        // Encoded for use in a URL, so a space becomes %20.
        new StampAuthApi(this, rq, shopId).loadWifi(Uri.encode(ssid));
    }

    /**
     * ダイアログ表示
     */
    public void apiFail() {
        Bundle bundle = new Bundle();
        bundle.putString("message", "通信に失敗しました。再度画面を開き直してください。");
        DialogFragment df = new StampNgFragment();
        FragmentManager fm = getSupportFragmentManager();
        df.setArguments(bundle);
        df.show(fm, "");
    }

    /**
     * スタンプ認証API 実行結果処理
     */
    public void result(String code, Integer stampTotal, Integer stampRemain, Boolean compFlg) {
        // "000" is success: the counts and flags are saved, and stampGet makes back open the stamp
        // screen.
        if ("000".equals(code)) {
            SharedData.setStamped(this, true);
            SharedData.setStampTotal(this, stampTotal);
            SharedData.setStampRemain(this, stampRemain);
            SharedData.setStampCompFlg(this, compFlg);
            SharedData.setStampGet(this, true);

            back();
            return;
        }

        // Each listed error code maps to one string resource; any other code, such as 500, leaves
        // msg null, so nothing is shown and the screen stays open.
        String msg = null;
        if ("401".equals(code)) {
            msg = getString(R.string.msg_auth_code_valid);
        } else if ("403".equals(code)) {
            msg = getString(R.string.msg_error_stamp_not_double);
        } else if ("501".equals(code)) {
            msg = getString(R.string.msg_auth_code_end);
        } else if ("601".equals(code)) {
            msg = getString(R.string.msg_error_auth_lock);
        } else if ("602".equals(code)) {
            msg = getString(R.string.msg_error_auth_24hour_lock);
        }
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // back has already finished the screen; super still runs and supplies the return
            // value.
            back();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 閉じる(取得・取り消し後はスタンプ画面へ)
     */
    private void back() {
        // Either flag sends the user to the stamp screen of MainActivity, reused by SINGLE_TOP if
        // it is on top; the screen finishes in every case.
        if (SharedData.isStampGet(this) || SharedData.isStampDelete(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_STAMP");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * エラーダイアログを閉じた時の処理
     */
    public void onClose() {
        // Sets the end flag in SharedData, then leaves the same way as the back key.
        SharedData.setEndFlg(this, true);
        back();
    }
}
