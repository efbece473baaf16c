// Stand-in for Qiniu's UpProgressHandler (see UploadManager): upload progress, 0 to 1.
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
