/*
 * Shows the "more" menu and turns each row tap into a fragment swap. The title's left button
 * closes the hosting activity. The feedback, FAQ and about rows each hide this list and stack a
 * new detail fragment into R.id.fragment_container.
 */
package com.prisanex.ccas.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.prisanex.ccas.R;

public class MoreListFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MoreListFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All four views share this fragment as their listener, and onClick tells them apart by
        // view id.
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.more_item_feedback).setOnClickListener(this);
        findViewById(R.id.more_item_faq).setOnClickListener(this);
        findViewById(R.id.more_item_about).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Finishes the whole hosting activity, not just this fragment.
        case R.id.title_btn_left: {
            getActivity().finish();
            break;
        }
        case R.id.more_item_about: {
            // Hiding rather than replacing keeps this list's views alive. Because
            // addToBackStack(null) is used, Back reverses the transaction: it removes the detail
            // fragment and shows the list again.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(this);
            transaction.add(R.id.fragment_container, new MoreAboutFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            break;
        }
        case R.id.more_item_faq: {
            // Same hide, add and back-stack sequence as the about row, with the FAQ fragment.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(this);
            transaction.add(R.id.fragment_container, new MoreFAQFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            break;
        }
        case R.id.more_item_feedback: {
            // Same hide, add and back-stack sequence as the about row, with the feedback fragment.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.hide(this);
            transaction.add(R.id.fragment_container, new MoreFeedbackFragment());
            transaction.addToBackStack(null);
            transaction.commit();
            break;
        }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_more_list;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}
