/*
 * Callback through which a startup screen learns that its connection has finished.
 */
package com.zenlanex.chain.tac07414.common;

/**
 * 起動時の通信完了通知
 */
public interface SplashInterface {
    void onFinishConnect();
}
