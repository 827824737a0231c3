/*
 * Hosts one wallpaper fragment in a single container, picked by matching the intent action against
 * each fragment's simple class name and built from the intent extras. The fragment is added only
 * on first creation; after recreation the fragment manager restores it. An unmatched action
 * commits an empty transaction.
 */
package com.prisanex.ccas.ui.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.ui.fragment.WallpaperBrowserFragment;
import com.prisanex.ccas.ui.fragment.WallpaperCategoryFragment;
import com.prisanex.ccas.ui.fragment.WallpaperDataFragment;

public class WallpaperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (WallpaperDataFragment.class.getSimpleName().equals(action)) {
                fragmentTransaction.add(R.id.fragment_container, new WallpaperDataFragment());
            } else if (WallpaperCategoryFragment.class.getSimpleName().equals(action)) {
                // The extra is cast to CategoryDTO, so the sender must put a CategoryDTO under
                // this key.
                Parcelable categoryDTO = getIntent().getParcelableExtra("CategoryDTO");
                fragmentTransaction.add(R.id.fragment_container, WallpaperCategoryFragment.getInstance((CategoryDTO) categoryDTO));
            } else if (WallpaperBrowserFragment.class.getSimpleName().equals(action)) {
                // Defaults to the first wallpaper when no index is given.
                int index = getIntent().getIntExtra("index", 0);
                String categoryId = getIntent().getStringExtra("category_id");
                fragmentTransaction.add(R.id.fragment_container, WallpaperBrowserFragment.getInstance(getIntent().getParcelableArrayListExtra("WallpaperDTO"), index, false, categoryId));
            }
            fragmentTransaction.commit();
        }
    }
}
