/*
 * Shows a camera barcode scanner for stamps using CaptureManager from the journeyapps library. The
 * scanner is started in onCreate, and the lifecycle overrides forward the activity's resume,
 * pause, destroy and save-state calls to it. A button opens StampCodeAuthActivity for typing the
 * code instead, passing the shop_main_id string as "shopId". back() chooses between MainActivity's
 * stamp screen, a new MainActivity task or finishing, based on SharedData flags. onRestart closes
 * this screen when it returns into view after a stamp was given or taken or a code error was
 * recorded.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Description: スタンプ用QR
 */
public class StampQRActivity extends ActionBarActivity {
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    /**
     * 初期化処理
     * @param savedInstanceState 保存データ
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.drawable.arrow_header);
        }
        setTitle(R.string.stamp_qrcode);

        setContentView(R.layout.stamp_get_qr);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);

        // initializeFromIntent reads scan options from the launching intent and any saved state;
        // decode() then starts scanning.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();


        // パーミッション状態を取得
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // When the camera permission is not granted, the user is only told by a long toast; the
        // scanner has already been set up above either way.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            Toast toast = Toast.makeText(
                    this, "QRコードの読み取りは、" + getString(R.string.app_name) + "に写真の撮影を許可する必要があります。", Toast.LENGTH_LONG);
            toast.show();
        }

        // 戻るボタン
        Button button = (Button) findViewById(R.id.btn_stamp_bluetooth_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // 認証コード入力ジャンプ
        Button code_jump_button = (Button) findViewById(R.id.btn_stamp_code_jump);
        code_jump_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the code entry screen with the main shop id; FLAG_ACTIVITY_SINGLE_TOP
                // reuses it if it is already on top.
                Intent intent = new Intent(getApplicationContext(), StampCodeAuthActivity.class);
                // ショップID引き渡し
                intent.putExtra("shopId", getApplicationContext().getString(R.string.shop_main_id));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call is handed on to CaptureManager after the base class, keeping the
        // camera in step with the screen.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets CaptureManager store its own state, which initializeFromIntent gets back after
        // recreation.
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The View parameter fits a layout onClick handler's signature; it just finishes the activity.
     */
    public void finish(View v) {
        finish();
    }


    /**
     * メニュー作成
     * @param menu メニュー
     * @return メニュー作成成功
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same reflection step as in StampCodeAuthActivity: the device is treated as having no
        // hardware menu key, and failures are only printed.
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
        // Unlike StampCodeAuthActivity, the back key is not consumed here: after back() the key
        // still goes to the scanner view and then to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        }
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


    /**
     * 「トップに戻る」処理。本アプリ内での画面遷移仕様であって、Android本来の「戻る」動作とは意味合いが違います。
     *
     * 本来のAndroidとしての「戻る」動作を実装したい場合はこのメソッドは利用しないでください。finish()を利用してください。
     *
     * スタンプの取得・取り消し後はスタンプホーム画面に戻る。
     */
    private void back() {
        // isStampGet is false whenever the else branch runs, so setBackTop below always writes
        // false, resetting that flag.
        boolean isStampGet = SharedData.isStampGet(this);

        if (isStampGet ||SharedData.isStampDelete(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_STAMP");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {

            // トップ画面に戻る
            if (SharedData.getBackTop(getApplicationContext())) {
                // トップ画面に戻る場合は、isBackTopを元に戻して終了する
                SharedData.setBackTop(getApplicationContext(), isStampGet);
                finish();
            } else {
                // トップ画面に遷移
                Intent intent = new Intent(this, MainActivity.class);
                // Without the back-top flag, MainActivity is started in a new task with
                // ACTION_STAMP and this screen finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                intent.putExtra("ACTION", "ACTION_STAMP");
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * 戻るボタン処理
     * @param item メニューアイテム
     * @return 処理結果
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
        // Shows the batsu drawable on the button found by its hamburger content description while
        // the menu is open; onPanelClosed puts the hamburger drawable back.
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
        ViewGroup vd = (ViewGroup) getWindow().getDecorView();
        ArrayList<View> vs = new ArrayList<>();
        vd.findViewsWithText(vs, str_menu, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton button = (ImageButton) vs.get(0);
        button.setImageDrawable(getResources().getDrawable(R.drawable.hamburger));
        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        boolean isGet = SharedData.isStampGet(this);
        boolean isDel = SharedData.isStampDelete(this);
        boolean isErr = SharedData.isStampCodeErr(this);

        // Coming back to this screen after the code screen recorded a grant, a cancel or a 403
        // error closes it; only the error flag is cleared here, and the get and delete flags are
        // left as they are.
        if (isGet || isDel || isErr) {
            SharedData.setStampCodeErr(this, false);
            finish();
        }

    }

    /**
     * エラーダイアログを閉じた時の処理
     */
    public void onClose() {

        // ショップ終了時の設定
        SharedData.setEndFlg(this, true);

        // Called by StampNgFragment's close button; sets the end flag before leaving through
        // back().
        back();
    }
}
