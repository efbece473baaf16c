// Stand-in for small-video-record's MediaRecorderConfig (mabeijianxi small-video-record 1.2.x: FFmpeg-based, not served): the recorder's settings.
package mabeijianxi.camera.model;

import java.io.Serializable;

public class MediaRecorderConfig implements Serializable {
    private final BaseMediaBitrateConfig compressConfig;
    private final BaseMediaBitrateConfig recordConfig;
    private final int smallVideoWidth;
    private final int smallVideoHeight;
    private final int recordTimeMax;
    private final int recordTimeMin;
    private final int maxFrameRate;
    private final int minFrameRate;
    private final int captureThumbnailsTime;

    private MediaRecorderConfig(Buidler b) {
        compressConfig = b.compressConfig;
        recordConfig = b.recordConfig;
        smallVideoWidth = b.smallVideoWidth;
        smallVideoHeight = b.smallVideoHeight;
        recordTimeMax = b.recordTimeMax;
        recordTimeMin = b.recordTimeMin;
        maxFrameRate = b.maxFrameRate;
        minFrameRate = b.minFrameRate;
        captureThumbnailsTime = b.captureThumbnailsTime;
    }

    /**
     * In this stub only the width and height have getters, so the other settings are stored but
     * never read back. The library's config also has getters for the record times and frame rates,
     * which its recording screen reads.
     */
    public int getSmallVideoWidth() { return smallVideoWidth; }

    public int getSmallVideoHeight() { return smallVideoHeight; }

    /** The library's builder ("Buidler" is its own spelling). */
    public static class Buidler {
        private BaseMediaBitrateConfig compressConfig;
        private BaseMediaBitrateConfig recordConfig;
        private int smallVideoWidth = 480;
        private int smallVideoHeight = 360;
        private int recordTimeMax = 6 * 1000;
        private int recordTimeMin = 1500;
        private int maxFrameRate = 20;
        private int minFrameRate = 8;
        private int captureThumbnailsTime = 1;

        public Buidler doH264Compress(BaseMediaBitrateConfig c) { compressConfig = c; return this; }

        public Buidler setMediaBitrateConfig(BaseMediaBitrateConfig c) { recordConfig = c; return this; }

        public Buidler smallVideoWidth(int width) { smallVideoWidth = width; return this; }

        public Buidler smallVideoHeight(int height) { smallVideoHeight = height; return this; }

        /** In ms. */
        public Buidler recordTimeMax(int ms) { recordTimeMax = ms; return this; }

        /** In ms. */
        public Buidler recordTimeMin(int ms) { recordTimeMin = ms; return this; }

        public Buidler maxFrameRate(int rate) { maxFrameRate = rate; return this; }

        public Buidler minFrameRate(int rate) { minFrameRate = rate; return this; }

        /** In seconds. */
        public Buidler captureThumbnailsTime(int seconds) { captureThumbnailsTime = seconds; return this; }

        public MediaRecorderConfig build() { return new MediaRecorderConfig(this); }
    }
}
