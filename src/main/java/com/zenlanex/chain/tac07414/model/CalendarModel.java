/*
 * Plain holder for one event from the calendar API; every field is a String kept as received and
 * starts null, so each getter returns null until its setter runs.
 */
package com.zenlanex.chain.tac07414.model;

/**
 * イベント（/api/calendar の1件）
 */
public class CalendarModel {
    private String id = null;
    private String shopId = null;
    private String shopName = null;
    private String shopUrl = null;
    /**
     * Kept as text in the API's format; nothing in this class parses it.
     */
    private String viewDate = null;
    private String title = null;
    private String comment = null;
    private String link = null;
    private String imagePath = null;
    private String thumbnailImagePath = null;

    public void setId(String id) {
        this.id = id;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getViewDate() {
        return viewDate;
    }

    public void setViewDate(String viewDate) {
        this.viewDate = viewDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setThumbnailImagePath(String thumbnailImagePath) {
        this.thumbnailImagePath = thumbnailImagePath;
    }
}
