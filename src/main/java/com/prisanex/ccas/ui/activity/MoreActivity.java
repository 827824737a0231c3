/*
 * Hosts one fragment in a single container, chosen by the launching intent's action. A
 * MoreTimerFragment is added when the action equals that class's simple name, and a
 * MoreListFragment for any other action or none.
 */
package com.prisanex.ccas.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.prisanex.ccas.R;
import com.prisanex.ccas.ui.fragment.MoreListFragment;
import com.prisanex.ccas.ui.fragment.MoreTimerFragment;

public class MoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // When savedInstanceState is not null, the FragmentManager restores the earlier fragment,
        // so none is added here.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (MoreTimerFragment.class.getSimpleName().equals(action)) {
                ft.add(R.id.fragment_container, new MoreTimerFragment());
            } else {
                ft.add(R.id.fragment_container, new MoreListFragment());
            }
            ft.commit();
        }
    }
}
