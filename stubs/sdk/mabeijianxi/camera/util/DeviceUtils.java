// Stand-in for small-video-record's DeviceUtils (mabeijianxi small-video-record 1.2.x, not served).
package mabeijianxi.camera.util;

import android.os.Build;

public class DeviceUtils {
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
