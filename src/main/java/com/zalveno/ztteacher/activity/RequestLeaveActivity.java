/*
 * Lets the user file a leave application. The user picks a leave type from a spinner and a start
 * and end time from two pickers, and types a reason. The submit button sends these, with the
 * signing values from HashToken and today's date, through SubmitLeaveApplyRequest. The reply's
 * status and msg choose between success (the screen closes), a time-conflict notice and a general
 * failure. A reply that cannot be read shows a message pointing to the leave records. The title
 * bar's right button opens RequestLeaveDetailActivity.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread.ResultCallback;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SubmitLeaveApplyRequest;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestLeaveActivity extends CommonActivity {

    /**
     * Display order of the spinner entries; the chosen position plus 1 is what the request sends
     * as the leave type.
     */
    private static final String[] leaveTypes = {"事假","病假","工伤假","婚假","丧家","产假","年休假","公假","探亲假"};

    //控件
    private ImageView backButton;
    private ImageButton recordButton;
    private Spinner leaveTypeSpinner;
    private ArrayAdapter<String> leaveTypeAdapter;
    private Button submitButton;

    //实体字段
    private int leaveTypeIndex; //请假类别

    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    private String beginDate; //开始时间
    private String endDate; //结束时间
    private String reasonText; //请假事由

    private EditText beginDateEdit = null;
    private EditText endDateEdit = null;
    private EditText reasonEdit = null;

    /**
     * Both values come from one timestamp taken in initData; nowDate, as "yyyy-MM-dd", is sent as
     * the application date.
     */
    private String nowDateTime = ""; //当前日期时间
    private String nowDate = ""; //当前日期
    /**
     * Upper limit on the reason's String.length, the same 100 named in the error toast.
     */
    private int maxReasonLength = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_leave);
        // Only initData and initView are called; initEvents here adds nothing beyond the
        // superclass.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date = new Date(System.currentTimeMillis());
        nowDateTime = dateFormat.format(date);

        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        nowDate = dateFormat2.format(date);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackRight(getResources().getString(R.string.home_LeaveManagement));
        // 返回按钮
        backButton = (ImageView) findViewById(R.id.title_bar_back);
        // Back has its own listener, so onClick below only has to handle the submit button.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        recordButton = (ImageButton) findViewById(R.id.title_bar_right);
        recordButton.setImageDrawable(getResources().getDrawable(R.mipmap.btn_chakanjilu));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity,RequestLeaveDetailActivity.class);
                startActivity(intent);
            }
        });

        // 请假类型下拉框
        leaveTypeSpinner = (Spinner) findViewById(R.id.sp_leave_type);
        // The array is bound by position, so reordering leaveTypes changes which number each label
        // sends.
        leaveTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, leaveTypes);
        leaveTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        leaveTypeSpinner.setAdapter(leaveTypeAdapter);
        leaveTypeSpinner.setOnItemSelectedListener(new LeaveTypeSelectListener());
        leaveTypeSpinner.setVisibility(View.VISIBLE);

        beginDateEdit = (EditText) findViewById(R.id.time_began);
        // Tapping a date field opens a picker instead of taking typed text; the picked time fills
        // the field.
        beginDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickStartDate();
            }
        });
        //时间选择器
        endDateEdit = (EditText) findViewById(R.id.time_end);
        endDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickEndDate();
            }
        });

        reasonEdit = (EditText) findViewById(R.id.ed_leave_reason);

        submitButton = (Button)findViewById(R.id.send_leave);
        submitButton.setOnClickListener(this);
    }

    /**
     * Opens a picker set to now. The six type flags show year, month, day, hour and minute and
     * hide seconds. A confirmed pick writes formatDate's text into the start field.
     */
    public void pickStartDate() {
        TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String selectDate = formatDate(date);//格式化
                beginDateEdit.setText(selectDate);

            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(20)
                .setTitleSize(20)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(0xFF000000)
                .setTitleColor(0xFF000000)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .isCenterLabel(false)
                .build();

        pvTime.setDate(Calendar.getInstance());
        pvTime.show();
    }

    /**
     * Same as pickStartDate but fills the end field, with smaller text and a title.
     */
    public void pickEndDate() {
        TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                String selectDate = formatDate(date);//格式化
                endDateEdit.setText(selectDate);
            }
        }).setType(new boolean[]{true, true, true, true, true, false})
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentSize(16)
                .setTitleSize(16)
                .setTitleText("选择时间")
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setTextColorCenter(0xFF000000)
                .setTitleColor(0xFF000000)
                .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
                .isCenterLabel(false)
                .build();

        pvTime.setDate(Calendar.getInstance());
        pvTime.show();
    }

    /**
     * Returns "yyyy-MM-dd HH:mm", the text placed in both date fields and sent as the leave
     * period.
     */
    public String formatDate(Date date){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.send_leave:
                beginDate = beginDateEdit.getEditableText().toString();
                endDate = endDateEdit.getEditableText().toString();
                reasonText = reasonEdit.getEditableText().toString();
                // Checks run in order: a reason over 100 characters, then an empty start, then an
                // empty end. An empty reason passes.
                if (reasonText.length()>maxReasonLength){
                    ToastUtils.showLong(activity,"请假事由字数超过100字符!");
                }else if (StringUtils2.isEmpty(beginDate)){
                    ToastUtils.showLong(activity,"请选择请假开始日期");
                }else if (StringUtils2.isEmpty(endDate)){
                    ToastUtils.showLong(activity,"请选择请假结束日期");
                }else {
                    // The request is given the application context, while the toasts and finish
                    // use this activity.
                    new RequestTask(getApplicationContext(), new SubmitLeaveApplyRequest(userId,schoolId,appType,nowDate,
                            leaveTypeIndex,reasonText,beginDate,endDate,appKey,timeSpan,mobileSerialNumber),new ResultCallback<String>() {
                        @Override
                        public void accept(String result) {
                            try {
                                JSONObject object = new JSONObject(result);
                                // getString throws JSONException when status or msg is missing, so
                                // a reply without msg lands in the catch even if its status is
                                // "0".
                                String status = object.getString("status");
                                String msg = object.getString("msg");
                                if (status.equals("0")){
                                    ToastUtils.showLong(activity,"请假提交成功！");
                                    finish();
                                }else if ("LEAVE_EXISTS".equals(msg)){
                                    ToastUtils.showLong(activity,"请假时间冲突，请勿重复提交");
                                }else {
                                    ToastUtils.showLong(activity,"请假提交失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // The application may have been stored even though its reply
                                // cannot be read, so the user is pointed to the records rather
                                // than told it failed.
                                ToastUtils.showLong(activity,"请假提交结果未知，请查看请假记录");
                            }
                        }
                    }).start();
                }

                break;
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    class LeaveTypeSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
            // Spinner positions start at 0 and leave types at 1: the third entry, position 2,
            // gives 3.
            leaveTypeIndex = arg2 + 1;
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    //销毁
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
