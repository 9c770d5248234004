package com.veldetix.lib;

import android.app.Activity;

/**
 * A channel's answers to the game's native calls; GameActivity hands them to the game.
 */
public abstract class GameListener {
    public abstract void onHandler(String callName, String[] data);

    public abstract String channel();

    public abstract void showRewardedAd(Activity activity, String id);

    public abstract void showInsertAd(Activity activity, String id);

    public abstract void Pay(Activity activity, String productId, String custom);

    public abstract void picShare(Activity activity, String content);

    public abstract void Share(Activity activity, String desc, String stageIdx, String name);
}
