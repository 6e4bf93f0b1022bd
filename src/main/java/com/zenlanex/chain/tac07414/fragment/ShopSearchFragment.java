/*
 * Prefecture list for choosing favorite shops. onActivityCreated starts RegionAPI with this
 * fragment as its RegionList, and RegionAPI answers through setRegionList, which binds the rows
 * and a tap handler and then calls finishProgress. A tap pushes a FavoriteShopSetupFragment whose
 * PARAM_STATE argument is the chosen row's state code.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.adapter.CommonAdapter;
import com.zenlanex.chain.tac07414.api.RegionAPI;
import com.zenlanex.chain.tac07414.model.RegionModel;

import java.util.List;

/**
 * お気に入り店舗設定: 都道府県一覧。選んだ都道府県の店舗設定画面（FavoriteShopSetupFragment）へ進む
 */
public class ShopSearchFragment extends AbstractFragment implements RegionList {
    /**
     * Created in createView; setRegionList relies on it.
     */
    private ListView listView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 結果は setRegionList で受ける
        new RegionAPI(this).load();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        listView = new ListView(getActivity());
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(1);
        return listView;
    }

    /**
     * Implements RegionList, so its name and signature must stay as the interface declares them.
     */
    public void setRegionList(final List<RegionModel> list) {
        CommonAdapter adapter = new CommonAdapter(getActivity());
        adapter.setData(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The key is a literal, so the setup fragment must read exactly PARAM_STATE; the
                // value is RegionModel.state, not stateName.
                bundle.putString("PARAM_STATE", list.get(position).getState());
                FavoriteShopSetupFragment fragment = new FavoriteShopSetupFragment();
                fragment.setArguments(bundle);
                addFragmentToStack(fragment);
            }
        });
        // Runs also for an empty list.
        finishProgress();
    }
}
