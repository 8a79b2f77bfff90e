/*
 * Plays one raw audio resource through two chained MediaPlayers so it can repeat without a gap.
 * The constructor prepares the current player synchronously and then prepares a second player from
 * the same resource in the background. Once the second one is ready, it is either queued with
 * setNextMediaPlayer or, if looping is set, replaced by looping the current player. On each
 * completion the queued player becomes current, gets the saved volume, and a new follower is
 * prepared. stop releases both players, so the object cannot play again afterward.
 */
package com.melnedor.locorun1;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class MusicPlayer
{
    private Context context = null;
    private int resourceId = 0;
    private String path = null;
    private MediaPlayer currentPlayer = null;
    private MediaPlayer nextPlayer = null;
    private boolean looping;
    private float leftVolume = 1f;
    private float rightVolume = 1f;

    private MusicPlayer(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        this.looping = false;
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(this.resourceId);
            this.currentPlayer = new MediaPlayer();
            this.currentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            this.currentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                }
            });
            // Prepared before create returns, so start() can follow at once.
            this.currentPlayer.prepare();

            // The follower is prepared here, so gapless chaining is set up before the first start.
            prepareNext();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static MusicPlayer create(Context context, int resourceId) {
        return new MusicPlayer(context, resourceId);
    }

    /**
     * The follower opens its own descriptor of the same resource and prepares asynchronously, so
     * the current player keeps playing meanwhile.
     */
    private void prepareNext() {
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(this.resourceId);
        this.nextPlayer = new MediaPlayer();
        try {
            this.nextPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            this.nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    nextPlayer.seekTo(0);
                    if (!looping) {
                        // With setNextMediaPlayer, the platform starts nextPlayer the moment
                        // currentPlayer ends. The completion listener only swaps the references.
                        currentPlayer.setNextMediaPlayer(nextPlayer);
                        currentPlayer.setOnCompletionListener(completionListener);
                    }
                    else
                    {
                        currentPlayer.setLooping(true);
                    }
                }
            });
            this.nextPlayer.prepareAsync();
        } catch (Exception e) {e.printStackTrace();
        }
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // nextPlayer is already playing by now. It must be promoted before prepareNext
            // replaces the field, and mp, the finished player, is released last.
            currentPlayer = nextPlayer;
            // Carries the last setVolume values onto the newly promoted player.
            applyVolume();
            prepareNext();
            mp.release();
        }
    };

    private void applyVolume() {
        if(currentPlayer != null) {
            currentPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void pause() throws IllegalStateException {
        if(currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.pause();
        }
    }

    public void seekToPosition(int msec) {
        if(currentPlayer != null) {
            currentPlayer.seekTo(msec);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if(currentPlayer != null) {
            currentPlayer.setVolume(leftVolume, rightVolume);
        }
        // The values are stored even when no player exists, so applyVolume can reuse them on every
        // later player.
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public void start() throws IllegalStateException {
        if(currentPlayer != null) {
            currentPlayer.start();
        }
    }

    public void stop() throws IllegalStateException {
        if(currentPlayer != null && currentPlayer.isPlaying()) {
            currentPlayer.stop();
        }
        // A stopped player needs a new prepare to play again, so both players are released.
        if(currentPlayer != null) {
            currentPlayer.release();
            // Once null, later start, pause and seek calls do nothing.
            currentPlayer = null;
        }
        if(nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
    }

}
