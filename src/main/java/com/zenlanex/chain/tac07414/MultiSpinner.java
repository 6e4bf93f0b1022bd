/*
 * Spinner whose tap opens a checkbox dialog instead of a dropdown. setItems must run first, since
 * it fills items, the selected array indexed like items, and the callbacks. Each checkbox click
 * writes to selected, and closing the dialog by OK or by back goes through onCancel, which
 * rebuilds the shown text and notifies the listener; getSelectedIds maps the checked names to IDs
 * through idMap.
 */
package com.zenlanex.chain.tac07414;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 複数選択スピナー（プロフィール質問の複数選択）
 * タップでチェックボックスのリストを開き、選んだ項目名をスピナーに表示する。
 */
public class MultiSpinner extends Spinner implements
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

    /**
     * Receives the spinner's own selected array, not a copy, indexed like the item list.
     */
    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private ArrayList<String> items;
    private boolean[] selected;
    // 項目名 -> ID
    private HashMap idMap;
    private String allText;
    private String defaultText;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // 選択結果を表示に反映する
        StringBuffer text = new StringBuffer();
        boolean all = true;
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                text.append(items.get(i)).append(", ");
            } else {
                all = false;
            }
        }
        String spinnerText;
        // With items A, B, C: checking A and C shows "A, C", checking all three shows allText, and
        // checking none shows defaultText.
        if (text.length() == 0) {
            spinnerText = defaultText;
        } else if (all) {
            spinnerText = allText;
        } else {
            // Drops the trailing ", " left after the last appended name.
            spinnerText = text.substring(0, text.length() - 2);
        }
        setText(spinnerText);
        if (listener != null) {
            listener.onItemsSelected(selected);
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Passing selected shows the current checks, and each click comes back to onClick with its
        // position.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel rather than dismiss, so the OK button also reaches the onCancel listener
                // set below.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true without calling super keeps the default dropdown from opening.
        return true;
    }

    /**
     * @param items        項目名
     * @param defaultIndexs 選択済みの位置
     * @param idMap        項目名 -> ID
     * @param allText      全て選択時の表示
     * @param defaultText  初期表示
     * @param listener     選択確定時の通知先
     */
    public void setItems(ArrayList<String> items, ArrayList<Integer> defaultIndexs, HashMap idMap,
                         String allText, String defaultText, MultiSpinnerListener listener) {
        this.items = items;
        this.idMap = idMap;
        this.allText = allText;
        this.defaultText = defaultText;
        this.listener = listener;

        selected = new boolean[items.size()];
        for (Integer index : defaultIndexs) {
            selected[index] = true;
        }
        // Starts with defaultText even when defaultIndexs preselects items; the joined names
        // appear only after the first dialog closes.
        setText(defaultText);
    }

    /**
     * 選択中の項目のID
     */
    public List<Integer> getSelectedIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                // Works whether idMap stores IDs as numbers or strings, since the value goes
                // through toString; a non-numeric value throws NumberFormatException.
                ids.add(Integer.parseInt(idMap.get(items.get(i)).toString()));
            }
        }
        return ids;
    }

    private void setText(String text) {
        // Each call replaces the adapter with a one-item list, so that text is the only thing the
        // spinner can show.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, new String[]{text});
        setAdapter(adapter);
    }
}
