/*
 * Posts a system notification for a newly received chat message. The broadcast carries only a
 * message id. The receiver loads the stored message, finds the interlocutor from the message's
 * talk id and shows "nickname: text". Tapping the notification opens the conversation with that
 * interlocutor, using the own account id and the interlocutor's account id passed as extras.
 */
package coin.crypto.eon.chatClient.broadcastReceivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.activities.TalkActivity;
import coin.crypto.eon.chatClient.objects.Message;
import coin.crypto.eon.utils.Tools;

public class NewMessageReceivedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        // An absent id reads as 0, and 0 is treated as "no message", so nothing is posted.
        long msgId = i.getLongExtra(Params.MESSAGE_ID, 0L);
        if (msgId != 0L) {
            Message m = ChatApp.getApp().getStorageOps().getMsgsSo().get(msgId);
            if (m != null) {
                //--create intent for invoke by notification click
                String myAccountId = Cryptor.Instance().getMyAccountId();
                // The numeric talk id is turned into the encoded account-id string, which both the
                // nickname lookup and the talk screen expect.
                String interlocutorAccId = Tools.AccountIdEncode(m.talkId);
                String nickname = ChatTools.getAccountNickname(interlocutorAccId);
                String msgContent = nickname + ": " + m.content;
                Intent intent = new Intent(context, TalkActivity.class);
                // The talk screen gets both sides of the conversation through these two extras.
                intent.putExtra(Params.MY_ACCOUNT_ID, myAccountId);
                intent.putExtra(Params.INTERLOCUTOR_ACCOUNT_ID, interlocutorAccId);
                // FLAG_CANCEL_CURRENT replaces the previous pending intent, so a tap always opens
                // the conversation of the latest message, not an older one.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                //--create notification
                Bitmap bm = BitmapFactory.decodeResource(ChatApp.getApp().getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
                nb.setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_stat_notification_new_message)
                        .setLargeIcon(bm)
                        .setTicker(msgContent)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_message))
                        .setContentTitle(context.getString(R.string.New_message_received))
                        .setContentText(msgContent);
                Notification n = nb.build();

                //--send notification
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // All message notifications share one id, so each new message replaces the
                // notification already shown.
                notificationManager.notify(ChatConstants.NEW_MESSAGE_NOTIFICATION_ID, n);
            }
        }
    }
}
