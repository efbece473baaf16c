/*
 * Shows one child's photo and name and sends a single mood entry for that child. The child's map
 * arrives through the "data" extra, which start11 fills. initData also reads the user, school,
 * device and token values, and initView fills the header from the map's PhotoUrl and Name. Tapping
 * either mood panel calls submitMood with 1 or 0. That posts a SubmitMoodLogRequest and closes the
 * screen once the server reports success or an ordinary failure.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SubmitMoodLogRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.CircleImageView;

import java.io.Serializable;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class MoringDetailActivity extends CommonActivity {


    private ImageView backButton;

    private String userId;
    private String schoolId;
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;

    private CircleImageView photoView;
    private TextView nameText;
    private LinearLayout happyButton;
    private LinearLayout sadButton;

    private String kidUserId;
    private Map kidInfo;
    private int mood;
    /**
     * The shared ImageLoader instance is taken in the constructor, so it is ready before onCreate
     * builds the options.
     */
    protected ImageLoader imageLoader11;
    private DisplayImageOptions displayOptions;

    public MoringDetailActivity() {
        imageLoader11 = ImageLoader.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moring_detail);
        // Loading, empty-URI and failed images all show the head_man placeholder. Results are
        // cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of 4. A radius
        // of 0 means the displayer itself rounds no corners.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        initData();
        initView();
    }
    /**
     * Starts this screen for one child's map under the "data" key read by initData. The map must
     * also be Serializable, or the cast throws ClassCastException.
     */
    public static void start11(Context context, Map od) {
        Intent intent = new Intent(context, MoringDetailActivity.class);
        intent.putExtra("data",(Serializable) od);
        context.startActivity(intent);
    }
    @Override
    public void initData() {
        super.initData();
        userId = preferences.getString(PreferenceKeys.userId,"");
        schoolId = preferences.getString(PreferenceKeys.schoolId,"");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber,"");
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        kidInfo= (Map) getIntent().getSerializableExtra("data");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_BabyMood));
        backButton = ((ImageButton)findViewById(R.id.title_bar_back));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        photoView = ((CircleImageView) findViewById(R.id.iv_kid_photo));
        nameText = ((TextView) findViewById(R.id.tv_kid_name));
        String photo = MapUtil.getStringOrEmpty(kidInfo, "PhotoUrl");
        // Prefixing with an empty string passes text to the loader. ImageLoader must already have
        // been set up with init before displayImage is called.
        imageLoader11.displayImage("" + photo, photoView, displayOptions);
        nameText.setText(MapUtil.getStringOrEmpty(kidInfo, "Name"));
        happyButton = ((LinearLayout) findViewById(R.id.ll_kid_xiao));
        happyButton.setOnClickListener(this);
        sadButton = ((LinearLayout) findViewById(R.id.ll_kid_ku));
        sadButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // ll_kid_xiao sends mood 1 and ll_kid_ku sends mood 0.
            case R.id.ll_kid_xiao:
                mood =1;
                submitMood(mood);
                break;
            case R.id.ll_kid_ku:
                mood=0;
                submitMood(mood);
                break;
        }
    }
    private void submitMood(int mood){
        // The child's UserID is read from the map at submit time and sent along with the teacher's
        // userId.
        kidUserId = MapUtil.getStringOrEmpty(kidInfo, "UserID");
        SubmitMoodLogRequest request = new SubmitMoodLogRequest(userId,kidUserId,schoolId, appType,mood,appKey, timeSpan,mobileSerialNumber);
        new RequestTask(activity, request, new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                Map<String, Object> data = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                String status = MapUtil.getStringOrEmpty(data, "status");
                try {
                    // Success and ordinary failure both show a toast with the child's name and
                    // close the screen. Status -11 only opens the logged-in-elsewhere dialog and
                    // keeps the screen open.
                    if(HttpApi.checkStatus(data)) {
                        ToastUtils.showLong(activity,MapUtil.getStringOrEmpty(kidInfo,"Name")+"宝宝提交成功");
                       finish();
                    }else if("-11".equals(status)){
                        ActivityNavigator.showLoginElsewhereDialog(activity,data);
                    }else{
                        ToastUtils.showLong(activity,MapUtil.getStringOrEmpty(kidInfo,"Name")+"宝宝提交失败");
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }
}
