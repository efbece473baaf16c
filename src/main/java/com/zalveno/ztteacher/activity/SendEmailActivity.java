/*
 * Composes one message to the principal's mailbox, with an option to send it anonymously. initData
 * reads the user, school and device values from preferences and takes one platform code, token and
 * date stamp from a new HashToken. These values are fixed for the life of the screen and are all
 * passed with the text to AnonymousPostRequest. A text watcher keeps a running character count and
 * trims input beyond the limit. The server reply either closes the screen, shows the
 * logged-in-elsewhere dialog, or shows a failure toast.
 */
package com.zalveno.ztteacher.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AnonymousPostRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

/**
 * 校长信箱分发邮件
 */

public class SendEmailActivity extends CommonActivity {
    private ImageView backButton;
    private TextView sendButton;
    private EditText contentEdit;
    private LinearLayout anonymousLayout;
    private ImageView anonymousIcon;
    private String userId, schoolId, platformCode, token, dateStamp, mobileSerialNumber;
    /**
     * 0 for a named message and 1 for an anonymous one; the ll_anonymous row toggles it and it is
     * sent as is.
     */
    private Integer anonymousFlag = 0;
    /**
     * Upper bound on the text length. The counter label still writes the limit as the literal
     * 2000, so the two must change together.
     */
    private int maxLength = 2000;

    private TextView contentNumText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_email);
        // initData runs before initView here, so the credentials already exist by the time the
        // send button becomes clickable.
        initData();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId = prefsUtil.getString(PreferenceKeys.userId, "");
        schoolId = prefsUtil.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefsUtil.getString(PreferenceKeys.mobileSerialNumber, "");
        // The token is taken once per screen; a long-open screen sends the token and date stamp it
        // got at creation.
        HashToken hashToken = new HashToken();
        platformCode = hashToken.getPlatformCode();
        token = hashToken.getToken();
        dateStamp = hashToken.getDateStamp();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackAndSend(getResources().getString(R.string.home_DirectorLetter));
        // backButton is declared as an ImageView, which an ImageButton is, so the cast and the
        // assignment both hold.
        backButton = (ImageButton) findViewById(R.id.title_bar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sendButton = (TextView) findViewById(R.id.title_bar_right_send);
        sendButton.setText(getResources().getString(R.string.home_send));
        sendButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.tv_mail_content);
        anonymousLayout = (LinearLayout) findViewById(R.id.ll_anonymous);
        anonymousLayout.setOnClickListener(this);
        anonymousIcon = (ImageView) findViewById(R.id.iv_anonymous);

        contentNumText = (TextView) findViewById(R.id.tv_content_num);
        contentEdit.addTextChangedListener(contentWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_anonymous:
                // Each tap flips the flag between 0 and 1 and swaps the radio icon to match.
                if (anonymousFlag == 0) {
                    anonymousFlag = 1;
                    anonymousIcon.setImageResource(R.mipmap.redio_pre);
                } else {
                    anonymousFlag = 0;
                    anonymousIcon.setImageResource(R.mipmap.redio);
                }
                break;
            case R.id.title_bar_right_send:
                String localStr = contentEdit.getEditableText().toString().trim();
                // Sending is blocked only when the trimmed text is empty and the shared
                // BitmapUtil.bitmapList also holds no images.
                if ((localStr.equals("") || localStr.equals(null)) && BitmapUtil.bitmapList.size() == 0) {
                    ToastUtils.showLong(activity, "邮件内容不能为空哦");
                } else {
                    sendMail(localStr);
                }
                break;
        }
    }

    //发送邮件
    private void sendMail(String localStr) {
        AnonymousPostRequest request = new AnonymousPostRequest(userId, schoolId, platformCode, localStr,
                anonymousFlag, token, dateStamp, mobileSerialNumber);
        RequestTask task = new RequestTask(this, request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String result) {
                // The reply is parsed into a Map. HttpApi.checkStatus decides success; otherwise
                // status "-11" means the session is active elsewhere.
                Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);

                String status = MapUtil.getString(map, "status");

                if (HttpApi.checkStatus(map)) {
                    ToastUtils.showLong(activity, "发送成功！");
                    // On success the screen closes, so the typed text is discarded.
                    finish();
                } else if ("-11".equals(status)) {
                    ActivityNavigator.showLoginElsewhereDialog(activity, map);
                } else {
                    ToastUtils.showLong(activity, "发送失败！");
                }
            }
        });
        task.start();
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //统计字数并限制最大长度
    TextWatcher contentWatcher = new TextWatcher() {
        // Set in onTextChanged to the current text, so afterTextChanged knows the length after the
        // edit.
        private CharSequence previousText;
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            previousText = s;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // number is the room left, so 2000 - number equals the current length. For example,
            // 150 characters give 1850 left and the label "150/2000".
            int number = maxLength - editable.length();
            contentNumText.setText(2000-number + "/2000");

            selectionStart = contentEdit.getSelectionStart();
            selectionEnd = contentEdit.getSelectionEnd();
            // Over the limit, this removes the excess characters before the cursor. The delete runs
            // this watcher again, which moves selectionEnd to where they began; the cursor goes there.
            if (previousText.length() > maxLength) {
                int excess = previousText.length() - maxLength;
                editable.delete(Math.max(0, selectionEnd - excess), selectionEnd);
                int tempSelection = selectionEnd;
                contentEdit.setText(editable);
                contentEdit.setSelection(tempSelection);

                ToastUtils.showLong(activity, "输入字数超过最大限制数"+maxLength+"字");

            }

        }
    };
}
