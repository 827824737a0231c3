/*
 * Loads wallpaper recommendation, category and per-label lists from the server by posting JSON,
 * parses each response array into DTOs, and keeps the raw response text in a string cache so the
 * matching get...Cache method can rebuild the same list without a request. Cache keys join a fixed
 * prefix with the uid and, for label lists, the labelId. Paged lists cache only page 1, while the
 * category list is cached on every fetch. Favourites live in a local table reached through the app
 * context's content resolver: fetchMyPaperList replaces the user's rows with the server copy, and
 * the other methods add, mark, check or delete single rows. Each fetched wallpaper records a pull
 * count through CountDAO, and removing a favourite on the server records a delete count.
 */
package com.prisanex.ccas.model.dao;

import android.content.Context;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.Config;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.model.sqlite.table.MyPaperTable;
import com.prisanex.ccas.util.SystemUtils;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WallpaperDAO extends BaseDAO {
    public static final String TAG = "WallpaperDAO";

    private static WallpaperDAO instance;

    /**
     * Creates the single instance on first use; synchronized so two threads calling at once cannot
     * each build one.
     */
    public static synchronized WallpaperDAO getInstance() {
        if (instance == null) {
            instance = new WallpaperDAO();
        }
        return instance;
    }

    private WallpaperDAO() {
    }

    /**
     * Taken from AppContext when the singleton is built and used for every content resolver call
     * below.
     */
    private Context mContext = AppContext.getContext();

    /**
     * 获取推荐列表缓存，uid
     *
     * @param uid
     */
    public ArrayList<WallpaperDTO> getRecommendCache(String uid) {
        ArrayList<WallpaperDTO> list = new ArrayList<WallpaperDTO>();
        // The key for uid "42" is "WallpaperDAO.RECOMMEND_LIST_42"; a missing entry returns null
        // here, so the method returns an empty list.
        String cache = CacheDAO.getString("WallpaperDAO.RECOMMEND_LIST_" + uid, null);
        if (cache != null) {
            try {
                JSONArray array = new JSONArray(cache);
                for (int i = 0; i < array.length(); i++) {
                    WallpaperDTO dto = WallpaperDTO.parse(array.getJSONObject(i));
                    list.add(dto);
                }
            } catch (Exception e) {
                // Any failure while parsing drops the whole stored entry so the broken text is not
                // read again; the returned list keeps whatever items were parsed before the
                // failure.
                deleteRecommendCache(uid);
            }
        }
        return list;
    }

    /**
     * 保存推荐列表缓存，uid
     *
     * @param uid
     * @param json
     */
    private void saveRecommendCache(String uid, String json) {
        CacheDAO.saveString("WallpaperDAO.RECOMMEND_LIST_" + uid, json);
    }

    /**
     * 删除推荐列表缓存，uid
     *
     * @param uid
     */
    private void deleteRecommendCache(String uid) {
        CacheDAO.delete("WallpaperDAO.RECOMMEND_LIST_" + uid);
    }

    /**
     * 获取推荐列表
     *
     * @param uid
     * @param page
     * @return
     */
    public ArrayList<WallpaperDTO> fetchRecommendList(String uid, int width, int height, int page) throws Exception {
        ArrayList<WallpaperDTO> list = new ArrayList<WallpaperDTO>();
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        // The width is doubled before sending: width 720 and height 1280 give "1440x1280".
        object.put("size", (width * 2) + "x" + height);
        object.put("page", page);
        // Recommendations use type 1 with 21 items per page; fetchWallpaperList uses type 2 with
        // 9.
        object.put("type", 1);
        object.put("num", 21);
        object.put("mid", SystemUtils.getDeviceMID());
        object.put("pVersion", SystemUtils.getAppVersionName());
        object.put("channelCode", SystemUtils.getChannelId());
        object.put("subChannelCode", SystemUtils.getSubChannelId());
        object.put("sdkVersion", "");
        object.put("protocolVersion", "");

        String json = executePostRequest(Config.getServerUrl() + "/qt/api/v1/list", object);
        // Only the first page is stored, so the cache always mirrors page 1. It is written before
        // parsing, so a response that later fails to parse is still stored and is removed by
        // getRecommendCache's catch on the next read.
        if (page == 1) {
            saveRecommendCache(uid, json);
        }
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); i++) {
            WallpaperDTO dto = WallpaperDTO.parse(array.getJSONObject(i));
            // Recommendations are counted under label "0", whereas label lists pass their own
            // labelId.
            CountDAO.getInstance().addPullCount(dto.getId(), "0");
            list.add(dto);
        }

        return list;
    }

    /**
     * 获取分类列表缓存
     *
     * @return
     */
    public ArrayList<CategoryDTO> getCategoryCache() {
        ArrayList<CategoryDTO> list = new ArrayList<CategoryDTO>();
        // Single fixed key with no uid, so the category cache is shared by every user.
        String cache = CacheDAO.getString("WallpaperDAO.CATEGORY_LIST", null);
        if (cache != null) {
            try {
                JSONArray array = new JSONArray(cache);
                for (int i = 0; i < array.length(); i++) {
                    CategoryDTO dto = CategoryDTO.parse(array.getJSONObject(i));
                    list.add(dto);
                }
            } catch (Exception e) {
                deleteCategoryCache();
            }
        }
        return list;
    }

    /**
     * 保存分类列表缓存
     *
     * @param json
     */
    private void saveCategoryCache(String json) {
        CacheDAO.saveString("WallpaperDAO.CATEGORY_LIST", json);
    }

    /**
     * 删除分类列表缓存
     */
    private void deleteCategoryCache() {
        CacheDAO.delete("WallpaperDAO.CATEGORY_LIST");
    }

    /**
     * 获取分类列表
     */
    public ArrayList<CategoryDTO> fetchCategoryList() throws Exception {
        ArrayList<CategoryDTO> list = new ArrayList<CategoryDTO>();
        JSONObject object = new JSONObject();

        String json = executePostRequest(Config.getServerUrl() + "/qt/api/v1/labelList", object);
        // Saved on every call, since this list has no pages; as with the other lists, it is stored
        // before it is parsed.
        saveCategoryCache(json);

        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            CategoryDTO dto = CategoryDTO.parse(array.getJSONObject(i));
            list.add(dto);
        }
        return list;
    }

    /**
     * 获取分类壁纸列表缓存
     *
     * @param uid
     * @param labelId
     * @return
     */
    public ArrayList<WallpaperDTO> getWallpaperCache(String uid, String labelId) {
        ArrayList<WallpaperDTO> list = new ArrayList<WallpaperDTO>();
        // For uid "42" and labelId "7" the key is "WallpaperDAO.WALLPAPER_LIST_42_7", so each user
        // and label pair has its own entry.
        String cache = CacheDAO.getString("WallpaperDAO.WALLPAPER_LIST_" + uid + "_" + labelId, null);
        if (cache != null) {
            try {
                JSONArray array = new JSONArray(cache);
                for (int i = 0; i < array.length(); i++) {
                    WallpaperDTO dto = WallpaperDTO.parse(array.getJSONObject(i));
                    list.add(dto);
                }
            } catch (Exception e) {
                deleteWallpaperCache(uid, labelId);
            }
        }
        return list;
    }

    /**
     * 保存分类壁纸列表缓存
     *
     * @param uid
     * @param labelId
     * @param json
     */
    private void saveWallpaperCache(String uid, String labelId, String json) {
        CacheDAO.saveString("WallpaperDAO.WALLPAPER_LIST_" + uid + "_" + labelId, json);
    }

    /**
     * 删除分类壁纸列表缓存
     *
     * @param uid
     * @param labelId
     */
    private void deleteWallpaperCache(String uid, String labelId) {
        CacheDAO.delete("WallpaperDAO.WALLPAPER_LIST_" + uid + "_" + labelId);
    }

    /**
     * 获取分类壁纸列表
     *
     * @param uid
     * @param labelId
     * @param page
     * @return
     */
    public ArrayList<WallpaperDTO> fetchWallpaperList(String uid, int width, int height, String labelId, int page) throws Exception {
        ArrayList<WallpaperDTO> list = new ArrayList<WallpaperDTO>();
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("size", (width * 2) + "x" + height);
        object.put("labelId", labelId);
        object.put("page", page);
        object.put("type", 2);
        object.put("num", 9);
        object.put("mid", SystemUtils.getDeviceMID());
        object.put("pVersion", SystemUtils.getAppVersionName());
        object.put("channelCode", SystemUtils.getChannelId());
        object.put("subChannelCode", SystemUtils.getSubChannelId());
        object.put("sdkVersion", "");
        object.put("protocolVersion", "");

        String json = executePostRequest(Config.getServerUrl() + "/qt/api/v1/list", object);
        if (page == 1) {
            saveWallpaperCache(uid, labelId, json);
        }

        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            WallpaperDTO dto = WallpaperDTO.parse(array.getJSONObject(i));
            CountDAO.getInstance().addPullCount(dto.getId(), labelId);
            list.add(dto);
        }
        return list;
    }

    /**
     * 获取我的收藏原图列表
     *
     * @param uid
     * @return
     */
    public ArrayList<WallpaperDTO> getMyPaperList(String uid) {
        // Reads only the local table; nothing is requested from the server.
        return MyPaperTable.getMyPaperList(mContext.getContentResolver(), uid);
    }

    /**
     * 获取正在设置的壁纸
     *
     * @param uid
     * @return
     */
    public WallpaperDTO getProcessPaper(String uid) {
        return MyPaperTable.getProcessPaper(mContext.getContentResolver(), uid);
    }

    /**
     * 获取我的收藏列表
     *
     * @param uid
     */
    public void fetchMyPaperList(String uid, int width, int height) throws Exception {
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("size", (width * 2) + "x" + height);
        object.put("pVersion", SystemUtils.getAppVersionName());
        object.put("channelCode", SystemUtils.getChannelId());
        object.put("subChannelCode", SystemUtils.getSubChannelId());

        // Unlike the list requests, this one sends no page, count, type or device id.
        String json = executePostRequest(Config.getServerUrl() + "/qt/api/v1/mylist", object);

        JSONArray array = new JSONArray(json);
        // Rows are cleared only after the response has become a JSONArray, so a failed request
        // leaves the old rows in place. A DTO parse failure inside the loop, however, leaves the
        // table with only the rows added so far.
        MyPaperTable.clearMyPaperList(mContext.getContentResolver(), uid);
        for (int i = 0; i < array.length(); i++) {
            WallpaperDTO dto = WallpaperDTO.parse(array.getJSONObject(i));
            // Action 0 is the same flag markAsNormal writes, so server copies go into the table in
            // the normal state.
            dto.setAction(0);
            MyPaperTable.addMyPaper(mContext.getContentResolver(), uid, dto);
        }
    }

    /**
     * 收藏壁纸
     *
     * @param uid
     * @param wallpaperId
     * @throws Exception
     */
    public void addPaperFavorite(String uid, String wallpaperId) throws Exception {
        manageMyPaper(uid, wallpaperId, "add");
    }

    /**
     * 删除收藏过的壁纸
     *
     * @param uid
     * @param wallpaperId
     * @throws Exception
     */
    public void delPaperFavorite(String uid, String wallpaperId) throws Exception {
        manageMyPaper(uid, wallpaperId, "del");
    }

    /**
     * 管理收藏壁纸
     *
     * @param uid
     * @param wallpaperId
     * @param action
     * @throws Exception
     */
    private void manageMyPaper(String uid, String wallpaperId, String action) throws Exception {
        JSONObject object = new JSONObject();
        object.put("uid", uid);
        object.put("wallpaperId", wallpaperId);
        object.put("action", action);
        executePostRequest(Config.getServerUrl() + "/qt/api/v1/managerPaper", object);
        // The delete count is recorded only when executePostRequest returns without throwing,
        // under label "0".
        if ("del".equals(action)) {
            CountDAO.getInstance().addDelCount(wallpaperId, "0");
        }
    }

    /**
     * 删除收藏
     *
     * @param uid
     * @param ids
     */
    public void deleteMyPaper(String uid, Set<String> ids) {
        // Builds a comma-separated list of quoted ids for markAsDelete: ids a and b'c give
        // "'a','b''c'". The order follows the set's iteration order.
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            builder.append("'");
            // escape quotes so each id stays a single SQL string literal
            builder.append(id == null ? null : id.replace("'", "''"));
            builder.append("'");
            builder.append(",");
        }
        // Removes the trailing comma. An empty set leaves the builder empty, so "" is passed on.
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }
        MyPaperTable.markAsDelete(mContext.getContentResolver(), uid, builder.toString());
    }

    /**
     * 从DB里删除我的收藏
     * @param uid
     * @param wallpaperId
     */
    public void deleteMyPaperFromDB(String uid, String wallpaperId) {
        MyPaperTable.deleteMyPaper(mContext.getContentResolver(), uid, wallpaperId);
    }

    /**
     * 标记为普通状态
     *
     * @param uid
     * @param wallpaperId
     */
    public void markAsNormal(String uid, String wallpaperId) {
        // Sets the action flag back to 0, the value fetchMyPaperList gives to rows copied from the
        // server.
        MyPaperTable.markActionFlag(mContext.getContentResolver(), uid, wallpaperId, 0);
    }

    /**
     * 直接把我的收藏插入数据库
     *
     * @param uid
     * @param dto
     */
    public void addMyPaper(String uid, WallpaperDTO dto) {
        // Writes straight to the local table with no server request, unlike addPaperFavorite.
        MyPaperTable.addMyPaper(mContext.getContentResolver(), uid, dto);
    }

    /**
     * 判断壁纸是否在我的收藏列表中
     *
     * @param uid
     * @param paperId
     * @return
     */
    public boolean checkMyPaper(String uid, String paperId) {
        return MyPaperTable.checkMyPaper(mContext.getContentResolver(), uid, paperId);
    }

}
