package com.prisanex.ccas.ui.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens, which host support fragments.
 */
public class BaseActivity extends FragmentActivity {
}
