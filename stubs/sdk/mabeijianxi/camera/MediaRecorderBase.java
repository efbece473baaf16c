// Stand-in for small-video-record's MediaRecorderBase (mabeijianxi small-video-record 1.2.x, not served): the size of the recorded small video.
package mabeijianxi.camera;

public class MediaRecorderBase {
    public static int SMALL_VIDEO_HEIGHT = 360;
    public static int SMALL_VIDEO_WIDTH = 480;
}
