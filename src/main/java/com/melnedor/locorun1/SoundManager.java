package com.melnedor.locorun1;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

/**
 * Sound effects are queued as bits in pendingFlags and played and cleared together in
 * playPendingSounds. Bit 4 keeps the engine loop running only while it is set on every call.
 */
class SoundManager
{
    /** Pending sound effect flags, consumed once per frame. */
    static int pendingFlags;
    /** SoundPool sound IDs of the loaded effects. */
    private int trainSoundId;
    private int selectSoundId;
    private int clickSoundId;
    private int changeSoundId;
    private int explosionBigSoundId;
    private int hissSoundId;
    private int crossSoundId;
    private int bridgeSoundId;
    private int brakeSoundId;
    private int denySoundId;
    private int unlockSoundId;
    private int swipeUpSoundId;
    private int swipeDownSoundId;
    private int drumSoundId;
    private int steamSoundId;
    private int sinisterSoundId;
    private int coinSoundId;
    private int apSoundId;
    private int frSoundId;
    private int insertCoinSoundId;
    private int engineStreamId;
    private int loopStreamId;
    private boolean loopPlaying = false;
    // Master volume (0.0 to 1.0)
    private float volume;

    /** Tone generator for short feedback tones. */
    private ToneGenerator toneGenerator = null;
    /** Frame-based cooldown for repeating sounds to prevent rapid spam. */
    private int cooldownFrames = 0;
    /** Last applied playback rate, for train loop speed tracking. */
    private float lastRate = -1.0f;
    /** Android SoundPool for playing short sound effects. */
    private SoundPool soundPool;

    SoundManager(Context context)
    {
        pendingFlags = 0;
        // Allows up to 10 simultaneous streams. Stream type 3 is AudioManager.STREAM_MUSIC, the
        // same stream the tone generator uses.
        soundPool = new SoundPool(10, 3, 0);
        volume = 1.0f;
    }

    /** Load all game sound effects from assets into the SoundPool. */
    void loadSounds(Context context)
    {
        AssetManager manager = context.getAssets();
        try
        {
            AssetFileDescriptor fd = manager.openFd("SELECT.wav");
            // A missing asset leaves its ID at the default 0, and loading continues with the next
            // file.
            selectSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("TRAINMOTION.ogg");
            trainSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("POINTCLICK.wav");
            clickSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("POINTCHANGE.wav");
            changeSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("EXBIG.wav");
            explosionBigSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("EXHISS.wav");
            hissSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("LEVCROSS.ogg");
            crossSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("BRIDGE.wav");
            bridgeSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("BRAKE.wav");
            brakeSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("SELECT_NO.wav");
            denySoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("unlocked_engine.wav");
            unlockSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("SND_SWIPEUP.wav");
            swipeUpSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("SND_SWIPEDOWN.wav");
            swipeDownSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("DRUM_BEAT.wav");
            drumSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("STEAMCHUFF.wav");
            steamSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("SINISTER.ogg");
            sinisterSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("PU_COIN.wav");
            coinSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("PU_AP.wav");
            apSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("PU_FR.wav");
            frSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
        try
        {
            AssetFileDescriptor fd = manager.openFd("INSERTCOIN.wav");
            insertCoinSoundId = soundPool.load(fd, 0);
        }
        catch (IOException ignored){ onLoadFailed();
        }
    }

    /** Set the master volume without rebuilding the tone generator. */
    void setVolume(float volume)
    {
        this.volume = volume;
    }

    /** Force the saved volume level to be re-applied, rebuilding the tone generator. */
    void resetVolume()
    {
        // -1 can never equal a percent level divided by 100. This forces setVolumeLevel to see a
        // change and rebuild the tone generator.
        setVolume(-1.0f);
        setVolumeLevel(GameState.volumeLevel);
    }

    /** Called when a sound asset fails to load; does nothing. */
    private void onLoadFailed()
    {
    }

    // Overlap-prevention cooldown (frame count)
    private static final int COOLDOWN_CROSSING = 40;

    /** Queue the selection sound effect. No cooldown — allow rapid taps. */
    void playClick()
    {
        // Playing immediately flushes every flag queued so far. It also ticks the crossing cooldown by
        // one frame and stops the engine loop unless bit 4 is already set.
        pendingFlags |= 2;
        playPendingSounds();
    }

    /** Queue the level crossing sound, at most once per cooldown period. */
    void queueCrossing()
    {
        // Plays at most once per 40 calls of playPendingSounds, since each call lowers
        // cooldownFrames by one.
        if (cooldownFrames == 0)
        {
            pendingFlags |= 0x80;
            cooldownFrames = COOLDOWN_CROSSING;
        }
    }

    /** Queue the deny (error) sound effect. No cooldown — allow rapid taps. */
    void playDeny()
    {
        pendingFlags |= 0x400;
        playPendingSounds();
    }


    /**
     * Called every frame: decrement cooldowns, play queued sound effects,
     * and manage the looping train engine sound via SoundPool.
     */
    void playPendingSounds()
    {
        decrementCooldown();
        if (pendingFlags == 0)
        {
            // Skip straight to train-loop management if no queued sounds
        }
        else
        {
            if ((pendingFlags & 2) != 0)
                soundPool.play(selectSoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            if ((pendingFlags & 8) != 0)
                soundPool.play(clickSoundId, volume * 0.4f, volume * 0.4f, 0, 0, 1.0f);
            if ((pendingFlags & 0x10) != 0)
                soundPool.play(changeSoundId, volume * 0.8f, volume * 0.8f, 0, 0, 1.0f);
            if ((pendingFlags & 0x20) != 0)
                soundPool.play(explosionBigSoundId, volume * 0.7f, volume * 0.7f, 0, 0, 1.0f);
            if ((pendingFlags & 0x40) != 0)
                soundPool.play(hissSoundId, volume * 0.7f, volume * 0.7f, 0, 0, 1.0f);
            if ((pendingFlags & 0x80) != 0)
                soundPool.play(crossSoundId, volume * 0.7f, volume * 0.7f, 0, 0, 1.0f);
            if ((pendingFlags & 0x100) != 0)
                soundPool.play(bridgeSoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            if ((pendingFlags & 0x200) != 0)
                soundPool.play(brakeSoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            if ((pendingFlags & 0x400) != 0)
                soundPool.play(denySoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            if ((pendingFlags & 0x800) != 0)
                soundPool.play(unlockSoundId, volume * 0.9f, volume * 0.9f, 0, 0, 1.0f);
            if ((pendingFlags & 0x1000) != 0)
                soundPool.play(swipeUpSoundId, volume * 0.3f, volume * 0.3f, 0, 0, 1.0f);
            if ((pendingFlags & 0x2000) != 0)
                soundPool.play(swipeDownSoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            // Loop count -1 repeats until stopped. The stream ID is kept so that stopLoopStream
            // can end it.
            if ((pendingFlags & 0x4000) != 0)
                loopStreamId = soundPool.play(drumSoundId, volume * 1.0f, volume * 1.0f, 0, -1, 1.0f);
            if ((pendingFlags & 0x8000) != 0)
                soundPool.play(steamSoundId, volume * 0.4f, volume * 0.4f, 0, 0, 1.0f);
            if ((pendingFlags & 0x10000) != 0)
                soundPool.play(sinisterSoundId, volume * 1.0f, volume * 1.0f, 0, 0, 1.0f);
            if ((pendingFlags & 0x40000) != 0)
                soundPool.play(coinSoundId, volume * 0.4f, volume * 0.4f, 0, 0, 1.0f);
            if ((pendingFlags & 0x80000) != 0)
                soundPool.play(apSoundId, volume * 0.3f, volume * 0.3f, 0, 0, 1.0f);
            if ((pendingFlags & 0x100000) != 0)
                soundPool.play(frSoundId, volume * 0.7f, volume * 0.7f, 0, 0, 1.0f);
            if ((pendingFlags & 0x200000) != 0)
                soundPool.play(insertCoinSoundId, volume * 0.9f, volume * 0.9f, 0, 0, 1.0f);
            // This is the same sample as bit 0x40, but louder.
            if ((pendingFlags & 0x20000) != 0)
                soundPool.play(hissSoundId, volume * 0.9f, volume * 0.9f, 0, 0, 1.0f);
        }
        // The loop bit must be re-queued each frame. Any frame without it stops the engine sound.
        if ((pendingFlags & 4) != 0)
        {
            if (!loopPlaying)
                startLoop();
            applyRate();
        }
        else
        {
            stopLoop();
        }
        // Clearing after handling means a flag plays exactly once per queueing.
        pendingFlags = 0;
    }

    /** Count down the repeat cooldown by one frame. */
    private void decrementCooldown()
    {
        if (cooldownFrames > 0)
            cooldownFrames--;
    }

    /** Stop the looping train engine sound. */
    private void stopLoop()
    {
        if (!loopPlaying)
        {
        }
        else
        {
            soundPool.stop(engineStreamId);
            loopPlaying = false;
        }
    }

    /** Start the looping train engine sound via SoundPool. */
    private void startLoop()
    {
        stopLoop();
        float playbackRate = GameContext.runner.rate;
        // The negated range test also sends NaN to 1.0, keeping the rate inside SoundPool's
        // supported 0.5..2.0.
        if (!(playbackRate >= 0.5f && playbackRate <= 2.0f))
            playbackRate = 1.0f;

        /* Play at the train's current speed rate so the engine pitch matches */
        engineStreamId = soundPool.play(trainSoundId, volume * 0.9f, volume * 0.9f, 2, -1, playbackRate);
        // Priority 2 ranks the engine above effects played at priority 0.
        loopPlaying = true;
    }

    /**
     * Update the loop playback rate if the speed rate changed.
     * Tracks lastRate to avoid redundant rate changes each frame.
     */
    private void applyRate()
    {
        if (!loopPlaying)
        {
        }
        else
        {
            // lastRate starts at -1, so the first call after startup always pushes the rate.
            if (lastRate != GameContext.runner.rate)
            {
                soundPool.setRate(engineStreamId, GameContext.runner.rate);
                lastRate = GameContext.runner.rate;
            }
        }
    }

    /** Build the tone generator at the appropriate volume level. */
    private void rebuildToneGenerator()
    {
        GameState.toneReady = false;

        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }

        int toneVolume;
        // Exact float comparison works only for levels 100, 80, 60, 40 and 20, because each float
        // division rounds to the same constant. Any other level, such as 50, gives tone volume 0.
        // Each 20 % step is 8 units on the generator's 0..100 scale.
        if (volume == 1.0f)
            toneVolume = 87;
        else if (volume == 0.8f)
            toneVolume = 79;
        else if (volume == 0.6f)
            toneVolume = 71;
        else if (volume == 0.4f)
            toneVolume = 63;
        else if (volume == 0.2f)
            toneVolume = 55;
        else
            toneVolume = 0;

        try
        {
            // ToneGenerator throws a RuntimeException when it cannot be created. toneReady then
            // stays false and both tone methods do nothing.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, toneVolume);
            GameState.toneReady = true;
        }
        catch (Exception ex)
        {
            GameState.eventParams.clear();
            GameState.eventParams.put("E:", "" + ex);
            FlurryAgent.logEvent("DEBUG6", GameState.eventParams);
        }

    }

    void playTick()
    {
        // Both checks are needed because a rebuild clears toneReady before replacing the
        // generator.
        if (toneGenerator != null && GameState.toneReady)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    void playConfirm()
    {
        if (toneGenerator != null && GameState.toneReady)
            toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT, 1000);
    }

    /** Return the current master volume level (0.0 to 1.0). */
    float getVolume()
    {
        return volume;
    }

    /** Set the volume from a settings level in percent; rebuilds the tone generator on change. */
    void setVolumeLevel(int levelPct)
    {
        float oldVolume = volume;
        // Example: level 60 gives 0.6f. A repeat of the same level skips the rebuild.
        volume = levelPct / 100f;
        if (volume != oldVolume)
            rebuildToneGenerator();
    }

    /** Stop looping sounds and clear the sound state values. */
    void reset()
    {
        stopLoop();
        stopLoopStream();
        GameState.soundState = 0;
        GameState.soundMode = 0;
    }


    void releaseTone()
    {
        if (toneGenerator != null)
        {
            toneGenerator.release();
            toneGenerator = null;
        }
        GameState.toneReady = false;
    }

    /** Stop the looping background sound stream. */
    private void stopLoopStream()
    {
        // 0 marks "no drum stream", and SoundPool.play returns 0 when it fails.
        if (loopStreamId != 0)
            soundPool.stop(loopStreamId);
        loopStreamId = 0;
    }

}
