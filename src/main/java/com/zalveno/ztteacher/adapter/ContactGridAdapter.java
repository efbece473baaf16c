/*
 * Fills a grid with parent contacts taken from a list of maps. Each cell shows a rounded avatar
 * from "photoUrl", a "nickName：name" label, the "mobile" number, and call and message icons. Cells
 * are reused through a ContactHolder kept in the view tag. Both icons are tagged with the current
 * position, so their click listeners look up the right contact when tapped. A tap opens a
 * ConfirmDialog: confirming a call needs the CALL_PHONE permission and an Activity context, while
 * confirming a message opens a messaging app.
 */
package com.zalveno.ztteacher.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.CircleImageView;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

//家长通讯录
public class ContactGridAdapter extends BaseAdapter {
    /**
     * Request code passed to EasyPermissions when the call permission is missing; the activity's
     * permission result comes back under this number.
     */
    private static final int CALL_PHONE_REQUEST_CODE = 123;

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    protected Context context;
    private List<Map> contacts;
    private DisplayImageOptions displayOptions;

    /**
     * Avatar options: the male head image stands in while loading and for empty or failed URLs.
     * Images are cached in memory and on disk, decoded as RGB_565 and drawn with corners rounded
     * by 10 pixels.
     */
    public ContactGridAdapter(Context context, List<Map> contacts) {
        this.contacts = contacts;
        this.context = context;
        //头像图片显示配置
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.head_man)
                .showImageForEmptyUri(R.mipmap.head_man)
                .showImageOnFail(R.mipmap.head_man)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ContactHolder holder = null;
        // A new view gets a holder with all child views looked up once; a reused view takes its
        // holder back from the tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.document_grid_item,
                    null);
            holder = new ContactHolder();
            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.iv_parent);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.tv_parent);
            holder.telView = (TextView) convertView.findViewById(R.id.tv_tel);
            holder.callView = (ImageView) convertView.findViewById(R.id.iv_tel);
            holder.smsView = (ImageView) convertView.findViewById(R.id.iv_msg);
            convertView.setTag(holder);
        } else {
            holder = (ContactHolder) convertView.getTag();
        }
        // 复用的视图也要更新位置标记
        holder.callView.setTag(position);
        holder.smsView.setTag(position);

        String key = "photoUrl";
        Map person = contacts.get(position);
        String photoUrl = MapUtil.getStringOrEmpty(person, key);

        imageLoader.displayImage(photoUrl + "", holder.avatarView, displayOptions);

        // The label joins nick name and name with a full-width colon, so nickName "A" and name "B"
        // give "A：B".
        holder.nameView.setText(MapUtil.getStringOrEmpty(contacts.get(position), "nickName") + "：" + MapUtil.getStringOrEmpty(contacts.get(position), "name"));
        holder.telView.setText(MapUtil.getStringOrEmpty(contacts.get(position), "mobile"));

        MapUtil.getStringOrEmpty(contacts.get(position), "isMainContact");
        // Listeners are replaced on every bind. The position is read from the tag at click time
        // rather than captured, so a recycled cell acts on the contact it currently shows.
        holder.callView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                // The number is read when the icon is tapped and kept final, so the confirm
                // callback can use it after the dialog is dismissed.
                final String tel = MapUtil.getStringOrEmpty(contacts.get(tag), "mobile");
                ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessage("确定拨打" + MapUtil.getStringOrEmpty(contacts.get(tag), "name") + "的电话?");
                confirmDialog.dialog.show();
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.CALL");
                        intent.setData(Uri.parse("tel:" + tel));
                        // With the permission granted, the ACTION_CALL intent dials at once.
                        // Without it, only the permission is requested and this tap places no
                        // call; the cast requires the context to be an Activity.
                        if (EasyPermissions.hasPermissions(context, Manifest.permission.CALL_PHONE)) {
                            context.startActivity(intent);
                        } else {
                            EasyPermissions.requestPermissions((Activity) context, "需要拨打电话权限",
                                    CALL_PHONE_REQUEST_CODE, Manifest.permission.CALL_PHONE);
                        }
                    }
                });
            }
        });

        holder.smsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = (int) v.getTag();
                final String tel = MapUtil.getStringOrEmpty(contacts.get(tag), "mobile");
                ConfirmDialog confirmDialog = new ConfirmDialog(context);
                confirmDialog.setMessage("确定给" + MapUtil.getStringOrEmpty(contacts.get(tag), "name") + "发送短信?");
                confirmDialog.dialog.show();
                confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void ok() {
                        // ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the
                        // number rather than sending a message itself.
                        Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+tel));
                        context.startActivity(intent);
                    }
                });
            }
        });
        return convertView;
    }

    /**
     * Caches one cell's child views so getView finds them without repeated lookups.
     */
    public class ContactHolder {
        CircleImageView avatarView;
        TextView nameView;
        TextView telView;
        ImageView callView;
        ImageView smsView;
    }
}
