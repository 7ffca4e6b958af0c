/*
 * Shows the user's account id as text and a QR code and lets them edit a nickname and info text
 * kept through ExternalService. The id is read from the arguments in onAttach and is then used by
 * the share menu and by onCreateView. onCreateView requests the current alias and info, and each
 * successful response fills its field and only then attaches a watcher that compares edits with
 * the loaded value. Two pending-change flags show the Save button and hide the QR code while edits
 * differ, and Save sends only the changed values, taking each saved value as the new baseline.
 */
package coin.crypto.eon.chatClient.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.Editable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import coin.crypto.eon.chatClient.ChatApp;
import coin.crypto.eon.chatClient.R;
import coin.crypto.eon.chatClient.activities.Params;
import coin.crypto.eon.chatClient.components.SquareImageView;
import coin.crypto.eon.chatClient.events.ErrorEvent;
import coin.crypto.eon.peerClient.ExternalService;
import coin.crypto.eon.peerClient.PeerClientListener;
import coin.crypto.eon.peerClient.responses.ExternalServiceResponse;
import coin.crypto.eon.peerClient.responses.PeerResponse;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ProfileFragment extends Fragment {

    /**
     * Opaque ARGB colours for QR modules and background.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private String _myAccountId;

    /**
     * True while the field's text differs from the last loaded or saved value; together they drive
     * updateBtnSaveVisibility.
     */
    private boolean _needSaveNickname;
    private boolean _needSaveInfo;
    private String _initialNickname;
    private String _initialInfo;

    private Button _btnSave;

    public static ProfileFragment newInstance(String myAccountId) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(Params.MY_ACCOUNT_ID, myAccountId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The bundle is read without a null check, so the fragment must be created through
        // newInstance.
        _myAccountId = getArguments().getString(Params.MY_ACCOUNT_ID);
    }

    private ShareActionProvider mShareActionProvider;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_profile, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_profile_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // Plain-text share intent carrying the account id, handed to the share action provider.
        Intent share_intent = new Intent(Intent.ACTION_SEND);
        share_intent.setType("text/plain");
        share_intent.putExtra(Intent.EXTRA_SUBJECT,
                "My EON account id");
        share_intent.putExtra(Intent.EXTRA_TEXT,
                "This is my EON account id: " + _myAccountId);
        mShareActionProvider.setShareIntent(share_intent);

        super.onCreateOptionsMenu(menu, inflater);
    }

    ImageView iv_qrCode;
    /**
     * Default size only; onCreateView replaces it with the smaller screen side before encoding.
     */
    private int qrCodeDimention = 300;

    /**
     * Trims a seventh of the matrix width from every side, using the width-based amount for height
     * too. For a 1080×1080 matrix the trim is 1080/7 = 154, giving a 772×772 bitmap read from
     * offset (154, 154).
     */
    private Bitmap matrixToBitmap(BitMatrix matrix) {
        int croppedQRReduction = matrix.getWidth() / 7;
        int width = matrix.getWidth() - croppedQRReduction*2;
        int height = matrix.getHeight() - croppedQRReduction*2;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                boolean value = matrix.get(x + croppedQRReduction, y + croppedQRReduction);
                image.setPixel(x, y, (value ? BLACK : WHITE));
            }
        }
        return image;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked, so the share item would not
        // appear.
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        final EditText etNickname = v.findViewById(R.id.profile_etNickname);
        final EditText etInfo = v.findViewById(R.id.profile_etInfo);
        _btnSave = v.findViewById(R.id.profile_btnSave);
        // Hidden until an edit differs from a loaded value.
        _btnSave.setVisibility(View.GONE);

        final EditText etAccountId = v.findViewById(R.id.profile_etAccountId);
        etAccountId.setText(_myAccountId);

        // qrCode
        iv_qrCode = (SquareImageView) v.findViewById(R.id.iv_QR);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Smaller screen side, e.g. 1080 on a 1080×1920 screen, so the square code fits either
        // orientation.
        qrCodeDimention = size.x < size.y ? size.x : size.y;
        try{
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(_myAccountId, BarcodeFormat.QR_CODE, qrCodeDimention, qrCodeDimention);
            iv_qrCode.setImageBitmap(matrixToBitmap(matrix));

        } catch (WriterException e) {
            e.printStackTrace();
        }

        // The response is cast to ExternalServiceResponse when it has no error. The watcher is
        // added after setText, so filling the field does not mark it changed; if the request
        // fails, no watcher is attached and nickname edits never show Save.
        ExternalService.Instance().getAccountAlias(_myAccountId, new PeerClientListener() {
            @Override
            public void onResponse(PeerResponse rsp) {
                if(rsp.hasError())
                    ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountAliasError(rsp));
                else{
                    ExternalServiceResponse r = (ExternalServiceResponse)rsp;
                    _initialNickname = r.data;
                    etNickname.setText(_initialNickname);
                    etNickname.addTextChangedListener(new AfterTextChangedWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            // A null Editable is treated as empty text.
                            String newNickname = (s!=null)? s.toString() : "";
                            _needSaveNickname = !_initialNickname.equals(newNickname);
                            updateBtnSaveVisibility();
                        }
                    });
                }
            }
        });

        ExternalService.Instance().getAccountInfo(_myAccountId, new PeerClientListener() {
            @Override
            public void onResponse(PeerResponse rsp) {
                if (rsp.hasError())
                    ChatApp.getApp().getMtBus().post(ErrorEvent.getAccountInfoError(rsp));
                else {
                    ExternalServiceResponse r = (ExternalServiceResponse) rsp;
                    _initialInfo = r.data;
                    etInfo.setText(_initialInfo);
                    etInfo.addTextChangedListener(new AfterTextChangedWatcher() {
                        @Override
                        public void afterTextChanged(final Editable s) {
                            String newInfo = (s != null) ? s.toString() : "";
                            // Same comparison as for the nickname, against the info value last
                            // loaded or saved.
                            _needSaveInfo = !_initialInfo.equals(newInfo);
                            updateBtnSaveVisibility();
                        }
                    });
                }
            }
        });

        _btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both texts are captured at click time and kept final so the callbacks can store
                // them as the new baselines.
                final String newNickname = etNickname.getText().toString();
                final String newInfo = etInfo.getText().toString();
                // Only changed values are sent; the two requests are independent, and each clears
                // only its own flag on success, so a failed one keeps Save visible.
                if(_needSaveNickname) {
                    ExternalService.Instance().setAccountAlias(newNickname, new PeerClientListener() {
                        @Override
                        public void onResponse(PeerResponse rsp) {
                            if(rsp.hasError()){
                                ChatApp.getApp().getMtBus().post(new ErrorEvent(
                                        ChatApp.getApp().getString(R.string.Error_occurred_during_saving_account_nickname),
                                        new Exception(rsp.getErrorMessage("setAccountAlias"))
                                ));
                            }else{
                                _initialNickname = newNickname;
                                _needSaveNickname = false;
                                updateBtnSaveVisibility();
                            }
                        }
                    });
                }
                if(_needSaveInfo) {
                    ExternalService.Instance().setAccountInfo(newInfo, new PeerClientListener() {
                        @Override
                        public void onResponse(PeerResponse rsp) {
                            if(rsp.hasError()){
                                ChatApp.getApp().getMtBus().post(new ErrorEvent(
                                        ChatApp.getApp().getString(R.string.Error_occurred_during_saving_account_info),
                                        new Exception(rsp.getErrorMessage("setAccountInfo"))
                                ));
                            }else {
                                _needSaveInfo = false;
                                _initialInfo = newInfo;
                                updateBtnSaveVisibility();
                            }
                        }
                    });
                }
            }
        });

        return v;
    }

    /**
     * Save shows while any field has an unsaved change, and the QR code is hidden for that time.
     */
    private void updateBtnSaveVisibility() {
        _btnSave.setVisibility(_needSaveNickname || _needSaveInfo ? View.VISIBLE : View.GONE);
        iv_qrCode.setVisibility(_needSaveNickname || _needSaveInfo ? View.GONE : View.VISIBLE);
    }
}
