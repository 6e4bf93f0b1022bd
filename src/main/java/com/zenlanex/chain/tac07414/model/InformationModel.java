/*
 * Plain holder for one news item from the news API; every field is a String that starts null.
 * PushListFragment reads id and pushKey to mark the item read through PushStatusUpdateAPI, and
 * link to open it in a WebFragment.
 */
package com.zenlanex.chain.tac07414.model;

/**
 * お知らせ（/api/news の1件）
 */
public class InformationModel {
    private String id = null;
    private String shopId = null;
    private String shopName = null;
    private String comment = null;
    /**
     * Send date kept as text in the format the API returned.
     */
    private String sendDate = null;
    private String status = null;
    private String contentsId = null;
    private String contentsType = null;
    /**
     * Sent together with id to PushStatusUpdateAPI when the item is tapped.
     */
    private String pushKey = null;
    private String title = null;
    /**
     * Opened in a WebFragment under the url argument; a null link is passed along as null.
     */
    private String link = null;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSendDate() {
        return sendDate;
    }

    public void setSendDate(String sendDate) {
        this.sendDate = sendDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setContentsId(String contentsId) {
        this.contentsId = contentsId;
    }

    public void setContentsType(String contentsType) {
        this.contentsType = contentsType;
    }

    public String getPushKey() {
        return pushKey;
    }

    public void setPushKey(String pushKey) {
        this.pushKey = pushKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
