// Stand-in for the camera SDK's LCOpenSDK_EventListener (com.lorreno.opensdk: a vendor live-video SDK with native code, not served): play-window callbacks, all no-ops until overridden.
package com.lorreno.opensdk.listener;

public abstract class LCOpenSDK_EventListener {

    public enum ZoomType {
        ZOOM_IN, ZOOM_OUT
    }

    public enum Direction {
        Left, Right, Up, Down
    }

    public void onPlayerResult(int winIndex, String code, int type) {}

    public void onStreamCallback(int winIndex, byte[] data, int dataType) {}

    public void onPlayBegan(int winIndex) {}

    public void onPlayFinished(int winIndex) {}

    public void onPlayerTime(int winIndex, long time) {}

    public void onWindowDBClick(int winIndex, float x, float y) {}

    public void onControlClick(int winIndex, float x, float y) {}

    public void onZooming(int winIndex, float scale) {}

    public void onZoomBegin(int winIndex) {}

    public void onZoomEnd(int winIndex, ZoomType zoomType) {}

    public boolean onSlipBegin(int winIndex, Direction direction, float dx, float dy) { return false; }

    public void onSlipping(int winIndex, Direction direction, float prex, float prey, float dx, float dy) {}

    public void onSlipEnd(int winIndex, Direction direction, float dx, float dy) {}
}
