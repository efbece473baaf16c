package com.zalveno.ztteacher.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * JPush's custom messages: a kid's arrival or departure (extras {type "1" in / "2" out, kidName}) goes on to the
 * attendance screen (KidAttendanceActivity), which announces it and reloads the day.
 */
public class JPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            JSONObject extras = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
            context.sendBroadcast(new Intent("refresh.activity.kidattendanceactivity").setPackage(context.getPackageName())
                    .putExtra("type", extras.getString("type")).putExtra("kidName", extras.getString("kidName")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
