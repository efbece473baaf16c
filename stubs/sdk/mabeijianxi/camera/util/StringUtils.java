// Stand-in for small-video-record's StringUtils (mabeijianxi small-video-record 1.2.x, not served).
package mabeijianxi.camera.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
