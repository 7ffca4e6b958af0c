/*
 * Posts a system notification when a group-chat invite event arrives. The broadcast carries only
 * an event id. The receiver loads that event from storage and builds the invite text from the
 * sender and the chat account read from the event data. Tapping the notification opens the events
 * screen. A missing id or an unknown event produces no notification.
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
import android.text.Html;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatConstants;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.EventsActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.objects.Event;

public class NewInviteReceivedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        // A missing extra falls back to 0, which the next check treats as "no event", so such a
        // broadcast is ignored.
        long trId = i.getLongExtra(Params.EVENT_ID, 0L);
        if (trId != 0L) {
            Event e = ChatApp.getApp().getStorageOps().getEventsSo().get(trId);
            if (e != null) {
                String template = ChatApp.getApp().getString(R.string.event_content_for_invite);
                // The invite text names both the sender and the group chat account read from the
                // event data.
                String chatAccountId = Cryptor.Instance(e.data).getMyAccountId();
                // The template takes two arguments in order: the sender's nickname, then the group
                // chat's nickname.
                String notification_content = String.format(template, ChatTools.getAccountNickname(e.sender), ChatTools.getAccountNickname(chatAccountId));
                // The template may hold HTML markup; parsing it and taking toString() leaves plain
                // text for the ticker and content line.
                String msgContent = Html.fromHtml(notification_content).toString();

                Intent intent = new Intent(context, EventsActivity.class);
                // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for
                // this activity before the new one is created.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                Bitmap bm = BitmapFactory.decodeResource(ChatApp.getApp().getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

                nb.setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_stat_notification_new_invite)
                        .setLargeIcon(bm)
                        .setTicker(msgContent)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_invite))
                        .setContentTitle(context.getString(R.string.New_invite_received))
                        .setContentText(msgContent);
                Notification n = nb.build();
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is fixed, so a newer invite replaces the one already shown
                // instead of stacking.
                notificationManager.notify(ChatConstants.NEW_INVITE_NOTIFICATION_ID, n);
            }
        }
    }
}
