/*
 * Long-lived background service that turns incoming push broadcasts into data syncs, in-app
 * broadcasts, stored badge counts and a status-bar notification. onCreate registers a receiver for
 * GCM receive intents, and that receiver hands each intent to handle. handle filters by message
 * type and passes real messages to handleNotification. handleNotification reads the push type and,
 * per type, runs SyncUtils calls, updates conversations through DataManager, writes counters into
 * shared preferences and calls sendNotification. The receiver is registered in onCreate and
 * removed in onDestroy, and START_STICKY asks the system to recreate the service, and so rerun
 * onCreate, after it is killed.
 */
package com.welvazo.baseilertu.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.welvazo.baseilertu.R;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.common.BaseILertU;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.SyncUtils;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;
import com.welvazo.baseilertu.entity.Conversation;
import com.welvazo.baseilertu.entity.User;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

import org.json.JSONObject;

public class PushService extends Service {
    public static final String TAG = "GCM";
    /**
     * Set in onCreate; sendNotification depends on it being there.
     */
    private NotificationManager mNotificationManager;
    private PushReceiver receiver;
    /**
     * Created on the first push that reaches handleNotification, then reused for the life of this
     * service instance.
     */
    protected DataManager dataManager;
    /**
     * One fixed id for every notification, so each new notification replaces the one shown before
     * it.
     */
    public static final int NOTIFICATION_ID = 77;
    /**
     * Constant names must match the "type" extra exactly, because handleNotification maps it with
     * the case-sensitive Enum.valueOf.
     */
    public enum PushType {new_user_in_group, new_chat_message, invite_friend, accept_request_friend, new_lert}

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory("com.welvazo.shoplomo");

        // onReceive of a dynamically registered receiver runs on the main thread, so handle and
        // the synchronous part of handleNotification run there too.
        receiver = new PushReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handle(intent);
            }
        };
        // Passing the send permission means only broadcasters holding that permission can deliver
        // to this receiver.
        registerReceiver(receiver, filter, "com.google.android.c2dm.permission.SEND", null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the service running after each start command, and START_STICKY asks the system to
        // restart it if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; if it were left out, the receiver registered by
        // this instance would remain registered after the service is destroyed.
        unregisterReceiver(receiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    protected void handle(Intent intent){
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any other message types
             * are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors and deleted-message notices are only logged. Only the message type
                // reaches handleNotification.
                Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                Log.i(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                handleNotification(extras);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        PushReceiver.completeWakefulIntent(intent);
    }

    /**
     * Everything runs inside one try block. An unknown type (IllegalArgumentException from
     * valueOf), a missing type (NullPointerException), or malformed JSON is printed and that push
     * is dropped.
     */
    private void handleNotification(Bundle extras){
        try{
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("pref_ilu", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = preferences.edit();
            if (dataManager==null)
                dataManager = new DataManager(getApplicationContext());

            // Defaults to 0 when no user id is stored. It is used only to tell the user's own chat
            // messages from other people's.
            final long myId = preferences.getLong("pref_user_id", 0);

            final SyncUtils syncUtils = new SyncUtils(this, preferences, dataManager);
            final BaseILertU app = (BaseILertU) getApplication();
            //get type from extras
            final PushType pushType = PushType.valueOf(extras.getString("type"));
            switch (pushType){
                case new_user_in_group:
                    // The group sync starts only in the callback, after the user sync reports it
                    // has finished.
                    syncUtils.syncUser(new SyncUtils.SyncCallback() {
                        @Override
                        public void onSyncFinished(Object... params) {
                            syncUtils.syncGroup(null);
                        }
                    });
                    break;
                case new_chat_message:
                    syncUtils.syncMessage(new SyncUtils.SyncCallback() {
                        @Override
                        public void onSyncFinished(Object... params) {
                            // Unchecked cast. The callback expects SyncUtils to pass the synced
                            // message list as its first argument, or null, in which case nothing
                            // happens.
                            ArrayList<ChatMessage> _messages = (ArrayList<ChatMessage>)params[0];
                            if (_messages!=null){
                                ChatMessage lastMessage = new ChatMessage();
                                String noticeMsg = "";
                                // Screens are checked in priority order: a screen deeper than the
                                // chat first, then the chat, and otherwise conversations are
                                // updated here. In the first two cases noticeMsg stays empty, so
                                // no status-bar notification is shown.
                                if (app.isDeeperThanChat()) {
                                    Intent intent = new Intent();
                                    intent.setAction("com.welvazo.baseilertu.intent.action.DEEPER_THAN_CHAT");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putParcelableArrayListExtra("messages", _messages);
                                    sendBroadcast(intent);
                                }else if (app.isChatting()){
                                    Intent intent = new Intent();
                                    intent.setAction("com.welvazo.baseilertu.intent.action.CHAT");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putParcelableArrayListExtra("messages", _messages);
                                    sendBroadcast(intent);
                                }else {
                                    // Each message loads its conversation by id and type, or
                                    // creates it if it is missing. The message then sets the last
                                    // text and time, and the conversation is saved at once. Later
                                    // messages in the same conversation therefore build on the
                                    // saved state.
                                    for (int i = 0; i < _messages.size(); i++) {
                                        ChatMessage message = _messages.get(i);
                                        Conversation conversation = dataManager.getConversation(message.getConversationId(), message.getConversationType());
                                        if (conversation==null) {
                                            conversation = new Conversation();
                                            conversation.setId(message.getConversationId());
                                            conversation.setConversationType(message.getConversationType());
                                        }
                                        // Only messages from other users raise the unread count.
                                        if (message.getSender().getId() != myId) {
                                            conversation.setTotalNewMessage(conversation.getTotalNewMessage() + 1);
                                        }
                                        conversation.setLastMessage(message.getMessage());
                                        conversation.setLastRecieved(message.getSendTime());
                                        dataManager.saveConversation(conversation);
                                        // Ends holding the last message from another user in list
                                        // order. For example, with messages from others A, mine B,
                                        // others C, the notice shows C and opens C's conversation.
                                        if (message.getSender().getId() != myId) {
                                            lastMessage = message;
                                            noticeMsg = Utils.getUserName(message.getSender()) + ": " + message.getMessage();
                                        }
                                    }
                                    // Stores the overall unread total read back from DataManager
                                    // after all the saves, not a count of this batch.
                                    editor.putInt("pref_noti_chat", dataManager.getConversationTotalUnread());
                                    if (app.isMainTabActive()){
                                        Intent intent = new Intent();
                                        intent.setAction("com.welvazo.baseilertu.intent.action.MAINTAB");
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.putParcelableArrayListExtra("messages", _messages);
                                        sendBroadcast(intent);
                                    }
                                }
                                // Runs in every branch, but only the conversation branch has
                                // queued a value.
                                editor.apply();
                                if (!noticeMsg.isEmpty()) {
                                    Intent intent = new Intent(PushService.this, MainTab.class);
                                    // CLEAR_TOP together with SINGLE_TOP reuses an existing
                                    // MainTab instance on top of the stack, delivering the intent
                                    // to onNewIntent instead of creating a new instance.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.putExtra("id", lastMessage.getConversationId());
                                    intent.putExtra("type", lastMessage.getConversationType());
                                    // Stored as a Serializable extra, since enums are
                                    // serializable.
                                    intent.putExtra("push_type", pushType);
                                    sendNotification(preferences, noticeMsg, intent);
                                }
                            }
                        }
                    }, app);
                    break;
                case invite_friend:
                // Both types only resync users, with no follow-up callback.
                case accept_request_friend:
                    syncUtils.syncUser(null);
                    break;
                case new_lert:
                    // The lert badge counter goes up by one per push, starting from 0 when it is
                    // unset.
                    editor.putInt("pref_noti_lert", (preferences.getInt("pref_noti_lert", 0) + 1));
                    editor.apply();
                    if (app.isMainTabActive()) {
                        Intent intent = new Intent();
                        intent.setAction("com.welvazo.baseilertu.intent.action.MAINTAB");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendBroadcast(intent);
                    }
                    // The payload is parsed only after the counter is saved and the broadcast is
                    // sent. A malformed lert or user string is therefore still counted, but the
                    // JSONException ends this case without a notification.
                    JSONObject lert = new JSONObject(extras.getString("lert"));
                    JSONObject userObj = new JSONObject(extras.getString("user"));
                    User user = new User();
                    user.setFirstName(userObj.getString("given"));
                    user.setLastName(userObj.getString("family"));
                    String message = getString(R.string.new_lert)+": " + Utils.getUserName(user);
                    Intent intent = new Intent(PushService.this, MainTab.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The lert_id from the payload becomes the "id" extra; unlike the chat case,
                    // no "type" extra is set.
                    intent.putExtra("id", lert.getString("lert_id"));
                    intent.putExtra("push_type", pushType);

                    sendNotification(preferences,message,intent);
                    break;
                default:
                    break;
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sound, vibration and light are each on unless the user has stored false for them.
     */
    private void sendNotification(SharedPreferences pref, String msg, Intent intent) {
        boolean wSound = pref.getBoolean("pref_notification_sound", true),
        wVibrate = pref.getBoolean("pref_notification_vibrate", true),
        wLED = pref.getBoolean("pref_notification_led", true);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras are replaced by the newest intent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);

        if (wSound){
            // Builds an android.resource URI from the package name and the raw resource id.
            Uri sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification_sound);
            mBuilder.setSound(sound);
        }
        if (wVibrate){
            // The pattern is wait 0 ms, vibrate 500 ms, then pause 1000 ms.
            mBuilder.setVibrate(new long[] {0, 500, 1000});
        }
        if (wLED){
            // The green LED is on for 3000 ms, then off for 3000 ms.
            mBuilder.setLights(Color.GREEN, 3000, 3000);
        }
        // The fixed NOTIFICATION_ID replaces any earlier notification from this service.
        // setAutoCancel removes it when the user taps it.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
