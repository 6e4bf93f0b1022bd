/*
 * Screen side of FavoriteShopSearchAPI: its host activity and a callback that receives the
 * favorite shops.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.support.v4.app.FragmentActivity;

import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.List;

/**
 * お気に入り店舗一覧を受ける画面（FavoriteShopSearchAPI）
 */
public interface ShopList {
    FragmentActivity getActivity();

    void setHallList(List<ShopModel> list);
}
