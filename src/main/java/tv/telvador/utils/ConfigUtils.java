/*
 * Reads build and device values from Android services. The versionName and the CHANNEL_ID manifest
 * meta-data come from the PackageManager, and both give an empty string when the package lookup
 * fails; the MAC address comes from the Wi-Fi service.
 */
package tv.telvador.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

public class ConfigUtils {

    /**
     * The key looked up in the application's manifest meta-data; GET_META_DATA must be passed, or
     * the PackageManager leaves metaData unfilled.
     */
    private static final String CHANNEL_ID = "CHANNEL_ID";

    /**
     * The app's versionName.
     */
    public static String provideAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The channel id, from the manifest's CHANNEL_ID meta-data.
     */
    public static String provideChannelId(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(CHANNEL_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The device's MAC address, from the Wi-Fi connection info.
     */
    public static String getMacAddress(Context context) {
        // Gets the Wi-Fi service through the application context rather than the given one, as
        // Android expects for WIFI_SERVICE.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }
}
