package tv.telvador;

import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric, the app's host, starts SplashActivity with the stand-in
 * backend up, and this prints what came out. Not a test: run it with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        // The host's part: every device has an Android id, which Robolectric's device lacks.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3c9a1e7b20d864");
        SplashActivity activity = startApp();
        WebView webView = webView(activity);
        System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"H5AndroidBridge", "H5MediaPlayer", "BasePlaybackManager"}) {
            System.out.println("JavaScript interface " + name + ": " + jsInterface(activity, name).getClass().getName());
        }
        await(() -> server.exchanges().stream().anyMatch(e -> e.path.endsWith("/device/register")));
        for (StubServer.Exchange e : server.exchanges()) {
            if (e.path.endsWith("/device/register")) {
                System.out.println("device registered with http://" + e.host + e.path + ": " + e.params);
            }
        }
    }
}
