/*
 * Shows the launcher icon, registers the user through UserRegistApi with the main shop ID, and
 * waits for its onFinishConnect callback before moving on.
 */
package com.zenlanex.chain.tac07414;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.zenlanex.chain.tac07414.api.UserRegistApi;
import com.zenlanex.chain.tac07414.common.SplashInterface;

/**
 * 起動画面。端末を登録してからメニューを開く
 */
public class SplashActivity extends Activity implements SplashInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_launcher);
        setContentView(logo);

        new UserRegistApi(this, MyVolley.newRequestQueue(this), getString(R.string.shop_main_id), this).load();
    }

    @Override
    public void onFinishConnect() {
        startActivity(new Intent(this, MenuActivity.class));
        // Finishing removes the splash from the back stack, so back from the menu does not return
        // here.
        finish();
    }
}
