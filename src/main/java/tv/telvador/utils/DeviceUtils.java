package tv.telvador.utils;

import android.content.Context;
import android.provider.Settings;

import com.gcssloop.encrypt.oneway.MD5Util;

public class DeviceUtils {

    /**
     * A stable id of the device: the MD5 of its Android id.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return MD5Util.md5(androidId);
    }
}
