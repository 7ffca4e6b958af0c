/*
 * Posts a system notification for an incoming payment record. The broadcast carries only a payment
 * id. The stored payment's type and sign pick a text template. The notification opens the main
 * screen and passes the payment id on to it. A zero id or an unknown payment posts nothing.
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
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.MainActivity;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.objects.Payment;
import coin.crypto.eon.chatClient.objects.Transaction;

public class NewPaymentReceivedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {
        // An absent extra gives 0, which the check below treats as "no payment".
        long trId = i.getLongExtra(Params.PAYMENT_ID, 0L);
        if (trId != 0L) {
            Payment p = ChatApp.getApp().getStorageOps().getPaysSo().get(trId);
            if (p != null) {
                // Only positive amounts get an explicit plus, because "%,d" already prints the
                // minus for negatives. For example, 1234567 becomes "+1,234,567" and -500 becomes
                // "-500". Zero stays "0" with no sign. The grouping separator follows the default
                // locale.
                String amount = (p.amount > 0 ? "+" : "") + String.format("%,d", p.amount);
                String contragent = ChatTools.getAccountNickname(p.contragent);
                String notification_content;
                // Fees and emissions use their own templates that take only the amount. Every
                // other type names the contragent.
                switch (p.type) {
                    // fee
                    case Transaction.TYPE_PEER_FEE:
                        notification_content = String.format(context.getString(R.string.amount_as_fee), amount);
                        break;
                    // emission
                    case Transaction.TYPE_EMISSION:
                        notification_content = String.format(context.getString(R.string.amount_as_emission), amount);
                        break;
                    default:
                        // A zero amount fails this test and is shown with the "to contragent"
                        // template.
                        if (p.amount > 0)
                            notification_content = String.format(context.getString(R.string.amount_from_contragent), amount, contragent);
                        else
                            notification_content = String.format(context.getString(R.string.amount_to_contragent), amount, contragent);
                        break;
                }
                String msgContent = notification_content;

                Intent intent = new Intent(context, MainActivity.class);
                // The same payment id is forwarded to the main screen so it can act on the payment
                // the user tapped.
                intent.putExtra(Params.PAYMENT_ID,trId);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extra always
                // holds the latest payment id.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                Bitmap bm = BitmapFactory.decodeResource(ChatApp.getApp().getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

                nb.setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_stat_notification_new_payment)
                        .setLargeIcon(bm)
                        .setTicker(msgContent)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.new_payment))
                        .setContentTitle(context.getString(R.string.New_payment_received))
                        .setContentText(msgContent);
                Notification n = nb.build();
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A single fixed id means a newer payment notification replaces the previous one.
                notificationManager.notify(ChatConstants.NEW_PAYMENT_NOTIFICATION_ID, n);
            }
        }
    }
}
