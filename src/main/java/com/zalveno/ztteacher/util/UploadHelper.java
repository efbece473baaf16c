/*
 * Uploads photos and videos to Qiniu storage under the signed-in user's school and class. Every
 * upload first calls fetchToken, which asks the app's server for an upload token on a new thread
 * and hands it back through TokenCallback. uploadPhoto then puts one file. uploadPhotos puts a
 * list one file at a time on that same thread, waiting for each to finish. Both name each object
 * from school, class, date stamp, time and a UUID, and attach the ids as custom upload variables.
 */
package com.zalveno.ztteacher.util;

import android.content.Context;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.InitRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件上传
 */
public class UploadHelper {
    /**
     * Rebuilt by initUploader at the start of each upload call and read only later, when the token
     * arrives, so it must be set before fetchToken runs.
     */
    private Configuration uploader;
    private volatile boolean cancelled = false;
    Context context;

    public UploadHelper(Context context) {
        this.context = context;
    }

    /**
     * 从网络获取Token
     */
    public void fetchToken(final TokenCallback callback) {
        PreferenceHelper mPreferenceHelper = new PreferenceHelper(context);
        // Missing ids fall back to "" and are sent in the request as such.
        final String userId = mPreferenceHelper.getString(PreferenceKeys.userId, "");
        final String schoolId = mPreferenceHelper.getString(PreferenceKeys.schoolId, "");
        HashToken hashToken = new HashToken();
        final String platformCode = hashToken.getPlatformCode();
        final String token = hashToken.getToken();
        final String dateStamp = hashToken.getDateStamp();
        // The request runs on a new thread, so the callback is invoked off the caller's thread. An
        // exception thrown by the callback is caught below too, but the callback is not run a
        // second time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reported = false;
                try {
                    String res = HttpApi.execute(new InitRequest(platformCode, token, dateStamp, userId, schoolId));
                    AppLog.logDebugForward("---res", res);
                    JSONObject rs = new JSONObject(res);
                    // getString coerces, so a numeric status 0 and the string "0" both count as
                    // success; any other status reports failure with an empty token.
                    if ("0".equals(rs.getString("status"))) {
                        // data is read as a string and parsed again, which accepts either a nested
                        // object or JSON text held in a string, since getString on an object value
                        // returns its JSON text.
                        JSONObject data = new JSONObject(rs.getString("data"));
                        String received = data.getString("token");
                        reported = true;
                        callback.onTokenReceived(received, true);
                    } else {
                        reported = true;
                        callback.onTokenReceived("", false);
                    }
                } catch (Exception e) {
                    // A failed request, a missing status, data or token field, or malformed JSON
                    // all land here and report failure with an empty token.
                    AppLog.logDebugForward("---e", e.toString());
                    if (!reported) {
                        callback.onTokenReceived("", false);
                    }
                }
            }
        }).start();
    }

    private void initUploader() {
        // Files above putThreshhold (1 MB) are sent in 512 KB chunks and smaller ones in one
        // request; the timeouts are in seconds and the transfer uses HTTPS.
        uploader = new Configuration.Builder()
                .chunkSize(512 * 1024)
                .putThreshhold(1024 * 1024)
                .connectTimeout(10)
                .useHttps(true)
                .responseTimeout(60)
                .build();
    }

    /**
     * fileType "2" marks a video and gives the key a .mp4 ending; any other value gives .jpg.
     * callback runs once: with (null, false, 0) when no token is obtained, otherwise with the
     * upload result.
     */
    public void uploadPhoto(final File file, String module, final String fileType, final UploadCallback callback) {
        initUploader();
        SimpleDateFormat df = new SimpleDateFormat("HHmmss");//设置日期格式
        final String date = df.format(new Date());
        String uuid = UUID.randomUUID().toString();
        HashToken hashToken = new HashToken();
        String dateStamp = hashToken.getDateStamp();
        PreferenceHelper mPreferenceHelper = new PreferenceHelper(context);
        String userId = mPreferenceHelper.getString(PreferenceKeys.userId, "");
        String schoolId = mPreferenceHelper.getString(PreferenceKeys.schoolId, "");
        // The class is the entry of MainActivity.classList at the index stored under classTag, 0
        // by default; a missing classID gives "", leaving an empty path segment.
        String classId = MapUtil.getStringOrEmpty(MainActivity.classList.get(mPreferenceHelper.getInt(PreferenceKeys.classTag, 0)), "classID");
        // With schoolId 12 and classId 3 at 09:30:15, the key is jygy/photo/12/3/ then the
        // HashToken date stamp, then 093015 followed by the UUID and .jpg.
        final String path = "jygy/photo/" + schoolId + "/" + classId + "/" + dateStamp + "/" + date + uuid + ("2".equals(fileType) ? ".mp4" : ".jpg");
        // Keys with the x: prefix are Qiniu custom variables, sent alongside the file rather than
        // in its key.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("x:userID", userId);
        paramsMap.put("x:schoolID", schoolId);
        paramsMap.put("x:classID", classId);
        paramsMap.put("x:kidID", " ");
        paramsMap.put("x:module", module);
        paramsMap.put("x:userType", "1");
        paramsMap.put("x:fileType", fileType);
        fetchToken(new TokenCallback() {
            @Override
            public void onTokenReceived(String token, Boolean isSucc) {
                if (isSucc) {
                    AppLog.logDebugForward("---Token", "received---");
                    new UploadManager(uploader).put(file, path, token, new
                            UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info,
                                                     JSONObject response) {
                                    // If there is no response (a failed upload) or it lacks fileId
                                    // or fileUrl, the callback gets 0 and "", but success still
                                    // follows info.isOK().
                                    String fileUrl = "";
                                    int fileId = 0;
                                    try {
                                        fileId = response.getInt("fileId");
                                        fileUrl = response.getString("fileUrl");
                                    } catch (JSONException | NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                    if (!info.isOK()) {
                                        callback.onUploaded(fileUrl, false, fileId);
                                    } else {
                                        callback.onUploaded(fileUrl, true, fileId);
                                    }
                                    AppLog.logDebugForward("---qiniu", key + ",\r\n " + info + ",\r\n " + response);
                                }
                            }, new UploadOptions(paramsMap, null, false, null, null));
                } else {
                    // A token failure reports a null url and fileId 0, unlike a failed upload,
                    // which reports "".
                    callback.onUploaded(null, false, 0);
                }
            }
        });
    }

    /**
     * Uploads every path in list order, each under a fresh key, and reports once: (list, true)
     * only when every file uploaded and its response parsed, otherwise (null, false). An empty
     * list reports success with an empty list, because 0 equals 0.
     */
    public void uploadPhotos(final List<String> paths, String module, final BatchUploadCallback callback) {
        initUploader();
        // Filled by the completion handlers and read by the loop after each await; the latch
        // countdown orders each add before the loop's next read.
        final List<InfoBean> uploaded = new ArrayList<>();
        try {
            fetchToken(new TokenCallback() {
                @Override
                public void onTokenReceived(String token, Boolean isSucc) {
                    if (isSucc) {
                        // The loop runs on fetchToken's thread and blocks it on each latch, so
                        // files go up strictly one after another.
                        for (int i = 0; i < paths.size(); i++) {
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            SimpleDateFormat df = new SimpleDateFormat("HHmmss");//设置日期格式
                            final String date = df.format(new Date());
                            String uuid = UUID.randomUUID().toString();
                            HashToken hashToken = new HashToken();
                            String dateStamp = hashToken.getDateStamp();
                            // Ids and class are read again for every file, so a preference change
                            // mid-batch affects the remaining files.
                            PreferenceHelper mPreferenceHelper = new PreferenceHelper(context);
                            String userId = mPreferenceHelper.getString(PreferenceKeys.userId, "");
                            String schoolId = mPreferenceHelper.getString(PreferenceKeys.schoolId, "");
                            String classId = MapUtil.getStringOrEmpty(MainActivity.classList.get(mPreferenceHelper.getInt(PreferenceKeys.classTag, 0)), "classID");
                            String firstType = ".mp4";
                            String fileType = "2";
                            // Any path containing "jpg" anywhere is treated as an image (type "1",
                            // .jpg key); every other path is sent as a video (type "2", .mp4 key).
                            if (paths.get(i).contains("jpg")) {
                                firstType = ".jpg";
                                fileType = "1";
                            }
                            String path = "jygy/photo/" + schoolId + "/" + classId + "/" + dateStamp + "/" + date + uuid + firstType;
                            Map<String, String> paramsMap = new HashMap<String, String>();
                            paramsMap.put("x:userID", userId);
                            paramsMap.put("x:schoolID", schoolId);
                            paramsMap.put("x:classID", classId);
                            paramsMap.put("x:kidID", " ");
                            paramsMap.put("x:module", module);
                            paramsMap.put("x:userType", "1");
                            paramsMap.put("x:fileType", fileType);

                            new UploadManager(uploader).put(paths.get(i), path, token, new
                                    UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info,
                                                             JSONObject response) {
                                            // A failed file adds nothing to uploaded, so the size
                                            // check after the loop turns the whole batch into a
                                            // failure.
                                            if (!info.isOK()) {
                                                AppLog.logError("---qiniu2", key + ",\r\n " + info);
                                            } else {
                                                InfoBean bean = new InfoBean();
                                                try {
                                                    int fileId = response.getInt("fileId");
                                                    String fileUrl = response.getString("fileUrl");
                                                    String fileType1 = response.getString("fileType");
                                                    // InfoBean's fields carry upload results here: level
                                                    // holds fileId, remark holds fileUrl and startDate
                                                    // holds the returned fileType, so readers of the
                                                    // list must use those getters.
                                                    bean.setLevel(fileId);
                                                    bean.setRemark(fileUrl);
                                                    bean.setStartDate(fileType1);
                                                    uploaded.add(bean);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    AppLog.logError("---e", e.toString());
                                                }
                                                AppLog.logDebugForward("---qiniu2", key + ",\r\n " + info + ",\r\n " + response);
                                            }
                                            // Counted down on failure too, or the loop would wait forever.
                                            countDownLatch.countDown();
                                        }
                                    }, new UploadOptions(paramsMap, null, false, null, null));
                            try {
                                // Waits for this file's handler; an interrupt moves on to the next
                                // file without waiting.
                                countDownLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A partly uploaded batch reports (null, false), though the files that
                        // succeeded stay stored.
                        if (uploaded.size() == paths.size()) {
                            callback.onUploaded(uploaded, true);
                            AppLog.logDebugForward("---isSucc", "true");
                        } else {
                            AppLog.logDebugForward("---size", uploaded.size() + "--" + paths.size() + "");
                            callback.onUploaded(null, false);
                        }
                    } else {
                        // Reached when fetchToken reports failure; no file is uploaded.
                        callback.onUploaded(null, false);
                        AppLog.logError("---获取Token失败", "---");
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions raised while starting the token request land here; the callback runs
            // on fetchToken's thread, and exceptions there are caught in fetchToken.
            e.printStackTrace();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    //获取token回调
    public interface TokenCallback {
        /**
         * Called from fetchToken's worker thread, with true and the server's token or with false
         * and an empty token; a failure never follows a success.
         */
        public void onTokenReceived(String token, Boolean isSucc);
    }

    //获取单张素材回调
    public interface UploadCallback {
        /**
         * fileId is 0 when unknown; url is null when no token was obtained and "" when the
         * response had no fileUrl.
         */
        public void onUploaded(String url, Boolean isSucc, int fileId);
    }

    //获取多张素材回调
    public interface BatchUploadCallback {
        /**
         * bean is null whenever isSucc is false.
         */
        public void onUploaded(List<InfoBean> bean, Boolean isSucc);
    }
}
