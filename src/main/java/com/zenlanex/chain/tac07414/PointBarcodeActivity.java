/*
 * Shows a barcode scanning screen built on the ZXing embedded library's CaptureManager and
 * DecoratedBarcodeView. The screen is set up from the launching intent in onCreate and started
 * with decode(). Each lifecycle callback calls the superclass and then forwards to the capture
 * manager, so the camera follows the activity's resume, pause and destroy. The home button, the
 * close button, the back key and onClose all end in back(), which finishes the activity. The
 * options menu goes through Hamburger, and the menu button's image swaps between two drawables as
 * the menu opens and closes.
 */
package com.zenlanex.chain.tac07414;

import android.Manifest;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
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

public class PointBarcodeActivity extends ActionBarActivity {

    private CaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar mActionBar = getActionBar();
        if( mActionBar != null ) {
            mActionBar.setDisplayHomeAsUpEnabled( true );
            mActionBar.setLogo( R.drawable.arrow_header );
        }
        setTitle(Hamburger.getPageTitle(getApplicationContext(),"top-menu-point:", getTitle().toString()));

        setContentView(R.layout.shop_original_barcode);
        barcodeScannerView = (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
        // The manager is built after setContentView so the scanner view exists.
        // initializeFromIntent reads options from the intent and any saved state before decode
        // starts scanning.
        capture = new CaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();

        // The camera permission is only checked here, never requested. Without it, the user sees a
        // long toast that names the app.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "QRコードの読み取りは、" + getString(R.string.app_name) + "に写真の撮影を許可する必要があります。", Toast.LENGTH_LONG).show();
        }

        final Button btn_close = (Button) findViewById(R.id.btn_stamp_bluetooth_close);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
    }

    public void finish(View v) {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reflection sets the hidden sHasPermanentMenuKey flag to false, so the action bar shows
        // an overflow button even on devices with a hardware menu key. If the field lookup fails,
        // the exception is printed and the menu is still inflated.
        try {
            ViewConfiguration config = ViewConfiguration.get( this );
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible( true );
                menuKeyField.setBoolean( config, false );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getMenuInflater().inflate(R.menu.common_menu, menu);
        final Hamburger hamburger = new Hamburger( this, menu );
        menu = hamburger.cook();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity, but the event is still passed to the scanner view
        // and then to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            back();
        }
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private void back() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle selection of action bar item
        if (item.getItemId() == android.R.id.home) {
            back();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        String hamburger = getString(R.string.hamburger);
        ViewGroup dv = (ViewGroup) this.getWindow().getDecorView();
        ArrayList<View> out = new ArrayList<View>();
        // The hamburger button is found by its content description, and at least one match must
        // exist for get(0). The first match shows the close image while the menu is open, and
        // onPanelClosed puts the hamburger image back.
        dv.findViewsWithText(out, hamburger, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton btn = (ImageButton)out.get(0);
        btn.setImageDrawable(
                getResources().getDrawable(R.drawable.batsu));

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        String hamburger = getString(R.string.hamburger);
        ViewGroup dv = (ViewGroup) this.getWindow().getDecorView();
        ArrayList<View> out = new ArrayList<View>();
        dv.findViewsWithText(out, hamburger, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ImageButton btn = (ImageButton)out.get(0);
        btn.setImageDrawable(
                getResources().getDrawable(R.drawable.hamburger));

        super.onPanelClosed(featureId, menu);
    }

    @Override
    public void onRestart() {

        super.onRestart();

        // On returning to this screen after a stamp was got, deleted or failed with a code error,
        // the scanner closes. Only the code-error flag is cleared here; the other two stay set.
        if( SharedData.isStampGet( this ) || SharedData.isStampDelete( this ) || SharedData.isStampCodeErr(this)) {
            SharedData.setStampCodeErr(this, false);
            finish();
            return;
        }
    }

    public void onClose() {
        // The end flag is set in SharedData before the activity finishes.
        SharedData.setEndFlg(this, true);
        back();
    }

}
