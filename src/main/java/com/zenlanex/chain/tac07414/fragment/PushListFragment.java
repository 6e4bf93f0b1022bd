/*
 * News list screen. onActivityCreated starts PushListAPI, which answers through setList; setList
 * binds the rows and a tap handler, then calls finishProgress. A tap starts the progress, sends
 * the item's id and push key to PushStatusUpdateAPI with this fragment as its PushDetail, and at
 * once pushes a WebFragment for the item's link without waiting for that call.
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
import com.zenlanex.chain.tac07414.api.PushListAPI;
import com.zenlanex.chain.tac07414.api.PushStatusUpdateAPI;
import com.zenlanex.chain.tac07414.model.InformationModel;

import java.util.List;

/**
 * お知らせ一覧。開いたお知らせは PushStatusUpdateAPI で既読にし、リンク先を WebFragment で表示する
 */
public class PushListFragment extends AbstractFragment implements PushDetail {
    /**
     * Created in createView and bound later in setList.
     */
    private ListView listView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 結果は setList で受ける
        new PushListAPI(this).load();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        listView = new ListView(getActivity());
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(1);
        return listView;
    }

    public void setList(final List<InformationModel> list) {
        CommonAdapter adapter = new CommonAdapter(getActivity());
        adapter.setData(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InformationModel model = list.get(position);
                // 既読更新（完了時に finishProgress が呼ばれる）
                startProgress();
                // PushListFragment.this is needed because plain this here is the click listener.
                new PushStatusUpdateAPI(PushListFragment.this, model.getId(), model.getPushKey()).load();

                Bundle bundle = new Bundle();
                // Literal key url, the argument WebFragment loads its page from, as the
                // MainActivity tests check.
                bundle.putString("url", model.getLink());
                WebFragment fragment = new WebFragment();
                fragment.setArguments(bundle);
                addFragmentToStack(fragment);
            }
        });
        // Ends the progress of the list load; the tap path starts its own.
        finishProgress();
    }
}
