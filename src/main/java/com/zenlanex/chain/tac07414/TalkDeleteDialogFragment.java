package com.zenlanex.chain.tac07414;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * トーク削除確認ダイアログ
 * Shown by ProfileQuestionsAdapter's DeleteListener with the args talk_id and position (both int).
 * It only asks; nothing in the app says what deleting does, so both buttons just close it.
 */
public class TalkDeleteDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage("削除しますか？")
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
