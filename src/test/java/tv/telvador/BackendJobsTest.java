/*
 * Runs the app under Robolectric against StubServer and checks its backend work end to end: the
 * upgrade download, checksum, dialog and installer intent; data-collection requests; the key-info
 * upload; logged network failures; the intent for the pay screen; and the WeChat QR login. Each
 * test starts the activity with startApp and then polls with await until the server's recorded
 * exchanges or the UI reach the expected state. Some tests swap in a server built from edited
 * data, and the WeChat tests replace the SDK's auth object by reflection with a recorder whose
 * listener they call by hand.
 */
package tv.telvador;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;
import stubs.StubServer;
import tv.telvador.manager.H5AndroidBridge;
import tv.telvador.manager.KeyDownManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackendJobsTest extends AppTestBase {
    /**
     * A fresh folder for each test, used by dataWith for the edited server data.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * With the default data, version 1.1.0 is offered, so the dialog appears after the apk has
     * been downloaded and checked.
     */
    @Test
    public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
        SplashActivity activity = startApp();
        DialogFragment dialog = awaitUpgradeDialog(activity);
        File apk = new File(activity.getExternalCacheDir(), "1.1.0.dangbei.apk");
        byte[] served = Files.readAllBytes(new File("stubs/server/data/files/telvador-1.1.0.apk").toPath());
        // An MD5 equal to the served file's proves the download is complete and unchanged.
        assertEquals(ByteString.of(served).md5(), ByteString.of(Files.readAllBytes(apk.toPath())).md5());
        // Every upgrade-info request and every /files/ download must have reached the server over
        // HTTPS.
        assertTrue(server.exchanges().stream().filter(e -> e.path.startsWith("/files/") || e.path.endsWith("/upgrade/info"))
                .allMatch(e -> e.secure));
        assertEquals("Faster song search and a new karaoke screen.",
                ((TextView) dialog.getView().findViewById(R.id.txt_description)).getText().toString());
        // The update is not forced, so the later button stays visible.
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.btn_upgrade_later).getVisibility());

        // Clicking upgrade-now must start ACTION_VIEW for a package archive through a content URI
        // under the app's FileProvider authority.
        dialog.getView().findViewById(R.id.btn_upgrade_now).performClick();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals("tv.telvador.ynyd.fileprovider", installer.getData().getAuthority());
    }

    @Test
    public void forcedUpdateHidesLaterAndDismissingItFinishesTheApp() throws Exception {
        // Replaces the @Before server: startServer stops the old one and points the proxy
        // properties at the new ports.
        startServer(new StubServer(0, dataWith("forceUpdate=false", "forceUpdate=true")));
        SplashActivity activity = startApp();
        DialogFragment dialog = awaitUpgradeDialog(activity);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.btn_upgrade_later).getVisibility());
        // Dismissal only takes effect once the main looper runs the queued work, hence the idle
        // before the isFinishing check.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sameVersionShowsNoUpgradeDialog() throws Exception {
        // With the server's latest version lowered to 1.0.0, the reply must open no dialog.
        startServer(new StubServer(0, dataWith("latestVersion=1.1.0", "latestVersion=1.0.0")));
        SplashActivity activity = startApp();
        await(() -> server.exchanges().stream().anyMatch(e -> e.path.endsWith("/upgrade/info")));
        // Seeing the request is not enough, because its reply is handled on background threads;
        // the short sleep and a looper drain give any dialog time to appear before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("upgrade"));
    }

    /**
     * datac must send only post and get requests: the put call produces nothing, so exactly two
     * exchanges reach the collection host.
     */
    @Test
    public void datacSendsPostAndGetOnly() throws Exception {
        H5AndroidBridge bridge = jsInterface(startApp(), "H5AndroidBridge");
        bridge.datac("http://collect.example/put", "put", "{}", false, "s0");
        bridge.datac("http://collect.example/post", "post", "{\"page\":\"home\"}", false, "s1");
        // The method is upper-case and there is no body or signature, yet it must still go out as
        // a GET with its query intact.
        bridge.datac("http://collect.example/get?page=home", "GET", null, false, null);
        await(() -> collected().size() == 2);
        // The POST must keep its path, its JSON body unchanged and its signature header.
        StubServer.Exchange post = collected().stream().filter(e -> e.method.equals("POST")).findFirst().get();
        assertEquals("/post", post.path);
        assertEquals("{\"page\":\"home\"}", post.body);
        assertEquals("s1", post.signature);
        StubServer.Exchange get = collected().stream().filter(e -> e.method.equals("GET")).findFirst().get();
        assertEquals("home", get.params.get("page"));
    }

    @Test
    public void savedKeysAreUploaded() throws Exception {
        H5AndroidBridge bridge = jsInterface(startApp(), "H5AndroidBridge");
        // Each saved key is stored with digits in front of its name, so two keys give text like
        // 12UP34OK, which the pattern below checks.
        bridge.saveKeyEvent("UP");
        bridge.saveKeyEvent("OK");
        // upload is reached through the bridge's private mKeyDownManager, read by reflection in
        // keyDownManager.
        keyDownManager(bridge).upload("user7");
        await(() -> server.keyInfos().size() == 1);
        JsonObject keyInfo = server.keyInfos().get(0);
        assertEquals("user7", keyInfo.get("userId").getAsString());
        assertTrue(keyInfo.get("pressKeys").getAsString().matches("\\d+UP\\d+OK"));
        assertTrue(keyInfo.get("beginTime").getAsLong() <= keyInfo.get("endTime").getAsLong());
    }

    /**
     * The server is stopped before the app starts, so both the device registration and the key
     * upload fail; the test only waits for their log lines, showing that the failures are logged
     * rather than thrown.
     */
    @Test
    public void unreachableServerIsLoggedNotThrown() throws Exception {
        server.stop();
        keyDownManager(jsInterface(startApp(), "H5AndroidBridge")).upload("user7");
        await(() -> ShadowLog.getLogsForTag("Logger").stream().anyMatch(l -> l.msg.startsWith("postDeviceId"))
                && ShadowLog.getLogsForTag("KeyInfoAPI").stream().anyMatch(l -> l.msg.startsWith("upload")));
    }

    @Test
    public void orderStartsThePayScreenWithTheProduct() throws Exception {
        SplashActivity activity = startApp();
        H5AndroidBridge bridge = jsInterface(activity, "H5AndroidBridge");
        // Asks for product 1003 with extra vip and ticket t1; the pay extras checked below come
        // from the order info the server returns.
        bridge.toOrder("vip", "1003", "t1");
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Started for result with request code 0.
        assertEquals(0, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Intent pay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.dangbei.dangbeipaysdknew.DangBeiPayActivity", pay.getComponent().getClassName());
        assertEquals("1003", pay.getStringExtra("PID"));
        assertEquals("Karaoke VIP monthly renewal", pay.getStringExtra("Pname"));
        assertEquals("19.90", pay.getStringExtra("Pprice"));
        assertEquals("Karaoke VIP renewed each month", pay.getStringExtra("Pdesc"));
        assertEquals("dangbei", pay.getStringExtra("Pchannel"));
        // The order number is generated by the app, so only its TV prefix is checked.
        assertTrue(pay.getStringExtra("order").startsWith("TV"));
        assertEquals("vip", pay.getStringExtra("extra"));
        assertEquals("1", pay.getStringExtra("isContract"));

        // Product 9999 makes the order lookup fail: a Throwable line is logged under Logger and no
        // second pay screen starts.
        bridge.toOrder("vip", "9999", "t1");
        await(() -> ShadowLog.getLogsForTag("Logger").stream().anyMatch(l -> l.msg.startsWith("Throwable")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void weChatLoginPassesTheAccountToThePage() throws Exception {
        // Replaces the SDK's shared auth object before any login starts, so every auth request
        // lands in the recorder.
        RecordingOAuth oAuth = installRecordingOAuth();
        SplashActivity activity = startApp();
        ((H5AndroidBridge) jsInterface(activity, "H5AndroidBridge")).weChatLogin();
        await(() -> oAuth.auths.size() == 1);
        String[] auth = oAuth.auths.get(0);
        // Rebuilds the signed text from the recorded app id, nonce and timestamp and the first
        // ticket the server issued, keys in alphabetical order; the recorded signature must be its
        // SHA-1 hex.
        String signed = "appid=" + auth[0] + "&noncestr=" + auth[2] + "&sdk_ticket=" + server.tickets().get(0)
                + "&timestamp=" + auth[3];
        assertEquals(ByteString.of(signed.getBytes(StandardCharsets.UTF_8)).sha1().hex(), auth[4]);

        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("wechat");
        ImageView qrCode = login.getView().findViewById(R.id.img_wechat_qrcode);
        ImageView state = login.getView().findViewById(R.id.img_wechat_login_state);
        // Drives the SDK callbacks by hand: a QR image gives the code view a drawable and sets the
        // scan-prompt icon, and a scan switches to the scanned icon.
        oAuth.listener.onAuthGotQrcode(null, png());
        assertTrue(qrCode.getDrawable() != null);
        assertEquals(R.drawable.ic_wechat_login_scan, shadowOf(state.getDrawable()).getCreatedFromResId());
        oAuth.listener.onQrcodeScanned();
        assertEquals(R.drawable.ic_wechat_login_scaned, shadowOf(state.getDrawable()).getCreatedFromResId());

        // A successful auth code makes the app fetch the account and hand it, with userId wx1, to
        // the page's onWeChatLogin; the login dialog then closes.
        oAuth.listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "code-1");
        await(() -> String.valueOf(shadowOf(webView(activity)).getLastLoadedUrl()).startsWith("javascript:onWeChatLogin("));
        // The quotes appear backslash-escaped because showWeChatLogin embeds the account JSON
        // through JSONObject.quote.
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().contains("\\\"userId\\\":\\\"wx1\\\""));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wechat"));
    }

    @Test
    public void failedWeChatLoginToastsAndFetchesANewTicket() throws Exception {
        RecordingOAuth oAuth = installRecordingOAuth();
        SplashActivity activity = startApp();
        activity.showWeChatLogin();
        await(() -> oAuth.auths.size() == 1);
        // An OK result with an empty code counts as a failure: a toast is shown and a fresh ticket
        // starts a second auth.
        oAuth.listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "");
        await(() -> oAuth.auths.size() == 2);
        assertEquals("账号登录失败，稍后请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.tickets().size());

        // A timeout also fetches a new ticket, giving three tickets and three auth requests.
        oAuth.listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null);
        await(() -> oAuth.auths.size() == 3);
        assertEquals(3, server.tickets().size());
    }

    @Test
    public void weChatLoginClosesOnAnSdkErrorOrAFailedTicket() throws Exception {
        RecordingOAuth oAuth = installRecordingOAuth();
        // The recorder fails the first auth immediately with a network error, which must close the
        // dialog and show a toast without fetching a second ticket.
        oAuth.failWith = OAuthErrCode.WechatAuth_Err_NetworkErr;
        SplashActivity activity = startApp();
        activity.showWeChatLogin();
        await(() -> oAuth.auths.size() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("wechat"));
        assertEquals("微信登录失败，稍后请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.tickets().size());

        // With the server gone, the ticket request fails, so the login closes again with the
        // QR-code failure toast.
        server.stop();
        activity.showWeChatLogin();
        await(() -> "获取登录二维码失败，稍后请重试".equals(ShadowToast.getTextOfLatestToast())
                && activity.getSupportFragmentManager().findFragmentByTag("wechat") == null);
    }

    /**
     * Only the exchanges for the collection host count, so registration and upgrade traffic are
     * left out.
     */
    private List<StubServer.Exchange> collected() {
        List<StubServer.Exchange> collected = new ArrayList<>();
        server.exchanges().stream().filter(e -> "collect.example".equals(e.host)).forEach(collected::add);
        return collected;
    }

    private static KeyDownManager keyDownManager(H5AndroidBridge bridge) throws Exception {
        Field field = H5AndroidBridge.class.getDeclaredField("mKeyDownManager");
        field.setAccessible(true);
        return (KeyDownManager) field.get(bridge);
    }

    /**
     * Waits until the upgrade dialog is attached, has a view and shows version 1.1.0, then returns
     * it.
     */
    private DialogFragment awaitUpgradeDialog(SplashActivity activity) throws InterruptedException {
        await(() -> {
            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("upgrade");
            return dialog != null && dialog.getView() != null
                    && "1.1.0".equals(((TextView) dialog.getView().findViewById(R.id.txt_version)).getText().toString());
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("upgrade");
    }

    /** The stand-in server's data with one line of the upgrade file changed. */
    private File dataWith(String line, String replacement) throws Exception {
        File data = temp.newFolder("data");
        File files = new File(data, "files");
        assertTrue(files.mkdir());
        File source = new File("stubs/server/data");
        Files.copy(new File(source, "products.tsv").toPath(), new File(data, "products.tsv").toPath());
        Files.copy(new File(source, "tls.p12").toPath(), new File(data, "tls.p12").toPath());
        Files.copy(new File(source, "files/telvador-1.1.0.apk").toPath(), new File(files, "telvador-1.1.0.apk").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        String upgrade = new String(Files.readAllBytes(new File(source, "upgrade.properties").toPath()), StandardCharsets.UTF_8);
        // String.replace changes every occurrence, and when line is absent the file is copied
        // unchanged.
        Files.write(new File(data, "upgrade.properties").toPath(), upgrade.replace(line, replacement).getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /**
     * An 8 by 8 PNG, enough to give the QR view a drawable.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Takes the WeChat SDK's place: records each auth request and its listener, and may fail it at once. */
    private static RecordingOAuth installRecordingOAuth() throws Exception {
        RecordingOAuth oAuth = new RecordingOAuth();
        // Sets the SDK factory's static v1Instance field, so later factory lookups return this
        // recorder.
        Field instance = DiffDevOAuthFactory.class.getDeclaredField("v1Instance");
        instance.setAccessible(true);
        instance.set(null, oAuth);
        return oAuth;
    }

    /**
     * auths keeps each request's app id, scope, nonce, timestamp and signature, in that order;
     * listener is the last one given, which the tests call directly; failWith, when set, finishes
     * each auth at once with that code and a null auth code.
     */
    private static class RecordingOAuth implements IDiffDevOAuth {
        final List<String[]> auths = new ArrayList<>();
        OAuthListener listener;
        OAuthErrCode failWith;

        @Override
        public boolean auth(String appId, String scope, String nonceStr, String timestamp, String signature,
                            OAuthListener listener) {
            auths.add(new String[]{appId, scope, nonceStr, timestamp, signature});
            this.listener = listener;
            // Calls back inside auth, before it returns true, so the app sees the failure
            // synchronously.
            if (failWith != null) {
                listener.onAuthFinish(failWith, null);
            }
            return true;
        }

        /**
         * This and the following methods accept their calls and do nothing; the tests drive only
         * the stored listener.
         */
        @Override
        public boolean stopAuth() {
            return true;
        }

        @Override
        public void addListener(OAuthListener listener) {
        }

        @Override
        public void removeListener(OAuthListener listener) {
        }

        @Override
        public void removeAllListeners() {
        }

        @Override
        public void detach() {
        }
    }
}
