/*
 * Plain holder for a talk id, shop name, shop id and unread count, with a getter and setter for
 * each and no validation.
 */
package com.zenlanex.chain.tac07414;

public class ProfileQuestion {

	private int talkId;
	private String shopName;
	private int shopId;
	private int unreadCount;
	
	public int getTalkId() {
		return talkId;
	}
	public void setTalkId(int talkId) {
		this.talkId = talkId;
	}
	public String getShopName() {
		return shopName;
	}
	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
	/**
	 * Returns the int shop id widened to long.
	 */
	public long getShopd() {
		return shopId;
	}
	public void setShopId(int shopId) {
		this.shopId = shopId;
	}
	public int getUnreadCount() {
		return unreadCount;
	}
	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	
	
}
