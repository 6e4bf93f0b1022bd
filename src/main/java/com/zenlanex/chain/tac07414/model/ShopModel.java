/*
 * Plain holder for one shop from the shop API. Every field is a String that starts null and is
 * stored exactly as set, so numeric values such as coordinates and distance must be parsed by
 * whoever reads them.
 */
package com.zenlanex.chain.tac07414.model;

/**
 * 店舗（/api/shop の1件）
 */
public class ShopModel {
    private String id = null;
    private String name = null;
    /**
     * Kept as text; this class attaches no meaning to its value.
     */
    private String check = null;
    private String address = null;
    private String state = null;
    private String locationDistance = null;
    /**
     * Longitude and latitude stay text, matching the lat and lng TEXT columns that DataProvider
     * creates.
     */
    private String lng = null;
    private String lat = null;
    private String url = null;
    private String url2 = null;
    /**
     * The snake-case name carries into the accessors, getBusiness_hours and setBusiness_hours, so
     * lookups by property name must use that spelling.
     */
    private String business_hours = null;
    private String holiday = null;
    private String appIcon = null;
    private String tel = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setLocationDistance(String locationDistance) {
        this.locationDistance = locationDistance;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }

    public String getBusiness_hours() {
        return business_hours;
    }

    public void setBusiness_hours(String business_hours) {
        this.business_hours = business_hours;
    }

    public String getHoliday() {
        return holiday;
    }

    public void setHoliday(String holiday) {
        this.holiday = holiday;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
