/*
 * Builds a full-screen, untitled dialog with a transparent background that shows the text passed
 * under the "message" argument. Its close button checks the host activity's class name. For the
 * four stamp screens it knows, it calls that activity's onClose before dismissing, so the host
 * sets its end flag and leaves. On any other host it only dismisses.
 */
package com.zenlanex.chain.tac07414;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Description: スタンプ取得失敗時のダイアログ
 */
public class StampNgFragment extends DialogFragment {
    /**
     * message
     */
    static final String MESSAGE = "message";
    private TextView message;


    /**
     * Dialog作成
     *
     * @param savedInstanceState 保存データ
     * @return ダイアログ
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        // requestFeature must be called before content is added, so the no-title feature is set
        // before setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        dialog.setContentView(R.layout.stamp_ng_dialog);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));

        // 渡されたデータを取り出す
        Bundle mArgs = getArguments();

        // データの表示
        message = (TextView) dialog.findViewById(R.id.message);
        // The caller must set arguments before show(); getArguments() would otherwise be null
        // here.
        message.setText(mArgs.getString(MESSAGE));

        // 閉じるボタン
        dialog.findViewById(R.id.close_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // getLocalClassName gives the name relative to the app package. Other
                        // activities (MenuActivity, WebViewActivity) only dismiss the dialog.
                        String className = getActivity().getLocalClassName();
                        // Each name match guards the cast to that activity type, so the four casts
                        // cannot fail.
                        if (className.equals("StampCodeAuthActivity")) {
                            StampCodeAuthActivity activity =
                                    (StampCodeAuthActivity)getActivity();
                            activity.onClose();
                            dismiss();
                        } else if (className.equals("StampBluetoothActivity")) {
                            StampBluetoothActivity activity =
                                    (StampBluetoothActivity)getActivity();
                            activity.onClose();
                            dismiss();
                        } else if (className.equals("StampQRActivity")) {
                            StampQRActivity activity =
                                    (StampQRActivity)getActivity();
                            activity.onClose();
                            dismiss();
                        } else if (className.equals("StampWifiActivity")) {
                            StampWifiActivity activity =
                                    (StampWifiActivity)getActivity();
                            activity.onClose();
                            dismiss();
                        } else {
                            dismiss();
                        }
                    }
                });

        return dialog;
    }
}
