/*
 * Turns a list of profile questions, each a JSON object, into one editable row per question,
 * choosing a free-text field, single-choice spinner, multi-choice spinner, number field with
 * optional prefix and suffix labels, or date picker from the numeric koumoku_type_id. Prefilling
 * depends on a saved item-to-type map read from SharedData: a stored answer is shown only when
 * that map is empty or still lists the same type for the item. Every row built also records its
 * item and type into a second saved map, which is written back at the end of each getView. Choices
 * made in the spinners are kept in two adapter-level maps, exposed through getters, and they win
 * over stored answers when a row is rebuilt.
 */
package com.zenlanex.chain.tac07414;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each getView call inflates a fresh row, so no view is recycled and row state lives only in the
 * shared maps below.
 */
public class ProfileQuestionsAdapter extends ArrayAdapter<JSONObject>{
	private Activity context;
	private final List<JSONObject> profileQuestion;
	/**
	 * Maps a list position to the row view last built for it; only free-text and single-choice
	 * rows are stored here.
	 */
	private Map<Integer, View> positionView = new HashMap<Integer, View>();

	/**
	 * The list is held both by the superclass and by this adapter, and getCount, getItem and
	 * removeItem all work on that same list.
	 */
	public ProfileQuestionsAdapter(Activity context,
		int textViewResourceId, List<JSONObject> profileQuestion) {
		super(context, textViewResourceId, profileQuestion);
		this.context = context;
		this.profileQuestion = profileQuestion;
	}
	
	@Override
	public int getCount(){
		// A null list counts as an empty one, so the list view shows no rows instead of failing.
		if(this.profileQuestion != null){
			return this.profileQuestion.size();
		}else{
			return 0;
		}
	}
	
	@Override
	public JSONObject getItem(int position) {
		if(this.profileQuestion != null){
			// The test is the same as position < size: with three questions, position 3 gives 4 <=
			// 3, which is false, so null is returned.
			if((position + 1) <= this.profileQuestion.size()){
				return this.profileQuestion.get(position);
			}
		}
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is just the position, so after removeItem every later row's id shifts down by
		// one.
		return position;
	}
	
	/**
	 * The question is removed from the backing list only; callers that want the list redrawn must
	 * notify the adapter themselves.
	 */
	public JSONObject removeItem(int position){
		if(this.profileQuestion != null){
			return this.profileQuestion.remove(position);
		}
		return null;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		JSONObject q = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		JSONObject q_type =  null;
		JSONObject q_type_tmp =  null;
		try {
			// An empty stored string means no type map was saved; the resulting empty object has
			// length 0, which below means "show every stored answer".
			if(!SharedData.getQuetionType(getContext()).equals("")) q_type = new JSONObject(SharedData.getQuetionType(getContext()));
			else q_type =  new JSONObject();
			// The temporary map starts from whatever was saved before, so entries for rows built
			// earlier survive and only this item's entry is replaced.
			if(!SharedData.getQuetionTypeTmp(getContext()).equals("")) q_type_tmp = new JSONObject(SharedData.getQuetionTypeTmp(getContext()));
			else q_type_tmp =  new JSONObject();
			Log.i("question_type",q_type.toString());
			// Item and type ids are read as strings because the saved maps hold strings; the
			// switch below reads the type again as an int, so a non-numeric type ends in the
			// JSONException handler.
			String itemId = q.getString("item_id");
			String typeId = q.getString("koumoku_type_id");
			
			// An unrecognised type falls to default, leaving convertView unchanged, but the
			// temporary map is still written back.
			switch(q.getInt("koumoku_type_id")){
				case 1:
					convertView = inflater.inflate(R.layout.profile_question_free_word,null);
		
					ViewHolder viewHolder = createFreeWordHolder(convertView);
					
					viewHolder.questionTitle.setText(q.getString("koumoku_mei"));
					// Required flag, type id and item id are written into invisible text views, so
					// they remain in the row's view tree without being displayed.
					viewHolder.requireFlg.setText(q.getString("required_flg"));
					viewHolder.requireFlg.setVisibility(View.INVISIBLE);
					viewHolder.koumoku_type_id.setText(q.getString("koumoku_type_id"));
					viewHolder.koumoku_type_id.setVisibility(View.INVISIBLE);
					viewHolder.item_id.setText(q.getString("item_id"));
					viewHolder.item_id.setVisibility(View.INVISIBLE);
				
					// Only the exact string "1" shows the required label; any other value leaves
					// it at the layout's own visibility.
					if(q.getString("required_flg").equals("1")){
						viewHolder.requireLabel.setVisibility(View.VISIBLE);				
					}
					
					Log.i("Set Question: ","1 free word");
					Log.i("type id 1","check");
					Log.i("name", q.getString("koumoku_mei"));
					Log.i("itemId", itemId);
					if(q_type.has(itemId)){
						Log.i("q_type.get(itemId)", q_type.getString(itemId));
					}
					Log.i("typeId", typeId);
					// The cast needs "value" to be a JSON array; anything else throws
					// ClassCastException, which the generic handler catches.
					JSONArray value1 = (JSONArray)q.get("value");
					if (value1.length() > 0){
							JSONObject j_value = (JSONObject)value1.get(0);
							String answer = j_value.getString("answer");
							// The stored answer is shown only when no type map is saved at all, or
							// the saved type for this item equals its current type. getString
							// turns a JSON null into the text "null", which is always skipped.
							if(!answer.equals("null") && ((q_type.length() == 0) || (q_type.has(itemId) && q_type.getString(itemId).equals(typeId)))){
								viewHolder.profileQuestionFreeWord.setText(answer);	
							} 
					} 
					this.positionView.put(position, convertView);
					
					Log.i("更新前", q_type_tmp.toString());
					// put replaces an earlier entry for the same item, so the map always holds the
					// type this row was last built with.
					q_type_tmp.put(itemId, typeId);
					Log.i("更新後", q_type_tmp.toString());
					
					break;
				case 2:
					convertView = inflater.inflate(R.layout.profile_question_select,null);
					
					ViewHolder viewHolder2 = createSelectHolder(convertView);
					
					viewHolder2.questionTitle.setText(q.getString("koumoku_mei"));
					viewHolder2.requireFlg.setText(q.getString("required_flg"));
					viewHolder2.requireFlg.setVisibility(View.INVISIBLE);
					viewHolder2.koumoku_type_id.setText(q.getString("koumoku_type_id"));
					viewHolder2.koumoku_type_id.setVisibility(View.INVISIBLE);
					viewHolder2.item_id.setText(q.getString("item_id"));
					if(q.getString("required_flg").equals("1")){
						viewHolder2.requireLabel.setVisibility(View.VISIBLE);
					}
					viewHolder2.item_id.setVisibility(View.INVISIBLE);
					
					// Each detail supplies one choice, its numeric id and its label.
					JSONArray details = q.getJSONArray("details");
					
					final Spinner spinner = viewHolder2.profileQuestionSelectSpinner;
					
					// Key 0 belongs to the placeholder entry, so choosing it clears the item's
					// choice while any real choice stores its id under the item.
					AdapterView.OnItemSelectedListener onSelectSpinner = new AdapterView.OnItemSelectedListener(){
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
							// The spinner's selected item is read rather than the callback's
							// position argument, which shadows the row position.
							KeyValuePair selectedItem = (KeyValuePair)spinner.getSelectedItem() ;
							try {
								if(selectedItem.getKey() == 0){
									selectedIdHashMap.remove(q.getString("item_id"));
								}else{
									selectedIdHashMap.put(q.getString("item_id"),selectedItem.getKey());
								}
							} catch (JSONException e) {
								Log.e("keep select value:", e.toString());
							}
							Log.i("selected spinner: ", selectedItem.getKey().toString());
						}
		
						@Override
						public void onNothingSelected(AdapterView<?> parent) {}
					};
			
					spinner.setOnItemSelectedListener(onSelectSpinner);
			
					KeyValuePairArrayAdapter adapter2 = new KeyValuePairArrayAdapter(getContext(), android.R.layout.simple_spinner_item);
					adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	
					
					
					JSONArray value2 = (JSONArray)q.get("value");
					String current_selected_str = "";
					if (value2.length() > 0 ){
						JSONObject j_value = (JSONObject)value2.get(0);
						// Only the first stored answer is used, since a single-choice question
						// keeps one value.
						current_selected_str = j_value.getString("answer");
					}
					// A choice made on this screen wins over the stored answer when the row is
					// built again.
					boolean chosen = selectedIdHashMap.containsKey(itemId);
					if (chosen) {
						current_selected_str = selectedIdHashMap.get(itemId).toString();
					}
					int selectedNumber = 0;
					// The placeholder sits at index 0, so detail i appears at spinner index i + 1.
					adapter2.add(new KeyValuePair(0, context.getString(R.string.msg_select)));
					for(int i = 0; i < details.length(); i++){
						JSONObject detail = (JSONObject) details.get(i);
						adapter2.add(new KeyValuePair(detail.getInt("id"),detail.get("koumoku_mei").toString()));
						if(current_selected_str != null && !current_selected_str.equals("")){
							// For details with ids 5, 7 and 9 and a current value of "7", the
							// match is at i = 1, so selectedNumber becomes 2; with no match it
							// stays 0, the placeholder, and if ids repeat the last match wins.
							int isSelected = current_selected_str.equals(String.valueOf(detail.getInt("id")))? 1 : 0;
							if(isSelected == 1){
								selectedNumber = i + isSelected;
							}
						}	
					}
					spinner.setAdapter(adapter2);
					
					// The value is restored when the user already chose on this screen, when there
					// is no saved type map, or when a non-empty stored answer belongs to an
					// unchanged type; numeric values are stored as Integer and others as String,
					// so with no answer and no saved map the empty string itself is stored.
					if(chosen || (q_type.length() == 0) || (current_selected_str != null && !current_selected_str.equals("") && q_type.has(itemId) && q_type.getString(itemId).equals(typeId))){	
						if(StringUtil.isNum(current_selected_str)){
							selectedIdHashMap.put(q.getString("item_id"),Integer.parseInt(current_selected_str));
						}else{
							selectedIdHashMap.put(q.getString("item_id"),current_selected_str);				
						}
						spinner.setSelection(selectedNumber);	
					}
					
					
					Log.i("Set Question: ","2 select");
					
					this.positionView.put(position, convertView);
					
					Log.i("更新前", q_type_tmp.toString());
					q_type_tmp.put(itemId, typeId);
					Log.i("更新後", q_type_tmp.toString());
					
					break;
				case 3:
					convertView = inflater.inflate(R.layout.profile_question_multi_select,null);

					ViewHolder viewHolder3 = createMultiSelectHolder(convertView);
					
					viewHolder3.questionTitle.setText(q.getString("koumoku_mei"));
					viewHolder3.requireFlg.setText(q.getString("required_flg"));
					viewHolder3.requireFlg.setVisibility(View.INVISIBLE);
					viewHolder3.koumoku_type_id.setText(q.getString("koumoku_type_id"));
					viewHolder3.koumoku_type_id.setVisibility(View.INVISIBLE);
					viewHolder3.item_id.setText(q.getString("item_id"));
					viewHolder3.item_id.setVisibility(View.INVISIBLE);

					if(q.getString("required_flg").equals("1")){
						viewHolder3.requireLabel.setVisibility(View.VISIBLE);						
					}
					
					
					JSONArray details2 = q.getJSONArray("details");
					
					MultiSpinner profileQuestionMultiSelectListView = viewHolder3.profileQuestionMultiSelectListView;
					
					ArrayList<String> items = new ArrayList<String>();
					
					JSONArray value3 = (JSONArray)q.get("value");
					
					ArrayList<Integer> selectedIds = new ArrayList<Integer>();
					// Holds positions within details2 that start checked, matching the order of
					// the labels in items.
					final ArrayList<Integer> defaultIndexs = new ArrayList<Integer>();
					
					// The choices made on this screen win over the stored answers when the row is
					// built again.
					if (multiSelectedIdsHashMap.containsKey(itemId)) {
						// Values in this map are taken as ArrayList<Integer>, the type this
						// adapter stores in it.
						selectedIds.addAll((ArrayList<Integer>) multiSelectedIdsHashMap.get(itemId));
					} else if((q_type.length() == 0) || (value3.length() > 0 && q_type.has(itemId) && q_type.getString(itemId).equals(typeId))){
						// Each array element carries one chosen id as its answer; answers that are
						// not numeric are skipped.
						for(int i = 0; i < value3.length(); i++){
							JSONObject j_value = (JSONObject)value3.get(i);
							String answer = j_value.getString("answer");
							if(StringUtil.isNum(answer)){
								selectedIds.add(Integer.parseInt(answer));
							}
						}
					}
					String defaultString = context.getString(R.string.msg_select);
					StringBuffer selectedTitle = new StringBuffer();
					
					// ids is an adapter field, so it is reset per multi-choice row and also
					// overwritten by that row's listener.
					ids = new ArrayList<Integer>();
					for(int i = 0; i < details2.length(); i++){
						JSONObject detail = (JSONObject) details2.get(i);
						items.add(detail.get("koumoku_mei").toString());
						// multiSelect is shared by every multi-choice row, so the same label in
						// two questions keeps only the id seen last.
						multiSelect.put(detail.get("koumoku_mei").toString(),detail.get("id").toString());
						
						// For stored ids 3 and 8 and details with ids 1, 3 and 8 labelled A, B and
						// C, ids becomes [3, 8], defaultIndexs [1, 2] and the title "B, C, ".
						if(selectedIds.indexOf(Integer.parseInt(detail.get("id").toString())) > -1){
							ids.add(Integer.parseInt(detail.get("id").toString()));			
							selectedTitle.append(detail.get("koumoku_mei").toString()).append(", ");
							defaultIndexs.add(i);
						}
					}
					// The entry is saved only when at least one stored id matches a detail;
					// otherwise any entry already under the item is kept.
					if(ids.size() > 0){
						multiSelectedIdsHashMap.put(q.getString("item_id"),ids);

						String tmpTitle = selectedTitle.toString();
					
						// Removes the trailing ", " so that "B, C, " becomes "B, C"; with no match
						// the placeholder text remains the title.
						if(tmpTitle.length() > 2) defaultString = tmpTitle.substring(0, tmpTitle.length() - 2);
					}
					
					MultiSpinner.MultiSpinnerListener oncheckedListener = new MultiSpinner.MultiSpinnerListener() {
	    			@Override
	    				public void onItemsSelected(boolean[] selected) {
				            // The MultiSpinner's own list of selected ids replaces the item's
				            // entry each time the user confirms a choice.
				            ids = (ArrayList<Integer>) profileQuestionMultiSelectListView.getSelectedIds();
							try {
				            multiSelectedIdsHashMap.put(q.getString("item_id"),ids);
				            } catch (JSONException e) {
								Log.e("keep select value:", e.toString());
							}
						}	
					};
					
					// Labels, starting positions, the label-to-id map, a fixed text, the default
					// title and the listener all go to the MultiSpinner in one call.
					profileQuestionMultiSelectListView.setItems(items,defaultIndexs, multiSelect, "全て選択しています", defaultString, oncheckedListener);
					
					Log.i("Set Question: ","3 multi select");
					Log.i("更新前", q_type_tmp.toString());
					q_type_tmp.put(itemId, typeId);
					Log.i("更新後", q_type_tmp.toString());
				
					
					break;
				case 4:
					convertView = inflater.inflate(R.layout.profile_question_number,null);
					
					ViewHolder viewHolder5 = createNumberHolder(convertView);
					
					viewHolder5.questionTitle.setText(q.getString("koumoku_mei"));	
					viewHolder5.requireFlg.setText(q.getString("required_flg"));
					viewHolder5.requireFlg.setVisibility(View.INVISIBLE);
					viewHolder5.koumoku_type_id.setText(q.getString("koumoku_type_id"));
					viewHolder5.koumoku_type_id.setVisibility(View.INVISIBLE);
					viewHolder5.item_id.setText(q.getString("item_id"));	
					viewHolder5.item_id.setVisibility(View.INVISIBLE);	

					JSONArray details3 = q.getJSONArray("details");

					String prefixText;
					String suffixText;
					// Each detail gives a text and a position code: disp_num "1" shows the text
					// before the field and "2" after it; a later detail with the same code
					// overwrites the earlier one.
					for(int i = 0; i < details3.length(); i++){
						 JSONObject detail = (JSONObject) details3.get(i);
						 prefixText = detail.getString("koumoku_mei");
						 suffixText = detail.getString("disp_num");
						 Log.i("PrefixSuffix", suffixText);
						 Log.i("PrefixSuffix", prefixText);
						 if(prefixText != null){
							// A prefix/suffix text of "null" leaves the label untouched.
							int numberPrefixShowFlg = prefixText.equals("null")? 1 : 0;
						 	if(numberPrefixShowFlg != 1){
						 		if(suffixText.equals("1")){
						 			viewHolder5.numberPrefix.setVisibility(View.VISIBLE);
							 		viewHolder5.numberPrefix.setText(prefixText);	
								}
						 	} 
						 }		
						 if(prefixText != null){
								// The suffix uses the same text and the same "null" rule as the
								// prefix; only the position code differs.
								int numberSuffixShowFlg = prefixText.equals("null")? 1 : 0;
								if(numberSuffixShowFlg != 1){
									if(suffixText.equals("2")){
								 		viewHolder5.numberSuffix.setVisibility(View.VISIBLE);
								 		viewHolder5.numberSuffix.setText(prefixText);
								 	}
								}
						 }
					}
					
					if(q.getString("required_flg").equals("1")){
						viewHolder5.requireLabel.setVisibility(View.VISIBLE);					
					}
	
					JSONArray value5 = (JSONArray)q.get("value");
					if (value5.length() > 0) {
						JSONObject j_value = (JSONObject)value5.get(0);
						String answer = j_value.getString("answer");
						// Same rule as the free-text row: a "null" answer or a changed type leaves
						// the field empty.
						if(!answer.equals("null") && ((q_type.length() == 0) || (q_type.has(itemId) && q_type.getString(itemId).equals(typeId)))){
							viewHolder5.profileQuestionNumber.setText(answer);
						}
					}
					
					Log.i("Set Question: ","4 number");
					Log.i("type id 4","check");
					Log.i("name", q.getString("koumoku_mei"));
					Log.i("itemId", itemId);
					if(q_type.has(itemId)){
						Log.i("q_type.get(itemId)", q_type.getString(itemId));
					}
					Log.i("typeId", typeId);
					Log.i("更新前", q_type_tmp.toString());
					q_type_tmp.put(itemId, typeId);
					Log.i("更新後", q_type_tmp.toString());
					
					break;
				case 5:		
					convertView = inflater.inflate(R.layout.profile_question_date,null);
					
					ViewHolder viewHolder4 = createDateHolder(convertView);
				
					viewHolder4.questionTitle.setText(q.getString("koumoku_mei"));
					viewHolder4.requireFlg.setText(q.getString("required_flg"));
					viewHolder4.requireFlg.setVisibility(View.INVISIBLE);
					viewHolder4.koumoku_type_id.setText(q.getString("koumoku_type_id"));
					viewHolder4.koumoku_type_id.setVisibility(View.INVISIBLE);
					viewHolder4.item_id.setText(q.getString("item_id"));	
					viewHolder4.item_id.setVisibility(View.INVISIBLE);

					if(q.getString("required_flg").equals("1")){
						viewHolder4.requireLabel.setVisibility(View.VISIBLE);							
					}
					
					JSONObject date_y = new JSONObject();
					JSONObject date_m = new JSONObject();
					JSONObject date_d = new JSONObject();
					
					// The three details are read by index as the year, month and day switches; the
					// string "false" hides that part of the picker.
					JSONArray details_date = q.getJSONArray("details");
					if(details_date.length() > 0){
						date_y = (JSONObject) details_date.get(0);
						date_m = (JSONObject) details_date.get(1);
						date_d = (JSONObject) details_date.get(2);
						
						viewHolder4.yearFlg.setText(date_y.getString("year"));
						viewHolder4.yearFlg.setVisibility(View.INVISIBLE);
						
						viewHolder4.monthFlg.setText(date_m.getString("month"));
						viewHolder4.monthFlg.setVisibility(View.INVISIBLE);
						
						viewHolder4.dayFlg.setText(date_d.getString("day"));
						viewHolder4.dayFlg.setVisibility(View.INVISIBLE);
					}
					String dateAnswer = "";
					// These defaults give 1990-01-01 whenever there is no stored answer, the type
					// changed, or a part is hidden.
					String y = "1990";
					String m = "01";
					String d = "01";
					
					JSONArray value4 = (JSONArray)q.get("value");
					
					// Only take the stored answer when the question type has not changed; otherwise the defaults are shown
					if((q_type.length() == 0) || (q_type.has(itemId) && q_type.getString(itemId).equals(typeId))){
						dateAnswer = (value4.length() > 0) ?((JSONObject)value4.get(0)).getString("answer") : "";
						Log.i("datePicker", dateAnswer);	
						String target = "年月日";
		            	if(date_y.getString("year").equals("false")){       		
		            		y = "1990";
		            		
		            		// Finds the framework's own year column inside the DatePicker through
		            		// the system resources and hides it.
		            		int resId = Resources.getSystem().getIdentifier("year", "id", "android");
		            		View yearView = viewHolder4.datePicker.findViewById(resId);
		                    yearView.setVisibility(View.GONE);
		                    target = target.replaceAll("年", "");
		            	}else{	  
		            		// The year is taken from the first four characters only when the
		            		// answer is long enough, else the default stays.
		            		y = (dateAnswer.length() >= 4) ? dateAnswer.substring(0,4):"1990";
		            		
		            	}
		
		            	if(date_m.getString("month").equals("false")){
		            		
		            		int resId = Resources.getSystem().getIdentifier("month", "id", "android");
		            		View monthView = viewHolder4.datePicker.findViewById(resId);
		            		monthView.setVisibility(View.GONE);
		            		m = "01";
		            		target = target.replaceAll("月", "");
		            	}else{
		            		// The month sits at 4-6 after a year, or at the front when the year is
		            		// hidden.
		            		if(!date_y.getString("year").equals("false") && dateAnswer.length() >= 6) {
		            			m = dateAnswer.substring(4,6);
		            		}else if(dateAnswer.length() >= 2){
		            			m = dateAnswer.substring(0,2);
		            		}else{
		            			m = "01";
		            		}
		            	}
		            	
		            	if(date_d.getString("day").equals("false")){
		            	
		            		int resId = Resources.getSystem().getIdentifier("day", "id", "android");
		            		View dayView = viewHolder4.datePicker.findViewById(resId);
		            		dayView.setVisibility(View.GONE);
		            		target.replaceAll("日", "");
		            	}else{
		            		// The day sits after every part that is shown: 6-8 after year and
		            		// month, 4-6 after the year alone, 2-4 after the month alone,
		            		// otherwise at the front.
		            		if(!date_y.getString("year").equals("false") && !date_m.getString("month").equals("false") && dateAnswer.length() >= 8){
		            			d = dateAnswer.substring(6,8);
		            		}else if(!date_y.getString("year").equals("false") && dateAnswer.length() >= 6){
		            			d = dateAnswer.substring(4,6);
		            		}else if(!date_m.getString("month").equals("false") && dateAnswer.length() >= 4){
		            			d = dateAnswer.substring(2,4);
		            		}else if(dateAnswer.length() >= 2){
		            			d = dateAnswer.substring(0,2);
		            		}
		            		
		            	}
					}
						
					Log.i("Y", y);
					Log.i("m", m);
					Log.i("d", d);
		            
		            // For example y "2001", m "03" and d "15" give "2001-03-15", which is then
		            // parsed with the matching pattern.
		            String ymd = String.format("%1$s-%2$s-%3$s", y, m, d);
		            Log.i("ymd", ymd);
		            
		            StringUtil stringUtil = new StringUtil();
		            Calendar calendar = stringUtil.stringToCalendar(ymd, "yyyy-MM-dd");
		            
		            // Calendar.MONTH is zero-based, the form updateDate takes, so "03" reaches the
		            // picker as 2, which is March.
		            viewHolder4.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

					Log.i("Set Question: ","5 date");
					Log.i("更新前", q_type_tmp.toString());
					q_type_tmp.put(itemId, typeId);
					Log.i("更新後", q_type_tmp.toString());

					break;
				default:
					break;
			}
			
			// The temporary map is saved after each row, so it grows as rows are built during
			// scrolling.
			SharedData.setQuestionTypeTmp(getContext(), q_type_tmp.toString());
		} catch (JSONException e) {
			Log.e("Question set:", e.toString());
		} catch (Exception e) {
			Log.e("Question set:", e.toString());
		}
		return convertView;
	}

	/**
	 * Each holder builder looks up only the views its layout has; the other holder fields stay
	 * null, and the holder lives only during getView.
	 */
	private ViewHolder createDateHolder(View convertView) {
		ViewHolder viewHolder4 = new ViewHolder();
		viewHolder4.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
		viewHolder4.datePicker = (DatePicker) convertView.findViewById(R.id.datePicker);
		viewHolder4.requireFlg = (TextView) convertView.findViewById(R.id.requireFlg);
		viewHolder4.koumoku_type_id = (TextView) convertView.findViewById(R.id.koumoku_type_id);
		viewHolder4.item_id = (TextView) convertView.findViewById(R.id.item_id);
		viewHolder4.yearFlg = (TextView) convertView.findViewById(R.id.yearFlg);
		viewHolder4.monthFlg = (TextView) convertView.findViewById(R.id.monthFlg);
		viewHolder4.dayFlg = (TextView) convertView.findViewById(R.id.dayFlg);
		viewHolder4.requireLabel = (TextView)convertView.findViewById(R.id.requireText);
		return viewHolder4;
	}

	private ViewHolder createNumberHolder(View convertView) {
		ViewHolder viewHolder5 = new ViewHolder();
		viewHolder5.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
		viewHolder5.requireFlg = (TextView) convertView.findViewById(R.id.requireFlg);
		viewHolder5.koumoku_type_id = (TextView) convertView.findViewById(R.id.koumoku_type_id);
		viewHolder5.item_id = (TextView) convertView.findViewById(R.id.item_id);
		viewHolder5.profileQuestionNumber = (EditText) convertView.findViewById(R.id.profileQuestionNumber);
		viewHolder5.requireLabel = (TextView) convertView.findViewById(R.id.requireText);
		viewHolder5.numberPrefix =  (TextView) convertView.findViewById(R.id.numberPrefix);
		viewHolder5.numberSuffix =  (TextView) convertView.findViewById(R.id.numberSuffix);
		return viewHolder5;
	}

	private ViewHolder createMultiSelectHolder(View convertView) {
		ViewHolder viewHolder3 = new ViewHolder();
		viewHolder3.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
		viewHolder3.profileQuestionMultiSelectListView = (MultiSpinner) convertView.findViewById(R.id.profileQuestionMultiSelectListView);
		viewHolder3.requireFlg = (TextView) convertView.findViewById(R.id.requireFlg);
		viewHolder3.koumoku_type_id = (TextView) convertView.findViewById(R.id.koumoku_type_id);
		viewHolder3.item_id = (TextView) convertView.findViewById(R.id.item_id);
		viewHolder3.requireLabel = (TextView) convertView.findViewById(R.id.requireText);
		return viewHolder3;
	}

	private ViewHolder createSelectHolder(View convertView) {
		ViewHolder viewHolder2 = new ViewHolder();
		viewHolder2.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
		viewHolder2.profileQuestionSelectSpinner = (Spinner) convertView.findViewById(R.id.profileQuestionSelectSpinner);
		viewHolder2.requireFlg = (TextView) convertView.findViewById(R.id.requireFlg);
		viewHolder2.koumoku_type_id = (TextView) convertView.findViewById(R.id.koumoku_type_id);
		viewHolder2.item_id = (TextView) convertView.findViewById(R.id.item_id);
		viewHolder2.requireLabel = (TextView) convertView.findViewById(R.id.requireText);
		return viewHolder2;
	}

	private ViewHolder createFreeWordHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.questionTitle = (TextView) convertView.findViewById(R.id.questionTitle);
		viewHolder.requireFlg = (TextView) convertView.findViewById(R.id.requireFlg);
		viewHolder.koumoku_type_id = (TextView) convertView.findViewById(R.id.koumoku_type_id);
		viewHolder.item_id = (TextView) convertView.findViewById(R.id.item_id);
		viewHolder.requireLabel = (TextView) convertView.findViewById(R.id.requireText);
		viewHolder.profileQuestionFreeWord = (EditText) convertView.findViewById(R.id.profileQuestionFreeWord);
		return viewHolder;
	}
	
	/**
	 * Shared label-to-id map handed to each multi-choice spinner; entries accumulate across rows
	 * and are never cleared here.
	 */
	private final HashMap multiSelect = new HashMap();
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	
	/**
	 * Set and read only through the accessors below.
	 */
	private boolean delFlg = false;
	
	/**
	 * Maps item_id to an ArrayList<Integer> of chosen ids, filled from stored answers and from
	 * user choices.
	 */
	private HashMap multiSelectedIdsHashMap = new HashMap();
	
	/**
	 * Maps item_id to the chosen id as an Integer, or to a non-numeric stored answer as a String.
	 */
	private HashMap selectedIdHashMap = new HashMap();
	
	private JSONObject question_type;
	
	public void setDelFlg(boolean del){
		delFlg = del;
	}
	
	public boolean getDelFlg(){
		return delFlg;
	}
	
	/**
	 * The live map is returned, not a copy, so changes made by the caller are seen by later
	 * getView calls.
	 */
	public HashMap getMultiSelectedIdHashMap(){
		return multiSelectedIdsHashMap;
	}
	
	public HashMap getSelectedIdHashMap(){
		return selectedIdHashMap;
	}
	
	/**
	 * The activity passed in must be a TalkTimelineActivity, or the cast in the constructor throws
	 * ClassCastException.
	 */
	class DeleteListener implements View.OnClickListener{
		FragmentActivity activity;
		TalkTimelineActivity chatActivity;
		ProfileQuestionsAdapter adapter;
		int position;
		public DeleteListener(FragmentActivity activity, ProfileQuestionsAdapter adapter, int position) {
			this.activity = activity;
			this.chatActivity = (TalkTimelineActivity) activity;
			this.adapter = adapter;
			this.position = position;
		}
		@Override
		public void onClick(View v){
			// A new dialog fragment is shown on each click, and it receives the clicked view's id
			// and the position captured when the listener was built.
			DialogFragment newFragment = new TalkDeleteDialogFragment();
    	 	Bundle bundle = new Bundle();
			bundle.putInt("talk_id", v.getId());
			bundle.putInt("position", position);
			newFragment.setArguments(bundle);
    	 	newFragment.show(activity.getSupportFragmentManager(), "test");
		}
	}
	
	/**
	 * One holder shape serves all five layouts; each builder fills just the fields its layout
	 * provides.
	 */
	private static class ViewHolder{
		public TextView questionTitle;
		public Spinner profileQuestionSelectSpinner;
		public EditText profileQuestionFreeWord;
		public MultiSpinner profileQuestionMultiSelectListView;
		public DatePicker datePicker;
		public TextView requireFlg;
		public TextView koumoku_type_id;
		public TextView item_id;
		public TextView yearFlg;
		public TextView monthFlg;
		public TextView dayFlg;
		public TextView numberPrefix;
		public TextView numberSuffix;
		public EditText profileQuestionNumber;
		public TextView requireLabel;
	}
}
