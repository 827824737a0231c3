/*
 * Builds and sends ad requests for one DSP and fills click coordinates into its tracking URLs.
 * sendAdRequest appends the query string from createRequestParam to the given URL and sends a GET
 * with no extra headers, handing the reply to mRequestCallback, while getResponseEntity supplies
 * the object used for this DSP's response. The query string carries fixed values, the ad slot id
 * from mDspConfigInfoEntity, a URL-encoded JSON device description and, when a position is known,
 * a JSON gps block. handleClickUrl reuses handleEventUrl on a one-element list, so click and event
 * URLs get the same macro substitution.
 */
package com.zz.sdk.core.common.dsp.huzhong;

import android.content.Context;
import android.text.TextUtils;

import com.zz.sdk.core.common.config.response.DspConfigInfoEntity;
import com.zz.sdk.core.common.dsp.BaseAdManager;
import com.zz.sdk.core.common.dsp.BaseResponseEntity;
import com.zz.sdk.core.common.dsp.huzhong.response.HuZhongResponseEntity;
import com.zz.sdk.core.common.http.ZZHttpParameUtils;
import com.zz.sdk.core.common.http.ZZHttpRequestUtils;
import com.zz.sdk.framework.utils.LogUtils;
import com.zz.sdk.framework.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 互众DSP
 */
public class HuZhongManager extends BaseAdManager {

    /**
     * Sent as the v parameter of every request.
     */
    private static final String PROTOCOL_VERSION_NAME = "1.2.2";
    @Override
    public void sendAdRequest(String adRequestUrl) {
        // The parameter string begins with "ip=" and is concatenated directly onto adRequestUrl,
        // so the URL passed in must already end with its "?" or "&" separator.
        StringBuffer paramBuffer = createRequestParam(getContext(), mDspConfigInfoEntity);
        String parameter = StringUtils.toString(paramBuffer);
        LogUtils.i("ZZ_SS","<广告拉取>互众DSP["+(mDspConfigInfoEntity!=null?mDspConfigInfoEntity.getDspId():"null")
                +"]广告请求链接["+adRequestUrl+"], 参数::->"+parameter);
        ZZHttpRequestUtils.sendHttpRequestForGet(getContext(), createRequestHeader(),adRequestUrl + parameter, null,
                false, mRequestCallback);
    }

    @Override
    protected Map<String, String> createRequestHeader() {
        return null;
    }

    @Override
    public BaseResponseEntity getResponseEntity() {
        return new HuZhongResponseEntity();
    }

    @Override
    public String getDspName() {
        return "互众";
    }
    @Override
    public String handleClickUrl(String jumpClickUrl, Map<String, Integer> clickCoordinatesMap) {
        // The original URL is returned when it is empty, when there are no coordinates, or when
        // the rewrite yields an empty first entry.
        if(!TextUtils.isEmpty(jumpClickUrl) && clickCoordinatesMap!= null && !clickCoordinatesMap.isEmpty()){
            List<String> jumpClickList = new ArrayList<String>();
            jumpClickList.add(jumpClickUrl);
            List<String> jumpClickUrlList = handleEventUrl(jumpClickList,clickCoordinatesMap);
            if(jumpClickUrlList != null && !jumpClickUrlList.isEmpty() &&!TextUtils.isEmpty(jumpClickUrlList.get(0))){
                return jumpClickUrlList.get(0);
            }
        }
        return jumpClickUrl;
    }
    /**
     * Replaces the click coordinate macros in each non-empty URL; empty URLs are dropped.
     */
    @Override
    public List<String> handleEventUrl(List<String> eventUrlList, Map<String, Integer> clickCoordinatesMap) {
        // Here the same list instance is returned untouched, so empty strings are dropped only
        // when coordinates are present.
        if(eventUrlList==null || eventUrlList.isEmpty() || clickCoordinatesMap==null || clickCoordinatesMap.isEmpty()){
            return eventUrlList;
        }
        List<String> returnEventUrlList = new ArrayList<String>();
        String eventUrl;
        for(String originalUrl:eventUrlList){
            if(!TextUtils.isEmpty(originalUrl)){
                eventUrl = originalUrl;
                // Each macro reads one key: __AZMX__ uses DX_R, __AZMY__ uses DY_R, __AZCX__ uses
                // UX_R and __AZCY__ uses UY_R. replaceAll takes a regex, but these macros hold
                // only letters and underscores, so they match literally. A missing key inserts the
                // text "null". Example: "t?x=__AZMX__" with DX_R 120 becomes "t?x=120".
                if(eventUrl.indexOf("__AZMX__")>=0){
                    eventUrl = eventUrl.replaceAll("__AZMX__",String.valueOf(clickCoordinatesMap.get("DX_R")));
                }
                if(eventUrl.indexOf("__AZMY__")>=0){
                    eventUrl = eventUrl.replaceAll("__AZMY__",String.valueOf(clickCoordinatesMap.get("DY_R")));
                }
                if(eventUrl.indexOf("__AZCX__")>=0){
                    eventUrl = eventUrl.replaceAll("__AZCX__",String.valueOf(clickCoordinatesMap.get("UX_R")));
                }
                if(eventUrl.indexOf("__AZCY__")>=0){
                    eventUrl = eventUrl.replaceAll("__AZCY__",String.valueOf(clickCoordinatesMap.get("UY_R")));
                }
                returnEventUrlList.add(eventUrl);
            }
        }
        return returnEventUrlList;
    }
    /**
     * The three stages have separate try blocks, so a failure in one still lets the later ones
     * append. If the first block throws partway, for example when dspConfigInfoEntity is null, the
     * buffer keeps whatever was appended before the failure.
     */
    private StringBuffer createRequestParam(Context context, DspConfigInfoEntity dspConfigInfoEntity){
        StringBuffer param = new StringBuffer();
        try {
            param.append("ip=").append(URLEncoder.encode("client", "UTF-8"))
                 .append("&").append("ua=").append(URLEncoder.encode(ZZHttpParameUtils.getUserAgent(context), "UTF-8"))
                 .append("&").append("si=").append(URLEncoder.encode(dspConfigInfoEntity.getAdSoltId(), "UTF-8"))
                 .append("&").append("mimes=").append(URLEncoder.encode("jpg,gif,png,webp,icon,txt,c", "UTF-8"))
                 .append("&").append("v=").append(URLEncoder.encode(PROTOCOL_VERSION_NAME, "UTF-8"));
        }catch (Exception e){
            LogUtils.u("ZZ_SS","<广告拉取>构造互众Dsp请求广告参数异常!",e);
        }
        // If a put fails partway, the object keeps the fields added so far and is still appended
        // below.
        JSONObject deviceJsonObject = new JSONObject();
        try {
            deviceJsonObject.put("udid",ZZHttpParameUtils.getIMEI(context));
            deviceJsonObject.put("identify_type","imei");
            deviceJsonObject.put("android_id",ZZHttpParameUtils.getAndroidId(context));
            deviceJsonObject.put("mac",ZZHttpParameUtils.getMacAddress(context));
            deviceJsonObject.put("vendor",ZZHttpParameUtils.getSystemBrand());
            deviceJsonObject.put("model",ZZHttpParameUtils.getSystemModel());
            deviceJsonObject.put("os",1);
            deviceJsonObject.put("os_version", ZZHttpParameUtils.getSystemRelease());

            int networkType = ZZHttpParameUtils.getNetworkType(context);
            int network;
            // Network types 1 to 4 pass through unchanged; any other value, such as 0 or 5, is
            // sent as 1.
            switch (networkType){
                case 1:
                    network = 1;
                    break;
                case 2:
                    network = 2;
                    break;
                case 3:
                    network = 3;
                    break;
                case 4:
                    network = 4;
                    break;
                default:
                    network = 1;
                    break;
            }

            deviceJsonObject.put("network",network);

            int providerType = ZZHttpParameUtils.getProviderType(context);
            int operator;
            // Provider types 1 to 3 pass through unchanged; any other value is sent as 1.
            switch (providerType){
                case 1:
                    operator = 1;
                    break;
                case 2:
                    operator = 2;
                    break;
                case 3:
                    operator = 3;
                    break;
                default:
                    operator = 1;
                    break;
            }

            deviceJsonObject.put("operator",operator);
            deviceJsonObject.put("density",String.valueOf(ZZHttpParameUtils.getScreenDensity(context)));
            int[] screenSize = ZZHttpParameUtils.getScreenSize(context);
            // A null or too-short screen size array sends 0 for the missing width or height.
            deviceJsonObject.put("width",(screenSize!=null && screenSize.length>0)?screenSize[0]:0);
            deviceJsonObject.put("height",(screenSize!=null && screenSize.length>1)?screenSize[1]:0);
        }catch(Exception e){
            LogUtils.u("ZZ_SS","<广告拉取>构造互众Dsp请求广告参数[设备信息]异常!",e);
        }
        try {
            param.append("&").append("device=").append(URLEncoder.encode(StringUtils.toString(deviceJsonObject), "UTF-8"));
        }catch(Exception e){
            LogUtils.u("ZZ_SS","<广告拉取>构造互众Dsp请求广告参数异常, 将设备信息写入请求参数异常!",e);
        }
        double latitude = ZZHttpParameUtils.getLatitude(this.getContext());
        double longitude = ZZHttpParameUtils.getLongitude(this.getContext());
        // The gps block is added only when at least one coordinate is positive. For example,
        // latitude -33.9 with longitude -70.6, or 0 with 0, sends no gps parameter.
        if(latitude>0 || longitude >0){
            JSONObject gpsJsonObject = new JSONObject();
            try {
                gpsJsonObject.put("lat",latitude);
                gpsJsonObject.put("lng",longitude);
                // Milliseconds since the epoch, taken when the parameters are built.
                gpsJsonObject.put("timestamp",System.currentTimeMillis());
            }catch (Exception e){
                LogUtils.u("ZZ_SS","<广告拉取>构造互众Dsp请求广告参数异常, 设置位置信息参数异常!",e);
            }
            try {
                param.append("&").append("gps=").append(URLEncoder.encode(StringUtils.toString(gpsJsonObject), "UTF-8"));
            }catch(Exception e){
                LogUtils.u("ZZ_SS","<广告拉取>构造互众Dsp请求广告参数异常, 将位置信息写入请求参数异常!",e);
            }

        }
        return param;
    }

    /**
     * True only for the two listed ids; null gives false because equals is called on the literals.
     */
    public static boolean isCurrentDsp(String dspId){
        if("dsp_24332988".equals(dspId)
            || "dsp_24332989".equals(dspId)){
            return true;
        }
        return false;
    }
}
