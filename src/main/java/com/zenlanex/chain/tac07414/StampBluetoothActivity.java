/*
 * Shows a transparent stamp screen that collects a stamp when the phone ranges exactly one
 * Bluetooth beacon whose UUID matches the one in the launching Intent. onCreate reads the shop and
 * beacon ids, checks the location permission and calls beaconStartUp, which binds the AltBeacon
 * manager once Bluetooth is on; the library then calls onBeaconServiceConnect, which ranges
 * beacons and hands a matching one to authStamp. result turns the API's status code into stored
 * stamp counts or an error toast. The flags isAuthing and isToast are shared between the ranging
 * callback and result. back() is the exit path for the close button, the Back key, the Up button
 * and onClose.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.api.StampAuthApi;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/**
 * Acts as the BeaconConsumer, so the library calls onBeaconServiceConnect after each bind(this).
 */
public class StampBluetoothActivity extends ActionBarActivity implements BeaconConsumer {
    // フラグ
    private boolean isToast = false;
    /**
     * Set when a matching beacon starts a request; while it is true, ranging callbacks return
     * without calling authStamp. Only a 401 answer in result clears it.
     */
    private boolean isAuthing = false;

    // HTTP
    private RequestQueue rq = null;

    // extra情報
    private String shopId = null;

    /**
     * ビーコンのフォーマットをセット
     *
     * [重要] 一致しないとiBeaconの情報は取得できない
     */
    private String IBEACON_FORMAT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Stays null until beaconStartUp or onActivityResult assigns it, which is why the lifecycle
     * methods and back() check for null first.
     */
    private BeaconManager beaconManager;
    /**
     * Request code for the system's enable-Bluetooth prompt, matched in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    // 自アプリのビーコン
    public String validUUID;
    public String validMajorId;
    public String validMinorId;

    @Override
    public void onBeaconServiceConnect() {
        RangeNotifier rangeNotifier = new RangeNotifier() {
            @Override public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Acts only when exactly one beacon is in range. For example, with two visible
                // beacons the toast is shown on every ranging pass and nothing is sent, even if
                // one of them matches. With zero beacons nothing happens.
                if (beacons.size() == 1) {
                    Iterator<Beacon> it = beacons.iterator();
                    while (true) {
                        if(!it.hasNext()) {
                            return;
                        }

                        Beacon beacon = it.next();
                        // Guards against a second request while one is in progress.
                        if(isAuthing) {
                            return;
                        }

                        String uuid = beacon.getId1().toString();
                        String major_id = beacon.getId2().toString();
                        String minor_id = beacon.getId3().toString();

                        // Only id1 is compared, ignoring case. If the Intent had no "uuid" extra,
                        // validUUID is null, equalsIgnoreCase returns false and no stamp is ever
                        // requested. A non-matching beacon leaves ranging running.
                        if (uuid.equalsIgnoreCase(validUUID)) {
                            // Unbinding stops further ranging callbacks before the request is
                            // sent.
                            beaconManager.unbind(StampBluetoothActivity.this);
                            isAuthing = true;
                            authStamp(uuid, major_id, minor_id);
                        }
                    }
                }
                else if(beacons.size() >= 2) {
                    Toast.makeText(getApplicationContext(),
                            "スタンプの取得ができません。お近くのスタッフにお伝えください。",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The Region's id fields are all null, so it matches every beacon; the UUID filtering is
        // done in the notifier above. If starting ranging throws, the trace is printed and the
        // screen stays without scanning.
        beaconManager.addRangeNotifier(rangeNotifier);
        try {
            beaconManager.startRangingBeaconsInRegion(
                new Region(
                    "E66DCDC6-7032-11E6-8B77-86F30CA893D3",
                    null,
                    null,
                    null
                )
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 再開
     */
    @Override
    public void onResume() {
        super.onResume();
        // Scanning stopped in onPause() starts again; bind() does nothing while this screen is bound.
        if (beaconManager != null) {
            beaconManager.bind(this);
        }
    }

    /**
     * 一時停止
     */
    @Override
    public void onPause() {
        super.onPause();
        if (beaconManager != null) {
            // Scanning stops here, and this screen's notifier is dropped; onResume() binds again,
            // which adds it anew.
            beaconManager.unbind(this);
            beaconManager.removeAllRangeNotifiers();
        }
    }

    /**
     * スタンプ認証API実行
     * @param uuid
     * @param major_id
     * @param minor_id
     */
    public void authStamp(String uuid, String major_id, String minor_id) {
        // API
        StampAuthApi api = new StampAuthApi(this, rq, shopId);
        // Each id is percent-encoded with Uri.encode before it is passed to the API object, which
        // also receives this activity, the request queue and shopId.
        api.load(Uri.encode(uuid), Uri.encode(major_id), Uri.encode(minor_id));
    }

    /**
     * onCreate
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // アクションバーを設定
        ActionBar bar = getActionBar();
        if(bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setLogo(R.drawable.arrow_header);
        }

        // One request queue for this screen's stamp requests, stopped in onDestroy().
        rq = Volley.newRequestQueue(this);

        // パラメータ取得
        Intent intent = getIntent();
        // getStringExtra returns null for any missing extra.
        shopId = intent.getStringExtra("shopId");
        validUUID = intent.getStringExtra("uuid");
        validMajorId = intent.getStringExtra("major_id");
        validMinorId = intent.getStringExtra("minor_id");

        // レイアウト設定
        this.setContentView(R.layout.stamp_get_bluetooth);

        // viewにアクションバーのタイトルを設定
        setTitle(R.string.stamp_qrcode);

        // ウィンドウの背景を透明にする
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // スタンプ ×ボタン
        Button btn_stamp_bluetooth_close = (Button) findViewById(R.id.btn_stamp_bluetooth_close);
        btn_stamp_bluetooth_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The close button leaves through the same path as Back and Up.
                back();
            }
        });

        // スタンプ JUMPボタン
        Button btn_stamp_code_jump = (Button) findViewById(R.id.btn_stamp_code_jump);
        btn_stamp_code_jump.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the code-entry stamp screen for the same shop. The beacon scan here is not
                // stopped; it stops in onPause when this screen goes to the background.
                Intent intent = new Intent(
                    getApplicationContext(),
                    StampCodeAuthActivity.class
                );
                intent.putExtra("shopId", shopId);
                // 最前面にある場合は既存の画面を再利用するフラグ
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // 位置情報のパーミッションをチェック
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without the location permission, scanning waits for onRequestPermissionsResult; a
            // denial leaves the screen without a scan.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        } else {
            beaconStartUp();
        }




    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // rq is always created in onCreate, so it is non-null here.
        rq.stop();
    }

    static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * ダイアログ表示
     */
    public void apiFail() {
        // Shows StampNgFragment with a fixed message passed under the "message" argument key.
        Bundle bundle = new Bundle();
        bundle.putString("message", "通信に失敗しました。再度画面を開き直してください。");
        DialogFragment df = new StampNgFragment();
        FragmentManager fm = getSupportFragmentManager();
        df.setArguments(bundle);
        df.show(fm, "");
    }

    /**
     * スタンプ認証API 実行結果処理
     * エラー処理
     * @param code
     * @param stampTotal
     * @param stampRemain
     * @param compFlg
     */
    public void result(
            final String code,
            final Integer stampTotal,
            final Integer stampRemain,
            final Boolean compFlg) {
        // Only "000" counts as success. It stores the stamp counts and the stamped and got flags
        // in SharedData, then back() reads the got flag to route to MainActivity.
        boolean isSuccess = "000".equals(code);
        if(isSuccess) {
            SharedData.setStamped(this, isSuccess);
            SharedData.setStampTotal(this, stampTotal);
            SharedData.setStampRemain(this, stampRemain);
            SharedData.setStampCompFlg(this, compFlg);
            SharedData.setStampGet(this, isSuccess);

            back();
        }
        else {
            String msg = null;
            if("401".equals(code)) {
                msg = getString(R.string.msg_auth_code_valid);
                // Only the 401 case clears isAuthing, so a later ranging callback can send another
                // request. Other error codes leave it set, which blocks further attempts on this
                // screen.
                isAuthing = false;
            }
            else if("403".equals(code)) {
                msg = getString(R.string.msg_error_stamp_not_double);
            }
            else if("501".equals(code)) {
                msg = getString(R.string.msg_auth_code_end);
            }
            else if("601".equals(code)) {
                msg = getString(R.string.msg_error_auth_lock);
            }
            else if("602".equals(code)) {
                msg = getString(R.string.msg_error_auth_24hour_lock);
            }

            // Any code not listed above leaves msg null, so the toast is built but never shown.
            final Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            // Wraps the toast's view in a FrameLayout so that onDetachedFromWindow runs when the
            // toast is removed. That callback clears isToast, which allows the next error message
            // to show.
            final FrameLayout dummyFrame = new FrameLayout(this) {
                {
                    this.addView(toast.getView());
                    toast.setView(this);
                }

                @Override
                public void onDetachedFromWindow() {
                    // Toast.Callbackのかわりで画面を消した時に動作する。
                    super.onDetachedFromWindow();
                    isToast = false;
                }
            };

            // isToast keeps error toasts from stacking. For example, a second error that arrives
            // while the first toast is still on screen is dropped.
            if(!isToast && msg != null) {
                toast.show();
                isToast = true;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニューキーの有無に関わらずオーバーフローメニューを表示する
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Sets ViewConfiguration's private sHasPermanentMenuKey field to false through
            // reflection. If the field is missing or access fails, the exception is printed and
            // the menu is still inflated.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // 共通部分注入
        getMenuInflater().inflate(R.menu.common_menu, menu);
        // デバイスメニュー表示用注入
        Hamburger hamburger = new Hamburger(this, menu);
        // The menu returned by Hamburger.cook() is what reaches the superclass.
        return super.onCreateOptionsMenu(hamburger.cook());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed here, so the system's default finish is replaced by back().
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 閉じる
     */
    private void back() {
        // Unbinds before leaving so that scanning stops.
        if(beaconManager != null) {
            beaconManager.unbind(this);
        }
        // Goes to MainActivity with ACTION_STAMP only when SharedData says a stamp was got or
        // deleted; otherwise this screen just finishes and reveals whatever lies below it.
        if(SharedData.isStampGet(this) || SharedData.isStampDelete(this)) {
            // 一旦メイン画面へ遷移
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_STAMP");
            // 最前面にある場合は既存の画面を再利用するフラグ
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // アクションバーの戻るボタン
            case android.R.id.home:
                back();
                break;
            default:
                break;
        }
        // The Up button is handled through back(), and the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * ドロワー開く時の処理
     * @param featureId
     * @param menu
     * @return
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        String dLabel = getString(R.string.hamburger);
        ViewGroup dView = (ViewGroup) getWindow().getDecorView();
        ArrayList<View> dTouchables = new ArrayList<>();
        // Finds the drawer button by its content description, which must equal the hamburger
        // string, and swaps its icon to the close drawable while the menu is open. The first match
        // found is used.
        dView.findViewsWithText(dTouchables, dLabel, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        android.widget.ImageButton dButton = (android.widget.ImageButton) dTouchables.get(0);
        dButton.setImageDrawable(getResources().getDrawable(R.drawable.batsu));

        return super.onMenuOpened(featureId, menu);
    }

    /**
     * ドロワー閉じる時の処理
     * @param featureId
     * @param menu
     */
    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        String dLabel = getString(R.string.hamburger);
        ViewGroup dView = (ViewGroup) getWindow().getDecorView();
        ArrayList<View> dTouchables = new ArrayList<>();
        dView.findViewsWithText(dTouchables, dLabel, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        android.widget.ImageButton dButton = (android.widget.ImageButton) dTouchables.get(0);
        // Restores the hamburger icon on the same button found by content description.
        dButton.setImageDrawable(getResources().getDrawable(R.drawable.hamburger));

        super.onPanelClosed(featureId, menu);
    }

    /**
     * onClose
     */
    public void onClose() {
        // Records the end flag in SharedData before leaving through back().
        SharedData.setEndFlg(this, true);
        back();
    }

    /**
     * onRestart
     */
    @Override
    public void onRestart() {
        super.onRestart();
        // When returning to this screen after a stamp was got or deleted, or after a code error,
        // the screen finishes at once. The code-error flag is cleared so that it does not also
        // close the next stamp screen.
        if(SharedData.isStampGet(this) || SharedData.isStampDelete(this) || SharedData.isStampCodeErr(this)) {
            SharedData.setStampCodeErr(this, false);
            finish();
        }
    }

    /**
     * onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        switch(requestCode) {
            // Binding happens only if the user turned Bluetooth on. A
            // refusal leaves the screen without scanning.
            case REQUEST_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    beaconManager = BeaconManager.getInstanceForApplication(this);
                    beaconManager.bind(this);
                    beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only the first result is checked. A cancelled request gives an empty array
                    // and starts no scanning.
                    beaconStartUp();


                }
                return;
            }
        }
    }

    private void beaconStartUp() {
        // Has three outcomes: no adapter shows the unsupported toast and stops; a disabled adapter
        // opens the system prompt and continues in onActivityResult; an enabled adapter binds at
        // once.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth非搭載端末ではアダプタがnullになる
        boolean mBleAvailable = mBluetoothAdapter != null;
        if (!mBleAvailable) {
            Toast.makeText(this, "非対応", Toast.LENGTH_LONG).show();
            return;
        }
        if(!mBluetoothAdapter.isEnabled())
        {
            // The prompt's answer arrives in onActivityResult under REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        else
        {
            // getInstanceForApplication returns the application-wide manager. Binding leads to
            // onBeaconServiceConnect, and the iBeacon layout parser is added to its parser list.
            beaconManager = BeaconManager.getInstanceForApplication(this);
            beaconManager.bind(this);
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_FORMAT));
        }
    }


}
