/*
 * Form that records one daily check for a kid, covering the period, the visit type, the condition,
 * the symptoms and remarks, and sends it with DayCheckRequest. start20 passes the class and kid
 * maps as extras, and onCreate must run initData before initEvents, which shows their names, and
 * before initView, which sets up the spinners and the send button. The date buttons step
 * currentDate between earliestDate and the day the screen opened. The chosen date is passed to the
 * class and kid pickers, and the symptom text comes back through onNewIntent. On send, the chosen
 * spinner strings are mapped to numeric codes, the form is validated and checkParams is posted; a
 * status of "0" broadcasts close actions for the two pickers and finishes.
 */
package com.zalveno.ztteacher.fragment.threenspections.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DayCheckRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加当天三检
 */
public class AddTodayCheckActivity extends CommonActivity {
    /**
     * Static, so it is shared with other code: set to today in initData, moved by the date
     * buttons, and passed to the class and kid pickers.
     */
    public static String currentDate = "";
    /**
     * Array order matters: the spinner listeners pick entries by position and onClick maps the
     * strings to codes 1, 2, or 3 for any other.
     */
    private static final String[] checkPeriods = {"晨检", "午检", "晚检"}; // 添加日检：检查时段
    /**
     * 入园观察 becomes solution 1 on send; any other choice becomes 2.
     */
    private static final String[] visitOptions = {"入园观察","离园返家"};//添加日检：入园、离园
    /**
     * Mapped on send to entrust 1, 2, or 3 for any other choice.
     */
    private static final String[] conditionOptions = {"需要观察","委托吃药","传染病预警"};//添加日检：症状、异常
	private ImageView backButton;
    private EditText remarksInput;

    private String appKey;
    private String appType;
    private String schoolId;

    private TextView dateView = null;
    private String selectedDate = "";
    private String todayDate = "";
    /**
     * Earliest date showPreviousDay will step back to.
     */
    private String earliestDate = "2000-01-01";
    /**
     * Parsed from the "yyyy-MM-dd" text for the label; parseInt drops leading zeros, so a month of
     * "03" shows as 3.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private Spinner periodSpinner;
    private ArrayAdapter<String> periodAdapter;
    private String checkPeriod;
    private int checkPeriodCode;
    private Spinner visitSpinner;
    private ArrayAdapter<String> visitAdapter;
    private String visitType;
    private Spinner conditionSpinner;
    private ArrayAdapter<String> conditionAdapter;
    private String condition;
    private String userId;
    private String extraParam;
    private String timeSpan;
    private String mobileSerialNumber;
    private String className;
    private Map classInfo;
    private Map kidInfo;
    private String kidName;
    private int kidId;
    private int classId;
    private TextView symptomView;
    private int solution;
    private int entrust;
    private TextView sendView;
    private TextView classView;
    private TextView kidView;
    /**
     * Kept between sends; each send overwrites the same keys.
     */
    Map checkParams = new HashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_check);
        // initData must come first: initEvents shows className and kidName, and both are set
        // there.
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        //获取当前时间
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        // Today's date, overwriting any value left in the shared static by another screen.
        currentDate = sdf.format(date);

        selectedDate = currentDate;
        todayDate = currentDate;
        // 年月日
        year = Integer.parseInt(currentDate.split("-")[0]);
        month = Integer.parseInt(currentDate.split("-")[1]);
        day = Integer.parseInt(currentDate.split("-")[2]);

        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        classInfo = (Map) getIntent().getSerializableExtra("data");
        kidInfo = (Map) getIntent().getSerializableExtra("kidList");
        // parseInt throws if "classId" or "kidId" is missing or not numeric, so both extras must
        // be set as start20 does.
        classId = Integer.parseInt(MapUtil.getStringOrEmpty(classInfo,"classId"));
        className = MapUtil.getStringOrEmpty(classInfo,"className");
        kidId = Integer.parseInt(MapUtil.getStringOrEmpty(kidInfo,"kidId"));
        kidName = MapUtil.getStringOrEmpty(kidInfo,"kidName");

    }

    /**
     * 启动此 Activity
     *
     * @param context
     */
    public static void start20(Context context, Map classInfo, Map kidInfo) {

		Intent intent = new Intent(context, AddTodayCheckActivity.class);
		intent.putExtra("data", (Serializable) classInfo);
		intent.putExtra("kidList", (Serializable) kidInfo);
		context.startActivity(intent);

    }

    /**
     * SymptomActivity comes back here with the names of the chosen symptoms under "hashSetList".
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When "hashSetList" is absent the symptom text stays unchanged; otherwise names are
        // joined with "、" in HashSet order, which is not defined.
        HashSet<String> symptoms = (HashSet<String>) intent.getSerializableExtra("hashSetList");
        if (symptoms != null) {
            symptomView.setText(TextUtils.join("、", symptoms));
        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
        dateView = (TextView)findViewById(R.id.tv_today);
        dateView.setText(year+"年"+month+"月"+day+"日");

        findViewById(R.id.btn_prev_day).setOnClickListener(this);
        findViewById(R.id.btn_next_day).setOnClickListener(this);
        symptomView = (TextView)findViewById(R.id.tv_symptom);
        symptomView.setOnClickListener(this);
        kidView = (TextView)findViewById(R.id.tv_choose_kid);
        kidView.setOnClickListener(this);
        classView = (TextView)findViewById(R.id.tv_choose_class);
        classView.setOnClickListener(this);
        remarksInput = (EditText)findViewById(R.id.et_Remarks);
        classView.setText(className);
        kidView.setText(kidName);
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.tv_choose_class:
                // Both pickers receive the date currently selected here.
                ActivityNavigator.openChooseClass(activity,currentDate);
                break;
            case R.id.tv_choose_kid:
                ChooseKidActivity.start(activity,classInfo,currentDate);
                break;
            case R.id.tv_symptom:
                ActivityNavigator.openSymptom(activity);
                break;
            case R.id.btn_prev_day:
                showPreviousDay(selectedDate);
                break;
            case R.id.btn_next_day:
                showNextDay(selectedDate);
                break;
            case R.id.title_bar_right_send:
                // 晨检 maps to 1 and 午检 to 2; any other string, including 晚检, maps to 3.
                if(checkPeriod.equals("晨检")){
                    checkPeriodCode=1;
                }else if(checkPeriod.equals("午检")){
                    checkPeriodCode=2;
                }else {
                    checkPeriodCode = 3;
                }
                if(visitType.equals("入园观察")){
                    solution=1;
                } else {
                    solution=2;
                }
                if(condition.equals("需要观察")){
                    entrust=1;
                }else if(condition.equals("委托吃药")){
                    entrust=2;
                }else{
                    entrust=3;
                }
                // Codes are set before submitCheck because it reads these fields into checkParams.
                submitCheck();
                break;
            default:
                break;
        }
    }

    private void showPreviousDay(String date){
        // Steps back only while the shown date is later than earliestDate by
        // DateUtil.compareDates; otherwise it shows a toast and leaves the date unchanged.
        if(DateUtil.compareDates(date,earliestDate)>0){
            currentDate = DateUtil.previousDay(date);//获取昨天的日期
            selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            dateView.setText(year+"年"+month+"月"+day+"日");
        }else{
            ToastUtils.showLong(activity, "无更早数据");
        }

    }
    private void showNextDay(String date){
        // Steps forward only while the shown date is before todayDate, so the date cannot move
        // past the day the screen opened.
        if(DateUtil.compareDates(date,todayDate)<0){
            currentDate = DateUtil.nextDay(date);//获取明天的日期
            selectedDate = currentDate;
            year = Integer.parseInt(currentDate.split("-")[0]);
            month = Integer.parseInt(currentDate.split("-")[1]);
            day = Integer.parseInt(currentDate.split("-")[2]);
            dateView.setText(year+"年"+month+"月"+day+"日");
        }else{
            ToastUtils.showLong(activity, "还未到达明天");
        }

    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("添加今日三检");
        // Found as an ImageButton and kept in an ImageView field.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendView = (TextView)findViewById(R.id.title_bar_right_send);
        sendView.setOnClickListener(this);
        periodSpinner = (Spinner) findViewById(R.id.sp_one);
        //将checkPeriods赋值给一个ArrayAdapter对象
        periodAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, checkPeriods);
        //设置spinner显示的样式
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        periodSpinner .setAdapter(periodAdapter);
        // Each listener stores the chosen string; conversion to a code waits until send.
        periodSpinner.setOnItemSelectedListener(new PeriodSpinnerListener());
        periodSpinner.setVisibility(View.VISIBLE);
        visitSpinner = (Spinner)findViewById(R.id.sp_two);
        visitAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, visitOptions);
        visitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        visitSpinner.setAdapter(visitAdapter);
        visitSpinner.setOnItemSelectedListener(new VisitSpinnerListener());
        visitSpinner.setVisibility(View.VISIBLE);
        conditionSpinner = (Spinner)findViewById(R.id.sp_three);
        conditionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, conditionOptions);
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionSpinner.setAdapter(conditionAdapter);
        conditionSpinner.setOnItemSelectedListener(new EntrustSpinnerListener());
        conditionSpinner.setVisibility(View.VISIBLE);
    }

    class PeriodSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            checkPeriod = checkPeriods[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }
    class VisitSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            visitType = visitOptions[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }
    class EntrustSpinnerListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            condition = conditionOptions[position];
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    }

    private void  submitCheck(){
        // These locals shadow the fields: the shown text only gates the send, while checkParams
        // takes the fields set from the intent extras.
        String className = classView.getText().toString();
        String kidName = kidView.getText().toString();
        String symptom = symptomView.getText().toString();
        String remarks = remarksInput.getEditableText().toString();//备注

        if(StringUtils2.isEmpty(className)){
            ToastUtils.showLong(activity,"请选择班级");
        }else if (StringUtils2.isEmpty(kidName)){
            ToastUtils.showLong(activity,"请选择孩子");
        }else if(StringUtils2.isEmpty(symptom)){
            // The symptom text must not be empty, but only the remarks go into the request as
            // exceptionDescription.
            ToastUtils.showLong(activity,"请选择症状");
        }else{

            checkParams.put("checkType",checkPeriodCode);
            checkParams.put("classId",classId);
            checkParams.put("className",this.className);
            checkParams.put("kidId",kidId);
            checkParams.put("kidName",this.kidName);
            // Sent as 1 on every submission from this form.
            checkParams.put("exceptionType",1);
            checkParams.put("exceptionDescription",remarks);
            checkParams.put("solution",solution);
            checkParams.put("entrust",entrust);

			// The request carries the user, school, token and device values read in initData.
			new RequestTask(activity,new DayCheckRequest(userId,schoolId,appType,checkParams,appKey,timeSpan,mobileSerialNumber),
					new HttpRequestThread.ResultCallback<String>() {
						@Override
						public void accept(String result) {
                            try {
                                // The status is read as a string and only "0" counts as success; a
                                // reply that is not JSON or has no status lands in the catch and
                                // shows the same failure toast.
                                JSONObject obj = new JSONObject(result);
                                String code = obj.getString("status");
                                if(code.equals("0")){
									ToastUtils.showLong(activity,"添加三检成功！");
                                    // Both picker screens are asked to close before this one
                                    // finishes; receivers must listen for exactly these action
                                    // strings.
                                    Intent intent = new Intent();
                                    //设置Action
                                    intent.setAction("close.activity.ChooseClassActivity");
                                    //发出广播
                                    activity.sendBroadcast(intent);
                                    Intent intent2 = new Intent();
                                    //设置Action
                                    intent2.setAction("close.activity.ChooseKidActivity");
                                    //发出广播
                                    activity.sendBroadcast(intent2);
                                    finish();
                                }else{
									ToastUtils.showLong(activity,"添加三检失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                ToastUtils.showLong(activity,"添加三检失败");
                            }
                        }
					}
			).start();
        }

    }
    /**
     * Shows the soft keyboard if it is hidden and hides it if it is shown; HIDE_NOT_ALWAYS leaves
     * a keyboard that was forced open in place.
     */
    private void toggleSoftKeyboard(){
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
