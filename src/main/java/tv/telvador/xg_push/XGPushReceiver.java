/*
 * Turns push text messages into local broadcast intents so other parts of the app can react to
 * remote commands. The push library calls onTextMessage, where the message title picks an intent
 * action. For payment and custom actions, the message content is also checked or passed along.
 * Registration and unregistration results are only logged. No state is kept between calls, so each
 * message is handled on its own.
 */
package tv.telvador.xg_push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import java.util.Objects;

/**
 * The push library calls these overrides, and each callback's Context is what sends the
 * broadcasts.
 */
public class XGPushReceiver extends XGPushBaseReceiver {
    private static final String TAG = "XGPushReceiver";

    @Override
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult xgPushRegisterResult)
    {
                // Logs the error code and the result's text; nothing else here depends on the
                // registration outcome.
                Log.d(TAG, "onRegisterResult: " + errorCode + "," + xgPushRegisterResult.toString());
    }

    @Override
    public void onUnregisterResult(Context context, int errorCode)
    {
        Log.d(TAG, "onUnregisterResult: " + errorCode);
    }

    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName) {

    }

    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName) {

    }

    /**
     * Maps the title to broadcasts through two separate if-else chains, and both run for every
     * message. A title matched by the first chain, such as "up", sends one key broadcast and then
     * matches nothing in the second. A title matched by neither chain, or a null title, sends
     * nothing, because Objects.equals(null, "up") returns false without throwing.
     */
    @Override
    public void onTextMessage(Context context, XGPushTextMessage xgPushTextMessage) {
        Log.d(TAG, "onTextMessage: " + xgPushTextMessage.toString());
        String title = xgPushTextMessage.getTitle();
        String info = xgPushTextMessage.getContent();
        if(Objects.equals(title, "up"))
            context.sendBroadcast(new Intent("tv.telvador.ynyd.keydown.EVENT_KEY_UP"));
        else if(Objects.equals(title, "down"))
            context.sendBroadcast(new Intent("tv.telvador.ynyd.keydown.EVENT_KEY_DOWN"));
        else if(Objects.equals(title, "left"))
            context.sendBroadcast(new Intent("tv.telvador.ynyd.keydown.EVENT_KEY_LEFT"));
        else if(Objects.equals(title, "right"))
            context.sendBroadcast(new Intent("tv.telvador.ynyd.keydown.EVENT_KEY_RIGHT"));

        // A payment broadcast needs both the title "PayResult" and the content "SUCCESS". With
        // content "FAIL", no later branch matches, so nothing is sent. "play" and "list_play" use
        // ordered broadcasts, so receivers get the intent one at a time by priority and can stop
        // it. "add" and "list_add" send the same action, as do "top" and "list_top".
        if (Objects.equals(title,"PayResult") && Objects.equals(info,"SUCCESS"))
            context.sendBroadcast(new Intent("tv.telvador.internet.action.PAY_SUCCESS"));
        else if (Objects.equals(title,"add"))
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_ADD"));
        else if (Objects.equals(title,"top"))
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_TOP"));
        else if (Objects.equals(title,"play"))
            context.sendOrderedBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY"), null);
        else if (Objects.equals(title,"favorite")) {

        }
        else if (Objects.equals(title,"list_add"))
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_ADD"));
        else if (Objects.equals(title,"list_play"))
            context.sendOrderedBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY"), null);
        else if (Objects.equals(title,"list_top"))
                context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_TOP"));
        else if (Objects.equals(title,"list_favorite")) {

        }
        else if (Objects.equals(title,"list_unFavorite")) {

        }
        else if (Objects.equals(title,"c_play")){
            // A null receiver permission means any receiver registered for these player-control
            // actions gets them.
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY_PAUSE"), null);
        }
        else if (Objects.equals(title,"c_favorite")){
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY_FAVORITE"), null);
        }
        else if (Objects.equals(title,"c_next")){
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY_NEXT"), null);
        }
        else if (Objects.equals(title,"c_sing")){
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY_TOGGLE_OM"), null);
        }
        else if (Objects.equals(title,"c_repeat")){
            context.sendBroadcast(new Intent("tv.telvador.internet.action.MP_ACTION_PLAY_RESING"), null);
        }
        else if (Objects.equals(title,"Action")) {
            // Custom actions forward the message content unchanged as the "ACTION" extra, so
            // receivers decide what it means.
            Intent intent = new Intent("tv.telvador.internet.action.CUS_ACTION");
            intent.putExtra("ACTION",xgPushTextMessage.getContent());
            context.sendBroadcast(intent);
        }


    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {


    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult xgPushShowedResult) {

    }
}
