/*
 * Shows one family member's details. The member's user ID and photo URL come from the launching
 * intent, the signed-in user's identifiers come from preferences, and a request built from both
 * fills the text views. onCreate runs initData, initEvents and initView in that order because the
 * request needs the stored values and the views must be bound before a reply writes to them. The
 * request is sent from initView and again from onResume, so the fields are refreshed each time the
 * screen returns to the foreground. Empty values in the reply are shown as fixed fallback labels
 * instead of blank text.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ParentKidRequest;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.Map;

public class GroupDetailActivity extends CommonActivity {

    private ImageView avatarImage;
    private String photoUrl;

    private TextView nameText;
    private TextView nicknameText;
    private TextView telText;
    private TextView iccardText;
    private TextView administratorText;
    private TextView callText;

    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private String targetUserId;
    private String accountId;
    private String familyName;
    private String relationshipName;
    private String mobile;
    private String cardNo;
    private String extraA;
    private String extraB;
    private String spareA;
    private String spareB;

    /**
     * Holds the reply's data object after MapUtil.normalizeMap, replaced by each successful reply.
     */
    private Map detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        initData();
        initEvents();
        initView();

    }

    @Override
    public void initData() {
        super.initData();
        userId = prefs.get(PreferenceKeys.userId, "");
        schoolId = prefs.get(PreferenceKeys.schoolId, "");
        mobileSerialNumber = prefs.get(PreferenceKeys.mobileSerialNumber, "");
        // The platform code, token and date stamp are taken once per screen here, so the request
        // sent again from onResume carries the same date stamp as the first one.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        // Both intent extras come back null when the launching code did not put them.
        targetUserId = getIntent().getStringExtra("userID");
        // The kid ID in preferences is the value GroupMembersActivity stores from its own member
        // reply.
        accountId = prefs.get(PreferenceKeys.kidId, "");
        photoUrl = getIntent().getStringExtra("photoUrl");

    }

    @Override
    public void initEvents() {
        super.initEvents();

        nameText = ((TextView) findViewById(R.id.tv_parent_name));
        nicknameText = ((TextView) findViewById(R.id.tv_parent_nickname));
        callText = ((TextView) findViewById(R.id.tv_kid_call_parent));
        telText = ((TextView) findViewById(R.id.tv_parent_tel));
        iccardText = ((TextView) findViewById(R.id.tv_parent_iccard));
        administratorText = ((TextView) findViewById(R.id.tv_parent_administrator));
        avatarImage = ((ImageView) findViewById(R.id.iv_parent_touxiang));

        // Glide shows the head_women drawable when loading photoUrl fails.
        Glide.with(activity)
                .load(photoUrl)
                .error(R.mipmap.head_women)
                .into(avatarImage);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBar(getResources().getString(R.string.home_ParentDetails), true);
        // First request for the screen. onResume sends another each time the activity resumes, the
        // first time included.
        loadMemberDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMemberDetail();
    }

    private void loadMemberDetail() {
        new RequestTask(activity,
                new ParentKidRequest(userId, targetUserId, schoolId, appType, accountId, appKey, timeSpan, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {

                    @Override
                    public void accept(String s) {
                        // The reply is parsed into a raw Map, and HttpApi.checkStatus then decides
                        // whether its data object is used.
                        Map parentDetaliResult = JsonUtils.fromJsonWithClassDefault(s,Map.class);
                        try {
                            if (HttpApi.checkStatus(parentDetaliResult)) {

                                // Each string below comes from MapUtil.getStringOrEmpty, and the
                                // checks further down compare against the empty string to choose
                                // fallback text.
                                detail = MapUtil.normalizeMap((Map)parentDetaliResult.get("data"));
                                String famliyCall = MapUtil.getStringOrEmpty(detail,"famliyCall");
                                familyName = MapUtil.getStringOrEmpty(detail,"familyName");
                                MapUtil.getStringOrEmpty(detail,"relationshipID");
                                String isMainContact = MapUtil.getStringOrEmpty(detail,"isMainContact");
                                mobile = MapUtil.getStringOrEmpty(detail,"mobile");
                                cardNo = MapUtil.getStringOrEmpty(detail,"cardNo");
                                relationshipName = MapUtil.getStringOrEmpty(detail,"relationshipName");
                                MapUtil.getStringOrEmpty(detail,"firstLoginTime");

                                nameText.setText(familyName);
                                callText.setText(famliyCall);
                                telText.setText(mobile);

                                // An empty relationship name shows 未填写 and an empty card number
                                // shows 未绑定, so neither view is left blank.
                                if ("".equals(relationshipName)) {
                                    nicknameText.setText("未填写");
                                } else {
                                    nicknameText.setText(relationshipName);
                                }
                                if("".equals(cardNo)){
                                    iccardText.setText("未绑定");
                                }else {
                                    iccardText.setText(cardNo);
                                }

                                // isMainContact picks the role label. "1" gives 主要联系人 and "2"
                                // gives 管理员. Any other value, the empty string included, gives
                                // 非主要联系人. For example, "2" sets the view to 管理员.
                                if ("1".equals(isMainContact)) {
                                    administratorText.setText("主要联系人");
                                } else if("2".equals(isMainContact)){
                                    administratorText.setText("管理员");
                                }else {
                                    administratorText.setText("非主要联系人");
                                }

                            } else {
                                // Only a reply rejected by checkStatus reaches this toast, and the
                                // views keep whatever text they already had.
                                ToastUtils.showLong(activity, "获取我的资料失败");
                            }
                        } catch (Exception e) {

                            // An exception thrown partway through the update is only printed, and
                            // views already set before it keep their new text.
                            e.printStackTrace();
                        }
                    }
                }
        ).start();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        }

    }
}
