/*
 * Screen side of RegionAPI: its host activity and a callback that receives the prefecture list;
 * ShopSearchFragment implements it.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.support.v4.app.FragmentActivity;

import com.zenlanex.chain.tac07414.model.RegionModel;

import java.util.List;

/**
 * 都道府県一覧を受ける画面（RegionAPI）
 */
public interface RegionList {
    FragmentActivity getActivity();

    void setRegionList(List<RegionModel> list);
}
