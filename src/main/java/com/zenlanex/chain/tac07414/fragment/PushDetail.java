/*
 * Screen side of PushStatusUpdateAPI: its host activity and a way to end the progress display.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.support.v4.app.FragmentActivity;

/**
 * お知らせを既読にする画面（PushStatusUpdateAPI の結果を受ける）
 */
public interface PushDetail {
    FragmentActivity getActivity();

    void finishProgress();
}
