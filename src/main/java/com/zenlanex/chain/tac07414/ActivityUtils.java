/*
 * Two navigation helpers that start an Activity from the caller: one picks the screen to open
 * after an introduction from the introduce type stored in SharedData, the other hands a message to
 * a social service, to mail or to the system share sheet.
 */
package com.zenlanex.chain.tac07414;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zenlanex.chain.tac07414.common.SharedData;

/**
 * 画面遷移の共通処理
 */
public class ActivityUtils {

    /**
     * 紹介特典の種別で次の画面を開く（1: ポイント, 2: スタンプ, その他: メニュー）
     */
    public void switchIntroduceBenefit(Activity activity) {
        String introduceType = SharedData.getIntroduceType(activity);
        Intent intent;
        if (introduceType.equals("1")) {
            intent = new Intent(activity, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_POINT");
        } else if (introduceType.equals("2")) {
            intent = new Intent(activity, MainActivity.class);
            intent.putExtra("ACTION", "ACTION_STAMP");
        } else {
            intent = new Intent(activity, MenuActivity.class);
        }
        // SINGLE_TOP reuses the target when it is already at the top of the task instead of
        // stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * SNSでアプリを紹介する
     *
     * @param sns           twitter, facebook, line, mail (その他は共有メニュー)
     * @param url           紹介するURL
     * @param title         件名
     * @param msg           本文
     * @param urlEncodedMsg URLエンコード済みの本文
     */
    public void shareSns(String sns, String url, String title, String msg, String urlEncodedMsg, Activity activity) {
        Intent intent;
        // Each argument is used only by some targets: urlEncodedMsg by twitter and line, url by
        // facebook, and title and msg by mail and the share sheet.
        if (sns.equals("twitter")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + urlEncodedMsg));
        } else if (sns.equals("facebook")) {
            // Only this branch encodes its own value; the twitter and line links append
            // urlEncodedMsg as given.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(url)));
        } else if (sns.equals("line")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/msg/text/?" + urlEncodedMsg));
        } else if (sns.equals("mail")) {
            // A mailto: URI with SENDTO limits the choice to mail apps.
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, msg);
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, title);
            send.putExtra(Intent.EXTRA_TEXT, msg);
            intent = Intent.createChooser(send, title);
        }
        activity.startActivity(intent);
    }
}
