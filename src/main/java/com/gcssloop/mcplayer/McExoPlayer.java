/*
 * Adapts a SimpleExoPlayer to the MCPlayer interface and turns ExoPlayer state callbacks into
 * IStateChangedListener events. The constructor builds the renderers factory, track selector, data
 * source factory and extractor factory once. The player is created lazily on the first play, and
 * stop releases it and nulls the reference, so the next play builds a fresh one. The chosen view
 * and audio track hook are kept in fields so they reach both a live player and one created later.
 * While no player exists, control calls do nothing or return 0/false.
 */
package com.gcssloop.mcplayer;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.TextureView;

import com.gcssloop.mcplayer.port.IStateChangedListener;
import com.gcssloop.mcplayer.port.MCPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioTrackHook;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class McExoPlayer implements MCPlayer, ExoPlayer.EventListener {

    private static final String TAG = "McExoPlayer";
    private DefaultRenderersFactory mRenderersFactory;
    private SurfaceView mSurfaceView;
    private Context mContext;
    /**
     * Stays true until the first READY after a play, IDLE or ENDED, so onPlayerPrepared fires once
     * per preparation.
     */
    private boolean isFirst = true;
    private SimpleExoPlayer mPlayer;
    private TextureView mTextureView;
    private TrackSelector mTrackSelector;
    private ExtractorsFactory mExtFactory;
    private DataSource.Factory mFactory;
    private IStateChangedListener mStateChangedListener;
    private AudioTrackHook mAudioTrackHook = null;

    public McExoPlayer(Context context, DefaultRenderersFactory renderersFactory) {
        this.mContext = context;
        setRenderersFactory(context, renderersFactory);
        init();
    }

    public McExoPlayer(Context context) {
        this(context, null);
    }

    /**
     * A null factory falls back to a default one; it is only read when play creates a player.
     */
    public void setRenderersFactory(Context context,DefaultRenderersFactory renderersFactory) {
        if (null != renderersFactory) {
            this.mRenderersFactory = renderersFactory;
        } else {
            this.mRenderersFactory = new DefaultRenderersFactory(context);
        }
    }

    private void init() {
        // One bandwidth meter feeds both adaptive track selection and the data source, and these
        // objects are reused for every player.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        mTrackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        mFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, "ExoPlayer"), bandwidthMeter);
        mExtFactory = new DefaultExtractorsFactory();
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        // Clearing the other view ensures setVideoSurface binds only the most recently chosen one.
        mTextureView = null;
        if (mPlayer != null) {
            mPlayer.setVideoSurfaceView(mSurfaceView);
        }
    }

    public void setTextureView(TextureView textureView) {
        mTextureView = textureView;
        mSurfaceView = null;
        if (mPlayer != null) {
            mPlayer.setVideoTextureView(mTextureView);
        }
    }

    /**
     * A texture view wins over a surface view; with neither set, both outputs are cleared.
     */
    private void setVideoSurface() {
        if (mPlayer == null) {
            return;
        }
        if (mTextureView != null) {
            mPlayer.setVideoTextureView(mTextureView);
        } else if (mSurfaceView != null) {
            mPlayer.setVideoSurfaceView(mSurfaceView);
        } else {
            mPlayer.setVideoSurfaceView(null);
            mPlayer.setVideoTextureView(null);
        }
    }

    @Override
    public void play(String url) {
        // Reset so that new media reports onPlayerPrepared again.
        isFirst = true;
        if (null == mPlayer) {
            // The listener is registered only at creation, so repeated plays on one player do not
            // add it twice.
            mPlayer = ExoPlayerFactory.newSimpleInstance(this.mRenderersFactory, mTrackSelector,new TvLoadControl());
            mPlayer.addListener(this);
        }
        if(null!=mAudioTrackHook){
            mPlayer.setAudioTrackHook(mAudioTrackHook);
        }

        Uri uri = Uri.parse(url);
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, mFactory, mExtFactory, null, null);
        // The view is bound before prepare so the first frames go to it.
        setVideoSurface();
        mPlayer.prepare(mediaSource);
        mPlayer.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void resume() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            // Reports IDLE directly so isFirst is reset before the reference is dropped.
            onPlayerStateChanged(false, ExoPlayer.STATE_IDLE);
            mPlayer = null;
        }
        // onPlayerStop fires even when no player existed.
        if(null!=mStateChangedListener){
            mStateChangedListener.onPlayerStop();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mPlayer == null) {
            return;
        }
        mPlayer.setVolume(volume);
    }

    @Override
    public boolean setVolume(float leftVolume, float rightVolume) {
        if(null!=mPlayer){
            mPlayer.setVolume(leftVolume,rightVolume);
            return true;
        }
        return false;
    }

    @Override
    public boolean setChannelMap(@C.ChannelMap int channelNum) {
        if(null!=mPlayer){
            mPlayer.setChannelMap(channelNum);
            return true;
        }
        return false;
    }

    @Override
    public void seekTo(long timeMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(timeMs);
        }
    }

    @Override
    public long getDuration() {
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        if (mPlayer == null) {
            return 0;
        }
        return mPlayer.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        if (mPlayer == null) {
            return false;
        }
        // IDLE also counts, so a player that was just prepared and has playWhenReady set reports
        // playing; ENDED makes both this and isPaused false.
        return (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY || mPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE) && mPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isPaused() {
        if (mPlayer == null) {
            return false;
        }
        return (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY || mPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING || mPlayer.getPlaybackState() == ExoPlayer.STATE_IDLE) && !mPlayer.getPlayWhenReady();
    }

    @Override
    public boolean setAudioTrackHook(AudioTrackHook audioTrackHook) {
        this.mAudioTrackHook = audioTrackHook;
        // Returns true either way; a hook set with no player is applied by the next play.
        if(null==mPlayer){
            return true;
        }else{
            mPlayer.setAudioTrackHook(audioTrackHook);
            return true;
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {}

    @Override
    public void onTimelineChanged(Timeline timeline,Object manifest) {
        // Only the first period's duration is reported, and non-positive values are skipped.
        if (timeline.getPeriodCount() > 0 && mStateChangedListener != null) {
            Timeline.Period period = timeline.getPeriod(0, new Timeline.Period());
            long duration = period.getDurationMs();
            if (duration > 0) {
                mStateChangedListener.onPlayerTimeLineChanged(duration);
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // After play, a typical sequence is BUFFERING giving onPlayerLoading, then READY with
        // playWhenReady true giving onPlayerPrepared followed by onPlayerPlaying; a later pause
        // gives READY with false and only onPlayerPaused.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                isFirst = true;
                if (mStateChangedListener != null) {
                    mStateChangedListener.onPlayerComplete();
                }
                break;
            case ExoPlayer.STATE_IDLE:
                isFirst = true;
                break;
            case ExoPlayer.STATE_BUFFERING:
                if (mStateChangedListener != null) {
                    mStateChangedListener.onPlayerLoading();
                }
                break;
            case ExoPlayer.STATE_READY:
                // isFirst is cleared only inside this check, so with no listener attached, a
                // listener added later still receives onPlayerPrepared on the next READY.
                if (mStateChangedListener != null) {
                    if (isFirst) {
                        mStateChangedListener.onPlayerPrepared();
                        isFirst = false;
                    }
                    if (playWhenReady) {
                        mStateChangedListener.onPlayerPlaying();
                    } else {
                        mStateChangedListener.onPlayerPaused();
                    }
                }
                break;
        }
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // The error is only forwarded; the player is not stopped or released here.
        if (mStateChangedListener != null) {
            mStateChangedListener.onPlayerError(e);
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public boolean isSupportMultiChannelVolume(){
        // Reported as supported whether or not a player exists.
        return true;
    }

    @Override
    public void setStateChangedListener(IStateChangedListener stateChangedListener) {
        this.mStateChangedListener = stateChangedListener;

    }

}
