package com.zalveno.xfyun;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Helps the screens that speak through iFlytek's synthesizer: when the engine reports that its
 * speech component is missing (error 21001), tells the user to install it.
 */
public class SpeechHelper {

    private final Activity activity;

    public SpeechHelper(Activity activity) {
        this.activity = activity;
    }

    /** Shows that the speech component is not installed, so announcements stay silent until it is. */
    public void promptInstall() {
        new AlertDialog.Builder(activity)
                .setTitle("语音组件未安装")
                .setMessage("语音播报需要先安装语音组件，安装后再开启语音播报。")
                .setPositiveButton("知道了", null)
                .show();
    }
}
