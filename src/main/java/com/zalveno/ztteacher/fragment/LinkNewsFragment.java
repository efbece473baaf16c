/*
 * Collects a link-style news item and publishes it. onAttach registers the send receiver,
 * onViewCreated wires the views and switches, and onActivityCreated loads the user ids and fixes
 * the two image files. The cover flows from onClick's popup to the camera or album, then through
 * crop into cropFile; the CROP_PHOTO result re-encodes that file and sets coverChanged. A send
 * broadcast validates the form and hands title, link, pin time and phone text to PublishTask. That
 * task uploads cropFile only when coverChanged is set, then posts the request with topFlag and
 * sendPhone read straight from the fields.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.request.PublishNewsPostRequest;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 发布链接形式的校园新闻: the second page of SendSchoolNewsActivity, its link twin of LinkNoticeFragment and
 * LinkHomeWorkFragment. A title, the page's address, an optional cover (camera or album, cropped square and
 * uploaded as "news"), pinning with a time and the text for feature-phone parents; the title bar's send
 * broadcasts publish.linkNewsFragment, and send_news goes out with contentnewType 2 and no attachments.
 */
public class LinkNewsFragment extends Fragment implements View.OnClickListener {

    /**
     * Three request codes tell the onActivityResult cases apart; CROP_SIZE is the cropped cover's
     * side length in pixels.
     */
    private static final int TAKE_PHOTO = 1, PICK_PHOTO = 2, CROP_PHOTO = 3, CROP_SIZE = 500;
    /**
     * Checked against the trimmed title, so a title of exactly 100 characters passes.
     */
    private static final int MAX_TITLE = 100;
    private Activity activity;
    private EditText titleEdit, linkEdit, contentEdit;
    private ImageView coverView;
    private TextView topTimeView;
    private RelativeLayout contentLayout;
    private SwitchView topSwitch, contentSwitch;
    /**
     * Both are 0 or 1 and go into the request unchanged.
     */
    private Integer topFlag = 0, sendPhone = 0;
    private File cameraFile, cropFile;
    /**
     * Set only after a crop was decoded and saved. While false, the request carries an empty cover
     * URL.
     */
    private boolean coverChanged = false;
    private String userId, schoolId, serialNumber;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Unregistered in onDestroyView.
        Compat.registerAppReceiver(activity, publishReceiver, new IntentFilter("publish.linkNewsFragment"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_link_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleEdit = (EditText) view.findViewById(R.id.et_news_title);
        linkEdit = (EditText) view.findViewById(R.id.et_news_link);
        coverView = (ImageView) view.findViewById(R.id.update_cover);
        coverView.setOnClickListener(this);
        topTimeView = (TextView) view.findViewById(R.id.tv_top_time);
        topSwitch = (SwitchView) view.findViewById(R.id.switch_zhiding);
        topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView v) {
                showTimePicker();
            }

            @Override
            public void toggleToOff(SwitchView v) {
                // Clearing the flag and the time text keeps an old pin time out of the request.
                topSwitch.setOpened(false);
                topFlag = 0;
                topTimeView.setText("");
            }
        });
        contentLayout = (RelativeLayout) view.findViewById(R.id.rl_gongnengji_content);
        contentEdit = (EditText) view.findViewById(R.id.et_gongnengji_content);
        contentSwitch = (SwitchView) view.findViewById(R.id.switch_gongnengji);
        contentSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
            @Override
            public void toggleToOn(SwitchView v) {
                // Setting sendPhone to 1 makes the send check require non-empty phone text.
                contentSwitch.setOpened(true);
                sendPhone = 1;
                contentLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void toggleToOff(SwitchView v) {
                contentSwitch.setOpened(false);
                sendPhone = 0;
                contentLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceHelper prefs = new PreferenceHelper(activity);
        // Read once; an empty string is the fallback for each missing id.
        userId = prefs.getString(PreferenceKeys.userId, "");
        schoolId = prefs.getString(PreferenceKeys.schoolId, "");
        serialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
        // Fixed file names, so each new photo or crop overwrites the previous one.
        File dir = new File(Environment.getExternalStorageDirectory(), "images");
        dir.mkdirs();
        cameraFile = new File(dir, "linknewscover.jpg");
        cropFile = new File(dir, "linknewscovercrop.jpg");
    }

    public void showTimePicker() {
        TimePickerView picker = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // The picker's six flags cover year to second with seconds off, so the time text
                // is "yyyy-MM-dd HH:mm".
                topTimeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
                topFlag = 1;
                topSwitch.setOpened(true);
            }
        }).setType(new boolean[]{true, true, true, true, true, false}).setCancelText("取消").setSubmitText("确定").setTitleText("选择时间")
                .setTextColorCenter(Color.BLACK).setTitleColor(Color.BLACK).build();
        // The picker starts at the current time.
        picker.setDate(Calendar.getInstance());
        picker.show();
    }

    @Override
    public void onClick(View v) {
        new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // Without both permissions it only asks for them under request code 122.
                        // Nothing here retries, so the user taps again after granting.
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            // The camera app writes the photo into cameraFile through this content
                            // URI and the write grant, so the result Intent carries no image.
                            camera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile));
                            startActivityForResult(camera, TAKE_PHOTO);
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.rationale_camera), 122, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            Intent pick = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            startActivityForResult(Intent.createChooser(pick, "选择图片"), PICK_PHOTO);
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.rationale_photos), 122, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A camera result is accepted only on RESULT_OK because the photo is in cameraFile. The
        // album and crop results are accepted only when data is present.
        if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            crop(FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", cameraFile));
        } else if (requestCode == PICK_PHOTO && data != null) {
            crop(data.getData());
        } else if (requestCode == CROP_PHOTO && data != null) {
            try {
                // On a null decode it returns early, leaving the old cover and coverChanged as
                // they were.
                Bitmap cover = BitmapUtil.decodeUri(activity, Uri.fromFile(cropFile));
                if (cover == null) {
                    return;
                }
                // The file is decoded before this stream opens, because opening it truncates
                // cropFile. The JPEG is then rewritten at PreferenceKeys.IMAGE_QUALITY and the
                // stream is closed in finally.
                FileOutputStream out = new FileOutputStream(cropFile);
                try {
                    cover.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.IMAGE_QUALITY, out);
                } finally {
                    out.close();
                }
                coverView.setImageBitmap(cover);
                coverChanged = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** The system crop screen: square, CROP_SIZE pixels, written to cropFile. */
    private void crop(Uri uri) {
        // Uses the system crop action with read access to the source URI.
        Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(uri, "image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        // With return-data false, the crop comes back through the EXTRA_OUTPUT file rather than as
        // a bitmap in the Intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        startActivityForResult(intent, CROP_PHOTO);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterReceiver(publishReceiver);
    }

    /** The title bar's send: the checks of the other link pages, in their order, then PublishTask. */
    private BroadcastReceiver publishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The checks run in order, and only the first one that fails shows its toast and stops
            // the send.
            String title = titleEdit.getText().toString().trim();
            String link = linkEdit.getText().toString().trim();
            if (title.length() > MAX_TITLE) {
                ToastUtils.showLong(activity, "新闻标题字数超过100字符!");
            } else if (title.isEmpty()) {
                ToastUtils.showLong(activity, "新闻标题不能为空哦");
            } else if (link.isEmpty()) {
                ToastUtils.showLong(activity, "请编辑新闻链接网址");
            } else if (!Patterns.WEB_URL.matcher(link).matches() || !validUrl(link)) {
                ToastUtils.showLong(activity, "请编辑正确的链接网址");
            } else if (sendPhone == 1 && contentEdit.getText().toString().trim().isEmpty()) {
                ToastUtils.showLong(activity, "请输入向功能机家长发送的新闻内容");
            } else {
                // Arguments go in as in[0] to in[3]: title, link, pin time (null unless pinned)
                // and the phone text. The phone text is sent even when sendPhone is 0.
                new PublishTask().execute(title, link, topFlag == 1 ? topTimeView.getText().toString() : null,
                        contentEdit.getText().toString());
            }
        }
    };

    private static boolean validUrl(String link) {
        try {
            // Any exception, malformed URL or URI syntax error, counts as invalid.
            new URL(link).toURI();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Uploads the new cover if one was chosen, then send_news; answers null when either fails. */
    class PublishTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("正在发布......");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... in) {
            try {
                // A one-element array so the upload callback can write the URL. It stays "" when
                // no new cover was chosen.
                final String[] cover = {""};
                if (coverChanged) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    new UploadHelper(activity).uploadPhoto(cropFile, "news", "1", new UploadHelper.UploadCallback() {
                        @Override
                        public void onUploaded(String url, Boolean isSucc, int fileId) {
                            cover[0] = isSucc ? url : null;
                            latch.countDown();
                        }
                    });
                    // Blocks this background thread until onUploaded counts down; there is no
                    // timeout.
                    latch.await();
                    // A failed upload stops the send, so the news never goes out without its
                    // chosen cover.
                    if (cover[0] == null) {
                        return null;
                    }
                }
                // One HashToken supplies the platform code, token and date stamp for the request,
                // along with an empty attachment list.
                HashToken token = new HashToken();
                return HttpApi.execute(new PublishNewsPostRequest(userId, schoolId, token.getPlatformCode(), in[0], in[1],
                        cover[0], topFlag, 2, in[2], 2, sendPhone, in[3], token.getToken(), token.getDateStamp(),
                        new ArrayList<Map>(), serialNumber));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed first so the spinner closes on both success and failure.
            progressDialog.dismiss();
            try {
                // Success needs a non-null response and a passing checkStatus. A parse error falls
                // through to the failure toast, while success closes the whole activity.
                if (result != null && HttpApi.checkStatus(JsonUtils.fromJsonWithClassDefault(result, Map.class))) {
                    ToastUtils.showLong(activity, "发布校园新闻成功");
                    activity.finish();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToastUtils.showLong(activity, "发布校园新闻失败!");
        }
    }
}
