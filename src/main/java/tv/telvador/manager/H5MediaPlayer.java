package tv.telvador.manager;

import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.gcssloop.logger.Logger;
import com.wbtech.ums.UmsAgent;

import org.json.JSONObject;

import tv.telvador.SplashActivity;
import tv.telvador.utils.NotifyWebUtils;

/**
 * H5媒体播放器
 *
 */
public class H5MediaPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
                                      MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnInfoListener{

    /**
     * Returned as-is to the page by getMediaPlayVersion.
     */
    private static final String mediaPlayVersion = "1.1.0";

    private FrameLayout mFrameLayout;//底层容器

    private MediaPlayer mPlayer;//播放器
    private SurfaceView mSurfaceView;//媒体播放显示容器

    private SplashActivity mActivity;//控制器
    private WebView mWebView;//H5载体
    private NotifyWebUtils mNotify;//WEB回调

    private static final int STATE_ERROR = -2;//播放器出错
    private static final int STATE_STOP = -1;//播放器停止
    private static final int STATE_END = -3;//播放器释放
    private static final int STATE_IDLE = 0;//播放器初始化完成
    private static final int STATE_BUSY = 1;//播放器开始加载
    private static final int STATE_PLAYING = 2;//播放器开始播放
    private static final int STATE_PAUSE = 3;//播放器暂停播放

    /**
     * State machine: END, then IDLE after createPlayer, BUSY after preparePlayer, PLAYING after
     * onPrepared, PAUSE on pause and back again, STOP after completion. ERROR is set just before
     * resetPlayer, which returns to IDLE. A new source is loaded only from IDLE.
     */
    private int curState = STATE_END;//当前的播放器状态
    private String channel = "Stereo";
    /**
     * Stored as a fraction from 0 to 1; onPrepared applies it to both sides each time a source
     * starts.
     */
    private float volume = 0.5f;

    public H5MediaPlayer(FrameLayout frameLayout, SplashActivity activity, WebView webView) {
        this.mFrameLayout = frameLayout;
        this.mActivity = activity;
        this.mWebView = webView;

        createPlayer();
        mNotify = new NotifyWebUtils(mWebView);
    }


    /**
     * 创建播放器
     */
    private void createPlayer() {
        if (mPlayer != null){
            try {
                mPlayer.release();
            }catch (Exception e){
                UmsAgent.onError(mActivity,"createPlayer ERROR","curState："+curState+","+e.getMessage());
                Toast.makeText(mActivity,"播放器异常,请重启应用!",Toast.LENGTH_SHORT).show();
            }
            mPlayer = null;
            curState = STATE_END;
        }

        mPlayer = new MediaPlayer();

        if (mPlayer != null) {
            curState = STATE_IDLE;
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnInfoListener(this);
        }else {
            UmsAgent.onError(mActivity,"createPlayer ERROR","mPlayer is create fail");
        }
    }

    /**
     * 播放器初始化
     * @param url
     * @param left
     * @param top
     * @param width
     * @param height
     * @param loop
     */
    private synchronized void preparePlayer(String url, int left, int top, int width, int height, boolean loop){

        Logger.i("preparePlayer");
        if (curState == STATE_BUSY){
            Toast.makeText(mActivity, "资源正在努力加载中，请稍后再试...", Toast.LENGTH_SHORT).show();
            return;
        }

        if (mPlayer != null && curState == STATE_IDLE) {
            setLayoutParams(left,top,width,height);

            try {
                Logger.i("setDataSource");

                // BUSY is set before setDataSource, so a second initPlayer posted meanwhile is
                // turned away above, and onPrepared only starts playback from this state.
                curState = STATE_BUSY;
                mPlayer.setDataSource(url);
                mPlayer.prepareAsync();               // 准备工作,异步
                mPlayer.setLooping(loop);                 // 是否循环播放
            }catch (Exception e){
                Logger.e("preparePlayer Exception");
                Toast.makeText(mActivity,"播放失败!",Toast.LENGTH_SHORT).show();
                UmsAgent.onError(mActivity,"ERROR_ILLEGAL_STATE","curState："+curState+","+e.getMessage());
                // ERROR must be set before resetPlayer, because resetPlayer returns early while
                // the state is still BUSY.
                curState = STATE_ERROR;
                mNotify.notifyWebPlayState(10001);
                resetPlayer();
            }

            Logger.i("prepareAsync Over");
        }else {
            Toast.makeText(mActivity,"播放失败!",Toast.LENGTH_SHORT).show();
            Logger.e("preparePlayer:"+mPlayer+"===curState:"+curState);
            UmsAgent.onError(mActivity,"ERROR_MEDIA_STATE","preparePlayer:"+mPlayer+", curState:"+curState);
            // Reached from any state but IDLE and BUSY, for example STOP after completion. The
            // page gets 10002, and the reset leaves the player IDLE for the next initPlayer.
            curState = STATE_ERROR;
            mNotify.notifyWebPlayState(10002);
            resetPlayer();
        }
    }

    private void setLayoutParams(int left, int top, int width, int height) {

        Logger.i("setLayoutParams");
        //设置视频位置及尺寸
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;

        if (mSurfaceView == null){
            Logger.i("init surfaceView");
            mSurfaceView = new SurfaceView(mActivity);
            mSurfaceView.setKeepScreenOn(true);//屏幕常亮
            // A zero width or height keeps the FrameLayout default size, which fills the
            // container.
            if(width != 0 && height != 0){
                // Index 0 puts the video behind the other children, such as the WebView, so the
                // page draws over it.
                mFrameLayout.addView(mSurfaceView,0,params);
            }else {
                mFrameLayout.addView(mSurfaceView,0);
            }
            // 设置回调
            mSurfaceView.getHolder().addCallback(this);
        }else {
            if(width != 0 && height != 0){
                mSurfaceView.setLayoutParams(params);
            }else {
                Logger.i("not hava change layout");
            }
        }
        Logger.i("setLayoutParams Over");
    }

    /**
     * 重置播放器
     */
    private synchronized void resetPlayer() {

        Logger.i("resetPlayer:"+curState);

        // A reset asked for while a source is loading is dropped, so destroyPlayer during loading
        // leaves the load running.
        if (curState == STATE_BUSY){
            Toast.makeText(mActivity, "资源正在努力加载中，请稍后再试...", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing to undo in IDLE; the surface view, if any, is left in place.
        if (curState == STATE_IDLE){
            Logger.i("curState:"+curState+", is not need reset");
            return;
        }

        if (mPlayer != null) {

            try {
                mPlayer.stop();
                curState = STATE_STOP;
            }catch (Exception e){
                Logger.e("stop Exception");

                mNotify.notifyWebPlayState(903);
                UmsAgent.onError(mActivity,"WARN_RESET_stop","curState："+curState+","+e.getMessage());
                // stop failed: a fresh player in IDLE replaces this one, and the reset below then
                // runs on it.
                createPlayer();
            }

            try {
                mPlayer.reset();
                curState = STATE_IDLE;
            }catch (Exception e){
                Logger.e("reset Exception");

                mNotify.notifyWebPlayState(903);
                UmsAgent.onError(mActivity,"WARN_RESET_reset","curState："+curState+","+e.getMessage());
                createPlayer();
            }

            // The surface view is discarded after every reset; the next preparePlayer or
            // changeSurface builds a new one.
            mFrameLayout.removeView(mSurfaceView);
            mSurfaceView = null;

            Logger.i("resetPlayer Over");
        }else {
            Logger.w("resetPlayer warn:"+mPlayer+", curState:"+curState);
            UmsAgent.onError(mActivity,"WARN","resetPlayer:"+mPlayer+"，curState:"+curState);
            createPlayer();
        }
    }

    /**
     * 销毁播放器
     */
    public void onDestroy(){
        if (mPlayer != null) {
            try {
                mPlayer.stop();                    // 停止播放
                mPlayer.reset();
            }catch (Exception e){
                Logger.e("Exception:"+e.getMessage());
            }
            mPlayer.release();                 // 释放资源
            mPlayer = null;
            curState = STATE_END;
        }

        // Also destroys the WebView and empties the container, so this object is not reused after
        // this call.
        mWebView.destroy();
        mFrameLayout.removeAllViews();
    }

    @Override
    public void onPrepared(MediaPlayer player) {

        Logger.i("onPrepared");
        // Any other state means the prepare is stale or unexpected; it is treated as a failure and
        // the player is reset.
        if (mPlayer != null && curState == STATE_BUSY){
            try {
                mPlayer.start();
                curState = STATE_PLAYING;
                mPlayer.setVolume(volume, volume);
                // Each new source starts in stereo at the stored volume, whatever channel was
                // chosen before.
                channel = "Stereo";
                mNotify.notifyWebPlayState(801);
            }catch (IllegalStateException e){
                Toast.makeText(mActivity,"播放失败!",Toast.LENGTH_SHORT).show();
                UmsAgent.onError(mActivity,"ERROR_MEDIA_PREPARED","curState:"+curState+", "+e.getMessage());
                curState = STATE_ERROR;
                mNotify.notifyWebPlayState(10003);
                resetPlayer();
            }
        }else {
            Logger.e("onPrepared:"+mPlayer+", curState:"+curState);
            Toast.makeText(mActivity,"播放失败!",Toast.LENGTH_SHORT).show();
            UmsAgent.onError(mActivity,"ERROR_MEDIA_PREPARED","onPrepared:"+curState+", UNKNOWN ERROR");
            curState = STATE_ERROR;
            mNotify.notifyWebPlayState(10003);
            resetPlayer();
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Logger.i("onCompletion");

        if (player != null) {
            try {
                player.stop();                    // 停止播放
                // After STOP the player only accepts a new source once reset; initPlayer from here
                // reports 10002 and resets first.
                curState = STATE_STOP;
                mNotify.notifyWebPlayState(802);
            }catch (IllegalStateException e){
                UmsAgent.onError(mActivity,"ERROR_COMPLETION","onCompletion:"+curState+", "+e.getMessage());
                mNotify.notifyWebPlayState(10005);
            }
        }else {
            Logger.e("onCompletion: mp is null");
            mNotify.notifyWebPlayState(802);
        }
    }

    /**
     * MediaPlayer回调onError方法处理
     * @param mp
     * @param what
     * @param extra
     * @return
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.e("onError what:"+what+", extra:"+extra);
        UmsAgent.onError(mActivity,"ERROR_CALLBACK","what:"+what+", extra:"+extra+", curState:"+curState);
        curState = STATE_ERROR;
        mNotify.notifyWebPlayState(10004);
        resetPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Logger.w("MEDIA_INFO_BUFFERING_START");
                mNotify.notifyWebPlayState(803);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Logger.w("MEDIA_INFO_BUFFERING_END");
                mNotify.notifyWebPlayState(804);
                break;
        }
        // Info codes other than buffering start and end are ignored.
        return true;
    }

    /**
     * SurfaceHolder.Callback回调监听事件处理
     * @param surfaceHolder
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mPlayer != null) {
            mPlayer.setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (mPlayer != null) {
            mPlayer.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }
    }

    /**
     * 恢复播放
     */
    private void resumePlay() {
        if (mPlayer != null && curState == STATE_PAUSE){
            try {
                mPlayer.start();
                curState = STATE_PLAYING;
            }catch (IllegalStateException e){
                Logger.e("resumePlay IllegalStateException");
                UmsAgent.onError(mActivity,"ERROR_RESUME","curState:"+curState+", "+e.getMessage());
                curState = STATE_ERROR;
                mNotify.notifyWebPlayState(10006);
                resetPlayer();
            }
        }else {
            Logger.w("resumePlay warn:"+mPlayer + ", curState:"+curState);
        }
    }

    /**
     * 暂停播放
     */
    public void pausePlay(){
        if (mPlayer != null && curState == STATE_PLAYING){
            try {
                mPlayer.pause();
                curState = STATE_PAUSE;
            }catch (IllegalStateException e){
                Logger.e("pausePlay IllegalStateException");
                UmsAgent.onError(mActivity,"ERROR_PAUSE","curState:"+curState+", "+e.getMessage());
                curState = STATE_ERROR;
                mNotify.notifyWebPlayState(10007);
                resetPlayer();
            }
        }else {
            Logger.w("pausePlay warn:"+mPlayer + ", curState:"+curState);
        }
    }

    /**
     * 设置音量
     * @param flag 音量百分比
     */
    private void setMediaVolume(int flag) {
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            // flag is a percentage: 50 gives 0.5f. Outside PLAYING and PAUSE the stored volume is
            // left unchanged.
            volume = flag / 100.0f;

            Logger.i("setMediaVolume:"+volume);
            // Volume follows the selected channel: the other side stays silent.
            if ("Left".equals(channel)){
                mPlayer.setVolume(volume,0);
            }else if ("Right".equals(channel)) {
                mPlayer.setVolume(0,volume);
            }else {
                mPlayer.setVolume(volume,volume);
            }
        }else {
            Logger.w("setMediaVolume warn:"+mPlayer + ", curState:"+curState);
        }
    }

    /**
     * 切换音轨
     * @param
     */
    private void changeAudioChannel() {
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            // 按 立体声 -> 左声道 -> 右声道 循环切换
            if ("Stereo".equals(channel)){
                channel = "Left";
                mPlayer.setVolume(volume,0);
            }else if ("Left".equals(channel)) {
                channel = "Right";
                mPlayer.setVolume(0,volume);
            }else {
                channel = "Stereo";
                mPlayer.setVolume(volume,volume);
            }
            Logger.i("channel:"+channel+"===volume:"+volume);
        }else {
            Logger.w("changeAudioChannel warn:"+mPlayer + ", curState:"+curState);
        }
    }

    /**
     * 播放器移动进度
     * @param time
     */
    private void seekPlayerTo(int time) {
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            try {
                mPlayer.seekTo(time);
            }catch (IllegalStateException e){
                Logger.e("seekPlayerTo IllegalStateException curState:"+curState);

                UmsAgent.onError(mActivity,"ERROR_SEEK","curState:"+curState+", "+e.getMessage());
                curState = STATE_ERROR;
                mNotify.notifyWebPlayState(10008);
                resetPlayer();
            }
        }else {
            Logger.w("seekPlayerTo warn:"+mPlayer + ", curState:"+curState);
        }
    }

    /**
     * 获取播放器当前媒体时长
     * @return
     */
    private int getPlayerDuration(){
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            int duration = mPlayer.getDuration();
            Logger.i("Duration："+duration);
            // Values outside 0 to 86,400,000 ms (24 hours), including negative ones, are reported
            // as 0.
            if (duration >= 0 && duration <= 24*60*60*1000){
                return duration;
            }else {
                return 0;
            }
        }
        UmsAgent.onError(mActivity,"ERROR","getPlayerDuration curState:"+curState+", mPlayer:"+mPlayer);
        return 0;
    }

    /**
     * 获取播放器当前播放位置
     * @return
     */
    private int getPlayerPosition(){
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            int currentPosition = mPlayer.getCurrentPosition();
            Logger.i("Position："+currentPosition);
            // Same 0 to 24 hour range as the duration; anything outside it reads as 0.
            if (currentPosition >= 0 && currentPosition <= 24*60*60*1000){
                return currentPosition;
            }else {
                return 0;
            }
        }
        UmsAgent.onError(mActivity,"ERROR","getPlayerPosition curState:"+curState+", mPlayer:"+mPlayer);
        return 0;
    }

    /**
     * mediaPlayer以及SurfaceView的位置及尺寸
     * @param left
     * @param top
     * @param width
     * @param height
     */
    private void changeSurface(int left, int top, int width, int height) {

        Logger.i("changeSurface");
        if (mSurfaceView != null){
            // The cast holds because the view was added to a FrameLayout.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
            layoutParams.leftMargin = left;
            layoutParams.topMargin = top;
            layoutParams.width = width;
            layoutParams.height = height;
            mSurfaceView.setLayoutParams(layoutParams);
        }else {
            Logger.w("changeSurface: mSurfaceView is null");
            UmsAgent.onError(mActivity,"WARN_SET_SURFACE","changeSurface: mSurfaceView is null");
            mNotify.notifyWebPlayState(902);
            // The view was gone, for example after a reset, so a new one is built. The page is
            // told with 902.
            setLayoutParams(left,top,width,height);
        }
    }

    /**
     * 改变播放速度
     * @param speed
     */
    private void changePlayerSpeed(int speed) {
        if (mPlayer != null && speed > 0 && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            // setPlaybackParams exists only from API 23. On older systems the speed is left as it
            // is and the attempt is logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // speed is an int, so only whole multiples can be set: 2 gives double speed. A
                // speed above zero also starts a paused player.
                mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(speed));
                curState = STATE_PLAYING;
            }else{
                Logger.w("changePlayerSpeed Build.VERSION:"+Build.VERSION.SDK_INT);
                UmsAgent.onError(mActivity,"WARN_SET_SPEED","SDK_INT:"+Build.VERSION.SDK_INT);
            }
        }else {
            Logger.w("changePlayerSpeed warn:"+mPlayer+"===curState:"+curState);
        }
    }

    /**
     * 设置播放器静音状态
     * @param muteFlag
     */
    private void playerSetVolume(int muteFlag) {
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            if (muteFlag == 0){
                // Flag 0 mutes both sides. Any other value restores the stored volume on the
                // sides that the chosen channel plays.
                mPlayer.setVolume(0,0);
            }else {
                mPlayer.setVolume("Right".equals(channel) ? 0 : volume, "Left".equals(channel) ? 0 : volume);
            }
        }else {
            Logger.w("playerSetVolume warn:"+mPlayer+"===curState:"+curState);
        }
    }

    /**
     * 按时间移动播放位置并设置速度
     * @param type
     * @param distance
     * @param speed
     */
    private void playByType(int type, int distance, int speed) {
        if (mPlayer != null && (curState == STATE_PLAYING || curState == STATE_PAUSE)){
            if(type == 1){//跳到指定秒数
                // type 1: distance is an absolute position in seconds, so 15 seeks to 15000 ms.
                seekPlayerTo(distance*1000);
                changePlayerSpeed(speed);
            }else {//相对当前位置移动
                // Otherwise distance is relative, in seconds. The current time is truncated to
                // whole seconds: at 30.8 s a distance of -10 seeks to 20000 ms.
                seekPlayerTo((getCurrentPlayTime()+distance)*1000);
                changePlayerSpeed(speed);
            }
        }else {
            Logger.w("playByType warn:"+mPlayer+"===curState:"+curState);
        }
    }

    /**
     * 播放器状态变化回调给HTML
     * @param status
     * @param result
     * @param callback
     */
    public void notifyWebPlayState(int status,String result,String callback){
        // Only status 102 is acted on; others are ignored.
        if (status == 102) {

            Logger.i("result:"+result+"==="+callback);

            // loadUrl must run on the UI thread; this method may be called from elsewhere. callback
            // is used as the function name: "onResult" with result abc runs onResult("abc").
            mFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    // 结果作为转义后的字符串字面量传入，避免注入脚本
                    mWebView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(result) + ")");
                }
            });
        }
    }

    /**
     * 初始化播放器
     * @param url
     * @param left
     * @param top
     * @param width
     * @param height
     * @param loop
     */
    @JavascriptInterface
    public void initPlayer(final String url, final int left, final int top, final int width, final int height, final boolean loop) {

        Logger.i("JavascriptInterface initPlayer");

        // JavascriptInterface methods run on a WebView background thread. Every player or view
        // change is posted to the UI thread through the container. The getters below run directly
        // on the calling thread.
        mFrameLayout.post(() -> {
            preparePlayer(url,left,top,width,height,loop);
        });
    }

    /**
     * 释放播放器
     */
    @JavascriptInterface
    public void destroyPlayer() {
        Logger.i("JavascriptInterface destroyPlayer");
        mFrameLayout.post(() -> {
            resetPlayer();
        });
    }

    /**
     * 恢复播放
     */
    @JavascriptInterface
    public void resume() {
        Logger.i("resume");
        mFrameLayout.post(() -> {
            resumePlay();
        });
    }

    /**
     * 暂停播放
     */
    @JavascriptInterface
    public void pause() {
        Logger.i("pause");
        mFrameLayout.post(() -> {
            pausePlay();
        });
    }

    /**
     * 移动播放进度
     * @param time
     */
    @JavascriptInterface
    public void seekTo(final int time) {
        mFrameLayout.post(() -> {
            // time is in seconds; MediaPlayer.seekTo takes milliseconds.
            seekPlayerTo(time*1000);
        });
    }

    /**
     * 从头播放
     */
    @JavascriptInterface
    public void playFromStart() {
        mFrameLayout.post(() -> {
            seekPlayerTo(0);
        });
    }

    /**
     * 设置音量
     * @param volume
     */
    @JavascriptInterface
    public void setVolume(final int volume) {
        Logger.i("JavascriptInterface setVolume:"+volume);
        mFrameLayout.post(() -> {
            setMediaVolume(volume);
        });
    }

    /**
     * 获取音量
     * @return
     */
    @JavascriptInterface
    public int getVolume() {
        // Rounds the stored fraction to the nearest whole percentage, so the volume set reads back.
        int volume = Math.round(this.volume*100);
        Logger.i("JavascriptInterface getVolume："+volume);
        return volume;
    }

    /**
     * 设置静音状态
     * @param flag
     */
    @JavascriptInterface
    public void toggleMuteFlag(final int flag) {
        mFrameLayout.post(() -> {
            playerSetVolume(flag);
        });
    }

    /**
     * 切换音轨
     */
    @JavascriptInterface
    public void switchAudioChannel() {
        Logger.i("JavascriptInterface switchAudioChannel");
        mFrameLayout.post(() -> {
            changeAudioChannel();
        });
    }

    /**
     * 获取当前音轨
     * @return
     */
    @JavascriptInterface
    public String getCurrentAudioChannel() {
        return channel;
    }

    /**
     * 获取当前播放媒体的时长，以秒为单位
     * @return
     */
    @JavascriptInterface
    public int getMediaDuration() {
        Logger.i("JavascriptInterface getMediaDuration");
        // Integer division truncates: 125,900 ms reports 125 s.
        return getPlayerDuration() / 1000;
    }

    /**
     * 获取当前播放位于整个媒体中的位置，以秒为单位
     * @return
     */
    @JavascriptInterface
    public int getCurrentPlayTime() {
        Logger.i("JavascriptInterface getCurrentPlayTime");
        return getPlayerPosition() / 1000;
    }

    /**
     * 更改播放窗口大小及位置
     * @param left
     * @param top
     * @param width
     * @param height
     */
    @JavascriptInterface
    public void changeWindows(final int left, final int top, final int width, final int height) {
        mFrameLayout.post(() -> {
            changeSurface(left,top,width,height);
        });
    }

    /**
     * 设置快进速度
     * @param speed
     */
    @JavascriptInterface
    public void fastForward(final int speed) {
        mFrameLayout.post(() -> {
            changePlayerSpeed(speed);
        });
    }

    /**
     * 设置倒退速度（暂不处理）
     * @param speed
     */
    @JavascriptInterface
    public void fastRewind(final int speed) {
        mFrameLayout.post(() -> {

        });
    }

    /**
     * 按时间移动播放位置并设置速度
     * @param type
     * @param distance
     * @param speed
     */
    @JavascriptInterface
    public void playByTime(final int type, final int distance, final int speed) {
        mFrameLayout.post(() -> {
            playByType(type, distance, speed);
        });
    }

    /**
     * 返回组件版本信息
     * @return
     */
    @JavascriptInterface
    public String getMediaPlayVersion(){
        return mediaPlayVersion;
    }
}
