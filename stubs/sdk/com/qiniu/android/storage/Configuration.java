// Stand-in for Qiniu's Configuration (see UploadManager): upload settings with the Builder the app calls.
package com.qiniu.android.storage;

public final class Configuration {
    public final int chunkSize;
    public final int putThreshold;
    public final int connectTimeout;
    public final int responseTimeout;
    public final boolean useHttps;

    private Configuration(Builder b) {
        chunkSize = b.chunkSize;
        putThreshold = b.putThreshold;
        connectTimeout = b.connectTimeout;
        responseTimeout = b.responseTimeout;
        useHttps = b.useHttps;
    }

    public static class Builder {
        private int chunkSize = 2 * 1024 * 1024;
        private int putThreshold = 4 * 1024 * 1024;
        private int connectTimeout = 10;
        private int responseTimeout = 60;
        private boolean useHttps = false;

        /** Chunk size of a resumable upload, bytes. */
        public Builder chunkSize(int size) { chunkSize = size; return this; }

        /** Files above this many bytes go up in chunks (the SDK's own spelling). */
        public Builder putThreshhold(int size) { putThreshold = size; return this; }

        /** Seconds. */
        public Builder connectTimeout(int timeout) { connectTimeout = timeout; return this; }

        public Builder useHttps(boolean useHttps) { this.useHttps = useHttps; return this; }

        /** Seconds. */
        public Builder responseTimeout(int timeout) { responseTimeout = timeout; return this; }

        public Configuration build() { return new Configuration(this); }
    }
}
