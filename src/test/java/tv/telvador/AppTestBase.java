package tv.telvador;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in backend on a free port and points the JVM's proxy at it, as the README's
 * start does; the app is started the way Robolectric, its host, starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0, new File("stubs/server/data"));
        startServer(server);
    }

    protected void startServer(StubServer stubServer) {
        if (server != stubServer) {
            server.stop();
            server = stubServer;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.httpsProxyPort()));
        // The app's https hosts are trusted as the stand-in's certificate.
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/data/tls.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stubpass");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    protected static SplashActivity startApp() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The app's own layout: the FrameLayout holding the players' views and the WebView. */
    protected static FrameLayout frame(SplashActivity activity) {
        return (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static WebView webView(SplashActivity activity) {
        FrameLayout frame = frame(activity);
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
        }
        throw new AssertionError("no WebView");
    }

    protected static <T> T jsInterface(SplashActivity activity, String name) {
        @SuppressWarnings("unchecked")
        T bridge = (T) shadowOf(webView(activity)).getJavascriptInterface(name);
        return bridge;
    }

    /** Runs the main looper until the condition holds, while background threads do their part. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
