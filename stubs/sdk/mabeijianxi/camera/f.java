// Stand-in for small-video-record's MediaRecorderBase under its obfuscated name f (mabeijianxi small-video-record 1.2.x, not served): the size of the recorded small video.
package mabeijianxi.camera;

public class f {
    /** SMALL_VIDEO_HEIGHT */
    public static int b = 360;
    /** SMALL_VIDEO_WIDTH */
    public static int c = 480;
}
