/*
 * Lets a newly registered account set an optional nickname and info text before it reaches the
 * main screen. The account id comes in as an intent extra, is shown in a congratulation message
 * and is passed on to MainActivity. The floating button and the Done action of the info field both
 * run the same save step. That step sends each non-empty field to the peer service and opens the
 * main screen right away, without waiting for the replies. Any failure arrives later as an
 * ErrorEvent on the app-wide bus.
 */
package coin.crypto.eon.chatClient.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.ChatTools;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.PeerResponse;

public class FillProfileInfoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_profile_info);

        final String myAccountId = getIntent().getStringExtra(Params.MY_ACCOUNT_ID);
        TextView tvCongratulations = findViewById(R.id.tvCongratulations);
        // The string resource is a format with one slot for the account id, and the result is
        // parsed as HTML so any markup in the resource is rendered.
        tvCongratulations.setText(Html.fromHtml(String.format(getString(R.string.Congratulations_You_has_registered), myAccountId)));
        final EditText etNickname = findViewById(R.id.etNickname);
        final EditText etInfo = findViewById(R.id.etInfo);
        etInfo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    save(etNickname, etInfo, myAccountId);
                    handled = true;
                }
                // Returning false for any action other than Done leaves it to the editor's default
                // handling.
                return handled;
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(etNickname, etInfo, myAccountId);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it logs the account out.
        ChatTools.logout(this);
    }

    private void save(EditText etNickname, EditText etInfo, String myAccountId) {
        String nickname = etNickname.getText().toString();
        String info = etInfo.getText().toString();
        // Empty fields are skipped, so saving with both fields blank simply opens the main screen.
        if (! TextUtils.isEmpty(nickname)) {
            ExternalService.Instance().setAccountAlias(nickname, new PeerClientListener() {
                @Override
                public void onResponse(PeerResponse response) {
                    if (response.hasError()) {
                        // The error goes through the app-wide bus because this activity may
                        // already have finished by the time the reply arrives.
                        ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_saving_account_nickname), new Exception(response.getErrorMessage("setAccountAlias"))));
                    }
                }
            });
        }
        if (! TextUtils.isEmpty(info)) {
            ExternalService.Instance().setAccountInfo(info, new PeerClientListener() {
                @Override
                public void onResponse(PeerResponse response) {
                    if (response.hasError()) {
                        ChatApp.getApp().getMtBus().post(new ErrorEvent(ChatApp.getApp().getString(R.string.Error_occurred_during_saving_account_info), new Exception(response.getErrorMessage("setAccountInfo"))));
                    }
                }
            });
        }
        // Navigation does not depend on either request's outcome, and the account id is forwarded
        // under the same key it arrived with.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(Params.MY_ACCOUNT_ID, myAccountId);
        startActivity(intent);
        finish();
    }
}
