package com.zenlanex.chain.tac07414.actionbarcompat;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * アクションバー付きActivityの基底クラス
 */
public class ActionBarActivity extends FragmentActivity {

    private final ActionBarHelper actionBarHelper = new ActionBarHelper();

    public ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    /**
     * 端末のアクションバーを操作する
     */
    public class ActionBarHelper {

        public void setDisplayHomeAsUpEnabled(boolean enabled) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }

        public void setDisplayCustomView(boolean enabled) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(enabled);
            }
        }

        /**
         * 指定IDのアクションバー項目の表示切替
         */
        public void showMenu(int id, boolean visible) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }
}
