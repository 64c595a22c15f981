/*
 * Supplies one EmojiPageFragment per group name in EmojiConfig.emojiGroups, passing each the click
 * listener given at construction.
 */
package com.weldedor.app.emoji;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class EmojiPagerAdapter extends FragmentPagerAdapter {

    private OnEmojiClickListener listener;

    public EmojiPagerAdapter(FragmentManager fm, OnEmojiClickListener listener) {
        super(fm);
        this.listener = listener;
    }

    /**
     * Leaves listener null, so pages built by this adapter get a null listener.
     */
    public EmojiPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public EmojiPageFragment getItem(int position) {
        String groupName = EmojiConfig.emojiGroups[position];
        return new EmojiPageFragment(groupName, listener);
    }

    @Override
    public int getCount() {
        return EmojiConfig.emojiGroups.length;
    }

}
