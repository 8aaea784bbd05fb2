package tv.telvador.manager;

import android.util.Log;

import tv.telvador.api.KeyInfoAPI;
import tv.telvador.bean.KeyInfo;

/**
 * Each key is stored as the milliseconds since the previous key, or since construction for the
 * first key, followed by the key. For example, "U" after 300 ms and then "D" after 1200 ms gives
 * "300U1200D".
 */
public class KeyDownManager {

    private static final String TAG = "KeyDownManager";

    private long interval = 0;
    private StringBuffer mStringBuffer = new StringBuffer();

    private long startTime = System.currentTimeMillis();//开始时间
    private long timeStamp = startTime;

    /**
     * 记录按下的按键
     * @param key
     */
    public void recordKey(String key){

        Log.i(TAG, "recordKey");
        long now = System.currentTimeMillis();
        interval = now - timeStamp;
        timeStamp = now;
        writeBuffer(key);
    }

    /**
     * 追加字符串
     * @param key
     */
    private void writeBuffer(String key) {
        mStringBuffer.append(interval).append(key);
    }

    /**
     * 上传到服务器
     */
    public void upload(String userId){
        KeyInfoAPI keyInfoAPI = new KeyInfoAPI();
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setUserId(userId);
        keyInfo.setBeginTime(startTime);
        keyInfo.setEndTime(System.currentTimeMillis());
        // The buffer is never cleared, so each upload sends every key since construction.
        // beginTime is always the construction time.
        keyInfo.setPressKeys(mStringBuffer.toString());
        keyInfoAPI.upload(keyInfo);
    }

}
