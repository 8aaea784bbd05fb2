/*
 * Wipes the WebView's on-disk cache for the given Context, deleting two folders under the cache
 * dir recursively and two named databases.
 */
package tv.telvador.utils;

import android.content.Context;

import java.io.File;

public class CacheUtils {

    private Context mContext;

    public CacheUtils(Context context) {
        mContext = context;
    }

    /**
     * Deletes the WebView's cache files: its cache folders and its cache databases.
     */
    public void clearWebViewCache() {
        deleteFile(new File(mContext.getCacheDir(), "WebView"));
        deleteFile(new File(mContext.getCacheDir(), "org.chromium.android_webview"));
        mContext.deleteDatabase("webview.db");
        mContext.deleteDatabase("webviewCache.db");
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty folder; for a plain file or a
     * missing path, listFiles gives null and only the final delete runs, with its result ignored.
     */
    private void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
