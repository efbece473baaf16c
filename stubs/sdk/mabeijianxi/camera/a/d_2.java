// Stand-in for small-video-record's StringUtils under its obfuscated name a.d (mabeijianxi small-video-record 1.2.x, not served).
package mabeijianxi.camera.a;

public class d_2 {
    /** isEmpty */
    public static boolean b(String s) {
        return s == null || s.length() == 0;
    }
}
