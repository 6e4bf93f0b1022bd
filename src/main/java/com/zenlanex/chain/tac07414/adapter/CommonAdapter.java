package com.zenlanex.chain.tac07414.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.model.CalendarModel;
import com.zenlanex.chain.tac07414.model.InformationModel;
import com.zenlanex.chain.tac07414.model.MovieModel;
import com.zenlanex.chain.tac07414.model.RegionModel;
import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 各一覧画面共通のAdapter。モデルの種類ごとに見出しと補足を1行に出す。
 * 行レイアウトが check_item の時は、モデルの check が "1" の行にチェックを入れておく
 */
public class CommonAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private int rowLayout;
    private List<?> data = new ArrayList<Object>();

    public CommonAdapter(Context context) {
        this(context, R.layout.common_item);
    }

    public CommonAdapter(Context context, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
    }

    public void setData(List<?> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(rowLayout, parent, false);
        }

        Object item = data.get(position);
        String title = "";
        String text = "";
        String check = null;
        if (item instanceof ShopModel) {
            ShopModel model = (ShopModel) item;
            title = model.getName();
            text = model.getAddress();
            check = model.getCheck();
        } else if (item instanceof CalendarModel) {
            CalendarModel model = (CalendarModel) item;
            title = model.getTitle();
            text = model.getViewDate();
        } else if (item instanceof MovieModel) {
            title = ((MovieModel) item).getComment();
        } else if (item instanceof InformationModel) {
            InformationModel model = (InformationModel) item;
            title = model.getTitle();
            text = model.getShopName() + " " + model.getSendDate();
        } else if (item instanceof RegionModel) {
            RegionModel model = (RegionModel) item;
            title = model.getStateName();
            text = model.getCount();
        }

        ((TextView) view.findViewById(R.id.item_title)).setText(title);
        ((TextView) view.findViewById(R.id.item_text)).setText(text);

        // お気に入り設定: 登録済みの店舗はチェック済みで表示
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        if (checkBox != null) {
            checkBox.setChecked("1".equals(check));
        }
        return view;
    }
}
