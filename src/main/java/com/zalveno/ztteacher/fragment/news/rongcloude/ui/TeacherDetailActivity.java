/*
 * Shows a staff member's profile fetched from the server and offers call and SMS actions. For the
 * signed-in user's own record it also shows a button that opens the profile edit page. initData
 * reads the signed-in user's values from preferences and the viewed teacher's userID and photoUrl
 * from the intent, and builds the rounded avatar options; initEvents binds the views and sets up
 * the photo banner; initView then starts loadTeacherDetail. The request callback URL-decodes the
 * text fields, fills the views, feeds the banner and the nine-image grid, and stores mobile and
 * allPhotos for the click handlers to read later.
 */
package com.zalveno.ztteacher.fragment.news.rongcloude.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.youth.banner.Banner;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.CommonActivity;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.fragment.news.nineimage.MultiNineView;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.TeacherInfoRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bumptech.glide.Glide;

/**
 * 教职员工 详情页面
 * 教师本人:进本人基本资料修改页面
 *
 */
public class TeacherDetailActivity extends CommonActivity  {
    /**
     * Request code passed to EasyPermissions when asking for CALL_PHONE.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;
    private ImageButton backButton;// 返回
    private TextView nameView;// 名字
    private TextView mobileView;// 手机号码
    private TextView graduateSchoolView;// 毕业学校
    private TextView rightSendButton;
    private TextView profileView;// 自我简介
    private TextView honorView;// 成就荣誉
    private ImageView callButton;// 打电话
    private ImageView msgButton;// 发短信
    private List<Map> homePhotos=new ArrayList<>();
    /**
     * Banner sources: mImageUrls holds the home-page photo URLs, and mImageIds holds the bundled
     * fallback images used when there are none.
     */
    private List<String > mImageUrls=new ArrayList<>();
    private List<Integer> mImageIds=new ArrayList<>();
    /**
     * Album photos and their URLs; the URLs are shown in photoGrid.
     */
    private List<Map> albumPhotos=new ArrayList<>();
    private List<String> albumImageUrls=new ArrayList<>();

    /**
     * Universal Image Loader instance, used here only for the avatar; the banner uses Glide
     * through BannerImageLoader.
     */
    protected ImageLoader imageLoader28 = ImageLoader.getInstance();
    private Map teacherInfo;
    private MultiNineView photoGrid;
    // 首次进入页面，数据操作
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    /**
     * Signed-in username; it is compared with the loaded teacher's mobile to decide whether the
     * edit button shows.
     */
    private String savedMobile;
    private String teacherUserId;
    /**
     * Stays null until the detail reply sets it; the call and SMS handlers do nothing while it is
     * null.
     */
    private String mobile;
    private String name;
    private String serverFileUrl;
    private String headUrl;// 头像
    /**
     * Filled with the home-page photos followed by the album photos, in reply order, and handed to
     * the edit page.
     */
    private ArrayList<Map> allPhotos = new ArrayList<>(); // 所有需要展示的照片
    private DisplayImageOptions displayOptions;//头像加载器
    private Banner banner;
    private ImageView headImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_detail);
        initData();
        initEvents();
        initView();
    }

    @Override
    public void initData() {
        super.initData();
        userId=preferences.getString(PreferenceKeys.userId, "");
        schoolId=preferences.getString(PreferenceKeys.schoolId, "");
        savedMobile = preferences.getString(PreferenceKeys.username, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The teacher to show and the avatar URL come from the launching intent; a missing extra
        // leaves the field null.
        teacherUserId = getIntent().getStringExtra("userID");
        headUrl = getIntent().getStringExtra("photoUrl");

        // Avatar options: head_man is shown while loading, for an empty URI and on failure; images
        // are cached in memory and on disk, decoded as RGB_565 and drawn with rounded corners of
        // radius 90.
        displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(90))
                .build();
    }

    @Override
    public void initEvents() {
        super.initEvents();
        backButton = (ImageButton)findViewById(R.id.title_bar_back);
        graduateSchoolView=(TextView)findViewById(R.id.tv_graduate_school);
        profileView=(TextView)findViewById(R.id.tv_Profile);
        honorView=(TextView)findViewById(R.id.tv_Honor);
        headImage=(ImageView)findViewById(R.id.iv_head);
        nameView=(TextView)findViewById(R.id.tv_name);
        mobileView=(TextView)findViewById(R.id.tv_mobile);
        callButton=(ImageView)findViewById(R.id.iv_call);
        msgButton=(ImageView)findViewById(R.id.iv_msg);
        photoGrid=(MultiNineView)findViewById(R.id.multi_view);
        rightSendButton=(TextView)findViewById(R.id.title_bar_right_send);

        backButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        msgButton.setOnClickListener(this);
        rightSendButton.setOnClickListener(this);
        banner=(Banner)findViewById(R.id.banner);
        // The banner style, indicator gravity and 3000 ms slide delay are set here, and start() is
        // called later in the detail callback once images are known.
        banner.setBannerStyle(1);
        // 设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        banner.setBannerAnimation(com.youth.banner.Transformer.Default);
        banner.isAutoPlay(true);
        banner.setDelayTime(3000);
        banner.setIndicatorGravity(6);
        banner.setOnBannerListener(new com.youth.banner.listener.OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
            }
        });
        // The avatar is shown from the intent's photoUrl at once, before the detail request
        // returns; the photoUrl in the reply is not used for it.
        imageLoader28.displayImage(headUrl, headImage, displayOptions);
    }

    @Override
    public void initView() {
        super.initView();
        // Runs last, after initEvents has bound every view the callback writes to.
        loadTeacherDetail();// 加载教师信息
    }

    /**
     * 加载老师详情
     */
    private void loadTeacherDetail(){
        // Fetches the profile of teacherUserId using the signed-in user's identity values; the
        // JSON reply is parsed into a Map before the status check.
        new RequestTask(activity, new TeacherInfoRequest(userId,schoolId,appType,teacherUserId,appKey,timeSpan,mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String t) {
                Map  map = JsonUtils.fromJsonWithClassDefault(t,Map.class);
                try {
                    if (HttpApi.checkStatus(map)){

                        teacherInfo = MapUtil.normalizeMap((Map)map.get("teacherInfo"));

                        // The regex turns each % not followed by two hex digits into %25 so that
                        // URLDecoder accepts it: "50%" becomes "50%25" and decodes back to "50%",
                        // while "a%20b" is left alone and decodes to "a b".
                        String userProfile=URLDecoder.decode(MapUtil.getStringOrEmpty(teacherInfo, "userProfile" ).replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");//个人简介userProfile
                        String userHonor = URLDecoder.decode(MapUtil.getStringOrEmpty(teacherInfo,"userHonor").replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");//成就荣誉userHonor
                        String graduateSchool =URLDecoder.decode(MapUtil.getStringOrEmpty(teacherInfo,"graduateSchool").replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");//毕业院校graduateSchool

                        MapUtil.getStringOrEmpty(teacherInfo,"photoUrl");//个人头像photoUrl

                        name = MapUtil.getStringOrEmpty(teacherInfo,"name");
                        mobile= MapUtil.getStringOrEmpty(teacherInfo, "mobile");
                        graduateSchoolView.setText(graduateSchool);
                        honorView.setText(userHonor);
                        profileView.setText(userProfile);
                        nameView.setText(name);
                        mobileView.setText(mobile);

                        // The edit button is shown only when the signed-in username equals the
                        // teacher's mobile, meaning the user is viewing their own profile.
                        if (savedMobile.equals(mobile)){
                            rightSendButton.setVisibility(View.VISIBLE);
                        }
                        //个人照片
                        homePhotos=MapUtil.normalizeList((List<Map> )teacherInfo.get("homePagePhotos"));
                        // allPhotos is appended to here and again at the album step, and is never
                        // cleared, so it collects the home photos followed by the album photos.
                        allPhotos.addAll(homePhotos);//合并所有照片

                        mImageUrls.clear();
                        mImageIds.clear();
                        // With home photos, the banner shows their pictureUrl values; with none,
                        // it shows two bundled images, so an empty homePagePhotos gives
                        // [kid_head_pic2, kid_head_pic3].
                        if (homePhotos.size()>0){
                            for (int i=0;i<homePhotos.size();i++){
                                String pictureUrl= MapUtil.getStringOrEmpty(homePhotos.get(i),"pictureUrl");
                                mImageUrls.add(pictureUrl);
                            }
                            //设置图片集合
                            banner.setImages(mImageUrls);
                            banner.start();
                        }else {
                            mImageIds.add(R.mipmap.kid_head_pic2);
                            mImageIds.add(R.mipmap.kid_head_pic3);
                            banner.setImages(mImageIds);
                            banner.start();
                        }

                        albumPhotos = MapUtil.normalizeList((List<Map> )  teacherInfo.get("albumPhotos"));

                        allPhotos.addAll(albumPhotos);//合并所有照片

                        albumImageUrls.clear();

                        if (albumPhotos.size()>0){
                            for (int j=0;j<albumPhotos.size();j++){
                                String pictureUrl= MapUtil.getStringOrEmpty(albumPhotos.get(j),"pictureUrl");
                                albumImageUrls.add(pictureUrl);
                            }
                        }
                        // The grid receives the URL list even when it is empty.
                        photoGrid.setImages(albumImageUrls);
                    }else {
                        ToastUtils.showLong(activity,"获取教师资料失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(activity,"获取教师资料失败");
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_bar_back:
                finish();
                break;
            case R.id.title_bar_right_send:
                // Passes the URL-decoded text shown on screen.
                String userProfile = profileView.getText().toString();
                String userHonor = honorView.getText().toString();
                String graduateSchool =graduateSchoolView.getText().toString();
                // allPhotos carries both photo groups, so the edit page receives them together.
                ActivityNavigator.openModifyPersonalPage(activity
                        ,graduateSchool,userProfile,userHonor,allPhotos);
                break;
            case R.id.iv_call:
                // Ignored until the detail reply has set mobile.
                if (mobile == null) break;
                // The number is shown in a confirm dialog, and the call intent is built only when
                // the user confirms.
                ConfirmDialog confirmDialog=new ConfirmDialog(activity);
                confirmDialog.setMessage(mobile);
                confirmDialog.dialog.show();
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        Intent intent= new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:"+mobile));
                        // ACTION_CALL needs CALL_PHONE; without it the call is not placed here and
                        // the permission is requested with CALL_PHONE_REQUEST_CODE.
                        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
                            activity.startActivity(intent);
                        } else {
                            EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
                                    CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                        }
                    }
                });
                break;
            case R.id.iv_msg:
                if (mobile == null) break;
                // An smsto: URI opens a messaging app addressed to the number, so no permission
                // check is needed.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
                activity.startActivity(intent);
                break;
        }
    }
    /**
     * Loader the banner calls for each item; path is whatever was passed to setImages, either a
     * String URL or an Integer resource ID, and Glide's load accepts both.
     */
    public class BannerImageLoader extends com.youth.banner.loader.ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            Glide.with(context)
                    .load(path)
                    .into(imageView);
        }
    }
}
