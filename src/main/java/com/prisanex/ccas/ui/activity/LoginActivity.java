/*
 * Hosts one login fragment in a single container and picks it from the launching intent's action:
 * a LoginInfoFragment when the action equals that class's simple name, and a LoginPhoneFragment
 * for any other action, including null.
 */
package com.prisanex.ccas.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.prisanex.ccas.R;
import com.prisanex.ccas.ui.fragment.LoginInfoFragment;
import com.prisanex.ccas.ui.fragment.LoginPhoneFragment;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        // After recreation the FragmentManager restores the fragment it had, so a second fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            if (LoginInfoFragment.class.getSimpleName().equals(action)) {
                ft.add(R.id.fragment_container, new LoginInfoFragment());
            } else {
                ft.add(R.id.fragment_container, new LoginPhoneFragment());
            }
            ft.commit();
        }
    }

}
