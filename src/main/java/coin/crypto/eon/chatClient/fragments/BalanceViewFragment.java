/*
 * Shows three balance figures for the user's own account and refreshes them from PeerClient on
 * request. onCreateView inflates the layout, blanks the three views and backdates _lastRefresh by
 * the timeout, so the first refreshBalance call is sent at once. refreshBalance allows at most one
 * request per timeout window. Its response writes either "<error>" or the three amounts, grouped
 * by thousands, into whichever views are non-null.
 */
package coin.crypto.eon.chatClient.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import coin.crypto.eon.chatClient.Cryptor;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.peerClient.PeerClient;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.GetBalanceResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;

public class BalanceViewFragment extends Fragment {

    private TextView _tvBalance;
    private TextView _tvBalanceUnconfirmed;
    private TextView _tvBalanceAuthPending;
    private long _lastRefresh;
    /**
     * Minimum gap in milliseconds between two balance requests.
     */
    private static final long timeout = 2000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.balance_view, container, false);
        _tvBalance = v.findViewById(R.id.tvBalance);
        _tvBalanceUnconfirmed = v.findViewById(R.id.tvBalanceUnconfirmed);
        _tvBalanceAuthPending = v.findViewById(R.id.tvBalanceAuthPending);
        _tvBalance.setText("");
        _tvBalanceUnconfirmed.setText("");
        _tvBalanceAuthPending.setText("");
        // Backdating makes the elapsed time equal the timeout, so the >= check passes on the first
        // call.
        _lastRefresh = System.currentTimeMillis() - timeout;

        return v;
    }

    public void refreshBalance() {
        // Calls inside the window are dropped silently: with the last request at t, a call at
        // t+1500 is skipped and one at t+2000 is sent. The time is stamped before the request, so
        // even a failed request blocks calls for the whole window.
        if (System.currentTimeMillis() - _lastRefresh >= timeout) {
            _lastRefresh = System.currentTimeMillis();
            PeerClient.Instance().getBalance(Cryptor.Instance().getMyAccountId(), new PeerClientListener() {
                @Override
                public void onResponse(PeerResponse pR) {

                    if (pR.hasError()) {

                        // Each view is checked for null before it is written.
                        if (_tvBalance != null) {
                            _tvBalance.setText("<error>");
                        }
                        if (_tvBalanceUnconfirmed != null) {
                            _tvBalanceUnconfirmed.setText("<error>");
                        }
                        if (_tvBalanceAuthPending != null) {
                            _tvBalanceAuthPending.setText("<error>");
                        }

                    } else {
                        GetBalanceResponse r = (GetBalanceResponse) pR;

                        if (_tvBalance != null) {
                            // %,d groups digits by the default locale; for example, 1234567
                            // becomes 1,234,567 in an English locale.
                            _tvBalance.setText(String.format("%,d", r.balance));
                        }

                        if (_tvBalanceUnconfirmed != null) {
                            _tvBalanceUnconfirmed.setText(String.format("%,d", r.unconfirmedBalance));
                        }

                        if (_tvBalanceAuthPending != null) {
                            _tvBalanceAuthPending.setText(String.format("%,d", r.authPendingBalance));
                        }

                    }

                }
            });
        }
    }


}
