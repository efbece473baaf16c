/*
 * Shows the children still to be signed out as a selectable photo grid and signs them out with a
 * photo. Tapping a cell toggles its position in selectedPositions. The sign-out button collects
 * the children's UserIDs into selectedIds, checks camera and storage permissions and starts the
 * camera. Its result goes to a square crop, and onActivityResult re-encodes the crop and runs
 * SignOutTask, which uploads the photo, submits the punch-card request and broadcasts a refresh.
 * The other button opens ConfirmDaijiesongActivity for exactly one child, and a long press offers
 * to call one of the child's listed relatives.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.ConfirmDaijiesongActivity;
import com.zalveno.ztteacher.adapter.WeidaoGridAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.SubmitPunchCardRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressLint("NewApi")
public class TodayAbsenceFragment extends BaseTitleFragment {
    /**
     * TAG doubles as the page name; ARG_TAG_LISTS is both the argument key holding the child list
     * and the extra key used when passing one child's map to ConfirmDaijiesongActivity.
     */
    public static final String TAG = "TodayWeituiFragment",
            ARG_TAG_LISTS = "tag_lists";

    private GridView gv_qiantui;
    private Button button1, button2;
    private WeidaoGridAdapter adapter;

    /**
     * Grid positions of the selected children, each present at most once; this same list object is
     * handed to the adapter at construction, and notifyDataSetChanged is called after each change.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();

    private List<Map> tagLists;

    /**
     * selectedIds is rebuilt on each sign-out tap as comma-terminated UserIDs, and SignOutTask
     * strips the final comma; type and status are sent unchanged in every punch-card request.
     */
    private String selectedIds = "",
            type = "2",
            status = "0",
            userId, schoolId, mobileSerialNumber;

    private String appType, appKey, timeSpan;

    private LinearLayout ll_btn;

    /**
     * 拍照请求码
     */
    private final int  unitCode = 1, photoRequestCode = 3;

    /**
     * 拍照的照片存储位置
     */
    File photoFile, cropFile;
    /**
     * CROP_SIZE is the width and height in pixels asked of the crop activity; the two request
     * codes go to EasyPermissions when a permission is missing.
     */
    private static final int PERMISSION_REQUEST_CODE = 122, CALL_PHONE_REQUEST_CODE = 123, CROP_SIZE = 500;
    /**
     * Content URI for photoFile handed to the camera, rebuilt on each startCamera call.
     */
    private Uri photoUri;

    @Override
    public String getPageName() {
        return TodayAbsenceFragment.TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_today_weidao, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The child list comes only from the arguments, and onActivityCreated reads its size, so
        // the fragment must be created with ARG_TAG_LISTS set.
        Bundle args = getArguments();
        if (args != null) {
            tagLists = (List<Map>) args.getSerializable(ARG_TAG_LISTS);
        }
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        // Platform code, token and date stamp are taken once here and reused by every sign-out
        // request this instance sends.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setProgressBarVisibility(true);

        gv_qiantui = (GridView) view.findViewById(R.id.weidao_gridview);
        button1 = (Button) view.findViewById(R.id.iv_weidao_qingjia);
        button1.setText("代接");
        button2 = (Button) view.findViewById(R.id.iv_weidao_buqian);
        button2.setText("签退");

        ll_btn = (LinearLayout) view.findViewById(R.id.ll_btn);

        // The static FragmentQianTui.isToday flag is read only when the view is created, so the
        // action buttons are hidden for days other than today, and a later change to the flag
        // takes effect only when the view is rebuilt.
        if (FragmentQianTui.isToday == false) {
            ll_btn.setVisibility(View.GONE);
        } else {
            ll_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With an empty list no adapter or listeners are installed, so the grid stays empty and
        // taps do nothing.
        if (tagLists.size() > 0) {
            adapter = new WeidaoGridAdapter(activity, tagLists, selectedPositions, "PhotoUrl", "Name");
            gv_qiantui.setAdapter(adapter);
            gv_qiantui.setOnItemLongClickListener(new ItemLongClickListener());
            gv_qiantui.setOnItemClickListener(new ItemClickListener());
        }

        // Both files live in an images folder at the root of external storage under fixed names,
        // so each new photo and crop overwrites the previous one.
        File photosDir = new File(Environment.getExternalStorageDirectory(), "images");
        if (!photosDir.exists()) photosDir.mkdirs();
        if (photosDir != null) {
            photoFile = new File(photosDir, getPhotoFileName());
            cropFile = new File(photosDir, getCropFileName());
        }
    }

    @SuppressLint("NewApi")
    public void startCamera() {
        // The authority must match the app's declared FileProvider, and photoFile must already
        // have been set by onActivityCreated.
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Write access to the content URI is granted in the way each platform level supports: from
        // Lollipop the flag alone is set, on Jelly Bean the URI is also put in ClipData, and
        // before that it is granted to every activity that can handle the capture intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo", photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            List<ResolveInfo> resInfoList =
                    activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // unitCode (1) is the request code, matched by the case 1 branch in onActivityResult.
        startActivityForResult(intent, unitCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 0 is Activity.RESULT_CANCELED, so backing out of the camera or the crop
        // ends the flow with no upload.
        if (resultCode == 0) {
            return;
        }

        switch (requestCode) {
            // 点击照相时的请求
            case 1:
                // Camera result: the full photo in photoFile is sent to cropping as a file URI,
                // which startCrop converts on newer platforms.
                startCrop(getPhotoUri(), CROP_SIZE);
                break;

            case photoRequestCode:
                // The crop writes to cropFile through EXTRA_OUTPUT, so the returned intent is only
                // checked for null and its contents are not read.
                if (data != null) {
                    try {
                        Uri uri = Uri.fromFile(cropFile); // 使用Uri来加载图片
                        // The crop is decoded and compressed back into the same file as JPEG at
                        // PreferenceKeys.imageQuality; flush runs only when compress reports
                        // success, and close runs either way.
                        Bitmap bitmap = BitmapUtil.decodeUri(activity, uri);
                        FileOutputStream fos = new FileOutputStream(cropFile);
                        try {
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos)) {
                                fos.flush();
                            }
                        } finally {
                            fos.close();
                        }

                        // Upload and submission run off the main thread; any exception before this
                        // point shows the failure toast instead.
                        new SignOutTask().execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showLong(activity, "签退失败");
                    }
                }
                break;
        }
    }

    @SuppressLint("NewApi")
    private void startCrop(Uri source, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");

        // From API 23 a file URI is replaced with a FileProvider URI plus a read grant, and that
        // replacement is always built from photoFile.
        if (Build.VERSION.SDK_INT >= 23 && source.getScheme() != null && source.getScheme().startsWith("file")) {
            source = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(source, "image/*");

        // These extras ask for a square crop scaled to size by size pixels, e.g. 500 by 500 with
        // CROP_SIZE; return-data false means the image is written to getCropUri instead of coming
        // back in the result intent.
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropUri());
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // Request code 3 equals photoRequestCode, so the result lands in the second branch of
        // onActivityResult.
        startActivityForResult(intent, 3);
    }

    private Uri getPhotoUri() {
        return Uri.fromFile(photoFile);
    }

    private String getPhotoFileName() {
        return "retroactive" + ".jpg";
    }

    private Uri getCropUri() {
        return Uri.fromFile(cropFile);
    }

    private String getCropFileName() {
        return "retroactivecrop" + ".jpg";
    }

    /**
     * Runs the photo upload and the punch-card submission on a background thread, then handles the
     * reply on the main thread.
     */
    class SignOutTask extends AsyncTask<Void, Void, String> {
        private String signOutResult;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                UploadHelper uploadHelper = new UploadHelper(getActivity());
                // One-element arrays let the upload callback hand back its values, since the
                // anonymous class can only capture final variables.
                final boolean[] retCode = new boolean[1];
                final String photoId[] = new String[1];
                final String photoUrl[] = new String[1];
                // The latch blocks this background thread until onUploaded counts it down, turning
                // the callback-based upload into a sequential step; unitCode is also passed to the
                // upload as the string "1".
                final CountDownLatch done = new CountDownLatch(1);

                uploadHelper.uploadPhoto(cropFile, "attendance", unitCode + "",
                        new UploadHelper.UploadCallback() {
                            @Override
                            public void onUploaded(String url, Boolean successed, int uid) {
                                photoUrl[0] = url;
                                photoId[0] = uid + "";
                                retCode[0] = successed;
                                done.countDown();
                            }
                        });
                done.await();

                if (retCode[0]) {
                    // Drops the trailing comma: for UserIDs 11 and 13, selectedIds is "11,13,",
                    // lastIndexOf gives 5 and substring(0, 5) leaves "11,13".
                    int lastIndexOf = selectedIds.lastIndexOf(",");
                    selectedIds = selectedIds.substring(0, lastIndexOf);

                    // The photo id and URL from the one upload are attached to a single request
                    // covering every selected child.
                    signOutResult = HttpApi.execute(new SubmitPunchCardRequest(userId, selectedIds, schoolId, appType, type, status, photoId[0], photoUrl[0], appKey, timeSpan, mobileSerialNumber));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Null when the upload reports failure or an exception was caught, and that null is
            // what onSignOutResult parses.
            return signOutResult;
        }

        protected void onPostExecute(String result) {
            onSignOutResult(result);
        }

        protected void onSignOutResult(String result) {
            super.onPostExecute(result);

            // Only a passing status check counts as success; on success a refresh broadcast is
            // sent and the selection cleared, otherwise the failure toast shows.
            Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
            try {
                if (HttpApi.checkStatus(map)) {
                    ToastUtils.showLong(activity, "签退成功");

                    Intent intent = new Intent();
                    // The broadcast carries no extras; receivers registered for this action decide
                    // how to refresh.
                    intent.setAction("refresh.qiantui.fragment");
                    activity.sendBroadcast(intent);

                    selectedPositions.clear();
                } else {
                    ToastUtils.showLong(activity, "签退失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int pos, long l) {
            // Toggles the tapped position; because a position is added only when absent, the loop
            // removes exactly one entry.
            if (selectedPositions.contains(pos)) {
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (pos == selectedPositions.get(i)) {
                        selectedPositions.remove(i);
                    }
                }
            } else {
                selectedPositions.add(pos);
            }
            adapter.notifyDataSetChanged();

            // Both button listeners are reinstalled on every grid tap, so they are attached only
            // once a cell has been tapped; they read selectedPositions when pressed, not when
            // installed.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exactly one child must be selected; with more than one, or none, a toast
                    // explains and nothing opens.
                    if (selectedPositions.size() > 1) {
                        ToastUtils.showLong(activity, "代接送只能选定一个宝宝");
                    } else if (selectedPositions.isEmpty()) {
                        ToastUtils.showLong(activity, "请选择宝宝");
                    } else {
                        // The stored position indexes tagLists directly, so it must still match
                        // the list given to the adapter.
                        int kidNameTag = Integer.parseInt(selectedPositions.get(0).toString());
                        Intent intent = new Intent(activity, ConfirmDaijiesongActivity.class);
                        intent.putExtra(ARG_TAG_LISTS, (Serializable) tagLists.get(kidNameTag));
                        startActivity(intent);

                    }
                }
            });
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebuilt from scratch on each press so earlier presses leave no stale ids;
                    // each id is followed by a comma, e.g. "11,13,".
                    selectedIds = "";
                    for (int i = 0; i < selectedPositions.size(); i++) {
                        int kidNameTag = Integer.parseInt(selectedPositions.get(i).toString());
                        String kid_id = MapUtil.getStringOrEmpty(tagLists.get(kidNameTag), "UserID");
                        selectedIds += kid_id + ",";
                    }
                    // Non-empty whenever at least one child is selected, since every entry adds a
                    // comma even if its UserID is empty.
                    if (selectedIds.length() > 0) {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

                        // With both permissions granted the camera starts at once; otherwise they
                        // are requested with PERMISSION_REQUEST_CODE and this press does not start
                        // the camera.
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            startCamera();
                        } else {
                            // Do not have permissions, request them now
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera), PERMISSION_REQUEST_CODE, perms);
                        }
                    } else {
                        ToastUtils.showLong(activity, "请选择宝宝");
                    }
                }
            });
        }
    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final String[] dialog_codes;

            // 一键拨打家长电话
            List relationshipList = MapUtil.normalizeList((List) tagLists.get(position).get("relationshipList"));
            // Final aliases let the dialog callbacks reach the relatives list; dialog_codes is the
            // same array as dialog_items, so index which picks the tapped relative's name and map.
            final List relationshipListTmp = relationshipList;
            String[] dialog_items = new String[relationshipList.size()];
            dialog_codes = dialog_items;
            for (int i = 0; i < relationshipList.size(); i++) {
                dialog_items[i] = MapUtil.getStringOrEmpty((Map<String, ?>) relationshipList.get(i), "name");
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle("确定拨打" + MapUtil.getStringOrEmpty(tagLists.get(position), "Name") + "家长的电话?");
            // One dialog item per relative, labelled with that relative's name.
            dialog.setItems(dialog_items,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
//                            which是你点击的item序号
                            ConfirmDialog confirmDialog = new ConfirmDialog(activity);

                            // The confirm dialog shows the chosen relative's name followed
                            // directly by their mobile number.
                            confirmDialog.setMessage(dialog_codes[which] + MapUtil.getStringOrEmpty((Map<String, ?>) relationshipListTmp.get(which), "mobile"));
                            confirmDialog.confirmButton.setText("拨打");
                            confirmDialog.dialog.show();

                            confirmDialog.setListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void ok() {
                                    Intent callIntent = new Intent();
                                    callIntent.setAction(Intent.ACTION_CALL);
                                    callIntent.setData(Uri.parse("tel:" + MapUtil.getStringOrEmpty((Map<String, ?>) relationshipListTmp.get(which), "mobile")));
                                    // The call starts only if CALL_PHONE is already granted;
                                    // otherwise the permission is requested and the user must
                                    // confirm again to dial.
                                    if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CALL_PHONE)) {
                                        activity.startActivity(callIntent);
                                    } else {
                                        EasyPermissions.requestPermissions(getActivity(), "需要拨打电话权限",
                                                CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                                    }
                                }
                            });
                        }
                    });
            dialog.create().show();

            // Returning true consumes the long press, so the item click toggle does not also run.
            return true;
        }
    }
}
