/*
 * Lets the user choose how often the wallpaper timer fires and saves that choice. Two parallel
 * resource arrays drive it: optionList holds the labels shown in the SelectListView, and
 * configList holds, at the same index, the numeric value stored through SystemDAO. On creation the
 * stored value is matched back to an index to preselect a row. On save the selected index is
 * mapped forward to its value and persisted, and WallpaperService is notified only when the value
 * changed.
 */
package com.prisanex.ccas.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.service.WallpaperService;
import com.prisanex.ccas.ui.widget.SelectListView;

import java.util.ArrayList;

public class MoreTimerFragment extends BaseFragment implements View.OnClickListener, SelectListView.OnSelectionChangeListener {
    public static final String TAG = "MoreTimerFragment";
    /**
     * Labels and config values are paired by index, so both arrays must have the same length and
     * order.
     */
    private String[] optionList;
    private String[] configList;
    private TextView textDate;
    private SelectListView selectListView;
    private View btnSaving;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        optionList = getResources().getStringArray(R.array.more_timer_list);
        configList = getResources().getStringArray(R.array.more_timer_config);
        findViewById(R.id.title_btn_left).setOnClickListener(this);
        findViewById(R.id.timer_btn_save).setOnClickListener(this);
        btnSaving = findViewById(R.id.timer_btn_saving);
        // The saving indicator starts hidden; onClick swaps it in for the save button.
        btnSaving.setVisibility(View.INVISIBLE);
        textDate = (TextView) findViewById(R.id.more_timer_date);
        selectListView = (SelectListView) findViewById(R.id.more_timer_select_list);
        selectListView.setOnSelectionChangeListener(this);
        selectListView.setData(getData());
        long config = SystemDAO.getInstance().getTimerConfig();
        // The first entry whose parsed value equals the stored config is selected. If none
        // matches, setSelection is never called. A non-numeric entry throws NumberFormatException
        // here.
        for (int i = 0; i < configList.length; i++) {
            if (config == Long.parseLong(configList[i])) {
                selectListView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Copies the labels in order into a new list for SelectListView.setData, one entry per option.
     */
    private ArrayList<String> getData() {
        ArrayList<String> resultList = new ArrayList<>();
        for (String option : optionList) {
            resultList.add(option);
        }
        return resultList;
    }

    @Override
    public void onSelectionChange(int selection) {
        // Index 0 shows the stop-timer text. Every other index formats its own label into the
        // repeating-timer message; for example, selection 2 uses optionList[2].
        if (selection == 0) {
            textDate.setText(R.string.more_text_stop_timer);
        } else {
            textDate.setText(getString(R.string.more_text_every_timer, optionList[selection]));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.timer_btn_save: {
            // Swaps the save button for the saving indicator before the config is written.
            v.setVisibility(View.INVISIBLE);
            btnSaving.setVisibility(View.VISIBLE);
            long oldConfig = SystemDAO.getInstance().getTimerConfig();
            long newConfig = Long.parseLong(configList[selectListView.getSelection()]);
            SystemDAO.getInstance().setTimerConfig(newConfig);
            // The change action is sent only when the value differs, so saving an unchanged choice
            // just finishes the activity.
            if (oldConfig != newConfig) {
                Intent intent = new Intent(getActivity(), WallpaperService.class);
                intent.setAction("INTENT_TIMER_CONFIG_CHANGE");
                getActivity().startService(intent);
            }
            getActivity().finish();
            break;
        }
        case R.id.title_btn_left: {
            getActivity().finish();
            break;
        }
        }
    }

    @Override
    protected int getFragmentLayout() {
        return R.layout.fragment_more_timer;
    }

    @Override
    protected String getFragmentName() {
        return TAG;
    }
}
