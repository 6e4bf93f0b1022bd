/*
 * Base for screen fragments: onCreateView shows a progress dialog before asking the subclass for
 * its view through createView, and that dialog stays up until a subclass calls finishProgress or
 * the view is destroyed. The progress field is the only state; null means no dialog is showing, so
 * repeated calls to either method change nothing.
 */
package com.zenlanex.chain.tac07414;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenlanex.chain.tac07414.item.ProgressDialogEx;

/**
 * 画面Fragmentの基底クラス。表示と同時に通信中ダイアログを出し、finishProgressで閉じる
 */
public abstract class AbstractFragment extends Fragment {

    private ProgressDialogEx progress = null;

    public abstract View createView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startProgress();
        return createView(inflater, container);
    }

    @Override
    public void onDestroyView() {
        finishProgress();
        super.onDestroyView();
    }

    public void startProgress() {
        if (progress == null) {
            progress = new ProgressDialogEx(getActivity());
            progress.show();
        }
    }

    public void finishProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * 画面を積んで遷移する（戻るで前の画面へ）
     */
    public void addFragmentToStack(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * ScrollView内のListViewを全行の高さに合わせる
     */
    public void setHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // Both measure specs are 0, which is UNSPECIFIED mode, so each row reports its natural
            // height.
            item.measure(0, 0);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows: three rows of 100 px with a 2 px divider give 300 + 2 ×
        // 2 = 304, and an empty adapter gives 0 rather than a negative divider count.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }
}
