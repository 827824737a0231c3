/*
 * Central app settings; the server URL is looked up anew on each call, so a saved override applies
 * immediately.
 */
package com.prisanex.ccas;

import com.prisanex.ccas.model.dao.CacheDAO;
import com.prisanex.ccas.util.SystemUtils;

public class Config {

    public static final boolean LOG_ENABLE = false;

    // 服务器地址：设置中的值优先，否则取清单中的SERVER_URL
    public static String getServerUrl() {
        return CacheDAO.getString("Config.SERVER_URL", SystemUtils.getMetaString("SERVER_URL", ""));
    }
}
