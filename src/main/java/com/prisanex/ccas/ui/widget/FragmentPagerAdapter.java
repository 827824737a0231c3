package com.prisanex.ccas.ui.widget;

import android.support.v4.app.FragmentManager;

/**
 * The support library's FragmentPagerAdapter under the name the app's pagers import.
 */
public abstract class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
