/*
 * Shows one child's archive record, read only from intent extras and with no network call.
 * initData takes the child map from "data", including its relationshipList, and a permission map
 * from "permitList" whose "archives" entry supplies role flags; when updateRole is "1", a
 * title-bar action opens UpdateDocumentManageActivity with the same child map. initView fills the
 * text fields and splits the relationship list into main contacts and other contacts, each shown
 * in its own grid. A broadcast with action "close.activity.documentManageDetailActivity" finishes
 * the screen, and the listener classes wrap calling and texting a contact behind a confirm dialog.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.ContactGridAdapter;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 功能：档案管理详情
 */
public class DocumentManageDetailActivity extends CommonActivity {
    /**
     * This request code is passed to EasyPermissions when CALL_PHONE has not yet been granted.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;
    private TextView rightActionView;
    private Map student;
    private TextView nameView,birthView,ageView,sexView,nationView,halalView,classView,schoolView,addressView;
    private List<Map> relationList;
    private ParentGridView guardianGridView,secondGuardianGridView;
    /**
     * Both lists are filled by appending in initView's loop and are never cleared, so they hold
     * the split of relationshipList from the single initView call made in onCreate.
     */
    private List mainContacts = new ArrayList<>(),otherContacts=new ArrayList<>();
    /**
     * One field serves both grids; after initView it refers to the other-contacts adapter whenever
     * that group is non-empty.
     */
    private ContactGridAdapter guardianAdapter;
    private ImageView headView;
    private DisplayImageOptions displayOptions;
    private Map permitMap,archivePermits;
    private String deleteRole,addRole,queryRole,readStatisticRole,updateRole;
    /**
     * Universal Image Loader's singleton must have been configured with init before displayImage
     * is called in initView.
     */
    protected ImageLoader imageLoader4 = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_detail);
        initData();
        // The options are built between initData and initView because initView passes them to
        // displayImage for the head picture. head_man stands in while loading, for an empty URL
        // and on failure. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, and corners
        // are rounded with radius 10.
        displayOptions =new DisplayImageOptions.Builder()
                 .showImageOnLoading(R.mipmap.head_man)
                  .showImageForEmptyUri(R.mipmap.head_man)
                  .showImageOnFail(R.mipmap.head_man)
                  .cacheInMemory(true)
                  .cacheOnDisk(true)
                  .considerExifParams(true)
                  .bitmapConfig(Bitmap.Config.RGB_565)
                  .displayer(new RoundedBitmapDisplayer(10)).build();
        initView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("close.activity.documentManageDetailActivity");
        activity.registerReceiver(closeReceiver, filter);
    }

    @Override
    public void initData() {
        super.initData();
        student = (Map) getIntent().getSerializableExtra("data");
        // relationshipList must be a non-null List, since initView iterates it without a check.
        relationList = (List<Map>)student.get("relationshipList");

        // The permitList extra must be present and non-null, or permitMap.get throws here and
        // onCreate fails.
        permitMap = (Map) getIntent().getSerializableExtra("permitList");
        archivePermits = MapUtil.normalizeMap((Map)permitMap.get("archives"));
        // Each role is kept as a string; only updateRole is compared later, and it must equal "1"
        // exactly.
        deleteRole = MapUtil.getStringOrEmpty(archivePermits,"deleterole");
        addRole = MapUtil.getStringOrEmpty(archivePermits,"addrole");
        queryRole = MapUtil.getStringOrEmpty(archivePermits,"queryrole");
        readStatisticRole = MapUtil.getStringOrEmpty(archivePermits,"readstatisticrole");
        updateRole = MapUtil.getStringOrEmpty(archivePermits,"updaterole");
    }
    public static void start(Context context, Map student,Map permitList) {
        Intent intent = new Intent(context, DocumentManageDetailActivity.class);
        intent.putExtra("data", (Serializable) student);
        intent.putExtra("permitList",(Serializable) permitList);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeReceiver);
    }
    @Override
    public void initView() {
        super.initView();
        if ("1".equals(updateRole)){
            setTitleBackAndSend(getResources().getString(R.string.home_FileManagementDetails));
            rightActionView = (TextView)findViewById(R.id.title_bar_right_send);
            rightActionView.setText(getResources().getString(R.string.home_ModifyInformation));
            rightActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same child map is forwarded. Because this screen fills its fields only
                    // in initView, it does not re-read the map when the user returns.
                    Intent i = new Intent(activity,UpdateDocumentManageActivity.class);
                    i.putExtra("data",(Serializable)student);
                    startActivity(i);
                }
            });

        }else{
            setTitleBackOnly(getResources().getString(R.string.home_FileManagementDetails));

        }

        nameView = (TextView)findViewById(R.id.tv_name);
        headView = (ImageView)findViewById(R.id.iv_head);
        birthView = (TextView)findViewById(R.id.tv_birth);
        ageView = (TextView)findViewById(R.id.tv_age);
        sexView = (TextView)findViewById(R.id.tv_sex);
        nationView = (TextView)findViewById(R.id.tv_min_zu);
        halalView = (TextView)findViewById(R.id.tv_qingzhen);
        classView = (TextView)findViewById(R.id.tv_ban_ji);
        schoolView = (TextView)findViewById(R.id.tv_school);
        addressView = (TextView)findViewById(R.id.tv_address);
        guardianGridView = (ParentGridView) findViewById(R.id.parent_manage_gridview);
        secondGuardianGridView = (ParentGridView) findViewById(R.id.parent_second_manage_gridview);
        secondGuardianGridView.setFocusable(false);
        guardianGridView.setFocusable(false);

        nameView.setText(MapUtil.getStringOrEmpty(student,"Name"));
        imageLoader4.displayImage(MapUtil.getStringOrEmpty(student,"PhotoUrl"), headView, displayOptions);
        birthView.setText(MapUtil.getStringOrEmpty(student,"Brithday"));
        ageView.setText(MapUtil.getStringOrEmpty(student,"ageStr"));
        nationView.setText(MapUtil.getStringOrEmpty(student,"National"));
        String flag =MapUtil.getStringOrEmpty(student,"IsHalalFood");
        String addressStr = MapUtil.getStringOrEmpty(student,"address");
        // "1" gives 是; any other value, including a missing key read as empty, gives 否.
        if("1".equals(flag)){
            halalView.setText("是");
        }else{
            halalView.setText("否");
        }
        // The same rule applies to Sex: "1" shows 男, and every other value, including empty, shows
        // 女.
        if("1".equals(MapUtil.getStringOrEmpty(student,"Sex"))){
            sexView.setText("男");
        }else{
            sexView.setText("女");
        }
        classView.setText(MapUtil.getStringOrEmpty(student,"ClassName"));
        schoolView.setText(MapUtil.getStringOrEmpty(student,"SchoolName"));
        addressView.setText(addressStr);
        for(int i =0;i<relationList.size();i++){
            // The flag must render as the string "1.0" exactly. For example, a numeric 1.0 goes to
            // mainContacts, while a value that renders as "1" or "true" goes to otherContacts.
            if("1.0".equals(MapUtil.getStringOrEmpty(relationList.get(i),"isMainContact"))){
                mainContacts.add(relationList.get(i));
            }else{
                otherContacts.add(relationList.get(i));
            }
        }
        // A group with no entries leaves its grid without any adapter, so that grid shows nothing.
        if(mainContacts.size()>0){
            guardianAdapter = new ContactGridAdapter(activity,mainContacts);
            guardianGridView.setAdapter(guardianAdapter);
        }
        if(otherContacts.size()>0){
            guardianAdapter = new ContactGridAdapter(activity,otherContacts);
            secondGuardianGridView.setAdapter(guardianAdapter);

        }
    }

    @Override
    public void initEvents() {
        super.initEvents();
    }
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Finishing runs onDestroy, which unregisters this same receiver.
                finish();

            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * A long press asks for confirmation using the contact's name, then dials the "mobile" value
     * with ACTION_CALL. If CALL_PHONE is not granted, it requests the permission instead, and that
     * press places no call.
     */
    class MainContactCallListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage("确定拨打"+MapUtil.getStringOrEmpty((Map) mainContacts.get(position),"name")+"的电话?");
            confirmDialog.dialog.show();
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void ok() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    // position is captured as final, and the list entry is read again when the
                    // user confirms, not when the dialog opens.
                    Uri data = Uri.parse("tel:"+MapUtil.getStringOrEmpty((Map) mainContacts.get(position),"mobile"));
                    intent.setData(data);
                    if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
                        activity.startActivity(intent);
                    } else {
                        EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
                                CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                    }
                }
            });
            // Returning true consumes the long press, so the grid does not also fire an item click
            // for it.
            return true;
        }

    }

    /**
     * Works like MainContactCallListener, but reads the name and number from otherContacts at the
     * pressed position.
     */
    class OtherContactCallListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       final int position, long id) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage("确定拨打"+MapUtil.getStringOrEmpty((Map) otherContacts.get(position),"name")+"的电话?");
            confirmDialog.dialog.show();
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void ok() {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    Uri data = Uri.parse("tel:"+MapUtil.getStringOrEmpty((Map) otherContacts.get(position),"mobile"));
                    intent.setData(data);
                    if (EasyPermissions.hasPermissions(activity, Manifest.permission.CALL_PHONE)) {
                        activity.startActivity(intent);
                    } else {
                        EasyPermissions.requestPermissions(activity, "需要拨打电话权限",
                                CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                    }
                }
            });
            return true;
        }

    }
    /**
     * A tap asks for confirmation, then opens a messaging app addressed with "smsto:" plus the
     * contact's mobile. ACTION_SENDTO only hands the address to another app, so no SMS permission
     * is checked.
     */
    class MainContactSmsListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage("确定给"+MapUtil.getStringOrEmpty((Map) mainContacts.get(position),"name")+"发送短信?");
            confirmDialog.dialog.show();
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void ok() {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + MapUtil.getStringOrEmpty((Map) mainContacts.get(position), "mobile")));
                    activity.startActivity(intent);
                }
            });


        }
    }
    /**
     * A tap asks for confirmation naming the entry at this position in otherContacts, then starts
     * an smsto intent on confirm.
     */
    class OtherContactSmsListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            ConfirmDialog confirmDialog = new ConfirmDialog(activity);
            confirmDialog.setMessage("确定给"+MapUtil.getStringOrEmpty((Map) otherContacts.get(position),"name")+"发送短信?");
            confirmDialog.dialog.show();
            confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void ok() {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + MapUtil.getStringOrEmpty((Map) mainContacts.get(position), "mobile")));
                    activity.startActivity(intent);
                }
            });
        }
    }
}
