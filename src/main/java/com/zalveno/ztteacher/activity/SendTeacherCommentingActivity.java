/*
 * Lets a teacher write a text comment on one child and send it to the server. start packs a class
 * map and a child map into the intent. initData reads them back, along with the teacher, school
 * and device values from preferences and a platform code, token and date stamp from HashToken.
 * initView, which must run after it, fills the class and child rows from those maps. A text
 * watcher keeps the content within maxLength characters and shows the count. sendComment posts the
 * trimmed text through RequestTask and, on success, broadcasts close requests to the kid and class
 * list screens before finishing.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SendKidCommentRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 教师给孩子点评页面
 */
public class SendTeacherCommentingActivity extends CommonActivity {

    private ImageButton backButton;
    private TextView sendButton;

    private RelativeLayout classRow;
    private TextView classNameView;
    private RelativeLayout kidRow;
    private TextView kidNameView;
    private EditText contentEdit; // 内容编辑
    private TextView countView;    // 编辑字数统计
    /**
     * The character limit used by the watcher both for the counter text and for cutting off excess
     * input.
     */
    private int maxLength = 500;  // 最大字数限制
    private InputMethodManager inputMethodManager;

    /**
     * Read from the intent extras. Class data supplies ClassID and ClassName, and kid data
     * supplies kidID and kidName.
     */
    private Map classData;
    private Map kidData;

    private String teacherId;
    private String schoolId;
    private String classId;
    private String kidId;
    private String mobileSerialNumber;

    /**
     * These three values are taken once in initData, so every send made while this screen is open
     * reuses the same token and date stamp.
     */
    private String platformCode;
    private String token;
    private String dateStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_teacher_commenting);

        // initData must come first because initView reads classData and kidData.
        initData();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initData() {
        super.initData();
        // Read with empty-string defaults, and passed into the request as they are.
        teacherId = prefsUtil.getString(PreferenceKeys.userId,"");
        schoolId=prefsUtil.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber=prefsUtil.getString(PreferenceKeys.mobileSerialNumber,"");

        HashToken hashToken=new HashToken();
        platformCode=hashToken.getPlatformCode();
        token=hashToken.getToken();
        dateStamp=hashToken.getDateStamp();
        // The extra keys must match the ones written by start.
        classData=(Map)getIntent().getSerializableExtra("data");
        kidData=(Map)getIntent().getSerializableExtra("kidList");
        classId=MapUtil.getStringOrEmpty(classData, "ClassID");
        kidId= MapUtil.getStringOrEmpty(kidData, "kidID");

    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend("点评");

        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        sendButton = (TextView)findViewById(R.id.title_bar_right_send);
        // The send button gets its own listener here, which calls sendComment directly.
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        classRow = (RelativeLayout)findViewById(R.id.rl_class_name);

        // The class row is clickable only when classData holds more than one entry; this counts
        // the map's entries, not classes.
        if(classData.size()>1){
            classRow.setOnClickListener(this);
        }

        classNameView=(TextView)findViewById(R.id.tv_class_name);
        classNameView.setText(MapUtil.getStringOrEmpty(classData, "ClassName"));


        kidRow=(RelativeLayout)findViewById(R.id.rl_kid_name);
        // Tapping the child row closes only this screen.
        kidRow.setOnClickListener(this);
        kidNameView=(TextView)findViewById(R.id.tv_kid_name);
        kidNameView.setText(MapUtil.getStringOrEmpty(kidData, "kidName"));

        contentEdit=(EditText)findViewById(R.id.et_teacher_commenting_content);
        countView=(TextView)findViewById(R.id.et_teacher_commenting_content_num);
        // 点评编辑内容
        contentEdit.addTextChangedListener(commentWatcher);

        // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
        inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");

    }

    /**
     * Both maps are cast to Serializable, so passing one that is not Serializable throws
     * ClassCastException here. The keys "data" and "kidList" are the ones initData reads.
     */
    public static void start(Context context, Map classData,Map kidData) {

        Intent intent = new Intent(context, SendTeacherCommentingActivity.class);

        intent.putExtra("data", (Serializable) classData);
        intent.putExtra("kidList", (Serializable) kidData);

        context.startActivity(intent);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.rl_class_name:
                // Changing class closes the kid list screen by broadcast as well as this screen,
                // whereas the kid row closes only this one.
                Intent intent = new Intent();
                intent.setAction("close.activity.commentingKidListActivity");
                activity.sendBroadcast(intent);

                finish();
                break;
            case R.id.rl_kid_name:
                finish();
                break;
            case R.id.title_bar_right_send:
                sendComment();
                break;
            default:
                break;
        }

    }

    @Override
    public void initEvents() {
        super.initEvents();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     *点评编辑框监听
     */
    TextWatcher commentWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;
        // Set in onTextChanged and checked in afterTextChanged to decide whether input went over
        // the limit.
        private CharSequence text;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            this.text = s;

        }

        @Override
        public void afterTextChanged(Editable s) {
            // num is the number of characters left, so maxLength-num is simply s.length(). For
            // example, 120 typed characters show "120/500".
            int num = maxLength-s.length();
            countView.setText((maxLength-num) + "/"+ maxLength);
            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();

            // text is the sequence passed to onTextChanged. When it is over the limit, the
            // excess characters before the cursor are deleted through the selection end. For example,
            // typing a 501st character removes it again.
            if (this.text.length() > maxLength) {
                int excess = this.text.length() - maxLength;
                s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                // 删除时会再次回调本方法并更新selectionEnd，此处读取的是删除后的光标位置
                int tempSelection = selectionEnd;
                contentEdit.setText(s);
                contentEdit.setSelection(tempSelection);
                ToastUtils.showLong(activity, "输入字数超过最大限制数"+maxLength+"字");
            }
        }
    };

    private void sendComment() {
        try{

            // The text is trimmed, so input made only of whitespace counts as empty and gets the
            // prompt without any request being sent.
            String content=contentEdit.getText().toString().trim();

            if ("".equals(content) || (content.equals(null))) {
                ToastUtils.showLong(activity, "请编辑点评内容");
            }else {


                // The request carries the ids, token values, device serial and content. The
                // callback parses the response into a Map.
                new RequestTask(activity,
                        new SendKidCommentRequest(teacherId,schoolId, classId, kidId,platformCode,content,
                                token, dateStamp, mobileSerialNumber),
                        new HttpRequestThread.ResultCallback<String>() {
                            @Override
                            public void accept(String response) {
                                Map result = JsonUtils.fromJsonWithClassDefault(response,Map.class);
                                String status = MapUtil.getStringOrEmpty(result, "status");

                                // There are three outcomes. checkStatus success closes the
                                // screens; status "-11" opens the logged-in-elsewhere dialog;
                                // anything else shows a failure toast and keeps the text.
                                if(HttpApi.checkStatus(result)){
                                    ToastUtils.showLong(activity, "点评成功！");

                                    // Broadcasts close actions for the kid list and then the class
                                    // list screen before finishing this one.
                                    Intent intent = new Intent();
                                    intent.setAction("close.activity.commentingKidListActivity");
                                    activity.sendBroadcast(intent);

                                    Intent intent1= new Intent();
                                    intent1.setAction("close.activity.commentingClassListActivity");
                                    activity.sendBroadcast(intent1);
                                    finish();
                                }else if("-11".equals(status)){
                                    ActivityNavigator.showLoginElsewhereDialog(activity,result);
                                }else {
                                    ToastUtils.showLong(activity, "点评失败！");
                                }

                            }
                        }).start();

            }

        } catch (Exception e   ) {
            // Exceptions thrown while building or starting the request are only printed, so the
            // user sees no message and the screen stays open.
            e.printStackTrace();

        }
    }

    /**
     * Hides the keyboard only when the window's soft input mode is not SOFT_INPUT_STATE_HIDDEN and
     * some view has focus, because the window token comes from that focused view. HIDE_NOT_ALWAYS
     * is passed as the hide flag.
     */
    private void hideKeyboard() {
        // 隐藏键盘
        if (getWindow().getAttributes().softInputMode !=  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
