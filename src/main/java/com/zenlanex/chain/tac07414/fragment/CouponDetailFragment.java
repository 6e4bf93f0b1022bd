/*
 * Shows one shop's details above its coupon web page. All input comes from the argument Bundle
 * under the key constants below, which CouponFragment fills when a shop is tapped.
 * onActivityCreated builds a text block from the address and the optional fields, hides the detail
 * section for the main shop, and adds a WebView that loads the coupon URL. It also wires a map
 * button and then hides it. parent must be set by createView before onActivityCreated runs.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.common.SharedData;

/**
 * クーポン画面
 */
public class CouponDetailFragment extends AbstractFragment {

	/**
	 * Bundle keys, package-visible so that CouponFragment writes with the same names; a key that
	 * is never put reads back as null.
	 */
	final static String SHOP_NAME = "SHOP_NAME";
	final static String LAT = "LAT";
	final static String LNG = "LNG";
	final static String ADDRESS = "ADDRESS";
	final static String TITLE = "TITLE";
	final static String BUSINESS_HOURS = "BUSINESS_HOURS";
	final static String DETAIL = "DETAIL";
	final static String URL = "URL";
	final static String TEL = "TEL";
	final static String HOLIDAY = "HOLIDAY";
	final static String SHOP_ID = "SHOP_ID";

	private ScrollView parent = null;
	private String shopName = null;
	private String address = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment must be created with arguments; without them b is null and the next line
		// throws.
		Bundle b = getArguments();
		shopName = b.getString(SHOP_NAME);
		address = b.getString(ADDRESS);
		final String url = b.getString(URL);
		final String tel = b.getString(TEL);
		final String businessHours = b.getString(BUSINESS_HOURS);
		final String holiday = b.getString(HOLIDAY);
		final String shopId = b.getString(SHOP_ID);
		final String lat = b.getString(LAT);
		final String lng = b.getString(LNG);
		final String accessDetail = b.getString(DETAIL);

		TextView tv = (TextView) parent.findViewById(R.id.title_textView);
		tv.setText(shopName);

		StringBuilder sb = new StringBuilder();

		sb.append(getResources().getText(R.string.hall_infomation).toString());
		sb.append("\n");

		// The address is always appended; string concatenation turns a null address into the text
		// "null".
		sb.append(getResources().getText(R.string.coupon_address).toString()
				+ address);
		sb.append("\n");

		// Each optional line is added only when it is non-null and non-empty, and each ends with a
		// newline except the last one, the access detail.
		if (tel != null && tel.length() > 0) {
			sb.append(getResources().getText(R.string.coupon_tel).toString()
					+ tel);
			sb.append("\n");
		}
		if (businessHours != null && businessHours.length() > 0) {
			sb.append(getResources()
					.getText(R.string.coupon_business_hours).toString()
					+ businessHours);
			sb.append("\n");
		}
		if (holiday != null && holiday.length() > 0) {
			sb.append(getResources().getText(R.string.coupon_holiday)
					.toString()
					+ holiday);
			sb.append("\n");
		}

		if (accessDetail != null && accessDetail.length() > 0) {
			sb.append(getResources().getText(R.string.coupon_else).toString()
					+ accessDetail);
		}

		TextView tv2 = (TextView) parent.findViewById(R.id.content_textView);
		tv2.setText(sb.toString());

		// shopId must be non-null; for the main shop the whole detail layout is hidden.
		if (shopId.equals(getString(R.string.shop_main_id))) {
			LinearLayout detailLayout = (LinearLayout) parent
					.findViewById(R.id.detail_layout);
			detailLayout.setVisibility(View.GONE);
		}

		setWebView((LinearLayout) parent.findViewById(R.id.coupon_layout), url);

		Button btn = (Button) parent.findViewById(R.id.hall_map_button);
		// The listener passes position, shop name and address to MapFragment, but the button is
		// hidden right after, so it is only reachable if that visibility changes.
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString(LAT, lat);
				b.putString(LNG, lng);
				b.putString(TITLE, shopName);
				b.putString("SNIPPET", address);

				MapFragment fragment = new MapFragment();
				fragment.setArguments(b);
				addFragmentToStack(fragment);

			}
		});
		// マップボタン非表示
		btn.setVisibility(View.GONE);

		// Nothing is awaited here, so the progress indicator is closed at once; the WebView goes
		// on loading the page by itself.
		finishProgress();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * クーポンをWebViewにセットする。
	 * 
	 * @param url
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setWebView(LinearLayout parentLayout, String url) {
		// Inflated without a root, so the layout params are supplied when the view is added below.
		View child = getActivity().getLayoutInflater().inflate(
				R.layout.coupon_item, null);

		WebView wv = (WebView) child.findViewById(R.id.webView);
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setBackgroundColor(Color.TRANSPARENT);
		// The page is requested with the app's own user agent from SharedData, and JavaScript and
		// DOM storage are enabled for it.
		wv.getSettings().setUserAgentString(SharedData.getUA(getActivity()));
		wv.loadUrl(url);

		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		parentLayout.addView(child, params);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		parent = (ScrollView) inflater.inflate(R.layout.coupon_detail,
				container, false);
		return parent;
	}

}
