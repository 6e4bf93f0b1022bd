/*
 * Turns each Firebase data message into a system notification unless the push setting in
 * SharedData is off. onMessageReceived copies the data fields into instance fields and takes one
 * of three paths. A non-empty talk_id posts a notification that opens TalkTimelineActivity.
 * Otherwise a non-empty introduce_type posts one that opens MainActivity. Otherwise the message is
 * a general push, shown only after a Volley detail request answers with status "000"; its intent
 * comes from createIntent, which reads the page_url field the response listener has just set. From
 * API 26 each path creates its channel before notifying.
 */
package com.zenlanex.chain.tac07414;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zenlanex.chain.tac07414.common.DeployUtil;
import com.zenlanex.chain.tac07414.common.SharedData;
import com.zenlanex.chain.tac07414.common.StringUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = ":" + MyFcmListenerService.class.getSimpleName();
    /**
     * User-visible channel names for the talk and introduce channels, used only from API 26.
     */
    private static final String TALK_CHANNEL_NAME = "トーク";
    private static final String INTRODUCE_CHANNEL_NAME = "お友達紹介";

    //Push
    public static final String PUSH_PARAM_TITLE = "title";
    /**
     * Keys looked up in the message's data map; a key the message lacks yields null from the map.
     */
    public static final String PUSH_PARAM_PUSH_ID = "push_id";
    public static final String PUSH_PARAM_PUSH_KEY = "push_key";
    public static final String PUSH_PARAM_TALK_ID = "talk_id";
    public static final String PUSH_PARAM_SHOP_ID = "shop_id";
    public static final String PUSH_PARAM_SHOP_NAME = "shop_name";
    public static final String PUSH_PARAM_INTRODUCE_TYPE = "introduce_type";
    public static final String PUSH_PARAM_INTRODUCE_STAMP_SEQ = "introduce_stamp_seq";
    public static final String PUSH_PARAM_SNS_LINK = "link";
    public static final String PUSH_PARAM_CONTENTS_TYPE = "contents_type";

    /**
     * Written from the detail response's "link" just before createIntent copies it into the "url"
     * extra. One field serves every response of this service instance, so each response overwrites
     * it.
     */
    private String page_url = "";
    /**
     * The latest message's push key. In the push path it is compared with the last processed key
     * in SharedData and then saved as that key.
     */
    private String push_key = "";

    //Push
    private String title = "";
    /**
     * These hold the latest message's values and are overwritten on every message. The push
     * response listener uses the copies taken when its request was sent.
     */
    private String push_id = "";
    private String talk_id = "";
    private String introduce_type = "";
    private String introduce_stamp_seq = "";
    private String shop_id = "";
    private String shop_name = "";
    private String link = "";
    private String contents_type = "";

    /**
     * Called only on the general-push path, before the detail request is sent.
     */
    private void wake(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once instead of only keeping an already lit
        // screen on.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, TAG);
        // Nothing releases the lock except this timeout, so it is held for at most 15 seconds.
        // ON_AFTER_RELEASE keeps the screen lit briefly after that.
        wakeLock.acquire(15000);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // When the push setting is off, the message is dropped before any field is read or any
        // SharedData value changes.
        boolean isNotify = SharedData.getPush(getBaseContext());
        if (!isNotify)
            return;
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // The notification payload below is only logged; only these data entries drive the
        // branches.
        Map<String, String> params = remoteMessage.getData();

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        title = params.get(PUSH_PARAM_TITLE);
        push_id = params.get(PUSH_PARAM_PUSH_ID);
        push_key = params.get(PUSH_PARAM_PUSH_KEY);
        talk_id = params.get(PUSH_PARAM_TALK_ID);
        introduce_type = params.get(PUSH_PARAM_INTRODUCE_TYPE);
        introduce_stamp_seq = params.get(PUSH_PARAM_INTRODUCE_STAMP_SEQ);
        shop_id = params.get(PUSH_PARAM_SHOP_ID);
        shop_name = params.get(PUSH_PARAM_SHOP_NAME);
        contents_type = StringUtil.null2string(params.get(PUSH_PARAM_CONTENTS_TYPE));
        link = params.get(PUSH_PARAM_SNS_LINK);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Title: " + title);
        Log.d(TAG, "Link: " + link);

        // Branch order decides. A message carrying both talk_id "12" and introduce_type "1" is
        // posted only as a talk notification with id 12.
        if(!StringUtil.null2string(talk_id).equals("")){
            //talk
            String channelId = getPackageName() + ".talk_" + talk_id;
            Intent intent = new Intent(this, TalkTimelineActivity.class);
            // NEW_TASK is needed to start an activity from a service context. setFlags replaces
            // all flags, so SINGLE_TOP has to be added afterwards with addFlags.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The intent carries no extras. The talk values are written to SharedData when the
            // message arrives, and the next talk message overwrites them.
            SharedData.setTalkShowTop(getApplicationContext(), "0");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            SharedData.setTalkId(getApplicationContext(), talk_id);
            SharedData.setTalkShopId(getApplicationContext(), shop_id);
            SharedData.setTalkShopName(getApplicationContext(), shop_name);

            Notification notification = new Notification(R.drawable.ic_notification, title, System.currentTimeMillis());
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            notification.ledOnMS = 3000;
            notification.ledOffMS = 1000;
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notification.number += 1;
            boolean isSound = SharedData.getSound(getBaseContext());
            if (isSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // The sound setting is what the posted notification (and, from API 26, its channel) plays.
            Uri soundUri = isSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
            // PendingIntent identity ignores extras, so each notification's id is its request code
            // and each keeps its own extras.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(talk_id), intent,PendingIntent.FLAG_UPDATE_CURRENT);

            // The title is always the app name, and the pushed title becomes the body text.
            // Auto-cancel removes the notification once it is tapped. Priority matters only below
            // API 26, where there are no channels.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_status_bar_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_bar_large))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{100, 0, 100, 0, 100, 0})
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pIntent);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // If a channel with this id already exists, createNotificationChannel keeps its
            // original sound and importance. The sound setting in force at the first message for
            // that id is the one the channel keeps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId);

                // The user-visible name of the channel.
                CharSequence name = TALK_CHANNEL_NAME;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setShowBadge(true);
                mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            // talk_id must parse as an int, or Integer.valueOf throws. As the notification id, it
            // makes a new message for the same talk replace the shown one instead of adding
            // another.
            notificationManager.notify(Integer.valueOf(talk_id), builder.build());
        }else if (!StringUtil.null2string(introduce_type).equals("")) {
            //introduce
            String channelId = getPackageName() + ".introduce_" + introduce_type;
            Intent intent = new Intent(this, MainActivity.class);
            // Type "1" opens with ACTION_POINT. Type "2" first stores introduce_stamp_seq in
            // SharedData and opens with ACTION_STAMP. Any other type opens MainActivity with no
            // ACTION extra.
            if(introduce_type.equals("1"))
                intent.putExtra("ACTION", "ACTION_POINT");
            else if(introduce_type.equals("2")) {
                SharedData.setStampSeq(getApplicationContext(), introduce_stamp_seq);
                intent.putExtra("ACTION", "ACTION_STAMP");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Notification notification = new Notification(R.drawable.ic_notification, title, System.currentTimeMillis());
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            notification.ledOnMS = 3000;
            notification.ledOffMS = 1000;
            notification.flags = Notification.FLAG_SHOW_LIGHTS;
            notification.number += 1;
            boolean isSound = SharedData.getSound(getBaseContext());
            if (isSound) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            Uri soundUri = isSound ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;
            // introduce_type is both request code and notification id, so at most one introduce
            // notification per type is shown. It must parse as an int.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(introduce_type), intent,PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.drawable.ic_status_bar_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_bar_large))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setVibrate(new long[]{100, 0, 100, 0, 100, 0})
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pIntent);

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId);

                // The user-visible name of the channel.
                CharSequence name = INTRODUCE_CHANNEL_NAME;
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                mChannel.setShowBadge(true);
                mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(mChannel);
            }
            notificationManager.notify(Integer.valueOf(introduce_type), builder.build());
        }else {
            //push
            boolean isProcessed = SharedData.getPushKey(getBaseContext()).equals(push_key);
            if (isProcessed) {
                return;
            }
            wake(getBaseContext());

            // The key is saved before the request is sent. A repeat delivery that arrives while
            // the request is pending is therefore dropped too, and a failed request is not tried
            // again for that key.
            SharedData.setPushKey(getBaseContext(), push_key);
            // Positional arguments fill key, uid, ua, pk and act in order. Only the user agent is
            // URL-encoded; the other values are inserted as they are.
            final String url = String.format(
                    "https://api.service.example/api/push/detail?key=%1$s&uid=%2$s&ua=%3$s&pk=%4$s&act=%5$s",
                    getString(R.string.api_key),
                    SharedData.getUUID(getApplicationContext()),
                    StringUtil.url2encode(SharedData.getUA(getApplicationContext())),
                    push_key,
                    "receive"
            );

            DeployUtil.debugLog(this, "API_URL_PUSH_DETAIL", url);

            // This message's own values, for its response
            final String msgTitle = title, msgContentsType = contents_type, msgPushId = push_id, msgPushKey = push_key, msgLink = link;
            // Create a new Request; its queue is stopped once it has answered
            final RequestQueue rQueue = Volley.newRequestQueue(getApplicationContext());
            // A null body makes this a GET. Volley runs both listeners on the main thread once the
            // request ends, and each listener stops this per-message queue.
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null,
                    new Response.Listener<JSONObject>() {

                        @SuppressLint("SetJavaScriptEnabled")
                        @Override
                        public void onResponse(JSONObject response) {
                            // The queue is stopped before parsing, so its threads end even when
                            // the code below throws.
                            rQueue.stop();
                            try {
                                // Parsing json object response
                                // response will be a json object

                                SharedData.setPushNotificationFlg(getApplicationContext(), true);
                                // A missing statusCode or link throws JSONException, which the
                                // catch absorbs, so nothing is posted. The notification flag above
                                // is already set by then, whatever the status.
                                String statusCode = response.getString("statusCode");
                                boolean error = statusCode.equals("000") ? false : true;
                                // Only a "000" detail is posted.
                                if (error) {
                                    return;
                                }
                                // The link must land in the shared field before createIntent runs,
                                // because createIntent reads the field and not a parameter.
                                page_url = response.getString("link");
                                Intent intent = new Intent(getBaseContext(), MainActivity.class);
                                // createIntent changes the intent it is given and returns that
                                // same object.
                                intent = createIntent(intent, msgTitle, msgContentsType, msgPushId, msgPushKey, msgLink);

                                Notification notification = new Notification(R.drawable.ic_notification, msgTitle, System.currentTimeMillis());
                                notification.defaults |= Notification.DEFAULT_VIBRATE;
                                notification.defaults |= Notification.DEFAULT_LIGHTS;

                                notification.ledOnMS = 3000;
                                notification.ledOffMS = 1000;
                                notification.flags = Notification.FLAG_SHOW_LIGHTS;
                                notification.number++;

                                boolean isSound = SharedData.getSound(getBaseContext());

                                if (isSound) {
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                }

                                // The push id, parsed as an int, is both request code and
                                // notification id. A non-numeric id throws inside the try, and the
                                // notification is not posted.
                                PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), Integer.valueOf(msgPushId), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                Uri soundUri = isSound ? RingtoneManager
                                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null;

                                // Below API 26 the channel id given here is ignored. From API 26,
                                // setChannelId below replaces it with a channel for this push key.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.shop_main_id))
                                        .setSmallIcon(R.drawable.ic_status_bar_small)
                                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_status_bar_large))
                                        .setContentTitle(getString(R.string.app_name))
                                        .setContentText(msgTitle)
                                        .setAutoCancel( true )
                                        .setSound(soundUri)
                                        .setVibrate(new long[] { 100, 0, 100, 0, 100, 0})
                                        .setPriority(Notification.PRIORITY_MAX)
                                        .setContentIntent(pIntent);

                                NotificationManager  notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // One channel per push key, for example <package>.push_abc,
                                    // all shown under the same user-visible name.
                                    String channelId = getPackageName() + ".push_" + msgPushKey;
                                    builder.setChannelId(channelId);

                                    // The user-visible name of the channel.
                                    CharSequence name = "お知らせ";
                                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                    NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                                    mChannel.setShowBadge(true);
                                    mChannel.setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                notificationManager.notify(Integer.valueOf(msgPushId), builder.build());

                            } catch (Exception e) {

                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // With zero retries, one timeout or network failure ends this message's
                    // handling. The push key was already saved, so the guard above drops any
                    // repeat of it.
                    rQueue.stop();
                    Log.e("onErrorResponse", error.toString());
                }
            });
            // Zero retries: one attempt with Volley's default timeout, so the backoff multiplier
            // never comes into play.
            RetryPolicy policy = new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            jsObjRequest.setRetryPolicy(policy);
            // Adding request to request queue
            rQueue.add(jsObjRequest);
            SharedData.getPushKey(getApplicationContext());
        }
    }

    /**
     * Sets the launch flags and push extras on the given intent.
     */
    private Intent createIntent(Intent i, String title, String contentsType, String push_id, String pk, String link) {
        // setFlags replaces any flags already on the intent. Unlike the talk and introduce paths,
        // SINGLE_TOP is not added.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        i.putExtra("push_id", push_id);
        // Stored as the int 1; getStringExtra on this key would not return it.
        i.putExtra("notification", 1);
        i.putExtra("push_key", pk);
        i.putExtra("url", page_url);
        i.putExtra("contents_type", contentsType);
        return i;
    }
}
