/*
 * Sends JSON POST requests through HttpExecutor and turns the server's JSON reply into either its
 * "data" string or an exception, for subclasses to call. Both methods log the calling method, URL,
 * request and response when Config.LOG_ENABLE is set, then throw RequestFailedException with the
 * server "message" when "success" is false. The strict variant first checks a "statusCode" field
 * in the response and throws CodeErrorException for anything other than 200.
 */
package com.prisanex.ccas.model.dao;

import com.prisanex.ccas.Config;
import com.prisanex.ccas.model.exception.CodeErrorException;
import com.prisanex.ccas.model.exception.RequestFailedException;
import com.prisanex.ccas.util.HttpExecutor;
import com.prisanex.ccas.util.LOG;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public abstract class BaseDAO {
    
    // 执行指定的POST请求
    protected String executePostRequest(String url, JSONObject request) throws Exception {
        // 记录日志
        StackTraceElement trace = null;
        if (Config.LOG_ENABLE) {
            // Frame 1 of a fresh stack trace is the subclass method that called this helper, e.g.
            // loginPhone, so both log lines name the API operation rather than executePostRequest.
            trace = new Exception().getStackTrace()[1];
            LOG.debug("HTTP", "Method = " + trace.getMethodName());
            LOG.debug("HTTP", "URL = " + url);
            LOG.debug("HTTP", "Request = " + request.toString());
        }
        
        // 执行请求，记录日志，并对结果进行检查
        JSONObject response = HttpExecutor.executeJsonPostRequest(url, request);
        if (Config.LOG_ENABLE) {
            LOG.debug("HTTP", "Method = " + trace.getMethodName());
            LOG.debug("HTTP", "Result = " + response.toString());
        }
        
        if (!response.getBoolean("success"))
            throw new RequestFailedException(response.getString("message"));
        
        // Callers that expect an object parse this string again with new JSONObject.
        return response.getString("data");
    }
    
    // 执行指定的POST请求，对HTTP响应码进行检查
    protected String executeStrictPostRequest(String url, JSONObject request) throws Exception {
        // 记录日志
        StackTraceElement trace = null;
        if (Config.LOG_ENABLE) {
            trace = new Exception().getStackTrace()[1];
            LOG.debug("HTTP", "Method = " + trace.getMethodName());
            LOG.debug("HTTP", "URL = " + url);
            LOG.debug("HTTP", "Request = " + request.toString());
        }
        
        // 执行请求，记录日志，并对结果进行检查
        JSONObject response = HttpExecutor.executeJsonPostRequest(url, request);
        if (Config.LOG_ENABLE) {
            LOG.debug("HTTP", "Method = " + trace.getMethodName());
            LOG.debug("HTTP", "Result = " + response.toString());
        }
        
        // 检查HTTP响应码
        int statusCode = response.getInt("statusCode");
        // Checked before "success", so a non-200 statusCode raises CodeErrorException even when
        // success is true.
        if (statusCode != HttpURLConnection.HTTP_OK)
            throw new CodeErrorException(statusCode);
        
        if (!response.getBoolean("success"))
            throw new RequestFailedException(response.getString("message"));
        
        return response.getString("data");
    }
    
}
