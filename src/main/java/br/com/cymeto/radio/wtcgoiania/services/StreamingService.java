/*
 * Plays the radio stream with one MediaPlayer behind a media session whose callbacks are the only
 * way in. prepareFromUri discards any current player, builds a new one and prepares it
 * asynchronously (CONNECTING); play starts it when prepared or else marks it to start on
 * preparation (BUFFERING); stop releases it (STOPPED). Errors release the player and report ERROR,
 * and each change goes to connected controllers as a new playback state.
 */
package br.com.cymeto.radio.wtcgoiania.services;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the radio stream. The screens drive it through the media session's transport controls:
 * prepareFromUri, play and stop.
 */
public class StreamingService extends MediaBrowserServiceCompat {

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    /**
     * True only between onPrepared and the next release; mPlayWhenPrepared records a play that
     * came while preparing. releasePlayer clears both, so they always describe the current player.
     */
    private boolean mPrepared;
    private boolean mPlayWhenPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "StreamingService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPrepareFromUri(Uri uri, Bundle extras) {
                prepare(uri);
            }

            @Override
            public void onPlay() {
                // A play with no prior prepareFromUri, or after stop or an error, is ignored and
                // the state stays unchanged.
                if (mPlayer == null) {
                    return;
                }
                if (mPrepared) {
                    mPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    mPlayWhenPrepared = true;
                    setState(PlaybackStateCompat.STATE_BUFFERING);
                }
            }

            @Override
            public void onStop() {
                releasePlayer();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        });
        // Starts at STATE_NONE so connecting controllers read a defined state.
        setState(PlaybackStateCompat.STATE_NONE);
        // Publishing the token is what lets MediaBrowserCompat clients connect and build
        // controllers from it.
        setSessionToken(mSession.getSessionToken());
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mSession.release();
        super.onDestroy();
    }

    private void prepare(Uri uri) {
        releasePlayer();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mPrepared = true;
                if (mPlayWhenPrepared) {
                    player.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                releasePlayer();
                setState(PlaybackStateCompat.STATE_ERROR);
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                return true;
            }
        });
        try {
            mPlayer.setDataSource(uri.toString());
            mPlayer.prepareAsync();
            // CONNECTING is set after prepareAsync returns; onPrepared arrives later and starts
            // playback only if play was already requested.
            setState(PlaybackStateCompat.STATE_CONNECTING);
        } catch (Exception e) {
            Log.e("StreamingService", "cannot play " + uri, e);
            releasePlayer();
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
        mPlayWhenPrepared = false;
    }

    private void setState(int state) {
        // A live stream has no position, hence PLAYBACK_POSITION_UNKNOWN at speed 1; each call
        // replaces the whole state.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // A non-null root lets any client connect; the tree below it is empty.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }
}
