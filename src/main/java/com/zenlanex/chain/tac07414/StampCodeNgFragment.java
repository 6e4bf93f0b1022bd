/*
 * Shows the message from its arguments in a custom dialog without a title, whose close button
 * notifies the hosting StampCodeAuthActivity, so it only works inside that activity.
 */
package com.zenlanex.chain.tac07414;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Description: コード認証失敗時のダイアログ
 */
public class StampCodeNgFragment extends DialogFragment {
    /**
     * message
     */
    static final String MESSAGE = "message";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // The window feature has to be requested before setContentView adds the content.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.stamp_ng_dialog);
        // The transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 渡されたデータを表示
        TextView message = (TextView) dialog.findViewById(R.id.message);
        message.setText(getArguments().getString(MESSAGE));

        // 閉じるボタン
        dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            // The activity hears about the close first, then the dialog is dismissed.
            public void onClick(View v) {
                ((StampCodeAuthActivity) getActivity()).onClose();
                dismiss();
            }
        });

        return dialog;
    }
}
