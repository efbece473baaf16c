/*
 * Collects the text of a comment or reply on a post and sends it to the server. onCreate takes the
 * post, sender and receiver ids, app key and timestamp from the launching intent and the device
 * serial number from preferences, and initViews picks the hint from the reply flag. Send trims the
 * text, rejects an empty one with a toast, and otherwise starts a MessageSendRequest and closes;
 * on a success status the callback broadcasts the returned comment list to the screen named by the
 * from extra. Tapping ll_finish closes without sending.
 */
package com.zalveno.ztteacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.statusbar.StatusBarColorHelper;
import com.zalveno.ztteacher.statusbar.StatusBarHelper;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MessageSendRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Extends Activity rather than CommonActivity, so it colors the status bar and builds its own
 * PreferenceHelper in onCreate.
 */
public class CommentActivity extends Activity implements View.OnClickListener {

    /**
     * 评论内容，提交按钮，键盘隐藏区域
     */
    private EditText contentEdit;
    private Button sendButton;
    private LinearLayout finishLayout;
    /**
     * 用户id,学校id,app类型，内容id,内容类型,appKey,时间戳
     */
    private String userId, schoolId, appType, contentId, contentType,appKey, timeSpan;
    /**
     * 评论接收人ID、类型及KidID
     */
    private String receiverID, receiverType, receiverKidID;
    /**
     * 评论来源页面（班级圈、成长档案、与我相关）
     */
    private String fromPage;
    /**
     *判断是回复别人还是评论别人
     */
    private String isReply;
    /**
     * 接收人名字
     */
    private String receiverName;
    /**
     * 设备序列号
     */
    private String mobileSerialNumber;

    protected Context context;
    protected PreferenceHelper prefs;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarColorHelper.setColor(this,R.color.line_hui_bg);
        context = this;
        setContentView(R.layout.key_board);
        StatusBarHelper.setTransparent(this);
        // prefs must exist before mobileSerialNumber is read from it below.
        prefs = new PreferenceHelper(context);

        // 获取点赞和评论参数
        userId = getIntent().getStringExtra("userid");
        schoolId = getIntent().getStringExtra("schoolid");
        appType = getIntent().getStringExtra("appType");
        contentId = getIntent().getStringExtra("contentid");
        contentType = getIntent().getStringExtra("contenttype");
        receiverID = getIntent().getStringExtra("receiverID");
        receiverType = getIntent().getStringExtra("receiverType");
        receiverKidID = getIntent().getStringExtra("receiverKidID");
        appKey = getIntent().getStringExtra("appKey");
        timeSpan = getIntent().getStringExtra("timeSpan");
        fromPage = getIntent().getStringExtra("from");
        // Expected as "yesHuifu" for a reply or "noHuifu" for a fresh comment; any other value, or
        // none, keeps the layout's own hint.
        isReply = getIntent().getStringExtra("isHuifu");
        receiverName = getIntent().getStringExtra("Name");

        mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber,"");

        initViews();
    }

    private void initViews() {

        contentEdit = (EditText) findViewById(R.id.comment_content);
        // With receiverName "X" the hint reads "回复X:" for a reply; a missing Name extra is
        // concatenated as "null".
        if("yesHuifu".equals(isReply)){
            contentEdit.setHintTextColor(getResources().getColor(R.color.time_text));
            contentEdit.setHint("回复"+receiverName+":");
            contentEdit.requestFocus();
        }
        if("noHuifu".equals(isReply)){
            contentEdit.setHintTextColor(getResources().getColor(R.color.time_text));
            contentEdit.setHint("评论"+receiverName);
            contentEdit.requestFocus();
        }
        sendButton = (Button) findViewById(R.id.comment_send);
        finishLayout = (LinearLayout) findViewById(R.id.ll_finish);
        bindListeners();
    }

    public void bindListeners() {
        sendButton.setOnClickListener(this);
        finishLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_send:
                // Trimming means text made only of spaces reaches the check as an empty string.
                String content = contentEdit.getEditableText().toString().trim();
                if(StringUtils2.isEmpty(content)) {
                    ToastUtils.showLong(context, "请输入评论!");
                } else {
                    submitComment(content);
                    // The screen closes without waiting for the reply; the callback still runs
                    // later with this activity as its context and calls finish on it again.
                    finish();
                }
                break;
            case R.id.ll_finish:
                finish();
                break;
        }
    }

    /**
     * 评论上传服务器
     * @param content 评论内容
     */
    private void submitComment(String content) {
        // Every request field comes from the launching intent, except the content typed here and
        // the device serial number from preferences.
        new RequestTask(context, new MessageSendRequest(userId,schoolId,appType,contentId,contentType,
                content,receiverID,receiverType,receiverKidID,appKey,timeSpan,mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>(){

                    @Override
                    public void accept(String response) {

                        Map<String, Object> result = JsonUtils
                                .fromJsonWithClassDefault(response, Map.class);
                        // Read before the try so the failure branch can compare it with "-11".
                        final String status = MapUtil.getStringOrEmpty(result, "status");
                        try {
                            if (HttpApi.checkStatus(result)) {
                                ArrayList< Map<String, Object> > mapList = new ArrayList< Map<String, Object> >();
                                // The commentList array is passed on as it is; the empty list
                                // created on the line above is discarded.
                                mapList = (ArrayList< Map<String, Object> >)result.get("commentList");
                                ToastUtils.showLong(context, "评论成功");
                                // Each branch sends the same two extras, the post id and the
                                // returned comment list, under its own action; a from value
                                // outside these three sends nothing. A missing from extra makes
                                // equals throw, which the catch below prints after the success
                                // toast has shown.
                                if(fromPage.equals("classCricle")){
                                    Intent intentSuss = new Intent();
                                    intentSuss.putExtra("contentid", contentId);
                                    intentSuss.putExtra("mapList",(Serializable)mapList);
                                    intentSuss.setAction("comment.class.fragment");
                                    context.sendBroadcast(intentSuss);
                                }else if(fromPage.equals("growth")){
                                    Intent intentSuss = new Intent();
                                    intentSuss.putExtra("contentid", contentId);
                                    intentSuss.putExtra("mapList",(Serializable)mapList);
                                    intentSuss.setAction("comment.growth.fragment");
                                    context.sendBroadcast(intentSuss);

                                }else if(fromPage.equals("releatedToMe")){
                                    Intent intentSuss = new Intent();
                                    intentSuss.putExtra("contentid", contentId);
                                    intentSuss.putExtra("mapList",(Serializable)mapList);
                                    intentSuss.setAction("comment.releated.activity");
                                    context.sendBroadcast(intentSuss);
                                }
                                finish();
                            }else {
                                // Status "-11" opens the logged-in-elsewhere dialog with the whole
                                // result; every other failure only shows a toast.
                                if ("-11".equals(status)) {
                                    ActivityNavigator.showLoginElsewhereDialog(context, result);
                                } else {
                                    ToastUtils.showLong(context, "评论失败");
                                }
                            }
                        } catch (Exception e) {
                            // Failures while handling the reply, such as a commentList that is not
                            // a list, are printed and otherwise ignored.
                            e.printStackTrace();
                        }

                    }

                }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking; each onResume call is paired with the onPause call
        // below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
