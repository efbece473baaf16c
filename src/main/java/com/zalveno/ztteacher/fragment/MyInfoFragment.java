/*
 * Runs a profile-and-settings screen: a pull-to-refresh list whose header view holds the avatar,
 * name, account text and every menu row, all routed through onClick by view id. onActivityCreated
 * reads the user, school and device values from preferences, builds the request tokens once and
 * starts a version check whose answer decides what the update row does. Changing the avatar goes
 * from a popup to the camera (result code 1) or the gallery (code 2), then to a system crop (code
 * 3), a JPEG re-encode, and UploadHeadTask, which uploads the file and then sends a profile
 * update. Exiting clears stored sign-in values, stops push and analytics, tells the server and
 * restarts at the login screen. A receiver registered in onAttach and removed in onDestroyView
 * refreshes the account text on broadcast.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.App;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.AboutProductActivity;
import com.zalveno.ztteacher.activity.AccountSafeActivity;
import com.zalveno.ztteacher.activity.FeedBackActivity;
import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.activity.SignCardDetailActivity;
import com.zalveno.ztteacher.adapter.PlaceholderAdapter;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.model.CacheUtil;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.SchoolUserRequest;
import com.zalveno.ztteacher.request.UpdateProfileRequest;
import com.zalveno.ztteacher.request.VersionRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.update.UpdateDialog;
import com.zalveno.ztteacher.update.UpdateManager;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/*
    Description:    my info module
 */
@SuppressLint("NewApi")
public class MyInfoFragment extends BaseTitleFragment implements XListView.XListViewListener, EasyPermissions.PermissionCallbacks {

    // member::view object
    private XListView listView;
    /**
     * Header view that carries the whole menu; the list's own rows come from a PlaceholderAdapter,
     * so the menu scrolls with the list and takes part in pull to refresh.
     */
    private LinearLayout menuHeader;
    private ImageView avatarView;
    private TextView nameText;
    private TextView telText;

    private RelativeLayout accountSafeLayout;
    private RelativeLayout signCardLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout usingHelpLayout;
    private RelativeLayout contactCustomerLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutProductLayout;
    private RelativeLayout detectionUpdateLayout;

    private Button exitButton;

    /**
     * Built in onActivityCreated and shared by onResume, onRefresh and the upload result, so all
     * three avatar loads use the same placeholder and caching settings.
     */
    private DisplayImageOptions imageOptions;

    // member::instance
    private static MyInfoFragment instance;

    // member::adapter
    private PlaceholderAdapter adapter;
    /**
     * Returned by getPageName and used as the tag for the permission log lines.
     */
    public static final String TAG = "MyInfoFragment";

    // member::tools
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private final int maxImageSize = 200;
    /**
     * Passed to cropImage for both camera and gallery images; cropImage turns 140 into a 105 by
     * 140 pixel output request.
     */
    private static final int CROP_IMAGE_SIZE = 140;

    /**
     * Set only after the profile update succeeds, and then written to the AVATAR_URL preference.
     */
    String headIconUrl = "";

    //member::http
    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String appType;
    private String appKey;
    private String timeSpan;
    private final int timeoutMs = 100;
    private final int retryCount = 1;

    /**
     * Starts at "0" and is overwritten by each version answer; only "1" makes the update row open
     * UpdateManager.
     */
    private String retCode = "0";
    /**
     * Filled only when the version answer has ret "1", and read only on that same branch in
     * onClick.
     */
    private String latestVersion;
    /**
     * Taken from the serviceCode preference, 0 when absent, and handed to
     * UpdateManager.checkUpdate.
     */
    public Integer roleType;
    private String downloadUrl;
    public Integer updateMode = 1;
    /**
     * Read from the updateMessage preference and passed through unchanged to checkUpdate.
     */
    private String sessionKey;

    private UpdateManager updateDialog;
    private UpdateDialog updater;
    /**
     * Camera output file in the external "images" folder; for camera shots it is also the crop
     * source.
     */
    File tmpHeadPhotoFile;
    /**
     * Crop output file; it is re-encoded in place and is the file UploadHeadTask uploads.
     */
    File tmpHeadPhotoCropFile;
    private final int pageSize = 2;
    private final int pageIndex = 3;
    /**
     * Shared by the camera and album permission requests, so a grant under this code runs the
     * fragment's annotated takePhotoAfterPermissionGranted.
     */
    private final static int PERMISSION_REQUEST_CODE = 122;
    private final static int CALL_PHONE_REQUEST_CODE = 123;
    /**
     * Used as the title of the help page opened from the using-help row.
     */
    private String pageTitle = "MyInfo";

    @Override
    public String getPageName()
    {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_myinfo, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StrictMode exists from API 9, so this branch covers API 10 and up; permitAll removes
        // every thread check for the calling thread, so disk or network calls on it are not
        // flagged.
        if (Build.VERSION.SDK_INT > 9) {

            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // register receiver
        IntentFilter intentFilter = new IntentFilter();
        // Broadcasts with this action reach refreshReceiver, which re-reads only the account text;
        // the matching unregister is in onDestroyView.
        intentFilter.addAction("refresh.username.myInfoFragment");
        activity.registerReceiver(refreshReceiver, intentFilter);
    }

    // construct
    public MyInfoFragment()
    {

    }

    public static MyInfoFragment getInstance()
    {
        // Double-checked creation: the unlocked test skips the lock once the instance exists, and
        // the locked test stops two threads from both creating one.
        if (instance == null)
        {
            synchronized (MyInfoFragment.class)
            {
                if (instance == null)
                {
                    instance = new MyInfoFragment();
                }
            }
        }

        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        //get title
        this.showTitle(rootView, getResources().getString(R.string.Mine));

        //get listview
        listView = (XListView) rootView.findViewById(R.id.xl_myinfo);

        //get head
        menuHeader = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_myinfo_menu, null);

        //add head
        listView.addHeaderView(menuHeader);

        //init listview
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);
        // Load-more is off, matching the empty onLoadMore.
        listView.setPullLoadEnable(false);
        activity.setProgressBarVisibility(true);

        //init menu
        avatarView = (ImageView) menuHeader.findViewById(R.id.iv_mine);
        // Avatar taps reach onClick under R.id.iv_mine, which opens the photo popup.
        avatarView.setOnClickListener(this);

        nameText = (TextView) menuHeader.findViewById(R.id.mine_name_txt);
        telText = (TextView) menuHeader.findViewById(R.id.mine_tel_txt);


        this.accountSafeLayout = (RelativeLayout) menuHeader.findViewById(R.id.account_safe);
        this.signCardLayout = (RelativeLayout) menuHeader.findViewById(R.id.sign_card);
        this.clearCacheLayout = (RelativeLayout) menuHeader.findViewById(R.id.clear_cache);
        this.usingHelpLayout = (RelativeLayout) menuHeader.findViewById(R.id.using_help);
        this.contactCustomerLayout = (RelativeLayout) menuHeader.findViewById(R.id.contact_customer);
        this.feedbackLayout = (RelativeLayout) menuHeader.findViewById(R.id.feedback);
        this.aboutProductLayout = (RelativeLayout) menuHeader.findViewById(R.id.about_product);
        this.detectionUpdateLayout = (RelativeLayout) menuHeader.findViewById(R.id.detection_update);

        this.exitButton = (Button) menuHeader.findViewById(R.id.exit);

        // Each row and the exit button share one click handler that switches on the view id.
        this.accountSafeLayout.setOnClickListener(this);
        this.signCardLayout.setOnClickListener(this);
        this.clearCacheLayout.setOnClickListener(this);
        this.usingHelpLayout.setOnClickListener(this);
        this.contactCustomerLayout.setOnClickListener(this);
        this.feedbackLayout.setOnClickListener(this);
        this.aboutProductLayout.setOnClickListener(this);
        this.detectionUpdateLayout.setOnClickListener(this);
        this.exitButton.setOnClickListener(this);

        // onRefresh and refreshReceiver re-read these same preference keys to refresh the texts
        // later.
        nameText.setText(preferences.getString(PreferenceKeys.name, "")); //get name
        telText.setText("账号：" + preferences.getString(PreferenceKeys.username, "")); //get account
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so a URL saved by the upload shows again; an empty URL makes
        // imageOptions show the head_man image.
        imageLoader.displayImage(preferences.getString(PreferenceKeys.AVATAR_URL, ""), avatarView, imageOptions);
    }


    //init
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set after onViewCreated has added the header, so the header stays above the adapter
        // rows.
        adapter = new PlaceholderAdapter(activity);
        listView.setAdapter(adapter);
        
        // get parameter
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // The platform code, token and date stamp are computed once here, so later requests,
        // including logout and the profile update, reuse this same time stamp.
        HashToken ht = new HashToken();
        appType = ht.getPlatformCode();
        appKey = ht.getToken();
        timeSpan = ht.getDateStamp();
        roleType = preferences.getInt(PreferenceKeys.serviceCode, 0);
        // forced or not as the sign-in's answer says, as on the main screen
        updateMode = preferences.getInt(PreferenceKeys.forceUpdateFlag, 0);

        sessionKey = preferences.getString(PreferenceKeys.updateMessage, "");

        // userId, schoolId, mobileSerialNumber, appType, appKey and timeSpan feed every request
        // this fragment sends, so they are all set before this call. Its callback only touches
        // listView, retCode, latestVersion and downloadUrl.
        checkVersion();

        // Folder for the two temporary photo files, created if missing.
        final File mediaStorageDir = new File(
                Environment.getExternalStorageDirectory(), "images");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }
        if (mediaStorageDir != null) {
            // Fixed file names, so each new capture or crop overwrites the previous temporary
            // file.
            tmpHeadPhotoFile = new File(mediaStorageDir, getHeadPhotoName());
            tmpHeadPhotoCropFile = new File(mediaStorageDir,
                    getHeadPhotoCropName());
        }

        // head_man shows while loading, for an empty URI and on failure; images are cached in
        // memory and on disk, rotated by EXIF, and decoded as RGB_565 (2 bytes per pixel instead
        // of 4); a radius of 0 keeps square corners.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man).showImageOnFail(R.mipmap.head_man).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
    }

    private void logout() {
        // Sends the sign-out request with the same school, user, token and device values as the
        // other requests; its only visible result is a toast.
        RequestTask task = new RequestTask(activity, new SchoolUserRequest(schoolId,
                    userId,
                    appType,
                    appKey,
                    timeSpan,
                    mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String msg) {
                        final String resData = msg;

                        // The parse runs outside the try; only exceptions from the status check or
                        // the toasts are caught and printed.
                        Map<String, Object> detailData = JsonUtils.fromJsonWithClassDefault(resData, Map.class);

                        try {
                            if (HttpApi.checkStatus(detailData)) {
                                ToastUtils.showLong(activity,"退出成功!");
                            } else {
                                ToastUtils.showLong(activity,"退出异常!");
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
            }
        });
        task.start();
    }
    private void checkVersion(){
        // Sends the installed version code from App together with the usual identity and token
        // values.
        RequestTask task = new RequestTask(activity, new VersionRequest(userId,
                schoolId,
                appType,
                appKey,
                timeSpan,
                App.getInstance().getVersionCode(),
                mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String msg) {
                        final String resData = msg;

                        Map<String, Object> detailData = JsonUtils.fromJsonWithClassDefault(resData, Map.class);

                        // Set before the try, so it reflects even an answer whose later handling
                        // throws; if a later answer is not "1", the update row falls back to the
                        // latest-version toast while the older latestVersion and downloadUrl stay
                        // unread.
                        retCode = MapUtil.getStringOrEmpty(detailData, "ret");

                        try {
                            if (retCode.equals("1")) {
                                latestVersion = MapUtil.getStringOrEmpty(detailData, "latest_version");
                                downloadUrl = MapUtil.getStringOrEmpty(detailData, "dl_url");
                            }
                            // Ends the pull-to-refresh on every answer, not only on "1", and shows
                            // the current time from DateUtil as the last refresh time.
                            listView.stopRefresh();
                            String dateTime = DateUtil.getNowDateTime();
                            listView.setRefreshTime(dateTime);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        task.start();
    }

    //refresh data
    @Override
    public void onRefresh() {
        // Re-asks for the version, which also closes the refresh spinner, and reloads name,
        // account and avatar from preferences.
        checkVersion();

        nameText.setText(preferences.getString(PreferenceKeys.name, ""));
        telText.setText("账号：" + preferences.getString(PreferenceKeys.username, ""));
        imageLoader.displayImage(preferences.getString(PreferenceKeys.AVATAR_URL, ""), avatarView, imageOptions);

    }

    @Override
    public void onLoadMore() {
    }


    // permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing the result to EasyPermissions makes it call onPermissionsGranted or
        // onPermissionsDenied and run the method annotated with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());

        // When the user chose not to be asked again, the system will not show the prompt, so the
        // app settings screen is offered instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    // event::click
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.iv_mine:
                showAvatarPopup(avatarView);
                break;
            case R.id.account_safe:
                AccountSafeActivity.launchActivity(activity, AccountSafeActivity.class);
                break;
            case R.id.sign_card:
                SignCardDetailActivity.launchActivity(activity, SignCardDetailActivity.class);
                break;
            case R.id.clear_cache:
                // A null external cache dir leaves nothing to clear, so success is shown and the
                // row stops taking clicks; v.findViewById finds v itself, since the clicked view
                // carries that id.
                if (activity.getExternalCacheDir() == null) {
                    ToastUtils.showLong(activity, getResources().getString(R.string.ClearSuccessfully));
                    v.findViewById(R.id.clear_cache).setClickable(false);
                } else {
                    new DialogBuilder(activity).builder()
                            .setMsg(getResources().getString(R.string.clearTheLocalCacheData))
                            .setPositiveButton("确认", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Clears only after the user confirms in the dialog.
                                    CacheUtil.clearAllCache(activity);
                                    ToastUtils.showShort(activity, getResources().getString(R.string.ClearSuccessfully));
                                }
                            }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }).show();
                }
                break;
            case R.id.using_help:
                ActivityNavigator.openUsingHelp(activity, HttpApi.QA_URL, pageTitle);
                break;
            case R.id.contact_customer:
                new DialogBuilder(activity).builder()
                        .setMsg("400-555-0100")
                        .setPositiveButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent callIntent = new Intent();
                                callIntent.setAction(Intent.ACTION_CALL);
                                callIntent.setData(Uri.parse("tel:" + "400-555-0100"));
                                // ACTION_CALL needs CALL_PHONE; without it the permission is
                                // requested under code 123, and since onPermissionsGranted only
                                // logs, the user taps again to place the call.
                                if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CALL_PHONE)) {
                                    startActivity(callIntent);
                                } else {
                                    EasyPermissions.requestPermissions(MyInfoFragment.this, "需要拨打电话权限",
                                            CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                                }
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
                break;
            case R.id.feedback:
                FeedBackActivity.launchActivity(activity, FeedBackActivity.class);
                break;
            case R.id.about_product:
                AboutProductActivity.launchActivity(activity, AboutProductActivity.class);
                break;
            case R.id.detection_update:
                // Before the first version answer retCode is still "0", so a tap at that point
                // shows the latest-version toast.
                if ("1".equals(retCode)) {
                    updateDialog = new UpdateManager(activity);
                    // A new UpdateManager is made on each tap and given the values stored by
                    // checkVersion and onActivityCreated.
                    updateDialog.checkUpdate(updateMode, roleType, downloadUrl, sessionKey, latestVersion);
                } else {
                    ToastUtils.showLong(activity, getResources().getString(R.string.CurrentlyTheLatestVersion));
                }
                break;
            case R.id.exit:
                new DialogBuilder(activity).builder()
                        .setMsg(" 确定退出？")
                        .setPositiveButton("确认", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //更新设置
                                preferences.putString(PreferenceKeys.autoLogin, "0");
                                preferences.putString(PreferenceKeys.disconnectedState, "");
                                preferences.putString(PreferenceKeys.singlePointLogin, "");
                                preferences.putString(PreferenceKeys.password, "");
                                //停止消息推送
                                JPushInterface.stopPush(activity.getApplicationContext());
                                //停止友盟
                                MobclickAgent.onProfileSignOff();
                                // The activity finishes before logout is sent; the request still
                                // uses the values captured in onActivityCreated.
                                activity.finish();

                                //通知后台
                                logout();

                                //转到登陆
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK removes every activity in the task, so
                                // Back from the login screen does not return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }).show();
                break;
        }
    }


    // private::helper
    public void showAvatarPopup(View v) {
        // Three items: camera, album and a cancel item that has no listener.
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources()
                        .getString(R.string.pop_takePhoto),
                        PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                        // The camera path needs CAMERA plus WRITE_EXTERNAL_STORAGE because the
                        // photo is written to a file on external storage.
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            takePhoto();
                        } else {
                            // Requested through the fragment, so the answer arrives at this
                            // fragment's onRequestPermissionsResult.
                            EasyPermissions.requestPermissions(MyInfoFragment.this, getString(R.string.rationale_camera),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources()
                        .getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            // Picks one image from external media; the chosen URI comes back in
                            // onActivityResult under code 2.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*");
                            startActivityForResult(Intent.createChooser(intent, "选择图片"), 2);
                        } else {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_photos),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources()
                        .getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();
    }

    /**
     * Rechecks both camera permissions because code 122 is shared with the album request; a grant
     * of only the read permission does not pass.
     */
    @AfterPermissionGranted(PERMISSION_REQUEST_CODE)
    private void takePhotoAfterPermissionGranted() {
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            takePhoto();
        }
    }

    private Uri photoOutputUri;
    @SuppressLint("NewApi")
    public void takePhoto() {
        // A content URI from FileProvider is passed instead of a file URI, because handing file
        // URIs to other apps throws FileUriExposedException from API 24; the authority has to
        // match the provider declared in the manifest.
        photoOutputUri = FileProvider.getUriForFile(activity,
                "com.zalveno.ztteacher.fileprovider", tmpHeadPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21 the framework copies EXTRA_OUTPUT into the intent's ClipData for
            // ACTION_IMAGE_CAPTURE, so the flag alone grants write access.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= 16) {
            // On API 16 to 20 the ClipData is set by hand so the write flag applies to the output
            // URI.
            ClipData clip = ClipData.newUri(activity.getContentResolver(), "A photo", photoOutputUri);
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            // Below API 16 write access is granted to every package that can handle the capture
            // intent.
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoOutputUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        // The camera writes the full image to this URI, so case 1 in onActivityResult never reads
        // the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoOutputUri);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel under any of the three codes returns here, leaving the temporary files as they
        // were.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 1:
                // 拍照临时文件tmphead.jpg, 再裁剪一次。
                cropImage(getTmpHeadPhotoUri(), CROP_IMAGE_SIZE);
                break;
            case 2:
                // The gallery returns the chosen image's URI in the intent's data.
                if (data != null) {
                    Uri uri = data.getData();
                    cropImage(uri, CROP_IMAGE_SIZE);

                }
                break;
            case 3:
                if (data != null) {
                    try
                    {
                        // The crop app wrote to this file; it is decoded and then compressed back
                        // over the same file.
                        Uri capturedImageUri = Uri.fromFile(tmpHeadPhotoCropFile);
                        Bitmap bitmap = BitmapUtil.getBitmapFromUri(activity, capturedImageUri);
                        FileOutputStream fos = new FileOutputStream(tmpHeadPhotoCropFile);
                        // The crop output is re-encoded in place as JPEG before upload, with
                        // quality taken from PreferenceKeys.imageQuality.
                        try {
                            // The stream is closed in finally even when compress throws; flush
                            // runs only when compress reports success.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos))
                            {
                                fos.flush();
                            }
                        } finally {
                            fos.close();
                        }

                        // Upload starts only after the re-encoded file has been closed.
                        uploadCroppedAvatar(data);
                    }catch(Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }
    private void uploadCroppedAvatar(final Intent data)
    {
        // Ignores data; the task reads tmpHeadPhotoCropFile directly.
        new UploadHeadTask().execute(new Void[0]);
    }

    @SuppressLint("NewApi")
    private void cropImage(Uri uri, int size) {
        final Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and up a file URI is replaced by a FileProvider URI for tmpHeadPhotoFile,
            // which is the camera file, the only file URI passed here; gallery content URIs pass
            // through unchanged.
            if (uri.getScheme() != null && uri.getScheme().startsWith("file")) {
                uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", tmpHeadPhotoFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Integer math with size 140: 140 * 3 / 4 = 105 wide, with 140 high on the next line.
        intent.putExtra("outputX", size * 3 / 4);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        // With return-data false the crop app writes to EXTRA_OUTPUT instead of returning a bitmap
        // in the intent extras.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getTmpHeadPhotoCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        // The crop result arrives in onActivityResult under code 3.
        startActivityForResult(intent, 3);
    }

    private Uri getTmpHeadPhotoUri() {
        return Uri.fromFile(tmpHeadPhotoFile);
    }

    private Uri getTmpHeadPhotoCropUri() {
        return Uri.fromFile(tmpHeadPhotoCropFile);
    }

    private String getHeadPhotoName() {
        return "tmphead.jpg";
    }

    private String getHeadPhotoCropName() {
        return "tmpheadcrop.jpg";
    }

    /**
     * Registered in onAttach, before onViewCreated assigns telText, so an early broadcast hits a
     * null view and the exception is caught.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                telText.setText("账号：" + preferences.getString(PreferenceKeys.username, ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unregister broadcast

        activity.unregisterReceiver(refreshReceiver);
    }

    /**
     * Raw AsyncTask: doInBackground runs on a worker thread and onPostExecute on the main thread,
     * which is where showUploadResult touches views.
     */
    class UploadHeadTask  extends AsyncTask
    {
        private String uploadResult;
        String uploadedUrl;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // execute was given a Void array, and a raw AsyncTask passes that same array here, so
            // the cast to Void[] succeeds.
            return doUpload((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object str)
        {
            showUploadResult((String)str);
        }
        protected String doUpload(Void... params)
        {
            try
            {
                final UploadHelper uh = new UploadHelper(getActivity());
                // The one-element array lets the anonymous callback hand back its result, and the
                // latch makes the worker wait for that callback.
                final Boolean[] result = new Boolean[1];
                final CountDownLatch cdl = new CountDownLatch(1);

                // Uploads the re-encoded crop file; onUploaded records success and the URL, then
                // releases the latch.
                uh.uploadPhoto(tmpHeadPhotoCropFile, "photo", "1", new UploadHelper.UploadCallback() {
                    @Override
                    public void onUploaded(String url, Boolean success, int fileType) {
                        result[0] = success;
                        uploadedUrl = url;
                        cdl.countDown();
                    }
                });

                // wait for the upload callback before updating the profile
                cdl.await();

                // The profile is updated only when the upload succeeded; otherwise uploadResult
                // stays null and null is returned.
                if(result[0])
                {
                    Map<String,String> tmpMap = new HashMap<>();
                    tmpMap.put("headicon", uploadedUrl);

                    // HttpApi.execute blocks on this worker thread and sends the uploaded URL
                    // under the headicon key.
                    uploadResult = HttpApi.execute(new UpdateProfileRequest(
                            userId, schoolId, appType, appKey, timeSpan, tmpMap, mobileSerialNumber));
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            // Null when the upload failed or any step threw.
            return uploadResult;
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void showUploadResult(String str) {
            // Called from onPostExecute, so it forwards to the base AsyncTask method itself.
            super.onPostExecute(str);

            Map<String, Object> detailData = JsonUtils.fromJsonWithClassDefault(str, Map.class);

            try {
                // On success the new URL is shown, saved as AVATAR_URL so onResume and onRefresh
                // load it, and broadcast.
                if(HttpApi.checkStatus(detailData))
                {
                    imageLoader.displayImage(uploadedUrl, avatarView, imageOptions);
                    headIconUrl = uploadedUrl;
                    preferences.putString(PreferenceKeys.AVATAR_URL, headIconUrl);

                    ToastUtils.showLong(activity, "修改头像成功");

                    Intent intent = new Intent();
                    intent.putExtra("headicon", uploadedUrl);
                    // Sent on the activity with the URL in the headicon extra for any receiver
                    // registered for this action.
                    intent.setAction("refresh.fragment.classcircleFragment");
                    activity.sendBroadcast(intent);
                }
                else
                {
                    // On failure the response's "data" value is shown; if it is missing, toString
                    // throws and the catch prints it.
                    ToastUtils.showLong(activity, detailData.get("data").toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }
}
