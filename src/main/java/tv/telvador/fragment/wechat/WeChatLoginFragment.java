/*
 * Runs WeChat QR-code login in a full-screen dialog. It fetches an SDK ticket through AccountAPI,
 * signs it with a fresh nonce and timestamp, and starts the WeChat diff-device OAuth SDK. The SDK
 * then calls back with a QR image, a scan notice and finally an auth code or an error code. An
 * auth code is exchanged through AccountAPI for account info, which goes to the WeChatCallBack
 * before the dialog closes. setCallBack must be called before onActivityCreated, which at once
 * uses mAccountAPI, and mDisposable holds at most one pending server request, since each new
 * request first disposes the last.
 */
package tv.telvador.fragment.wechat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.gcssloop.logger.Logger;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.security.SecureRandom;

import okio.ByteString;

import tv.telvador.R;
import tv.telvador.api.AccountAPI;

/**
 * Implementing OAuthListener lets the fragment pass itself to auth and receive the QR, scan and
 * finish callbacks.
 */
public class WeChatLoginFragment extends DialogFragment implements OAuthListener {
    private static final String TAG = "WeChatLoginFragment";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * One shared SecureRandom serves every nonce, rather than a new generator per login.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    ImageView mWeChatQRCode;
    ImageView mWeChatLoginState;

    AccountAPI mAccountAPI;

    IDiffDevOAuth mDevOAuth;

    /**
     * Sent with the auth code to weChatCodeLogin, so the server can tie the login to this device.
     */
    String mDeviceId;

    Disposable mDisposable;

    private WeChatCallBack mCallBack;

    /**
     * Must run before the dialog is shown, because onActivityCreated calls fireWeChatLogin, which
     * uses mAccountAPI straight away.
     */
    public void setCallBack(WeChatCallBack callBack, AccountAPI accountAPI, String deviceId) {
        mCallBack = callBack;
        mAccountAPI = accountAPI;
        mDeviceId = deviceId;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contextView = inflater.inflate(R.layout.fragment_wechat_login, container, false);

        mWeChatQRCode = contextView.findViewById(R.id.img_wechat_qrcode);
        mWeChatLoginState = contextView.findViewById(R.id.img_wechat_login_state);

        return contextView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The SDK instance is taken here and released in onDismiss with removeAllListeners and
        // detach.
        mDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        fireWeChatLogin();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Disposing first stops a ticket or login result that arrives later from running its
        // subscriber after the dialog has gone.
        cancelWeChatLogin();

        mDevOAuth.removeAllListeners();
        mDevOAuth.detach();
    }


    private void fireWeChatLogin() {
        cancelWeChatLogin();

        // Results are observed on the main thread because startWeChatLogin and the error path show
        // toasts and dismiss the dialog.
        mDisposable = mAccountAPI.getWeChatTicket()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::startWeChatLogin, e -> {
                    Logger.e("fireWeChatLogin: " + e);
                    showToast("获取登录二维码失败，稍后请重试");
                    dismiss();
                });
    }

    private void cancelWeChatLogin() {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    private void startWeChatLogin(String ticket) {
        String nonceStr = genNonceStr();
        String timestamp = genTimestamp();
        String sha1Signature = genSignature(nonceStr, ticket, timestamp);

        // Ends any auth still running from an earlier ticket, so a retry never has two QR sessions
        // open at once.
        mDevOAuth.stopAuth();
        mDevOAuth.auth(APP_ID, "snsapi_userinfo", nonceStr, timestamp, sha1Signature, this);
    }

    private String genNonceStr() {
        // Sixteen random bytes give a 32-character lowercase hex nonce.
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        return ByteString.of(nonce).hex();
    }

    private String genTimestamp() {
        // Milliseconds since the epoch, as a decimal string.
        return "" + System.currentTimeMillis();
    }

    private String genSignature(String nonceStr, String ticket, String timeStamp) {
        String delim = "&";
        // Fields are joined in the order appid, noncestr, sdk_ticket, timestamp with "&", for
        // example "appid=A&noncestr=N&sdk_ticket=T&timestamp=S". The same nonce and timestamp are
        // passed to auth, so the two must match.
        String plainText = new StringBuilder()
                .append("appid=").append(APP_ID).append(delim).append("noncestr=").append(nonceStr).append
                        (delim).append("sdk_ticket=").append(ticket).append(delim).append("timestamp=").append
                        (timeStamp)
                .toString();

        // The SHA-1 of the plaintext bytes comes out as 40 lowercase hex characters.
        String sha1 = ByteString.of(plainText.getBytes()).sha1().hex();
        Log.d(TAG, "genSignature: " + sha1);

        return sha1;
    }

    @Override
    public void onAuthGotQrcode(final String path, final byte[] imgBuf) {
        Bitmap bitmap = null;
        // The image file at path is tried first. The byte array is used when the path is null or
        // empty, or when decoding the file gives no bitmap.
        if (path != null && !path.isEmpty()) {
            bitmap = BitmapFactory.decodeFile(path);
        }

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
        }

        mWeChatQRCode.setImageBitmap(bitmap);
        mWeChatLoginState.setImageResource(R.drawable.ic_wechat_login_scan);
    }

    @Override
    public void onQrcodeScanned() {
        showToast("扫码成功");
        mWeChatLoginState.setImageResource(R.drawable.ic_wechat_login_scaned);
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, final String authCode) {
        // Error codes not listed here fall through the switch with no action.
        switch(errCode) {
            case WechatAuth_Err_OK:
                authSuccess(authCode);
                break;
            case WechatAuth_Err_NormalErr:
            case WechatAuth_Err_NetworkErr:
            case WechatAuth_Err_JsonDecodeErr:
            case WechatAuth_Err_Cancel:
                // The SDK can't go on: close, and the page may start the login again.
                showToast("微信登录失败，稍后请重试");
                dismiss();
                break;
            case WechatAuth_Err_Timeout:
                // The QR code has expired: a new ticket brings a new one. Stopped is our own stopAuth.
                showToast("微信登录失败，请重新扫码");
                // A new ticket leads to startWeChatLogin, which stops the expired session and
                // shows a fresh QR code.
                fireWeChatLogin();
                break;
            case WechatAuth_Err_Auth_Stopped:
                break;
        }
    }

    private void authSuccess(String authCode) {
        showToast("微信授权成功");
        Logger.d("authSuccess");

        // Disposes the finished ticket subscription before mDisposable is reused for the login
        // request.
        cancelWeChatLogin();

        mDisposable = mAccountAPI.weChatCodeLogin(authCode, mDeviceId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(accountInfo -> {
                    Logger.i("accountInfo:" + accountInfo.toString());
                    // The callback gets accountInfo.toString(), so mCallBack must have been set
                    // through setCallBack.
                    mCallBack.sendUserInfo(accountInfo.toString());

                    dismiss();
                }, throwable -> {
                    showToast("账号登录失败，稍后请重试");
                    // A failed account login restarts the whole flow with a new ticket and QR
                    // code, rather than reusing the spent auth code.
                    fireWeChatLogin();
                });
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Implemented by the host to receive the logged-in account as a string.
     */
    public interface WeChatCallBack {
        void sendUserInfo(String userInfo);
    }
}
