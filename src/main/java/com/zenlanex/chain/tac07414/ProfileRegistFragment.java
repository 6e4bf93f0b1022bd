/*
 * Builds an alert or a confirm dialog from its arguments and reports the choice to the hosting
 * ProfileActivity, which it casts to, so it only works inside that activity.
 */
package com.zenlanex.chain.tac07414;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * プロフィール登録の確認／警告ダイアログ
 * args: title, message, is_alert ("1" 警告: 閉じるのみ, "0" 確認: OKで登録)
 */
public class ProfileRegistFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Any value but "1", including a missing one, gives the confirm form.
        boolean isAlert = "1".equals(args.getString("is_alert"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));

        if (isAlert) {
            // 警告は閉じるだけ
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                // Closing an alert reports the same onClose as cancelling a confirm.
                public void onClick(DialogInterface dialog, int which) {
                    ((ProfileActivity) getActivity()).onClose();
                }
            });
        } else {
            // 確認: OKで登録、キャンセルで戻る
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((ProfileActivity) getActivity()).onOk();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((ProfileActivity) getActivity()).onClose();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back, or any other cancel, reaches here; button presses dismiss without cancelling, so
        // each way out calls the activity once.
        super.onCancel(dialog);
        // 戻るキーで閉じた場合もボタンを戻す
        ((ProfileActivity) getActivity()).onClose();
    }
}
