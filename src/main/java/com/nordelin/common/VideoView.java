/*
 * Wraps a MediaPlayer and a TextureView that fills the view. setVideoURL makes a fresh player and
 * prepares it asynchronously; until onPrepared sets mPrepared, start, pause and seekTo do nothing
 * and the position and duration read 0. The surface and the player may come in either order:
 * whichever comes second attaches the picture, and a destroyed surface is detached and released.
 * The listener hears of preparation, completion, errors and surface availability.
 */
package com.nordelin.common;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Plays a URL or a file path with MediaPlayer and shows the picture on a TextureView. Playback
 * does not wait for the surface: the picture joins when it arrives.
 */
public class VideoView extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public interface VideoViewListener {
        void onPrepared();

        void onCompletion();

        void onAvailable();

        void onError();
    }

    private VideoViewListener mListener;
    /**
     * Null before setVideoURL and after stopPlayback; each use is guarded by this null check or by
     * mPrepared.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * True only between onPrepared and the next stopPlayback or setVideoURL.
     */
    private boolean mPrepared;
    /**
     * Kept so a player made after the surface arrives is given it at once.
     */
    private Surface mSurface;

    public VideoView(Context context) {
        super(context);
        TextureView textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoViewListener(VideoViewListener listener) {
        mListener = listener;
    }

    /**
     * Drops any earlier player, sets the source and prepares it; onPrepared follows.
     */
    public void setVideoURL(String url) throws IOException {
        // Releases any previous player and clears mPrepared until the new one is ready.
        stopPlayback();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        mMediaPlayer.setDataSource(url);
        // Returns at once; a failure during preparation arrives through onError.
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mPrepared) {
            mMediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * Needs only a player, not preparation, so volume can be set right after setVideoURL.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPrepared = true;
        if (mListener != null) {
            mListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("MediaPlayer error: " + what + ", " + extra);
        if (mListener != null) {
            mListener.onError();
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // If a player already exists it gets the picture now; otherwise setVideoURL attaches this
        // surface later.
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mListener != null) {
            mListener.onAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets the TextureView release its SurfaceTexture, once the Surface built
        // on it has been released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
