package com.melnedor.locorun1;

import android.content.Context;

import com.appodeal.ads.Appodeal;
import com.flurry.android.FlurryAgent;

/**
 * Ad scheduling logic. Controls when and how often interstitial
 * and rewarded ads are shown during gameplay.
 */
class AdScheduler
{
    // Delay intervals (ms) for the timed offer deadline: 20, 55, 75, 95 min
    private int[] delays = { 1200000, 3300000, 4500000, 5700000 };
    // Time after which the next attempt is due
    private long nextAttemptTime;

    /** Whether it is time for the next attempt. */
    boolean isAttemptDue() {
        return System.currentTimeMillis() > nextAttemptTime;
    }

    /** Returns the time of the next offer and moves to the next interval, staying on the last one. */
    private long nextDeadline() {
        // The mask wraps rather than saturates, so 5 becomes 1 and -1 becomes 3. It always yields
        // a valid index into the four-entry table.
        GameState.attemptIndex = GameState.attemptIndex & 3; // clamp to valid range
        // This is an absolute deadline, now plus the current interval. Example:
        // index 1 gives now + 3,300,000 ms (55 min) and moves the index to 2. Index 3 never
        // advances, so every later call waits 95 minutes.
        long deadline = System.currentTimeMillis() + delays[GameState.attemptIndex];
        if (GameState.attemptIndex != 3) {
            GameState.attemptIndex++;
        }
        return deadline;
    }

    /**
     * Next attempt in 100 seconds, or in 120 seconds while
     * sessionCount is below 4.
     */
    void scheduleNextAttempt()
    {
        nextAttemptTime = System.currentTimeMillis() + 100000;
        // This overrides the 100 s set just above, so early sessions wait 120 s.
        if (GameState.sessionCount < 4)
            nextAttemptTime = System.currentTimeMillis() + 120000;
    }

    /** Show an interstitial ad (ad type 3) if one is loaded. */
    private void showInterstitialAd()
    {
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (Appodeal.isLoaded(3)) {
                    Appodeal.show(MainActivity.instance, 3);
                    GameState.adShown = true;
                }
                // This is set whether or not an ad was loaded. adAttemptDone therefore means the attempt
                // has finished, not that an ad was shown.
                GameState.adAttemptDone = true;
            }
        });
    }

    /** Show a rewarded video ad (ad type 128) if one is loaded. */
    private void showRewardedAd()
    {
        MainActivity.instance.runOnUiThread(new Runnable() {
            public void run() {
                if (Appodeal.isLoaded(128)) {
                    // rewardedShown keeps show()'s result, while adShown is set as soon as an ad
                    // was loaded.
                    GameState.rewardedShown = Appodeal.show(MainActivity.instance, 128);
                    GameState.adShown = true;
                }
                GameState.adAttemptDone = true;
            }
        });
    }

    /** Reset the bonus window: next check possible in 120 seconds. */
    void resetStats()
    {
        GameState.bonusWindowEnd = computeDefaultDeadline();
        GameState.bonusReady = 0;
    }

    /** Advance cooldown: if 8+ hours passed since the last deadline, reset index before advancing. */
    void advanceCooldown()
    {
        // Integer division truncates, so 7 h 59 min counts as 7 and keeps the index. A deadline
        // still in the future gives a negative count and never resets.
        int hoursExpired = (int)((System.currentTimeMillis() - GameState.cooldownDeadline) / 3600000);
        if (hoursExpired >= 8)
            GameState.attemptIndex = 0;

        GameState.cooldownDeadline = nextDeadline();
        markAccepted();
    }

    /** 120 seconds from now. */
    private long computeDefaultDeadline()
    {
        return System.currentTimeMillis() + 120000;
    }

    /** Whether a rewarded ad should be offered at the current game threshold. */
    boolean shouldOfferBonus()
    {
        // Premium players are always offered the bonus without a roll.
        if (GameState.premium) return true;
        return rollOfferChance();
    }

    /** Roll the dice for offering a rewarded ad, scaled by distance traveled. */
    private boolean rollOfferChance()
    {
        int distance = GameContext.games.getDistance();

        // The low four bits give 0..15, so this is 10 in 16. The other cases are 9/16, 8/16, and
        // 11/16 below 1500. Distances of exactly 2000 and 2500 take the first branch that lists
        // them.
        if (distance >= 1500 && distance <= 2000) return (GameState.random.nextInt() & 0x0F) <= 9;
        if (distance >= 2000 && distance <= 2500) return (GameState.random.nextInt() & 0x0F) <= 8;
        if (distance >= 2500) return (GameState.random.nextInt() & 0x0F) <= 7;

        return (GameState.random.nextInt() & 0x0F) <= 10;
    }

    /** Mark that an offer was shown to the player. */
    void markOffered()
    {
        // Each mark moves the state forward one step, and only from the step before it. Calls made
        // out of order do nothing. resetCooldownWindow is the only way back to 0.
        if (GameState.bonusState == 0)
            GameState.bonusState = 1;
    }

    /** Mark that an offer was accepted. */
    void markAccepted()
    {
        if (GameState.bonusState == 1)
            GameState.bonusState = 2;
    }

    /** Mark that the accepted bonus was doubled. */
    void markDoubled()
    {
        if (GameState.bonusState == 2)
            GameState.bonusState = 3;
    }

    /** Log the accept/reject/double outcome to Flurry. */
    void logBonusResult()
    {
        // State 0 means no offer was shown, so no event is sent.
        if (GameState.bonusState == 0) return;

        GameState.eventParams.clear();

        if (GameState.bonusState == 1)
        {
            GameState.eventParams.put("Action", "not accepted");
        }
        else if (GameState.bonusState == 2)
        {
            GameState.eventParams.put("Action", "accepted, not doubled");
        }
        else if (GameState.bonusState == 3)
        {
            GameState.eventParams.put("Action", "accepted and doubled");
        }

        FlurryAgent.logEvent("TimedFreeBonus", GameState.eventParams);
    }

    /** Whether the bonus is ready, no earlier than 35 seconds after cooldownStart. */
    boolean isBonusReady()
    {
        // Both the 35 s wait and the ready flag must hold.
        if (System.currentTimeMillis() < GameState.cooldownStart + 35000) return false;
        return GameState.bonusReady == 1;
    }

    /** Enter offer mode: resets offer state and shows a rewarded ad video. */
    void showRewardedVideo()
    {
        GameState.bonusOffered = false;
        GameState.adAttemptDone = false;
        GameState.adShown = false;
        GameState.rewardedPending = false;
        GameState.bonusCount = 0;

        showRewardedAd();
    }

    /**
     * Pays the timed free bonus (video type 0) and its double (type 1, the same amount again).
     * Continues (types 2, 3) and double coins (type 4) are paid by their own flows.
     */
    void grantReward()
    {
        if (GameState.videoRewardType == 0 || GameState.videoRewardType == 1)
            GameContext.games.setStepCount(GameContext.games.getStepCount() + getFreeBonusCoins());
    }


    /** Whether the cooldown deadline has passed. */
    boolean isCooldownOver()
    {
        return System.currentTimeMillis() > GameState.cooldownDeadline;
    }

    /** Roll the dice for a rare offer event, scaled by distance traveled. */
    private boolean rollRareChance()
    {
        int distance = GameContext.games.getDistance();

        // The low five bits give 0..31. The chances are 3/32 here, 2/32 from 2000 up, and 4/32
        // below 1500.
        if (distance >= 1500 && distance <= 2000) return (GameState.random.nextInt() & 0x1F) <= 2;
        if (distance >= 2000 && distance <= 2500) return (GameState.random.nextInt() & 0x1F) <= 1;
        if (distance >= 2500) return (GameState.random.nextInt() & 0x1F) <= 1;

        return (GameState.random.nextInt() & 0x1F) <= 3;
    }

    /** Once the bonus window has elapsed, roll for the bonus becoming ready. */
    void checkBonusReady()
    {
        // Once the window has passed, every call rolls again. A success stays set until a reset
        // clears bonusReady.
        if (System.currentTimeMillis() > GameState.bonusWindowEnd)
        {
            if (rollRareChance()) {
                GameState.bonusReady = 1;
            }
        }
    }

    /** Whether the last ad show attempt has finished. */
    boolean isVideoDone()
    {
        return GameState.adAttemptDone;
    }

    // Cooldown ends in 60 seconds and the interval table restarts
    void resetCooldown()
    {
        GameState.cooldownDeadline = System.currentTimeMillis() + 60000;
        GameState.attemptIndex = 0;
    }

    // Bonus window ends in 30 seconds
    void resetBonusWindow() {
        GameState.bonusWindowEnd = System.currentTimeMillis() + 30000;
        GameState.bonusReady = 0;
    }

    /** Reset offer flags and show an interstitial ad. */
    void resetFlags()
    {
        GameState.bonusOffered = false;
        GameState.adAttemptDone = false;
        GameState.adShown = false;
        GameState.bonusCount = 0;

        showInterstitialAd();
    }

    void rescheduleAd() {
        scheduleNextAttempt();
    }

    AdScheduler(Context context) {
    }

    int getPollInterval()
    {
        return 1000;
    }

    // Time left until cooldownDeadline: minutes in the high 16 bits plus total seconds
    int getRemainingTime()
    {
        long remaining = GameState.cooldownDeadline - System.currentTimeMillis();
        if (remaining < 0) return 0;

        int minutes = (int)(remaining / 60000);
        int seconds = (int)(remaining / 1000);

        // Example: 125,000 ms left gives minutes 2 and seconds 125, so the result is (2 << 16) +
        // 125 = 131,197. Under a minute, the plain seconds equal the packed form anyway.
        if (minutes == 0) return seconds;
        return (minutes << 16) + seconds;
    }

    int getShortDelay()
    {
        return 300;
    }

    int coinReward()
    {
        return 10;
    }

    int getFreeBonusCoins()
    {
        return 150;
    }

    int getLargeValue()
    {
        return 500;
    }

    int getStepSize()
    {
        return 5;
    }

    int rollCoinBonus()
    {
        return pickRandomCoins();
    }

    int getWinBonus()
    {
        return 700;
    }

    int getContinueCost()
    {
        return 150;
    }

    int getMinValue()
    {
        return 100;
    }

    // Random multiple of 5, lower for longer distances
    private int pickRandomCoins()
    {
        int distance = GameContext.games.getDistance();

        // The ranges are 125..200 here, 100..165 for 2000..2500, 75..130 from 2500, and 150..245
        // below 1500.
        if (distance >= 1500 && distance <= 2000) return (GameState.random.nextInt(16) * 5) + 125;
        if (distance >= 2000 && distance <= 2500) return (GameState.random.nextInt(14) * 5) + 100;
        if (distance >= 2500) return (GameState.random.nextInt(12) * 5) + 75;

        return (GameState.random.nextInt(20) * 5) + 150;
    }

    boolean isAdReady()
    {
        return GameState.adAttemptDone;
    }

    // Clears the bonus state and makes sure the cooldown lasts at least 25 more seconds
    void resetCooldownWindow(Context context)
    {
        GameState.bonusState = 0;
        if (isCooldownOver())
        {
            GameState.cooldownDeadline = System.currentTimeMillis() + 25000;
        }
        else
        {
            // The deadline only ever moves later here. A cooldown with more than 25 s left is kept
            // as is.
            if (GameState.cooldownDeadline - System.currentTimeMillis() < 25000)
                GameState.cooldownDeadline = System.currentTimeMillis() + 25000;
        }
    }

}
