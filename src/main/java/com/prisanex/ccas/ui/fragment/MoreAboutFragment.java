/*
 * Shows the about screen: the app version name with a "V" prefix, a back button that pops the
 * fragment back stack, and buttons for comment and share. A long press on the logo shows a toast
 * joining the UMENG_CHANNEL meta-data value, or "Unknown" when it is absent, with the version. All
 * views are found and given listeners in onActivityCreated, after the layout from
 * getFragmentLayout exists.
 */
package com.prisanex.ccas.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prisanex.ccas.R;
import com.prisanex.ccas.util.SystemUtils;

public class MoreAboutFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MoreAboutFragment";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.about_btn_comment).setOnClickListener(this);
        findViewById(R.id.about_btn_share).setOnClickListener(this);
        TextView version = (TextView) findViewById(R.id.more_about_version);
        version.setText("V" + SystemUtils.getAppVersionName());

        findViewById(R.id.about_logo).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For a channel "store" and version name "1.2" the toast reads "store_V1.2".
                Toast.makeText(getActivity(), SystemUtils.getMetaString("UMENG_CHANNEL", "Unknown") + "_V" + SystemUtils.getAppVersionName(), Toast.LENGTH_SHORT).show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_btn_left:
                // Back removes this screen by popping the fragment back stack.
                getFragmentManager().popBackStack();
                break;
            case R.id.about_btn_comment:
                break;
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_more_about;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}
