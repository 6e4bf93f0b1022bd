/*
 * Runs a data-restore dialog in which the user enters an exchange code, with a second mode for a
 * forgotten code. One layout holds both sets of views, and forget_send and restore_send switch
 * between them. In the main mode the send button posts the code through UserLoginApi; in the
 * forget mode it posts the same parameter through UserPasswordResetApi. Both use the shared Volley
 * queue and the shopId from the arguments. The APIs call back result, result_mail or the error
 * methods: result saves the profile and closes, result_mail returns to the main mode.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.api.UserLoginApi;
import com.zenlanex.chain.tac07414.api.UserPasswordResetApi;
import com.zenlanex.chain.tac07414.common.SharedData;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * データ復元ダイアログ
 */
public class DataRestoreDialogFragment extends DialogFragment {

	/**
	 * Request parameter name under which both send buttons post the entered code.
	 */
	private static final String PARAM_CODE = "exchange_code";

	/**
	 * Created once per fragment instance and reused if the dialog is rebuilt; stopped at onDestroy.
	 */
	private RequestQueue rq = null;
	/**
	 * Read from the "shopId" argument and handed to both APIs.
	 */
	private String shopId = null;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the queue halts request dispatching when the fragment goes away.
		if (rq != null) rq.stop();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		if (rq == null) {
			rq = Volley.newRequestQueue(getActivity());
		}

		Bundle args = getArguments();
		// The fragment must be created with arguments, or this line throws.
		shopId = args.getString("shopId");

		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The keyboard starts hidden even though the dialog contains a text field.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		dialog.setContentView(R.layout.datarestore);
		// Every view field is assigned in this method, so forget_send and restore_send must not
		// run before onCreateDialog.
		explain_text = (TextView) (dialog.findViewById(R.id.explain_text));

		// 送信ボタン
		restore_button2 = (Button) (dialog.findViewById(R.id.restore_button2));
		restore_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty code shows an input error and sends nothing.
				if (codeText.length() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_input_error),
							Toast.LENGTH_LONG).show();
					return;
				}

				// 送信処理
				String code = codeText.getText().toString();
				ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair(PARAM_CODE, code));

				// The fragment is passed as the target so the API can call result_mail or the
				// error methods.
				UserPasswordResetApi api = new UserPasswordResetApi(
						DataRestoreDialogFragment.this, rq, shopId);
				api.setParam(param);
				api.load();
			}
		});

		// 戻るボタン
		return_button2 = (Button) (dialog.findViewById(R.id.return_button2));
		// In forget mode the return button switches back to the main mode instead of closing the
		// dialog.
		return_button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				restore_send();
			}
		});

		forget_explain_text1 = (TextView) (dialog
				.findViewById(R.id.forget_explain_text));
		forget_explain_text2 = (TextView) (dialog
				.findViewById(R.id.forget_explain_text2));

		// ヘッダーの戻るボタンを非表示
		back_button = (ImageButton) (dialog.findViewById(R.id.btnHeaderBack));
		// The header back button is hidden; the dialog closes through return_button1.
		back_button.setVisibility(View.GONE);

		header_text = (TextView) (dialog.findViewById(R.id.lblHeaderTitle));
		header_text.setText("データ復元");

		// 戻るボタン
		return_button = (Button) (dialog.findViewById(R.id.return_button1));
		return_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		// 送信ボタン
		restore_button = (Button) (dialog.findViewById(R.id.restore_button));
		restore_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (codeText.length() == 0) {
					Toast.makeText(getActivity(),
							getString(R.string.msg_input_error),
							Toast.LENGTH_LONG).show();
					return;
				}

				// 送信処理
				String code = codeText.getText().toString();
				ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
				param.add(new BasicNameValuePair(PARAM_CODE, code));

				UserLoginApi api = new UserLoginApi(
						DataRestoreDialogFragment.this, rq, shopId);
				api.setParam(param);
				api.load();
			}
		});

		// exchange_code
		codeText = (TextView) (dialog.findViewById(R.id.code_editText));

		// コードを忘れた方（タップで再発行モードへ）
		foreget_text = (TextView) (dialog.findViewById(R.id.forget_text));
		forget_text2 = (TextView) (dialog.findViewById(R.id.forget_text2));
		// Only the first forget text opens forget mode; forget_text2 is shown and hidden with it
		// but has no listener.
		foreget_text.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forget_send();
			}
		});

		// ダイアログのタイトル
		dialog.setTitle(R.string.user_insert);

		// Called each time the dialog is built, before it is shown.
		SharedData.setFirstSegment(getActivity(), false);

		return dialog; // 作成したダイアログを返して終了
	}

	/**
	 * 会員登録が完了したことを通知する。
	 */
	public void result(String name, String tel, String email, String birthObj,
			String sex) {
		// Saves the five profile values returned by the login API, then closes the dialog.
		Toast.makeText(getActivity(), getString(R.string.msg_regist_complete),
				Toast.LENGTH_SHORT).show();
		SharedData.setName(getActivity(), name);
		SharedData.setTel(getActivity(), tel);
		SharedData.setMail(getActivity(), email);
		SharedData.setBirthDay(getActivity(), birthObj);
		SharedData.setGender(getActivity(), sex);

		SharedData.setPassword(getActivity(), false);
		dismiss();
	}

	/**
	 * メール送信完了を通知する
	 */
	public void result_mail() {
		Toast.makeText(getActivity(), getString(R.string.msg_forget_mail_send),
				Toast.LENGTH_SHORT).show();
		// After the mail is sent the dialog goes back to the main mode so the code can be entered.
		restore_send();
	}

	/**
	 * 入力エラーを通知する
	 */
	public void result_input_error() {
		Toast.makeText(getActivity(), getString(R.string.msg_input_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * エラー発生を通知する
	 */
	public void result_error() {
		Toast.makeText(getActivity(), getString(R.string.msg_error),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Switches to forget mode; restore_send changes the same nine views to the opposite
	 * visibility.
	 */
	public void forget_send() {
		forget_explain_text1.setVisibility(View.VISIBLE);
		forget_explain_text2.setVisibility(View.VISIBLE);

		restore_button2.setVisibility(View.VISIBLE);
		return_button2.setVisibility(View.VISIBLE);

		restore_button.setVisibility(View.GONE);
		return_button.setVisibility(View.GONE);
		explain_text.setVisibility(View.GONE);
		foreget_text.setVisibility(View.GONE);
		forget_text2.setVisibility(View.GONE);
	}

	public void restore_send() {
		forget_explain_text1.setVisibility(View.GONE);
		forget_explain_text2.setVisibility(View.GONE);

		restore_button2.setVisibility(View.GONE);
		return_button2.setVisibility(View.GONE);

		restore_button.setVisibility(View.VISIBLE);
		return_button.setVisibility(View.VISIBLE);
		explain_text.setVisibility(View.VISIBLE);
		foreget_text.setVisibility(View.VISIBLE);
		forget_text2.setVisibility(View.VISIBLE);
	}

	/**
	 * View references, all set in onCreateDialog; back_button and header_text are used only there.
	 */
	private Button return_button = null;
	private Button return_button2 = null;
	private Button restore_button = null;
	private Button restore_button2 = null;
	private TextView codeText = null;
	private ImageButton back_button = null;
	private TextView header_text = null;
	private TextView foreget_text = null;
	private TextView forget_explain_text1 = null;
	private TextView forget_explain_text2 = null;
	private TextView explain_text = null;
	private TextView forget_text2 = null;

}
