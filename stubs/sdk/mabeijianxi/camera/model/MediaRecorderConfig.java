// Stand-in for small-video-record's MediaRecorderConfig (mabeijianxi small-video-record 1.2.x: FFmpeg-based, not served), under the obfuscated member names the app calls: the recorder's settings.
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

    public int getSmallVideoWidth() { return smallVideoWidth; }

    public int getSmallVideoHeight() { return smallVideoHeight; }

    /** The library's builder ("Buidler" is its own spelling); members under their obfuscated names. */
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

        /** doH264Compress */
        public Buidler a(BaseMediaBitrateConfig c) { compressConfig = c; return this; }

        /** setMediaBitrateConfig */
        public Buidler b(BaseMediaBitrateConfig c) { recordConfig = c; return this; }

        /** smallVideoWidth */
        public Buidler g(int width) { smallVideoWidth = width; return this; }

        /** smallVideoHeight */
        public Buidler f(int height) { smallVideoHeight = height; return this; }

        /** recordTimeMax (ms) */
        public Buidler d(int ms) { recordTimeMax = ms; return this; }

        /** recordTimeMin (ms) */
        public Buidler e(int ms) { recordTimeMin = ms; return this; }

        /** maxFrameRate */
        public Buidler b(int rate) { maxFrameRate = rate; return this; }

        /** minFrameRate */
        public Buidler c(int rate) { minFrameRate = rate; return this; }

        /** captureThumbnailsTime (s) */
        public Buidler a(int seconds) { captureThumbnailsTime = seconds; return this; }

        /** build */
        public MediaRecorderConfig a() { return new MediaRecorderConfig(this); }
    }

    /** The builder under its obfuscated name. */
    public static class a_2 extends Buidler {
    }

    /** The builder under its raw obfuscated name. */
    public static class a extends Buidler {
    }
}
