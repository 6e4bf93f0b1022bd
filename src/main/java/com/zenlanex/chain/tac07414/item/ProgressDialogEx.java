/*
 * Progress dialog with a fixed Loading message.
 */
package com.zenlanex.chain.tac07414.item;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 通信中に表示するプログレスダイアログ
 */
public class ProgressDialogEx extends ProgressDialog {

    public ProgressDialogEx(Context context) {
        super(context);
        setMessage("Loading...");
        // Back and outside taps cannot close it, so code must dismiss it.
        setCancelable(false);
    }
}
