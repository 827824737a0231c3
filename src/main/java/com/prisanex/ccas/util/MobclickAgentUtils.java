package com.prisanex.ccas.util;

import android.content.Context;

/**
 * Wrapper over the analytics service, which is not part of this build: page and start events are
 * only logged.
 */
public class MobclickAgentUtils {

    public static final String TAG = "MobclickAgentUtils";

    public static void init(Context context) {
        LOG.info(TAG, "init, channel=" + SystemUtils.getChannelId());
    }

    public static void onPageStart(String page) {
        LOG.debug(TAG, "onPageStart " + page);
    }

    public static void onPageEnd(String page) {
        LOG.debug(TAG, "onPageEnd " + page);
    }
}
