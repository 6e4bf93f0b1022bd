/*
 * Screen side of FavoriteShopSetupAPI: its host activity and a callback that receives one
 * prefecture's shops.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.support.v4.app.FragmentActivity;

import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.List;

/**
 * 都道府県の店舗一覧を受ける画面（FavoriteShopSetupAPI）
 */
public interface StateShopList {
    FragmentActivity getActivity();

    void setStateHallList(List<ShopModel> list);
}
