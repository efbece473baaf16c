// Stand-in for small-video-record's AutoVBRMode (mabeijianxi small-video-record 1.2.x, not served): variable bitrate chosen by the encoder.
package mabeijianxi.camera.model;

public class AutoVBRMode extends BaseMediaBitrateConfig {
}
