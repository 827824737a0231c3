/*
 * Fragment that only supplies its layout resource and its TAG name to BaseFragment, adding no
 * behaviour of its own.
 */
package com.prisanex.ccas.ui.fragment;

import com.prisanex.ccas.R;

public class MainScoreFragment extends BaseFragment {
    public static final String TAG = "MainScoreFragment";

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_main_score;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}
