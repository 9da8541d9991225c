/*
 * Sends a one-time launch report. report() checks for a cached response file, reads pack data for
 * the server host and IDs, builds a JSON request and posts it. tryReport and handleReportResponse
 * form a retry loop that shares the retryCount field, which report() resets to 3 before the first
 * post, so one report makes up to four posts. A 200 response body is written to the cache file,
 * and while that file exists later report() calls answer success at once without any request. Each
 * result code reaches the caller through finishReport, which logs it first.
 */
package com.yang.androidaar;

import android.content.Context;

import com.yang.androidaar.analytics.PackDbOpener;
import com.yang.androidaar.net.HttpHelper;

public class LaunchReporter {
    static LaunchReporter instance = null;

    private final String tag = "--- LaunchReport";
    /**
     * Retries left for the current report; report() resets it to 3 and each failed post takes one
     * off.
     */
    private int retryCount = 3;
    private String cacheFileName = "reportRsp.db";

    public static LaunchReporter getInstance(){
        if(instance == null){
            instance = new LaunchReporter();
        }
        return instance;
    }

    /**
     * Turns retcode 0 into "success" for the log only; the caller still gets the original code and
     * message. A null callback is allowed and skipped.
     */
    private void finishReport(AppConstants.IntStringCallback callback, int retcode, String msg) {
        String resultStr = retcode == 0 ? "success" : "fail";
        LogUtil.logDebug(tag, "doReport " + resultStr + ", msg: " + msg);
        if(callback != null){
            callback.onIntString(retcode, msg);
        }
    }

    private void handleReportResponse(Context context, AppConstants.IntStringCallback callback,
                                     String host, String reqStr, HttpHelper.HttpResult response) {
        int retcode;
        String msg;
        // Any status other than 200 counts as failure. With retryCount 3, failures go 3 to 2 to 1
        // to 0 with a new post each time, and the fourth failure gives code 4.
        if (response.code == 200)
        {
            saveReport(context, response.body);
            retcode = 0;
            msg = "--- tryReport ok";
        }
        else if (retryCount > 0)
        {
            retryCount--;
            tryReport(context, host, reqStr, callback);
            // Returning here means the callback fires only once, from the last attempt.
            return;
        }
        else{
            retcode = 4;
            msg = "--- network error, three times tryed";
        }

        callback.onIntString(retcode, msg);
    }

    private void saveReport(Context context, String reportResult){
        AndroidUtils.writeTextFile(context, cacheFileName, reportResult);
    }

    private void tryReport(Context context, String host, String reqStr, AppConstants.IntStringCallback callback){
        HttpHelper.post(host, reqStr, (response) -> {
            handleReportResponse(context, callback, host, reqStr, response);
        });
    }

    public void report(Context context, PackDbOpener.ReportExtra ext,
                        AppConstants.IntStringCallback callback){
        AppConstants.IntStringCallback innerCallback = (retcode, msg) -> finishReport(callback, retcode, msg);

        try {
            // An existing cache file means an earlier post got a 200 response, so success (0) is
            // answered without a request.
            if (AndroidUtils.getFile(context, cacheFileName).exists()) {
                innerCallback.onIntString(0, "--- already report");
                return;
            }

            PackDbOpener.PackDb parsedPackDb = PackDatabase.getPackDatabase(context);
            // Code 6 when the pack data is missing, has packId 0 or a blank host, since the
            // request needs both the id and a host to post to.
            if (parsedPackDb == null || parsedPackDb.packId == 0 || AndroidUtils.isBlank(parsedPackDb.host)) {
                innerCallback.onIntString(6, "--- CPackDB decode error");
                return;
            }

            PackDbOpener.ReportRequest reportRequest = new PackDbOpener.ReportRequest();
            reportRequest.packId = parsedPackDb.packId;
            reportRequest.channel = parsedPackDb.channel;
            reportRequest.subChannel = parsedPackDb.subChannel;
            reportRequest.deviceInfo = AndroidUtils.getDeviceInfo(context);
            reportRequest.phoneInfo = PhoneInfo.getPhoneInfo(context);
            reportRequest.remark = "";
            // ext may be null, and the install fields are then sent as null.
            reportRequest.installDate = ext != null ? ext.installDate : null;
            reportRequest.installSource = ext != null ? ext.installSource : null;
            reportRequest.referrer = ext != null ? ext.referrer : null;

            String host = parsedPackDb.host;
            String reqStr = PackDbOpener.buildJson(reportRequest);

            LogUtil.logDebug(tag, "--- java report: %s", reqStr);
            // Reset before the first post so each new report gets all three retries even if an
            // earlier report used them up.
            retryCount = 3;
            tryReport(context, host, reqStr, innerCallback);
        } catch (Exception e) {
            // Any exception while building the request gives code 7 with the exception message.
            e.printStackTrace();
            innerCallback.onIntString(7, "--- doReport, err:" + e.getMessage());
        }
    }
}
