/*
 * Pairs an integer ID with a display name; toString gives the name, which is what an ArrayAdapter
 * shows, and getKey gives the ID.
 */
package com.zenlanex.chain.tac07414;

/**
 * スピナー項目（ID と表示名）
 */
public class KeyValuePair {
    private Integer key;
    private String value;

    public KeyValuePair(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public Integer getKey() {
        return key;
    }

    /**
     * スピナーには表示名を出す
     */
    @Override
    public String toString() {
        return value;
    }
}
