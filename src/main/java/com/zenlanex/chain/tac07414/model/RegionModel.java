/*
 * Plain holder for one prefecture from the state API; all fields are Strings that start null.
 */
package com.zenlanex.chain.tac07414.model;

/**
 * 都道府県（/api/shop/state の1件）
 */
public class RegionModel {
    /**
     * Code that ShopSearchFragment passes as PARAM_STATE when the row is tapped.
     */
    private String state = null;
    private String stateName = null;
    /**
     * Count kept as a String; convert it before any arithmetic.
     */
    private String count = null;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
