// Stand-in for Qiniu's ResponseInfo (see UploadManager: the real client always asks Qiniu's hosts where to upload): the outcome of one upload.
package com.qiniu.android.http;

import org.json.JSONObject;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int Cancelled = -2;
    public static final int InvalidArgument = -4;
    public static final int ZeroSizeFile = -6;

    public final int statusCode;
    public final String host;
    public final String error;
    public final double duration;
    public final long sent;
    public final JSONObject response;

    public ResponseInfo(int statusCode, String host, String error, double duration, long sent, JSONObject response) {
        this.statusCode = statusCode;
        this.host = host;
        this.error = error;
        this.duration = duration;
        this.sent = sent;
        this.response = response;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null && response != null;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "{ResponseInfo status:%d, host:%s, duration:%.3f s, sent:%d, error:%s}",
                statusCode, host, duration, sent, error);
    }
}
