/*
 * Records counting events (pull, click, set, share) as rows through CountTable on the app's
 * ContentResolver and builds the JSON used to report them to the stats server. Each recorded event
 * triggers CountDataAction's send right after the row is written. Batches are bounded by ID:
 * getMaxId picks an upper ID, getCountDataArray and clearCountData take that same bound,
 * packCountData wraps rows with device, channel and location fields under a sequence number, and
 * uploadData and confirmData post the batch and its sequence to the stat and statConfirm
 * endpoints.
 */
package com.prisanex.ccas.model.dao;

import android.content.ContentResolver;
import android.content.Context;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.Config;
import com.prisanex.ccas.model.action.CountDataAction;
import com.prisanex.ccas.model.sqlite.table.CountTable;
import com.prisanex.ccas.util.NetworkUtils;
import com.prisanex.ccas.util.SystemUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountDAO extends BaseDAO {
    
    public static final String TAG = "CountDAO";
    
    /**
     * Lazily created once by the synchronized getInstance and kept for the life of the process.
     */
    private static CountDAO instance;
    
    private Context mContext;
    
    // 获取基本数据访问组件单例
    public static synchronized CountDAO getInstance() {
        if (instance == null)
            instance = new CountDAO();
        
        return instance;
    }
    
    
    private CountDAO() {
        // Only the context from AppContext is held; a ContentResolver is fetched from it on each
        // call.
        mContext = AppContext.getContext();
    }
    
   
    public void addPullCount(String id, String categoryId) {
        addCountData(id, categoryId, "PULL");
    }
    
    public void addClickCount(String id, String categoryId) {
        addCountData(id, categoryId, "CLICK");
    }
    
    public void addSetCount(String id, String categoryId) {
        addCountData(id, categoryId, "SET");
    }
    
    public void addShareCount(String id, String categoryId) {
        addCountData(id, categoryId, "SHARE");
    }
    
    public void addDelCount(String id, String categoryId) {
    }
    
    public void addDownStartCount(String id, String categoryId) {
    }
    
    public void addDownFailedCount(String id, String categoryId) {
    }
    
    public void addDownDoneCount(String id, String categoryId) {
    }
    
    /**
     * The row is inserted before send() is called, so a send started here can already read the new
     * event; type is one of the fixed strings passed by the public add methods.
     */
    private void addCountData(String id, String categoryId, String type) {
        ContentResolver resolver = mContext.getContentResolver();
        CountTable.addCountData(resolver, id, categoryId, type);
        
        CountDataAction.getInstance().send();
    }
    
    public long getMaxId() {
        ContentResolver resolver = mContext.getContentResolver();
        long min = CountTable.getMinID(resolver);
        long max = CountTable.getMaxID(resolver);
        // Caps a batch at 100 IDs counted from the smallest: with min 5 and max 300, max becomes
        // 104; with min 5 and max 40 it stays 40.
        if (max - min > 99)
            max = min + 99;
        return max;
    }
    
    public JSONArray getCountDataArray(long max) throws Exception {
        ContentResolver resolver = mContext.getContentResolver();
        return CountTable.getCountDataArray(resolver, max);
    }
    
    public void clearCountData(long max) {
        ContentResolver resolver = mContext.getContentResolver();
        CountTable.clearCountData(resolver, max);
    }
    
    public JSONObject packCountData(long seq, JSONArray items) throws Exception {
        JSONObject countData = new JSONObject();
        countData.put("appid", SystemUtils.getAppID());
        countData.put("channelId", SystemUtils.getChannelId());
        countData.put("subChannelId", SystemUtils.getSubChannelId());
        countData.put("pVersion", SystemUtils.getAppVersionName());
        countData.put("mid", SystemUtils.getDeviceMID());
        countData.put("imei", SystemUtils.getDeviceIMEI());
        countData.put("imsi", SystemUtils.getDeviceIMSI());
        countData.put("network", NetworkUtils.getNetworkInfo());
        countData.put("cardType", NetworkUtils.getCardType());
        
        JSONObject geoStr = new JSONObject();
        geoStr.put("cellId", SystemUtils.getDeviceCellId());
        // A cached LBS string must be valid JSON or the JSONObject constructor throws and the
        // whole pack fails; with nothing cached an empty object is sent.
        String lbs = SystemDAO.getLBS();
        if (lbs != null)
            geoStr.put("lbs", new JSONObject(lbs));
        else
            geoStr.put("lbs", new JSONObject());
        countData.put("geoStr", geoStr);
        
        // adCounts always holds exactly one entry pairing the item list with its sequence number.
        JSONArray counts = new JSONArray();
        JSONObject adCount = new JSONObject();
        adCount.put("adCountList", items);
        adCount.put("adCountSeq", seq);
        counts.put(adCount);
        countData.put("adCounts", counts);
        
        return countData;
    }
    
    public void uploadData(JSONObject data) throws Exception {
        String api = "/qtstat/api/v1/stat";
        executePostRequest(Config.getServerUrl() + api, data);
    }
    
    public void confirmData(long seq) throws Exception {
        // The sequence is sent as a one-element array under adCountSeq.
        JSONArray array = new JSONArray();
        array.put(seq);
        
        JSONObject confirm = new JSONObject();
        confirm.put("appid", SystemUtils.getAppID());
        confirm.put("channelId", SystemUtils.getChannelId());
        confirm.put("subChannelId", SystemUtils.getSubChannelId());
        confirm.put("mid", SystemUtils.getDeviceMID());
        confirm.put("adCountSeq", array);
        
        String api = "/qtstat/api/v1/statConfirm";
        executePostRequest(Config.getServerUrl() + api, confirm);
    }
    
}
