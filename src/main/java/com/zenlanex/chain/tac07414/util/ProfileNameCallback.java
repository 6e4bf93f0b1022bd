/*
 * Receives name, kana and birthday strings from a profile lookup.
 */
package com.zenlanex.chain.tac07414.util;

/**
 * プロフィール表示名の取得結果
 */
public interface ProfileNameCallback {
    void callback(String name, String kana, String birthday);
}
