/*
 * Shows a full-screen bottom popup that lists classes and dims the host activity while it is open.
 * A tapped row's position is saved in preferences under classTag, and then a change action is
 * broadcast for the screen named in the type argument. The same stored index drives the row
 * highlight, but the adapter reads it only once, at construction. The broadcasts carry no extras,
 * so the saved preference is the only record of the new class. The constructor builds, shows and
 * wires the popup in one step, with setActivityAlpha dimming it on show and restoring it on
 * dismissal.
 */
package com.zalveno.ztteacher.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.util.PreferenceHelper;

import java.util.List;
import java.util.Map;

public class ClassSelectPopup extends PopupWindow {

	/**
	 * Shared by the constructor, which reads classTag, and the item click handler, which writes
	 * it.
	 */
	protected PreferenceHelper prefs;
	/**
	 * Snapshot of the stored class index, read once in the constructor; the adapter compares each
	 * row position against it.
	 */
	private int selectedPosition;

	/**
	 * Changes the opacity of the whole activity window: 0.5 halves it and 1 restores it.
	 * FLAG_DIM_BEHIND is added on every call and never cleared here, so only the alpha differs
	 * between the dim and restore calls.
	 */
	public void setActivityAlpha(Activity context, float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) context).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) context).getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		((Activity) context).getWindow().setAttributes(lp);
	}

	/**
	 * classlist rows are maps read by their "className" key. type is hyphenated, such as
	 * "class-homework": the part before the first hyphen must be "class" for the list to be
	 * filled, and the part after selects the broadcast. The suffix is only looked up on a row
	 * click, and a type with no hyphen makes that [1] lookup throw ArrayIndexOutOfBoundsException.
	 */
	@SuppressLint("InflateParams")
	public ClassSelectPopup(final Context context, View parent,
			List<Map> classlist, final String type) {
		prefs = new PreferenceHelper(context);
		// Defaulting to 0 means that with no saved choice the first row is highlighted.
		selectedPosition = prefs.getInt(PreferenceKeys.classTag, 0);
		View view = View
				.inflate(context, R.layout.pull_down_popupwindows, null);
		// The whole view fades in while the inner panel slides up from the bottom.
		view.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_ins));
		LinearLayout ll_popup = (LinearLayout) view
				.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_bottom_in_2));

		// Filling both dimensions makes the transparent area around the panel part of the popup,
		// so taps there reach the popup rather than the activity.
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		// An empty drawable still counts as a background, which PopupWindow uses to handle outside
		// touches and the back key.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setContentView(view);
		// The cast requires the context to be an Activity, otherwise ClassCastException is thrown
		// here. The host screen stays dimmed until a dismissal restores it.
		setActivityAlpha((Activity) context, 0.5f);
		// Shown at once from the constructor, at the bottom of parent's window with no offset.
		showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		update();
		// The back key and an outside touch close the popup too, so full opacity is restored on
		// every dismiss.
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				setActivityAlpha((Activity) context, 1f);
			}
		});

		// Tapping the panel container itself, rather than a list row, closes the popup; the extra
		// alpha reset repeats what the dismiss listener does.
		ll_popup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClassSelectPopup.this.dismiss();
				setActivityAlpha((Activity) context, 1f);
			}
		});
		ListView listview = (ListView) view
				.findViewById(R.id.pull_down_listview);
		// For example, "class-notify".split("-") yields ["class", "notify"]. Any other prefix
		// leaves the list with no adapter, so it shows nothing.
		if ("class".equals(type.split("-")[0])) {
			adapter = new ClassListAdapter(context);
			adapter.setItems(classlist);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position is saved before any broadcast goes out, so the stored value is
					// already current when the action is sent.
					prefs.putInt(PreferenceKeys.classTag, position);
					// The suffix picks one or more actions: "notify" and "tuition" each send two,
					// and "todayattendancedetail" sends three. Every matched branch dismisses,
					// which also fires the dismiss listener.
					if ("homework".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.homeworkactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("notify".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.schoolnotifyactivity");
						context.sendBroadcast(intent);
						Intent intent2 = new Intent();
						intent2.setAction("change.class.schoolnotifyfragment");
						context.sendBroadcast(intent2);
						ClassSelectPopup.this.dismiss();
					} else if ("document".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.documentmanageactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("documentmedicine".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.documentmedicineactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("morning".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.moringmanageactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("wufan".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.wufanfragment");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("wuxiu".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.wuxiufragment");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("huodong".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.huodongfragment");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("night".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.nightmanageactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("star".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.todaystaractivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("mealset".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.mealsetmanageactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("kidworks".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.kidworksactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("observe".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.observationalnotesactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("teachercommenting".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.teachercommentingactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("teachertold".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.teachertoldactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("circleclass".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.classcriclefragment");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("communicate".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.communicatefragment");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("workplan".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.workplanactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("kidattendance".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.kidattendanceactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("monthreports".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.monthreportsactivity");
						context.sendBroadcast(intent);
						ClassSelectPopup.this.dismiss();
					} else if ("todayattendancedetail".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.todayattendancedetailactivity");
						context.sendBroadcast(intent);
						Intent intent1 = new Intent();
						intent1.setAction("change.class.qiandaofragment");
						context.sendBroadcast(intent1);
						Intent intent2 = new Intent();
						intent2.setAction("change.class.qiantuifragment");
						context.sendBroadcast(intent2);
						ClassSelectPopup.this.dismiss();
					} else if ("tuition".equals(type.split("-")[1])) {
						Intent intent = new Intent();
						intent.setAction("change.class.tuitionassistantactivity");
						context.sendBroadcast(intent);
						Intent intent1 = new Intent();
						intent1.setAction("change.class.tuitionassistantfragment");
						context.sendBroadcast(intent1);
						ClassSelectPopup.this.dismiss();
					} else if ("tuitionnotes".equals(type.split("-")[1])) {
						Intent intent1 = new Intent();
						intent1.setAction("change.class.tuitionassistantnotesactivity");
						context.sendBroadcast(intent1);
						ClassSelectPopup.this.dismiss();
					}
					// Runs after whichever branch matched, including when no suffix matched.
					setActivityAlpha((Activity) context, 1f);
				}
			});
		}
	}

	/**
	 * View holder kept as the row view's tag, so a recycled row skips findViewById.
	 */
	class ItemHolder {
		TextView nameText;
	}

	private ClassListAdapter adapter;

	/**
	 * Relies on the inflater and items members inherited from MapListAdapter.
	 */
	private class ClassListAdapter extends MapListAdapter {
		@SuppressWarnings("rawtypes")
		public ClassListAdapter(Context context) {
			super(context);
		}

		@SuppressLint("InflateParams")
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemHolder holder;
			// A fresh row is inflated and given a holder; a recycled row reuses the holder already
			// attached to it.
			if (convertView == null) {
				convertView = (View) inflater.inflate(
						R.layout.pull_down_list_item, null);
				holder = new ItemHolder();

				holder.nameText = (TextView) convertView
						.findViewById(R.id.pull_down_list_item_name);

				convertView.setTag(holder);
			} else {
				holder = (ItemHolder) convertView.getTag();
			}

			// Concatenating with "" turns any value into text, so a className that is not a String
			// still displays.
			holder.nameText.setText("" + items.get(position).get("className"));
			// Both branches set a colour because a recycled row keeps its previous one. For
			// example, a stored classTag of 2 colours the third row main_color and all other rows
			// content_text.
			if (selectedPosition == position) {
				holder.nameText.setTextColor(App
						.getAppInstance().getResources()
						.getColor(R.color.main_color));
			} else {
				holder.nameText.setTextColor(App
						.getAppInstance().getResources()
						.getColor(R.color.content_text));
			}

			return convertView;
		}
	}

}
