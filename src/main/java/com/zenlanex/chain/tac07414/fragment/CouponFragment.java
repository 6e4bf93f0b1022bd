/*
 * Lists the shops that have coupons in two sections, main shop and branch shops. onActivityCreated
 * starts CouponAPI, which answers through setList with four lists; setListView builds a ListView
 * for each section from its valid list. A tapped row opens CouponDetailFragment with the shop's
 * fields and a coupon URL built from its shop id.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.adapter.CommonAdapter;
import com.zenlanex.chain.tac07414.api.CouponAPI;
import com.zenlanex.chain.tac07414.model.ShopModel;
import com.zenlanex.chain.tac07414.common.DeployUtil;

import java.util.List;

/**
 * クーポン一覧画面
 */
public class CouponFragment extends AbstractFragment {

	private ScrollView parent = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		new CouponAPI(this).load();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		parent = (ScrollView) inflater.inflate(R.layout.coupon, container,
				false);
		return parent;
	}

	/**
	 * @param validShopList
	 *            期限内一覧（店舗）
	 * @param expiredShopList
	 *            期限切れ一覧（店舗）
	 * @param validMainList
	 *            期限内一覧（本店）
	 * @param expiredMainList
	 *            期限切れ一覧（本店）
	 */
	public void setList(List<ShopModel> validShopList,
			List<ShopModel> expiredShopList, List<ShopModel> validMainList,
			List<ShopModel> expiredMainList) {
		// The main list is built first, into main_list; the branch list goes into shop_list.
		setListView(validMainList, expiredMainList, R.id.main_list);
		setListView(validShopList, expiredShopList, R.id.shop_list);

		// Only the branch section is hidden explicitly when empty; the main section keeps whatever
		// visibility the layout gives it.
		if (validShopList.size() < 1) {
			((LinearLayout) parent.findViewById(R.id.shop_list))
					.setVisibility(View.GONE);
		}

		finishProgress();
	}

	/**
	 * Viewにデータを設定する。
	 * 
	 * @param validList
	 *            期限内一覧
	 * @param expiredList
	 *            期限切れ一覧
	 */
	private void setListView(final List<ShopModel> validList,
			List<ShopModel> expiredList, int listId) {
		LinearLayout parentLayout = (LinearLayout) parent.findViewById(listId);

		boolean isVisible = true;
		// setListView only ever makes a section visible; it never hides one.
		if (validList.isEmpty()) {
			isVisible = false;
		}
		if (isVisible) {
			parentLayout.setVisibility(View.VISIBLE);
		}

		// ListView
		final CommonAdapter adapter = new CommonAdapter(getActivity());
		// Only the valid list is shown; the expired list is passed in but not displayed.
		adapter.setData(validList);

		ColorDrawable color = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		ListView listView = new ListView(getActivity()
				.getApplicationContext());
		listView.setAdapter(adapter);
		listView.setDivider(color);
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes validList, the same list the adapter was given.
				ShopModel item = validList.get(position);

				Bundle bundle = new Bundle();
				bundle.putString(CouponDetailFragment.SHOP_NAME, item
						.getName());
				bundle.putString(CouponDetailFragment.LAT, item.getLat());
				bundle.putString(CouponDetailFragment.LNG, item.getLng());
				bundle.putString(CouponDetailFragment.ADDRESS, item
						.getAddress());
				bundle.putString(CouponDetailFragment.TITLE,
						item.getName());
				bundle.putString(CouponDetailFragment.SHOP_ID, item.getId());
				bundle.putString(CouponDetailFragment.BUSINESS_HOURS,
						item.getBusiness_hours());
				bundle.putString(CouponDetailFragment.TEL, item.getTel());
				bundle.putString(CouponDetailFragment.HOLIDAY,
						item.getHoliday());

				// %1$s is replaced by the shop id, so each shop gets its own coupon page URL.
				String url = String.format(
						"https://app-server.example/sp/coupon?sid=%1$s",
						item.getId());
				DeployUtil.debugLog(getActivity(), "WEB_URL_COUPON", url);

				bundle.putString(CouponDetailFragment.URL, url);

				CouponDetailFragment fragment = new CouponDetailFragment();
				fragment.setArguments(bundle);
				addFragmentToStack(fragment);
			}
		});

		// Views are only appended, so a second setList call adds a second ListView to each
		// section.
		parentLayout.addView(listView);
		setHeight(listView);
	}

}
