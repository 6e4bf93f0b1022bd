/*
 * Draws a month calendar as a header with previous and next buttons and a title, a row of weekday
 * names, and a fixed grid of six rows of seven day cells that are built once in the constructor
 * and reused for every month. set stores the year and month, then fills the title, the weekday
 * names and each cell. Cells outside the month show the neighbouring months' day numbers as
 * disabled, while in-month cells get a click listener, a signed balance and an optional mark.
 * focusCell holds the single highlighted cell: a click first restores the old cell's colours, then
 * highlights the new one and reports it to the fragment. setCalFragment should be called before
 * set, because set can already report the focused cell to the fragment.
 */
package com.zenlanex.chain.tac07414.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.data.BalanceData;
import com.zenlanex.chain.tac07414.fragment.CalendarFragment;
import com.zenlanex.chain.tac07414.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends LinearLayout implements View.OnClickListener {
	
	private static final String TAG = "CalendarView";
	
	private ImageButton prevBtn;
	private ImageButton nextBtn;
	
	private LinearLayout mWeekLayout;
	private TextView mTitleView;
	
	private static final int MAX_WEEK = 6;
	private static final int WEEKDAYS = 7;
	
	private ArrayList<LinearLayout> mWeeks = new ArrayList<LinearLayout>();

	/**
	 * Day to highlight when the cells are filled; -1 means no day was given, and isFocus then
	 * picks one itself.
	 */
	private int defaultDay = -1;
	private int calYear;
	private int calMonth;
	/**
	 * Kept from the last set call so that click handlers can look up the balance and mark data for
	 * the clicked day.
	 */
	private List<BalanceData> balanceList = null;
	private List<String> calList = null;
	
	/**
	 * Outer cell drawn as selected; initCell reads its day and balance text back to restore its
	 * normal colours.
	 */
	private LinearLayout focusCell;
	private CalendarFragment calFragment;
	/**
	 * Equals Calendar.SUNDAY, so weeks start on Sunday in getSkipCount; isFocus also compares it
	 * with a day number, which makes it day 1 there.
	 */
	private static final int BIGINNING_DAY_OF_WEEK = 1;
	
	private static final int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;
	private static final int DEFAULT_COLOR = Color.DKGRAY;
	
	public CalendarView(Context context) {
		this(context, null);
	}
	
	/**
	 * Creates the title and weekday views first because they assign mTitleView and mWeekLayout,
	 * which setTitle and setWeeks use later. The week rows are added directly to this view, below
	 * the header.
	 */
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		
		// タイトル作成
		LinearLayout titleLayout = createTitleView(context);
		// 曜日作成
		LinearLayout headerLayout = createWeekViews(context);
		
		LinearLayout calendarHeader = new LinearLayout(context);
		calendarHeader.setOrientation(LinearLayout.VERTICAL);
		calendarHeader.setBackgroundResource(R.drawable.calendar_header);
		
		int titleHeight = (int) context.getResources().getDimension(
				R.dimen.calendar_title_height);
		
		addView(calendarHeader, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		calendarHeader.addView(titleLayout,
				new LayoutParams(LayoutParams.MATCH_PARENT, titleHeight));
		
		calendarHeader.addView(headerLayout);
		
		// 日付作成 
		createDayViews(context);
	}
	
	/**
	 * Gives the three sections the same weight so they split the width evenly, which keeps the
	 * title centred between the two buttons.
	 */
	private LinearLayout createTitleView(Context context) {
		int titleColor = context.getResources().getColor(R.color.calendar_title);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		
		// 前へボタン
		LinearLayout preLayout = new LinearLayout(context);
		preLayout.setGravity(Gravity.LEFT);
		
		// タイトル
		LinearLayout titleLayout = new LinearLayout(context);
		titleLayout.setGravity(Gravity.CENTER);

		// 次へボタン
		LinearLayout nextLayout = new LinearLayout(context);
		nextLayout.setGravity(Gravity.RIGHT);
		
		mTitleView = new TextView(context);
		mTitleView.setGravity(Gravity.CENTER_HORIZONTAL);
		mTitleView.setTextSize(18.0f);
		mTitleView.setTypeface(null, Typeface.BOLD);
		mTitleView.setTextColor(titleColor);
		titleLayout.addView(mTitleView);
		
		prevBtn = new ImageButton(context);
		prevBtn.setImageResource(R.drawable.calendar_month_pre);
		prevBtn.setOnClickListener(this);
		prevBtn.setBackgroundDrawable(null);
		LinearLayout.LayoutParams prev = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		preLayout.addView(prevBtn, prev);
		
		nextBtn = new ImageButton(context);
		nextBtn.setImageResource(R.drawable.calendar_month_next);
		nextBtn.setOnClickListener(this);
		nextBtn.setBackgroundDrawable(null);
		LinearLayout.LayoutParams next = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		nextLayout.addView(nextBtn, next);
		
		LinearLayout.LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.weight = 1.0f;
		layout.addView(preLayout, params);
		layout.addView(titleLayout, params);
		layout.addView(nextLayout, params);

		return layout;
	}
	
	/**
	 * Creates seven empty labels with Sunday in red and Saturday in blue; setWeeks fills in their
	 * text.
	 */
	private LinearLayout createWeekViews(Context context) {
		mWeekLayout = new LinearLayout(context);
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

		// 曜日
		for (int i = 0; i < WEEKDAYS; i++) {
			TextView txt = new TextView(context);
			txt.setGravity(Gravity.CENTER);
			
			if(i == 0){
				txt.setTextColor(Color.RED);
			} else if (i == 6){
				txt.setTextColor(Color.BLUE);
			}
			
			LinearLayout.LayoutParams params = new LayoutParams(0,
					LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;
			mWeekLayout.addView(txt, params);
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return mWeekLayout;
	}
	
	/**
	 * Each cell is an outer layout whose 1px padding shows the background colour as grid lines,
	 * around a vertical wrapper that holds the mark, the day number and the balance. The view ids
	 * repeat in every cell, so lookups are always made within one cell. The 48dp height becomes
	 * pixels through density, for example 96px at density 2.0.
	 */
	private void createDayViews(Context context) {
		final float scale = context.getResources().getDisplayMetrics().density;
		int backgroundColor = context.getResources().getColor(R.color.calendar_background);
		// 日付
		for (int i = 0; i < MAX_WEEK; i++) {
			LinearLayout weekView = new LinearLayout(context);
			mWeeks.add(weekView);

			for (int a = 0; a < WEEKDAYS; a++) {
				LinearLayout dayCell = new LinearLayout(context);
				
				// セルに背景色設定
				dayCell.setBackgroundColor(backgroundColor);
				// セルにパディング設定
				dayCell.setPadding(1, 1, 1, 1);
				// セルのコンテナ作成
				LinearLayout wrapper = new LinearLayout(context);
				wrapper.setOrientation(LinearLayout.VERTICAL);
				wrapper.setGravity(Gravity.CENTER);
				wrapper.setId(R.id.calendar_background);
				dayCell.addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				
				// ○印作成
				ImageView mark = new ImageView(context);
				mark.setId(R.id.calendar_mark);
				wrapper.addView(mark);
				
				// 日付のtextViewを作成
				TextView day = new TextView(context);
				day.setId(R.id.calendar_day);
				day.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams dayparam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				dayparam.setMargins(0, 0, 0, 0);
				wrapper.addView(day, dayparam);
				
				// 残金のtextView作成
				TextView balance = new TextView(context);
				balance.setId(R.id.calendar_balance);
				balance.setGravity(Gravity.CENTER);
				balance.setSingleLine(true);
				balance.setEllipsize(TextUtils.TruncateAt.END);
				balance.setTextSize(12.0f);
				wrapper.addView(balance);
				
				LinearLayout.LayoutParams cellParam = new LayoutParams(0,
						(int) (48 * scale));
				
				cellParam.weight = 1.0f;
				weekView.addView(dayCell, cellParam);
			}
			addView(weekView, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
		}
	}
	
	public void setCalFragment(CalendarFragment calFragment) {
		this.calFragment = calFragment;
	}

	/**
	 * calYear and calMonth have to be stored before setDays, because isCalendarData and the
	 * selection callbacks read them. month is zero-based, as in Calendar.
	 */
	public void set(int year, int month, List<String> calList, List<BalanceData> balanceList) {
		calYear = year;
		calMonth = month;
		
		// タイトル設定
		setTitle(year, month);
		
		// 曜日設定
		setWeeks();
		
		// 日付設定
		setDays(year, month, calList, balanceList);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setTitle(int year, int month) {
		Calendar cal = getTargetCalendar(year, month);
		// Formats a year and a two-digit month, for example 2023年03月 for year 2023 and month 2.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月");
		
		mTitleView.setText(dateFormat.format(cal.getTime()));
	}

	@SuppressLint("SimpleDateFormat")
	private void setWeeks() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		
		SimpleDateFormat format = new SimpleDateFormat("E");
		
		for(int i=0; i<WEEKDAYS; i++) {
			TextView txt = (TextView) mWeekLayout.getChildAt(i);
			txt.setText(format.format(cal.getTime()));
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
	
	/**
	 * Returns the day-of-month of the Sunday that opens the month's first week; setDays uses it to
	 * number the leading cells from the previous month.
	 */
	private int getFirstDay(int year, int month) {
		// 表示月の第1週の日曜日の日付を取得
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.WEEK_OF_MONTH, 1);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        
        return cal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Linear search that returns the first entry for the day, or null if there is none; the list
	 * must not be null.
	 */
	private BalanceData getBalanceData(List<BalanceData> balanceList, int day) {
		BalanceData data = null;
		
		for(BalanceData balanceData : balanceList) {
			int balanceDay = balanceData.getDay();

			if(balanceDay == day) {
				data = balanceData;
				break;
			}
		}
		
		return data;
	}
	
	/**
	 * cell is the inner wrapper, so the disabled drawable replaces the wrapper background that
	 * setCellState sets on in-month cells.
	 */
	private void setDisabledCell(LinearLayout cell, TextView day, int disabledDay) {
		cell.setBackgroundResource(R.drawable.calendar_cell_disabled);
		day.setText(String.valueOf(disabledDay));
		day.setTextColor(getContext().getResources().getColor(R.color.calendar_disable_text_color));
	}
	
	private void setCellClickEvent(LinearLayout cellLayout) {
		cellLayout.setOnClickListener(new OnClickListener() {
					
			@Override
			public void onClick(View v) {
				initCell();
				selectedCell(v);
			}
		});
	}
	
	/**
	 * Undoes what selectedCell or setCellState did to the previous focus. It rebuilds the date
	 * from the day text to pick the weekend colour, and recolours the balance by its sign after
	 * removing the leading "+" that setBalance adds, for example "+500" gives 500 and blue.
	 */
	private void initCell() {
		if(focusCell == null) {
			return ;
		}
		
		TextView txtDay = (TextView) focusCell.findViewById(R.id.calendar_day);
		
		Calendar cal = Calendar.getInstance();
		cal.set(calYear, calMonth, Integer.parseInt(txtDay.getText().toString()));
		
		if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			txtDay.setTextColor(Color.RED);
		} else if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			txtDay.setTextColor(Color.BLUE);
		} else {
			txtDay.setTextColor(DEFAULT_COLOR);
		}

		LinearLayout layoutBg = (LinearLayout) focusCell.findViewById(R.id.calendar_background);
		layoutBg.setBackgroundResource(R.drawable.calendar_cell_default);

		TextView txtBalance = (TextView) focusCell.findViewById(R.id.calendar_balance);
		String balance = txtBalance.getText().toString();
		
		if(!balance.equals("")) {
			if(balance.indexOf("+") >= 0) {
				// 残金値取得
				String newBalance = balance.substring(1);
				int blcNum = Integer.parseInt(newBalance);
				if(blcNum >= 0){
					txtBalance.setTextColor(Color.BLUE);
				} else {
					txtBalance.setTextColor(Color.RED);
				}
			} else {
				int blcNum = Integer.parseInt(balance);
				
				if(blcNum >= 0){
					txtBalance.setTextColor(Color.BLUE);
				} else {
					txtBalance.setTextColor(Color.RED);
				}
			}
		}
		
		// ○印イメージ取得
		ImageView imageMark = (ImageView) focusCell.findViewById(R.id.calendar_mark);
		// ○印ありの場合
		if(imageMark.getDrawable() != null) {
			imageMark.setImageResource(R.drawable.calendar_mark_default);
		}
	}
	
	/**
	 * v is the outer cell the listener was attached to, so its child views are found inside it.
	 * After highlighting, the day text is parsed back to a number to tell the fragment whether the
	 * day has mark data and a balance.
	 */
	private void selectedCell(View v) { 
		// セルの背景を選択時の色に設定
		LinearLayout cell = (LinearLayout) v.findViewById(R.id.calendar_background);
		cell.setBackgroundResource(R.drawable.calendar_cell_selected);
		
		TextView day = (TextView) v.findViewById(R.id.calendar_day);
		day.setTextColor(Color.WHITE);
		
		TextView txtBalance = (TextView) v.findViewById(R.id.calendar_balance);
		txtBalance.setTextColor(Color.WHITE);
		
		// ○印イメージ取得
		ImageView imageMark = (ImageView) v.findViewById(R.id.calendar_mark);
		// ○印ありの場合
		if(imageMark.getDrawable() != null) {
			imageMark.setImageResource(R.drawable.calendar_mark_selected);
		}
		
		// クリックした日付のセルを設定
		focusCell = (LinearLayout) v;
		int selectedDay = Integer.parseInt(day.getText().toString());

		boolean existBalance = false;		
		if(getBalanceData(balanceList, selectedDay) != null) {
			existBalance = true;
		}
		
		calFragment.selectCell(calYear, calMonth, selectedDay, isCalendarData(calList, selectedDay), existBalance);
	}
	
	/**
	 * i is the column index, where 0 is Sunday and 6 is Saturday.
	 */
	private void setDayTextColor(TextView day, int i) {
		if(i == 0) {
			day.setTextColor(Color.RED);
		} else if(i == 6){
			day.setTextColor(Color.BLUE);
		} else {
			day.setTextColor(DEFAULT_COLOR);
		}
	}
	
	/**
	 * With no default day, today is focused when the current month is shown; otherwise day 1 is
	 * focused. A default day wins in any month, but it highlights nothing if the month has no such
	 * day.
	 */
	private boolean isFocus(boolean isCalendar, int nowDate, int day) {
		boolean isFocus = false;
		
		// 初期化時に選択された日付のデフォルト設定
		if(defaultDay == -1) {
			if(isCalendar) {
				if(nowDate == day) {
					isFocus = isCalendar;
				}
			} else {
				if(BIGINNING_DAY_OF_WEEK == day) {
					isFocus = true;
				}
			}
		} else {
			if(defaultDay == day) {
				isFocus = true;
			}
		}
		
		return isFocus;
	}
	
	/**
	 * A focused cell also becomes focusCell and is reported to the fragment. An unfocused cell
	 * keeps the colour set by setDayTextColor and only gets its background reset.
	 */
	private void setCellState(LinearLayout cellLayout, LinearLayout wrapper, TextView day, 
			int dayNum, boolean isContent) {
		if(isContent) {
			day.setText(String.valueOf(dayNum));
			day.setTextColor(Color.WHITE);
			wrapper.setBackgroundResource(R.drawable.calendar_cell_selected);
			focusCell = cellLayout;
			
			boolean existBalance = false;		
			if(getBalanceData(balanceList, dayNum) != null) {
				existBalance = true;
			}
			calFragment.selectCell(calYear, calMonth, dayNum, isCalendarData(calList, dayNum), existBalance);
		} else {
			day.setText(String.valueOf(dayNum));
			wrapper.setBackgroundResource(R.drawable.calendar_cell_default);
		}
	}
	
	/**
	 * Zero and positive payments get a "+" and blue, for example 500 gives "+500"; negative ones
	 * stay as they are in red, for example -300. White for focus is applied last so it overrides
	 * both.
	 */
	private void setBalance(LinearLayout cellLayout, List<BalanceData> balanceList, int dayNum, boolean isFocus) {
		BalanceData data = getBalanceData(balanceList, dayNum);
		TextView txtBalance = (TextView) cellLayout.findViewById(R.id.calendar_balance);
		
		if(data == null) {
			return ;
		}

		String payment = String.valueOf(data.getPayment());
		
		if(data.getPayment() >= 0) {
			payment = "+" + String.valueOf(data.getPayment());
			txtBalance.setTextColor(Color.BLUE);
		} else {
			txtBalance.setTextColor(Color.RED);
		}
		
		if(isFocus) {
			txtBalance.setTextColor(Color.WHITE);
		}
		
		txtBalance.setText(payment);
	}
	
	/**
	 * Builds year-month-day from the stored fields, adding 1 because Calendar months start at 0,
	 * and runs it through DateUtils.format with the yyyy-MM-dd pattern. Entries must equal that
	 * result exactly to count as marked.
	 */
	private boolean isCalendarData(List<String> calendarList, int day) {
		DateUtils utils = new DateUtils();
		String dt = utils.format(calYear + "-" + (calMonth + 1) + "-" + day, "yyyy-MM-dd", "yyyy-MM-dd");
		
		boolean isMarking = false;

		for(String data : calendarList) {
			if(data.equals(dt)) {
				isMarking = true;
				break;
			}
		}
		
		return  isMarking;
	}
	
	/**
	 * Unmarked days return early; their mark was already cleared to null by setDays, and that null
	 * drawable is what initCell and selectedCell test.
	 */
	private void setMark(LinearLayout cellLayout, List<String> calendarList, int day, boolean isFocus) {
		// ○をつける日付判別
		boolean isMarking = isCalendarData(calendarList, day);
		
		if(!isMarking) {
			return ;
		}
		
		ImageView mark = (ImageView) cellLayout.findViewById(R.id.calendar_mark);
		
		if(isFocus) {
			mark.setImageResource(R.drawable.calendar_mark_selected);					
		} else {
			mark.setImageResource(R.drawable.calendar_mark_default);
		}
	}
	
	/**
	 * The grid always has 42 cells, enough for up to six leading days plus 31 days. For March
	 * 2023, which starts on Wednesday, count is 3, so the first three cells show 26, 27 and 28 of
	 * February as disabled. Days 1 to 31 follow, and once countDay passes endDay the rest are
	 * numbered from 1 for the next month.
	 */
	private void setDays(int year, int month, List<String> calendarList, List<BalanceData> balanceList) {
		calList = calendarList;
		this.balanceList = balanceList;
		
		Calendar cal = getTargetCalendar(year, month);
		
		int count = getSkipCount(cal);
		int endDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int countDay = 1;
		int nextMonthDay = 1;
		int dayNum = getFirstDay(year, month);
		
		Calendar nowCal = Calendar.getInstance();
		int nowYear = nowCal.get(Calendar.YEAR);
		int nowMonth = nowCal.get(Calendar.MONTH);
		int nowDate = nowCal.get(Calendar.DAY_OF_MONTH);
		
		boolean isCurrentDate = false;
		
		if((nowYear==year) && (nowMonth==month)) {					
			isCurrentDate = true;
		}
		
		for(int i = 0; i < MAX_WEEK; i++) {
			LinearLayout weekView = mWeeks.get(i);
			weekView.setBackgroundColor(Color.TRANSPARENT);
			
			for(int a = 0; a < WEEKDAYS; a++){
				LinearLayout cellLayout = (LinearLayout) weekView.getChildAt(a);
				// Cells are reused between months, so the listener, mark and balance left from the
				// previous month are cleared before the cell is drawn again.
				cellLayout.setOnClickListener(null);
				
				LinearLayout wrapper = (LinearLayout) cellLayout.findViewById(R.id.calendar_background);
				TextView day = (TextView) cellLayout.findViewById(R.id.calendar_day);
				
				// ○印クリア
				ImageView mark = (ImageView) cellLayout.findViewById(R.id.calendar_mark);
				mark.setImageDrawable(null);
				// 残金クリア
				TextView txtBalance = (TextView) cellLayout.findViewById(R.id.calendar_balance);
				txtBalance.setText("");
				
				day.setTypeface(null, Typeface.BOLD);
				
				// 前の月の表示
				if((i == 0) && (count > 0)){
					setDisabledCell(wrapper, day, dayNum);
					
					dayNum++;
					count--;
				}
				// 次の月の表示
				else if(endDay < countDay)
				{                                
					setDisabledCell(wrapper, day, nextMonthDay);                            	
					nextMonthDay++;
				}
				else
				{
					setCellClickEvent(cellLayout);
					setDayTextColor(day, a);
					
					// 選択しているセルか
					boolean isFocus = isFocus(isCurrentDate, nowDate, countDay);
					
					// セルの状態を再現
					setCellState(cellLayout, wrapper, day, countDay, isFocus);
					
					// 残金を再現
					setBalance(cellLayout, balanceList, countDay, isFocus);
					
					// ○印再現
					setMark(cellLayout, calendarList, countDay, isFocus);

					countDay++;
				}
			}
		}
	}
	
	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so with weeks starting on Sunday the
	 * result is the number of leading cells, for example 4 (Wednesday) gives 3.
	 */
	private int getSkipCount(Calendar cal) {

		int skipCount = cal.get(Calendar.DAY_OF_WEEK);      //月の初日の曜日（日曜日１～土曜日７）

		if(BIGINNING_DAY_OF_WEEK > skipCount){
			skipCount = WEEKDAYS - BIGINNING_DAY_OF_WEEK + skipCount;
		}
		else{
			skipCount = skipCount - BIGINNING_DAY_OF_WEEK;
		}   

		return skipCount;                           
	}
	
  /**
   * clear() resets every field, including the time, before the first day of the month is set, so
   * getActualMaximum and formatting depend only on year and month.
   */
  private Calendar getTargetCalendar(int year, int month) {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.DAY_OF_MONTH, 1);		

    return calendar;
  }

	/**
	 * The date is set to day 1 before adding a month so the result cannot run into the following
	 * month. Adding also rolls the year, for example January 2024 with prev gives December 2023.
	 * Any other view leaves count at 0 and resets to the same month.
	 */
	@Override
	public void onClick(View v) {
		int count = 0;
		
		Calendar cal = Calendar.getInstance();
		cal.set(calYear, calMonth, 1);
		
		// 前へボタン押下
		if (v.equals(prevBtn)) {
			count = -1;
			// 次へボタン押下
		} else if (v.equals(nextBtn)) {
			count = 1;
		}
		
		if(count != 0){
			cal.add(Calendar.MONTH, count);
		}
		
		calFragment.reset(cal);
	}

	/**
	 * Takes effect on the next set call; passing -1 brings back the automatic choice in isFocus.
	 */
	public void setDefaultDay(int defaultDay) {
		this.defaultDay = defaultDay;
	}
}
