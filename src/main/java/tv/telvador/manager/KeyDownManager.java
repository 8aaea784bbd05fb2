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
        long timeStamp1 = System.currentTimeMillis();
        interval = timeStamp1 - timeStamp;
        timeStamp = timeStamp1;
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
        KeyInfoAPI mKeyInfoAPI = new KeyInfoAPI();
        KeyInfo mKeyInfo = new KeyInfo();
        mKeyInfo.setUserId(userId);
        mKeyInfo.setBeginTime(startTime);
        mKeyInfo.setEndTime(System.currentTimeMillis());
        // The buffer is never cleared, so each upload sends every key since construction.
        // beginTime is always the construction time.
        mKeyInfo.setPressKeys(mStringBuffer.toString());
        mKeyInfoAPI.upload(mKeyInfo);
    }

}
