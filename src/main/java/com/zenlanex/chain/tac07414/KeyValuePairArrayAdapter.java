/*
 * Starts with no items; callers add KeyValuePair entries, and each row shows the entry's toString,
 * that is, its name.
 */
package com.zenlanex.chain.tac07414;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * KeyValuePair のスピナー用アダプタ（表示は toString）
 */
public class KeyValuePairArrayAdapter extends ArrayAdapter<KeyValuePair> {

    public KeyValuePairArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }
}
