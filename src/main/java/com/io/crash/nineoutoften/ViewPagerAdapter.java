/*
 * Supplies the pages of a tabbed pager: three tabs for PickActivity or two for LoadingActivity,
 * chosen by constructor overload. All fragments are created in the constructor, and getItem
 * returns those same instances. setParent is called on each tab class rather than on the instance,
 * so the activity is handed over at class level.
 */
package com.io.crash.nineoutoften;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter{

    Fragment[] fragments;
    CharSequence[] tabTitles;

    public ViewPagerAdapter(FragmentManager fm, CharSequence[] tabTitles, PickActivity activity) {
        super(fm);

        this.tabTitles = tabTitles;
        fragments = new Fragment[3];

        HeroPickTab hpt = new HeroPickTab();
        HeroPickTab.setParent(activity);
        VedaTab vt = new VedaTab();
        VedaTab.setParent(activity);
        ChatTab ct = new ChatTab();
        ChatTab.setParent(activity);

        fragments[0] = hpt;
        fragments[1] = vt;
        fragments[2] = ct;
    }

    public ViewPagerAdapter(FragmentManager fm, CharSequence[] tabTitles, LoadingActivity activity) {
        super(fm);

        this.tabTitles = tabTitles;
        fragments = new Fragment[2];

        LoadTab lt = new LoadTab();
        LoadTab.setParent(activity);
        LoadChatTab lct = new LoadChatTab();
        LoadChatTab.setParent(activity);

        fragments[0] = lt;
        fragments[1] = lct;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        // The count comes from tabTitles, so callers must pass exactly as many titles as the
        // chosen constructor creates fragments, or getItem will index past the array.
        return tabTitles.length;
    }
}
