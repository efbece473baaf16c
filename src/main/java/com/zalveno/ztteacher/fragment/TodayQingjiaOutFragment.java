/*
 * Shows a list of leave records, passed in through the fragment arguments, one row per record,
 * with the child's name, leave type, day count, date range, a circular avatar and the approval
 * state. onCreate reads the record list and caches the user, school, device and token values.
 * onViewCreated binds the list to a LeaveListAdapter, whose getView fills each row from string
 * keys of that record's Map. submitLeaveApproval sends an approve or refuse decision built from
 * the cached values and, when the reply status checks out, sends a "refresh.qingjia.fragment"
 * broadcast so a receiver can reload.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AgreeContentRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.List;
import java.util.Map;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.Glide;

/**
 * 代表今日签到的请假
 **/
@SuppressLint("NewApi")
public class TodayQingjiaOutFragment extends BaseTitleFragment {

	public static final String TAG = "TodayQingjiaOutFragment";
	/**
	 * Argument key under which the caller puts the serializable List<Map> of leave records; it is
	 * read once, in onCreate.
	 */
	public static final String ARG_TAG_LISTS = "tag_lists";

	@Override
	public String getPageName() {
		return "TodayQingjiaOutFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_today_qingjia, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments leaves stays null, and that null is what setItems receives in
		// onViewCreated.
		Bundle arguments = getArguments();
		if (arguments != null) {
			leaves = (List<Map>) arguments.getSerializable(ARG_TAG_LISTS);
		}
		// 获取SharedPreferences
		userId = preferences.getString(PreferenceKeys.userId, "");
		// Preference keys that are absent fall back to an empty string; userId, schoolId and
		// mobileSerialNumber are all passed into AgreeContentRequest.
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		// 获取hashTokens
		HashToken hashTokens = new HashToken();
		// The platform code, token and date stamp are taken once here, so any request this
		// fragment sends reuses the values from when it was created.
		appType = hashTokens.getPlatformCode();
		appKey = hashTokens.getToken();
		timeSpan = hashTokens.getDateStamp();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		activity.setProgressBarVisibility(true);

		leaveListView = (ListView) view.findViewById(R.id.lv_today_qingjia);
		// The adapter gets the activity as its context, and getView also uses that context for
		// Glide and for the resources used to round the avatar.
		leaveAdapter = new LeaveListAdapter(activity);
		leaveAdapter.setItems(leaves);
		leaveListView.setAdapter(leaveAdapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	// 取得请假列表
	private List<Map> leaves;

	// 用户信息
	private String userId;
	private String appType;
	// 用于存储教师所属学校ID
	private String schoolId;
	private String appKey;

	private String timeSpan;

	private String mobileSerialNumber;

	// 请假列表显示控件
	private ListView leaveListView;
	LeaveListAdapter leaveAdapter;

	// 提交批复信息到服务器
	private void submitLeaveApproval(String kidleaveId, String isAgreeid) {
		// kidleaveId names the leave record and isAgreeid carries the decision; both are sent as
		// given, next to the user, school, token and device values cached in onCreate.
		AgreeContentRequest request = new AgreeContentRequest(userId, schoolId, appType, kidleaveId, isAgreeid, appKey, timeSpan, mobileSerialNumber);
		RequestTask task = new RequestTask(activity, request, new HttpRequestThread.ResultCallback<String>() {

			@Override
			public void accept(String val) {
				Map map = JsonUtils.fromJsonWithClassDefault(val, Map.class);
				// The reply text is parsed into a Map, and HttpApi.checkStatus alone decides
				// between the success and failure toast.
				if (HttpApi.checkStatus(map)) {
					ToastUtils.showLong(activity, "请假审批成功！");

					Intent intent = new Intent();
					// The extra from=leaveExam lets a receiver of the refresh.qingjia.fragment
					// action tell which screen asked for the reload.
					intent.putExtra("from", "leaveExam");
					intent.setAction("refresh.qingjia.fragment");
					activity.sendBroadcast(intent);

				} else {
					ToastUtils.showLong(activity, "请假审批失败！");
				}
			}
		});
		task.start();

	}

	// ListView中的view控件
	class LeaveViewHolder {
		/**
		 * Cached in the row view's tag so a recycled row skips the findViewById lookups.
		 */
		Button approveButton;
		Button reissueButton;
		TextView kidName;
		TextView parentName;
		TextView teacherName;
		TextView leaveReason;
		TextView leaveDate;
		TextView leaveDateSection;
		ImageView kidAvatar;
		TextView leaveTime;
		TextView teacherTime;
	}

	// ListView适配器
	class LeaveListAdapter extends MapListAdapter {

		protected Context context;

		public LeaveListAdapter(Context context) {
			super(context);
			this.context = context;

		}

		/**
		 * Builds or reuses a row, then fills it from the map at position; because rows are
		 * recycled, every branch below sets each text and visibility it depends on.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LeaveViewHolder holder = null;
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.today_leave_detail_list_item, null);
				holder = new LeaveViewHolder();
				holder.kidAvatar = (ImageView) convertView.findViewById(R.id.iv_kid_touxiang);
				holder.kidName = (TextView) convertView.findViewById(R.id.tv_kid_name);

				holder.leaveReason = (TextView) convertView.findViewById(R.id.tv_leave_reason);

				holder.leaveDate = (TextView) convertView.findViewById(R.id.tv_leave_date);
				holder.leaveDateSection = (TextView) convertView.findViewById(R.id.tv_leave_date_section);
				holder.parentName = (TextView) convertView.findViewById(R.id.tv_leave_parent);
				// 请假时间
				holder.leaveTime = (TextView) convertView.findViewById(R.id.tv_leave_time);
				// 审批老师
				holder.teacherName = (TextView) convertView.findViewById(R.id.tv_teacher_name);
				// 审批时间
				holder.teacherTime = (TextView) convertView.findViewById(R.id.tv_teacher_time);
				holder.approveButton = (Button) convertView.findViewById(R.id.btn_shenhe);
				// The button tags are set only when a row is first inflated, so a recycled row
				// keeps the position it was inflated for.
				holder.approveButton.setTag(position);
				holder.reissueButton = (Button) convertView.findViewById(R.id.btn_buqian);
				holder.reissueButton.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (LeaveViewHolder) convertView.getTag();
			}

			String kidNam = MapUtil.getStringOrEmpty(items.get(position), "kidName");
			
			holder.kidName.setText("宝贝姓名：" + kidNam);

			String leaveType = MapUtil.getStringOrEmpty(items.get(position), "leaveType");

			// leaveType "1" shows personal leave (事假); any other value shows sick leave (病假).
			if ("1".equals(leaveType) || leaveType == "1") {
				holder.leaveReason.setText("原因：事假");
			} else {
				holder.leaveReason.setText("原因：病假");
			}
			// Example: leavedays 2 gives "天数：2天".
			holder.leaveDate.setText("天数：" + MapUtil.getStringOrEmpty(items.get(position), "leavedays") + "天");
			// Example: startTime 08:00 and endTime 12:00 give "请假区间：08:00至12:00".
			holder.leaveDateSection.setText("请假区间：" + MapUtil.getStringOrEmpty(items.get(position), "startTime") + "至" + MapUtil.getStringOrEmpty(items.get(position), "endTime"));

			String phothUrl = MapUtil.getStringOrEmpty(items.get(position), "PhotoUrl");
			// holder is reassigned above, so the anonymous Glide target needs this final copy to
			// capture.
			final LeaveViewHolder finalHolder = holder;
		
			// 加载头像并裁成圆形
			Glide.with(context).load(phothUrl).asBitmap().centerCrop().placeholder(R.mipmap.head_man).error(R.mipmap.head_man).into(new BitmapImageViewTarget(holder.kidAvatar){	
		        // Instead of setting the bitmap directly, wraps it in a RoundedBitmapDrawable with
		        // setCircular(true) so the avatar draws as a circle; head_man is shown while
		        // loading and when the load fails.
		        @Override    
		        protected void setResource(Bitmap resource) {    
		            RoundedBitmapDrawable circularBitmapDrawable =    
		                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);    
		            circularBitmapDrawable.setCircular(true);    
		            finalHolder.kidAvatar.setImageDrawable(circularBitmapDrawable);    
		        }    
		    });

			// 代请假
			if ("1".equals(MapUtil.getStringOrEmpty(items.get(position), "teacherHelpLeave"))) {
				// teacherHelpLeave "1" marks leave entered by a teacher for the child: it is shown
				// as approved in green, the teacher's name goes in the parent-name view, and
				// CreateTime is labelled as the approval time.
				holder.teacherName.setVisibility(View.GONE);
				holder.teacherTime.setVisibility(View.GONE);
				holder.approveButton.setText("已审核");
				holder.approveButton.setBackgroundResource(R.drawable.bg_green_circle);
				holder.parentName.setText("审批人:" + MapUtil.getStringOrEmpty(items.get(position), "teacherName") + "(代请假)");
				String time = MapUtil.getStringOrEmpty(items.get(position), "CreateTime");
				holder.leaveTime.setText("审批时间：" + time);
			} else {
				// Leave sent by a parent: the requester name is NickName followed directly by
				// familyName, with no separator.
				holder.parentName.setText("请假人:" + MapUtil.getStringOrEmpty(items.get(position), "NickName") + MapUtil.getStringOrEmpty(items.get(position), "familyName"));
				String time = MapUtil.getStringOrEmpty(items.get(position), "CreateTime");
				holder.leaveTime.setText("请假时间:" + time);
				// isAgree "1" shows approved (green 已审核), "2" refused (red 已拒绝), and any other
				// value pending (red 待审核) with the approver lines hidden.
				String isADopt = MapUtil.getStringOrEmpty(items.get(position), "isAgree");
				if ("1".equals(isADopt) || isADopt == "1") {
					holder.approveButton.setText("已审核");
					holder.approveButton.setBackgroundResource(R.drawable.bg_green_circle);
					String teacherName = MapUtil.getStringOrEmpty(items.get(position), "teacherName");
					holder.teacherName.setVisibility(View.VISIBLE);
					holder.teacherName.setText("审批人:" + teacherName);
					// The approval time comes from the key isAgreetime, which is distinct from
					// CreateTime used for the leave time above.
					String isAgreeTime = MapUtil.getStringOrEmpty(items.get(position), "isAgreetime");
					holder.teacherTime.setVisibility(View.VISIBLE);
					holder.teacherTime.setText("审批时间:" + isAgreeTime);
				} else if ("2".equals(isADopt) || isADopt == "2") {
					holder.approveButton.setText("已拒绝");
					holder.approveButton.setBackgroundResource(R.drawable.bg_red_circle);
					String teacherName = MapUtil.getStringOrEmpty(items.get(position), "teacherName");
					holder.teacherName.setVisibility(View.VISIBLE);
					holder.teacherName.setText("审批人:" + teacherName);
					String isAgreeTime = MapUtil.getStringOrEmpty(items.get(position), "isAgreetime");
					holder.teacherTime.setVisibility(View.VISIBLE);
					holder.teacherTime.setText("审批时间:" + isAgreeTime);
				} else {
					holder.approveButton.setText("待审核");
					holder.approveButton.setBackgroundResource(R.drawable.bg_red_circle);
					holder.teacherName.setVisibility(View.GONE);
					holder.teacherTime.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

	}

}
