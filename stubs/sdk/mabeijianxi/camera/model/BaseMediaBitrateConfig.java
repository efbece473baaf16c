// Stand-in for small-video-record's BaseMediaBitrateConfig (mabeijianxi small-video-record 1.2.x: FFmpeg-based, not served): how the recorder sets the bitrate.
package mabeijianxi.camera.model;

import java.io.Serializable;

public abstract class BaseMediaBitrateConfig implements Serializable {
}
