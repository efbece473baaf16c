// Stand-in for small-video-record's DeviceUtils under its obfuscated name a.a (mabeijianxi small-video-record 1.2.x, not served).
package mabeijianxi.camera.a;

import android.os.Build;

public class a_2 {
    /** hasJellyBean */
    public static boolean f() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
