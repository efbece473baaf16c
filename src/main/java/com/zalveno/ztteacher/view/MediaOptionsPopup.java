/*
 * Shows a full-screen bottom popup with three actions for one media item. The first button opens
 * PreViewActivity with the item id. The second broadcasts an update action chosen by type, with
 * the id as an "index" string. The third only closes the popup, and touches that no button
 * consumes also close it. Unlike ClassSelectPopup, this popup leaves the activity's alpha
 * unchanged.
 */
package com.zalveno.ztteacher.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.PreViewActivity;

public class MediaOptionsPopup extends PopupWindow {

	@SuppressLint("InflateParams")
	public MediaOptionsPopup(final Context context, View parent, final Integer id,
			final String type) {
		View view = View.inflate(context, R.layout.item_new_popupwindows, null);
		view.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_ins));
		LinearLayout ll_popup = (LinearLayout) view
				.findViewById(R.id.ll_popup);
		RelativeLayout rl_take_videos = (RelativeLayout) view.findViewById(R.id.rl_take_videos);
		// The video row of the shared layout is hidden, leaving only the three buttons.
		rl_take_videos.setVisibility(View.GONE);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_bottom_in_2));

		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(view);
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// Child buttons receive touches first, so only touches they do not consume reach this
		// listener, which dismisses and returns true to consume the event.
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
		update();

		Button bt1 = (Button) view
				.findViewById(R.id.item_popupwindows_camera);
		// The camera and photo buttons of the shared layout are relabelled as preview and edit.
		bt1.setText("预览");
		Button bt2 = (Button) view
				.findViewById(R.id.item_popupwindows_Photo);
		bt2.setText("修改");
		Button bt3 = (Button) view
				.findViewById(R.id.item_popupwindows_cancel);
		bt1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The item id travels under the "ID" extra, and the activity is started from the
				// passed context.
				Intent intent = new Intent(context,PreViewActivity.class);
				intent.putExtra("ID", id);
				context.startActivity(intent);
				MediaOptionsPopup.this.dismiss();
			}
		});
		bt2.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				// type selects the action, and an unmatched type only dismisses. The id is sent as
				// text: 7 becomes "7" and a null id becomes "null".
				if ("news".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("index", ""+String.valueOf(id));
					intent.setAction("photo.update.commonNewsFragment");
					context.sendBroadcast(intent);
				} else if ("homework".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("index", ""+String.valueOf(id));
					intent.setAction("photo.update.commonHomeWorkFragment");
					context.sendBroadcast(intent);
				} else if ("notice".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("index", ""+String.valueOf(id));
					intent.setAction("photo.update.commonNoticeFragment");
					context.sendBroadcast(intent);
				} else if ("kidworks".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("index", ""+String.valueOf(id));
					intent.setAction("photo.update.sendKidWorksActivity");
					context.sendBroadcast(intent);
				} else if ("observal".equals(type)) {
					Intent intent = new Intent();
					intent.putExtra("index", ""+String.valueOf(id));
					intent.setAction("photo.update.observationalNotesActivity");
					context.sendBroadcast(intent);
				}
				MediaOptionsPopup.this.dismiss();
			}
		});
		bt3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaOptionsPopup.this.dismiss();
			}
		});
	}
}
