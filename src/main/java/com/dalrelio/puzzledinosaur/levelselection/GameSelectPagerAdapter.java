/*
 * Creates the level pager's pages on demand, passing each position to GameSelectFragment as its
 * page number; the page count comes from MainActivity.
 */
package com.dalrelio.puzzledinosaur.levelselection;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dalrelio.puzzledinosaur.MainActivity;

/**
 * The level screen's pages: one GameSelectFragment each, MainActivity.getPageCount() of them.
 */
public class GameSelectPagerAdapter extends FragmentPagerAdapter {

    public GameSelectPagerAdapter(FragmentManager fm) {
        // With this behaviour only the page on screen reaches the resumed state; the others stop
        // at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return GameSelectFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return MainActivity.getPageCount();
    }
}
