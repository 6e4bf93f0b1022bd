/*
 * Movie list screen. createView builds a bare ListView, onActivityCreated starts MovieAPI with
 * this fragment, and MovieAPI answers through setList, which binds the rows and the tap handler
 * and then calls finishProgress. Tapping a row pushes an ImageFragment carrying that movie's path.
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
import com.zenlanex.chain.tac07414.api.MovieAPI;
import com.zenlanex.chain.tac07414.model.MovieModel;

import java.util.List;

/**
 * 動画一覧。行を選ぶと動画のページを ImageFragment で表示する
 */
public class MovieFragment extends AbstractFragment {
    /**
     * Created in createView; setList needs it in place before the API answers.
     */
    private ListView listView = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 結果は setList で受ける
        new MovieAPI(this).load();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container) {
        listView = new ListView(getActivity());
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider)));
        listView.setDividerHeight(1);
        return listView;
    }

    public void setList(final List<MovieModel> list) {
        CommonAdapter adapter = new CommonAdapter(getActivity());
        // The click handler reads the captured list by position, so the adapter and the handler
        // must work on this same list.
        adapter.setData(list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The key comes from ImageFragment's own constant, so sender and receiver use the
                // same name.
                bundle.putString(ImageFragment.IMAGE_PATH, list.get(position).getMoviePath());
                ImageFragment fragment = new ImageFragment();
                fragment.setArguments(bundle);
                addFragmentToStack(fragment);
            }
        });
        // Runs once the rows are bound, also when the list is empty.
        finishProgress();
    }
}
