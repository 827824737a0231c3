/*
 * Hosts three child pages in a ViewPager, with three tag views acting as tabs above them. Clicking
 * a tag moves the pager, and onPageSelected marks exactly one tag as selected, so taps and swipes
 * keep the tabs in step. The page fragments are created anew in onActivityCreated and handed to
 * MainAdapter by position.
 */
package com.prisanex.ccas.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.prisanex.ccas.R;

public class MainBodyFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {
    public static final String TAG = "MainBodyFragment";

    private View tagRecommend;
    private View tagCategory;
    private View tagScore;
    private ViewPager viewPager;

    private Fragment recommendFragment;
    private Fragment categoryFragment;
    private Fragment scoreFragment;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drop child fragments restored by the system; fresh ones are created below
        if (savedInstanceState != null && getChildFragmentManager().getFragments() != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                ft.remove(fragment);
            }
            ft.commit();
        }

        recommendFragment = new MainRecommendFragment();
        categoryFragment = new MainCategoryFragment();
        scoreFragment = new MainScoreFragment();

        tagRecommend = findViewById(R.id.main_tag_recommend);
        tagRecommend.setOnClickListener(this);
        tagCategory = findViewById(R.id.main_tag_category);
        tagCategory.setOnClickListener(this);
        tagScore = findViewById(R.id.main_tag_score);
        tagScore.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.main_body_page);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(new MainAdapter(getChildFragmentManager()));
        // Called by hand because the listener does not fire for the initial page, which would
        // otherwise leave every tag unselected.
        onPageSelected(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tag_recommend:
                // Positions 0, 1 and 2 here must match the order in MainAdapter.getItem and
                // onPageSelected.
                viewPager.setCurrentItem(0);
                break;

            case R.id.main_tag_category:
                viewPager.setCurrentItem(1);
                break;

            case R.id.main_tag_score:
                viewPager.setCurrentItem(2);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Any other position changes nothing, since the adapter reports only three pages.
        switch (position) {
            case 0:
                tagRecommend.setSelected(true);
                tagCategory.setSelected(false);
                tagScore.setSelected(false);
                break;

            case 1:
                tagRecommend.setSelected(false);
                tagCategory.setSelected(true);
                tagScore.setSelected(false);
                break;

            case 2:
                tagRecommend.setSelected(false);
                tagCategory.setSelected(false);
                tagScore.setSelected(true);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_main_body;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }

    /**
     * Returns the instances built in onActivityCreated; any position other than 1 or 2 gets the
     * recommend page.
     */
    class MainAdapter extends FragmentPagerAdapter {

        public MainAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return categoryFragment;

                case 2:
                    return scoreFragment;

                case 0:
                default:
                    return recommendFragment;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
