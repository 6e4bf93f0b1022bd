/*
 * Returns a view's current width and height as a Point; both are 0 before the view has been laid
 * out.
 */
package com.zenlanex.chain.tac07414;

import android.graphics.Point;
import android.view.View;

/**
 * 画面・ビューのサイズ取得
 */
public class DisplaySizeCheck {

    /**
     * ビューの表示サイズ(幅 x, 高さ y)を返す
     */
    public static Point getViewSize(View view) {
        return new Point(view.getWidth(), view.getHeight());
    }
}
