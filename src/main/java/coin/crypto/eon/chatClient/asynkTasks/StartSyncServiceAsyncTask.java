/*
 * Loads contacts on a background thread and then, on the UI thread, either restarts the sync
 * service or logs the user out, depending on how loading went. The activity passed in is kept in a
 * field during the background step, because onPostExecute and the dialog callbacks need it for
 * strings, dialogs, service intents and logout.
 */
package coin.crypto.eon.chatClient.asynkTasks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.ContactsManager;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.SyncService;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.exceptions.ExternalServiceException;

public class StartSyncServiceAsyncTask extends AsyncTask<AppCompatActivity, Void, Exception> {

    private static final String LOG_TAG = "SSSAsyncTask";

    private AppCompatActivity _activity;

    @Override
    protected synchronized Exception doInBackground(AppCompatActivity... params) {
        Log.d(LOG_TAG, "doInBackground");

        // Only params[0] is read; it is stored for the UI-thread steps that follow.
        _activity = params[0];

        Exception result = null;

        try {
            Log.d(LOG_TAG, "loading contacts..");
            // Any exception from loading, not only external-service ones, is captured and decides
            // the branch taken in onPostExecute.
            ContactsManager.Instance().load();
            Log.d(LOG_TAG, "loading contacts done");
        }
        catch (Exception e) {
            result = e;
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Exception exc) {
        Log.d(LOG_TAG, "onPostExecute");

        if (exc == null) {
            startSyncService();
        }
        else {
            // An ExternalServiceException lets the user choose: Continue starts the service
            // anyway, while Logout or dismissing the dialog logs out. Any other failure posts an
            // error event and logs out at once.
            if (exc instanceof ExternalServiceException) {
                new AlertDialog.Builder(_activity)
                    .setTitle(R.string.Attention)
                    .setMessage(_activity.getString(R.string.Error_occurred) + "\n" + exc.getMessage())
                    .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSyncService();
                        }
                    })
                    .setNegativeButton(R.string.Logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChatTools.logout(_activity);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ChatTools.logout(_activity);
                        }
                    }).show();
            }
            else {
                ChatApp.getApp().getMtBus().post(new ErrorEvent("Error occurred. Need relogin.", exc));
                ChatTools.logout(_activity);
            }
        }
    }

    private void startSyncService() {
        Log.d(LOG_TAG, "restarting SyncService");

        // Stopping first means an already running instance is restarted, instead of only receiving
        // another start request as startService alone would do.
        Intent intent = new Intent(_activity, SyncService.class);
        _activity.stopService(intent);

        intent = new Intent(_activity, SyncService.class);
        _activity.startService(intent);
    }
}
