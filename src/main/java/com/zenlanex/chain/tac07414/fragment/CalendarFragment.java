/*
 * Shows a month calendar and, for a chosen day, one block per shop listing that day's entries.
 * onActivityCreated requests the month's data with CalendarListAPI and registers itself on the
 * CalendarView; the API answers through setData, which fills the calendar. A tapped cell calls
 * selectCell, which either clears the day list or requests that day with CalendarAPI; the answer
 * comes back to setDayData, which groups entries by shop and builds the views. reset moves to
 * another month and reloads it. The static cal holds the shown year and month and the selected day
 * across all of these calls, and createView must run before onActivityCreated because parent is
 * used there.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.WebViewActivity;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.adapter.CommonAdapter;
import com.zenlanex.chain.tac07414.api.CalendarAPI;
import com.zenlanex.chain.tac07414.api.CalendarListAPI;
import com.zenlanex.chain.tac07414.calendar.CalendarView;
import com.zenlanex.chain.tac07414.data.BalanceData;
import com.zenlanex.chain.tac07414.model.CalendarModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * カレンダー画面
 */
public class CalendarFragment extends AbstractFragment {
	/**
	 * Static, so every instance shares the same year, month and day; Calendar.MONTH is 0-based,
	 * which is why every request string adds 1 to it.
	 */
	private static Calendar cal;
	/**
	 * Root view, set in createView; it stays null until then, so any lookup before that throws.
	 */
	private ScrollView parent = null;
	private CalendarView calendarView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cal = Calendar.getInstance();
		// 共通複数店舗対応アクションバー
		((ActionBarActivity) getActivity()).getActionBarHelper()
				.setDisplayCustomView(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Builds the month key without zero padding: MONTH 2 gives a suffix of "-3".
		new CalendarListAPI(this).load(cal.get(Calendar.YEAR) + "-"
				+ (cal.get(Calendar.MONTH) + 1));
		// Uses parent, so createView must already have run; the view calls back selectCell when a
		// cell is tapped.
		calendarView = (CalendarView) parent.findViewById(R.id.calendar_view);
		calendarView.setCalFragment(this);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		parent = (ScrollView) inflater.inflate(R.layout.calendar, container,
				false);
		return parent;
	}

	/**
	 * カレンダーImageViewが選択された場合に呼ばれる
	 */
	public void selectCell(int year, int month, int day, boolean hasData,
			boolean hasBalance) {
		// Only the day is stored in cal; year and month go into the request but cal keeps its own.
		cal.set(Calendar.DAY_OF_MONTH, day);

		// Days without data need no request: the list area is just emptied so the previous day's
		// shops don't stay on screen.
		if (!hasData) {
			LinearLayout parentLayout = (LinearLayout) parent
					.findViewById(R.id.calendar_list_layout);
			parentLayout.removeAllViews();
			return;
		}

		// The matching finishProgress is in setDayData, which the API calls with the result.
		startProgress();
		// Day key is year-(month+1)-day, unpadded, so month 0 and day 5 give a suffix of "-1-5".
		new CalendarAPI(this).load(year + "-"
				+ (month + 1)
				+ "-" + day);
	}

	/**
	 * Viewにデータを設定する。
	 */
	private void setListView(final LinearLayout parentLayout,
			final List<CalendarModel> list) {
		// Each list comes from getCalendarModel, so it is non-empty and all its entries share one
		// shop id; the first entry stands for the shop.
		final CalendarModel model = list.get(0);

		TextView tv = new TextView(getActivity().getApplicationContext());
		tv.setText(model.getShopName());
		tv.setBackgroundColor(getResources().getColor(R.color.bar_color));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setPadding(30, 20, 30, 20);
		tv.setTextSize(18);
		tv.setTextColor(Color.BLACK);
		parentLayout.addView(tv);

		final CommonAdapter adapter = new CommonAdapter(getActivity());
		adapter.setData(list);
		ColorDrawable color = new ColorDrawable(getResources().getColor(
				R.color.list_divider));
		ListView listView = null;
		listView = new ListView(getActivity().getApplicationContext());
		listView.setAdapter(adapter);
		listView.setDivider(color);
		listView.setDividerHeight(1);
		// A row tap opens the entry's link in a WebFragment pushed onto the back stack; the
		// position indexes the same list the adapter shows.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CalendarModel model = list.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("url", model.getLink());

				WebFragment fragment = new WebFragment();
				fragment.setArguments(bundle);
				addFragmentToStack(fragment);
			}
		});

		parentLayout.addView(listView);
		setHeight(listView);
		
		// A shop counts as main when its id equals the shop_main_id string resource.
		final boolean isMain = model.getShopId().equals(
				getActivity().getApplicationContext().getString(
						R.string.shop_main_id));

		// Only non-main shops get the button to open the hall page.
		if (isMain == false) {
			Button btn = new Button(getActivity().getApplicationContext());
			btn.setBackgroundResource(R.drawable.common_button_item);
			btn.setText(R.string.show_hall_information);
			btn.setTextColor(Color.WHITE);
			LinearLayout bottomLayout = new LinearLayout(getActivity()
					.getApplicationContext());
			bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			bottomLayout.addView(btn);

			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Inside this branch isMain is false, so both ternaries give 0: margins are 0 left and
			// right, 10 top and bottom.
			params.setMargins(isMain == true ? 0 : 0, 10, isMain == true ? 18
					: 0, 10);
			parentLayout.addView(bottomLayout, params);

			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							WebViewActivity.class);
					intent.putExtra("shop_id", model.getShopId());
					intent.putExtra("model_type", "chain");
					// SINGLE_TOP reuses a WebViewActivity already on top instead of stacking a
					// second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

					startActivity(intent);
				}
			});
		}
	}

	/**
	 * 1日にある全店舗のデータを店舗ごとに分割する。
	 * 
	 * @param dataList
	 * @return
	 */
	private List<List<CalendarModel>> getCalendarModel(
			List<CalendarModel> dataList) {
		// Sorts the caller's list in place by numeric shop id so that equal ids sit next to each
		// other, then cuts it into runs: ids 3,1,3 sort to 1,3,3 and give [[1],[3,3]].
		Collections.sort(dataList, new CalendarComparator());
		List<List<CalendarModel>> parentList = new ArrayList<List<CalendarModel>>();
		List<CalendarModel> childList = null;

		String prevShopId = "";
		for (CalendarModel data : dataList) {
			// A new shop id closes the current group and starts another.
			if (!data.getShopId().equals(prevShopId)) {
				if (childList != null) {
					parentList.add(childList);
				}
				childList = new ArrayList<CalendarModel>();
			}
			childList.add(data);
			prevShopId = data.getShopId();
		}
		// The last group is never closed inside the loop, so it is added here.
		if (childList != null) {
			parentList.add(childList);
		}

		// Empty input gives null, which setShopList treats as "clear only".
		if (parentList.isEmpty()) {
			return null;
		}
		return parentList;
	}

	/**
	 * 店舗IDの昇順に並べる。
	 */
	private class CalendarComparator implements Comparator<CalendarModel> {
		@Override
		public int compare(CalendarModel lhs, CalendarModel rhs) {
			// Ids are compared as numbers, so "10" sorts after "9"; an id that isn't an integer
			// makes parseInt throw NumberFormatException.
			int lhsValue = Integer.parseInt(lhs.getShopId());
			int rhsValue = Integer.parseInt(rhs.getShopId());
			if (lhsValue > rhsValue) {
				return 1;
			} else if (lhsValue == rhsValue) {
				return 0;
			}
			return -1;
		}
	}

	/**
	 * モデルをLayoutに追加する。
	 */
	private void setShopList(List<List<CalendarModel>> list) {
		LinearLayout parentLayout = (LinearLayout) parent
				.findViewById(R.id.calendar_list_layout);
		// Removes the previous day's blocks before adding new ones, also when the result is null.
		parentLayout.removeAllViews();

		if (list == null) {
			return;
		}

		for (List<CalendarModel> l : list) {
			setListView(parentLayout, l);
		}
	}

	/**
	 * 指定日のデータを取得した事を通知する
	 * 
	 * @param dataList
	 */
	public void setDayData(List<CalendarModel> dataList) {
		// Ends the progress indicator that selectCell started.
		setShopList(getCalendarModel(dataList));
		finishProgress();
	}

	/**
	 * データを取得した事を通知する
	 * 
	 * @param dataList
	 */
	public void setData(List<String> dataList) {
		// The day held in cal becomes the highlighted day; MONTH is passed 0-based and an empty
		// balance list is supplied.
		calendarView.setDefaultDay(cal.get(Calendar.DAY_OF_MONTH));
		calendarView.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				dataList, new ArrayList<BalanceData>());
		// Ends the progress indicator started by reset; the first load from onActivityCreated
		// starts none here.
		finishProgress();
	}

	/**
	 * カレンダーと表示日を設定する
	 * 
	 * @param calIn
	 */
	public void reset(Calendar calIn) {
		// Picks today for the current month and day 1 for any other; calIn itself is changed and
		// then becomes the shared cal.
		Calendar today = Calendar.getInstance();
		if (today.get(Calendar.YEAR) == calIn.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == calIn.get(Calendar.MONTH)) {
			calIn.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH));
		} else {
			calIn.set(Calendar.DAY_OF_MONTH, 1);
		}
		cal = calIn;
		startProgress();
		// Reloads the month with the same unpadded key as onActivityCreated; the result comes back
		// through setData.
		new CalendarListAPI(this).load(cal.get(Calendar.YEAR) + "-"
				+ (cal.get(Calendar.MONTH) + 1));
	}

}
