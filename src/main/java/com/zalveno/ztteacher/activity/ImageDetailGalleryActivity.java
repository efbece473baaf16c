/*
 * Shows a list of image and video URLs passed in the starting Intent as swipeable full-screen
 * pages, with a position counter and a popup that saves the current image to the album or shares
 * it through the Umeng share SDK. start/start7/startWithIds pack the list and index into the
 * Intent; onCreate reads them via loadIntentData before initViews builds the pager. The pager
 * adapter, the page listener and the save button all write the shared currentIndex and
 * currentImageUrl fields, and SavePopupWindow reads currentImageUrl when it is built. Save results
 * come back from a worker thread through the main-thread handler, and share results come back
 * through shareListener.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.fragment.ImageDetailFragment;
import com.zalveno.ztteacher.fragment.VideoDetailFragment;
import com.zalveno.ztteacher.util.AlbumUtils;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.StatusBarUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ViewPagerFixed;

import java.util.ArrayList;

/**
 * 图片集合查看
 */
public class ImageDetailGalleryActivity extends FragmentActivity {

    private ViewPagerFixed viewPager;
    private ImageView saveButton;
    /**
     * Zero-based index of the page on screen, first taken from the Intent and then kept current by
     * onPageSelected; the save button reads the URL at this index.
     */
    private int currentIndex = 0;
    private TextView infoText;
    private ArrayList<String> imageUrls;
    /**
     * Written by getItem for whatever page the pager builds, and by onPageSelected and the save
     * click, so it can briefly hold a neighbouring page's URL until one of the latter two runs.
     */
    private String currentImageUrl;// 当前显示的图片
    private int imageCount;//图片总数
    /**
     * Static, so every startWithIds call appends to the same list until onDestroy clears it.
     */
    private static ArrayList<String> idList = new ArrayList<String>();
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Context context;
    /**
     * 进入该Activity
     *
     * @param context
     * @param index
     * @param images
     */
    public static void start7(Context context, int index, ArrayList<String> images) {
        // The extras "datas" and "index" are the keys loadIntentData reads back.
        Intent intent = new Intent(context, ImageDetailGalleryActivity.class);
        intent.putExtra("datas", images);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    public static void start(Context context, int index, ArrayList<String> images) {
        start7(context, index, images);
    }

    public static void startWithIds(Context context, int index, ArrayList<String> images, Object... args) {
        // Each extra argument is stored as its toString(), so an array of five ids adds five
        // strings to the shared static list, which is then put in the Intent as a whole.
        for(Object str : args) {
            String string = str.toString();
            idList.add(string);
        }
        Intent intent = new Intent(context, ImageDetailGalleryActivity.class);
        intent.putExtra("datas", images);
        intent.putExtra("idList", idList);
        intent.putExtra("index", index);
        context.startActivity(intent);
    }

    @SuppressWarnings({"rawtypes"})
    public void loadIntentData() {
        // A "datas" extra must be present, because the size() call on the next lines needs a
        // non-null list.
        imageUrls = (ArrayList) getIntent().getSerializableExtra("datas");
        currentIndex = getIntent().getIntExtra("index", 0);
        imageCount = imageUrls.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Must run before initViews, which needs imageUrls for the adapter and imageCount for the
        // counter.
        loadIntentData();
        StatusBarUtil.setStatusBarMode(getWindow(), true);
        StatusBarUtil.setStatusBarTextMode(getWindow(), true);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_image_detail_gallery);
        initViews();


    }

    public void initViews() {
        viewPager = (ViewPagerFixed) findViewById(R.id.image_gallery_vp);
        // The adapter is attached before setCurrentItem so that the starting index points at an
        // existing page.
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), imageUrls));
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        infoText = (TextView) findViewById(R.id.image_gallery_tvinfo);
        String info = "";
        if (info != null) {
            if (info.equals("NIL")) { //NIL 空参数，不显示
                infoText.setVisibility(View.GONE);
            } else {
                infoText.setVisibility(View.VISIBLE);
                setTitle("");
            }
        }
        // For example, index 2 in a list of 5 shows "3/5".
        infoText.setText(currentIndex + 1 + "/" + imageCount);
        saveButton = (ImageView) findViewById(R.id.iv_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出窗口，保存图片
                currentImageUrl = imageUrls.get(currentIndex);
                // The match is on a substring anywhere in the URL. An address without "jpg" or
                // "png", which getItem shows as a video page, gets a toast and no popup.
                if (currentImageUrl.contains("jpg") || currentImageUrl.contains("png")) {
                    new SavePopupWindow(ImageDetailGalleryActivity.this, saveButton);
                } else {
                    ToastUtils.showLong(ImageDetailGalleryActivity.this,"只能保存图片哦");
                }
            }
        });
    }

    /**
     * 加载页面分页
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<String> images;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<String> images) {
            super(fm);
            this.images = images;
        }

        @Override
        public int getCount() {
            // Returning 0 for a null list leaves the pager empty instead of failing.
            return images == null ? 0 : images.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this for neighbouring pages too, which is why the save click and
            // onPageSelected reassign currentImageUrl from currentIndex.
            currentImageUrl = images.get(position);
            // A URL containing "jpg" or "png", an empty string, or the literal text "null" gets an
            // image page. Anything else, such as a URL ending in ".mp4", gets a video page.
            if (currentImageUrl.contains("jpg") || currentImageUrl.contains("png")||"".equals(currentImageUrl)||"null".equals(currentImageUrl)) {
                return ImageDetailFragment.newInstance(currentImageUrl);
            } else {
                return VideoDetailFragment.newInstance(currentImageUrl);
            }
        }
    }


    /**
     * 设置页面选择器
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Runs once a swipe settles on a page. It updates the index that the save button uses
            // and refreshes the "n/total" counter.
            currentIndex = position;
            String info = "";
            if (info != null) {
                if (info.equals("NIL")) { //NIL 空参数，不显示
                    infoText.setVisibility(View.GONE);
                } else {
                    infoText.setVisibility(View.VISIBLE);
                    setTitle("");
                }
            }
            setTitle(currentIndex + 1 + "/" + imageCount);
            infoText.setText(currentIndex + 1 + "/" + imageCount);
            // Re-syncs the shared URL with the visible page after getItem may have set it to a
            // neighbour.
            currentImageUrl = imageUrls.get(currentIndex);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics SDK can measure time spent on this screen.
        MobclickAgent.onResume(this);//统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * The constructor inflates the layout, shows it full screen at the bottom of the parent and
     * wires up every button. There is no separate show call.
     */
    public class SavePopupWindow extends PopupWindow {

        public SavePopupWindow(Context mContext, View parent) {

            View view = View.inflate(mContext, R.layout.item_popupwindows_saveimage, null);
            view.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_ins));
            LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
            ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in_2));
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable together with focusable and outside-touchable lets the popup
            // take touches and be dismissed by a touch outside it.
            setBackgroundDrawable(new BitmapDrawable());
            setFocusable(true);
            setOutsideTouchable(true);
            setContentView(view);
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
            // A touch on the full-screen root that no button handles closes the popup.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    dismiss();
                    return true;
                }
            });
            update();

            Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_save);
            Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
            RadioButton share_qq = (RadioButton) view.findViewById(R.id.share_qq);
            RadioButton share_qqzone = (RadioButton) view.findViewById(R.id.share_qqzone);
            RadioButton share_wechat = (RadioButton) view.findViewById(R.id.share_wechat);
            RadioButton share_wechat_circle = (RadioButton) view.findViewById(R.id.share_wechat_circle);
            RadioButton share_sina = (RadioButton) view.findViewById(R.id.share_sina);
            bt1.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {


                    // Downloading and writing the bitmap happen off the main thread. The handler
                    // then shows the result toast on the main thread, using mContext carried in
                    // msg.obj.
                    new Thread() {
                        @Override
                        public void run() {
                            try {

                                Bitmap b = BitmapUtils.fetchRoundedBitmap(currentImageUrl, 0);
                                // A null bitmap (the download failed) reports the failure too.
                                if (b != null) {
                                    AlbumUtils.saveBitmap(mContext, b);
                                    Message m = new Message();
                                    m.what = 1;
                                    m.obj = mContext;
                                    handler.sendMessage(m);
                                } else {
                                    handler.sendMessage(handler.obtainMessage(2, mContext));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendMessage(handler.obtainMessage(2, mContext));
                            }
                        }
                    }.start();

                    // The popup closes right away; the toast arrives later, once the thread
                    // finishes.
                    dismiss();
                }
            });

            bt3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();

                }
            });

            // Built once, from the URL current when the popup was created, and shared by all five
            // share buttons. The app icon is used as the thumbnail.
            UMImage image = new UMImage(ImageDetailGalleryActivity.this,currentImageUrl);
            image.setThumb(new UMImage(ImageDetailGalleryActivity.this, R.mipmap.teacher_icon));
            share_qq.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dismiss();

                    new ShareAction(ImageDetailGalleryActivity.this).setPlatform(SHARE_MEDIA.QQ)
                            .withText("贝关怀")
                            .withMedia(image)
                            .setCallback(shareListener).share();

                }
            });
            share_qqzone.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dismiss();

                    new ShareAction(ImageDetailGalleryActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                            .withText("贝关怀")
                            .withMedia(image)
                            .setCallback(shareListener).share();

                }
            });
            share_wechat.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dismiss();

                    new ShareAction(ImageDetailGalleryActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                            .withText("贝关怀")
                            .withMedia(image)
                            .setCallback(shareListener).share();

                }
            });
            share_wechat_circle.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dismiss();

                    new ShareAction(ImageDetailGalleryActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withText("贝关怀")
                            .withMedia(image)
                            .setCallback(shareListener).share();

                }
            });
            share_sina.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("NewApi")
                @Override
                public void onClick(View v) {
                    dismiss();

                    new ShareAction(ImageDetailGalleryActivity.this).setPlatform(SHARE_MEDIA.SINA)
                            .withText("贝关怀")
                            .withMedia(image)
                            .setCallback(shareListener).share();

                }
            });
        }
    }
    /**
     * Created with the activity on the main thread, so handleMessage runs there; what == 1 means
     * saved, what == 2 means the save failed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {

            if (msg.what == 1) {
                ToastUtils.showLong(((Context) msg.obj), "保存成功");
            } else if (msg.what == 2) {
                ToastUtils.showLong(((Context) msg.obj), "保存失败");
            }
        }

    };

    //分享
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtils.showLong(context, "分享成功");

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.showLong(context, "分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            ToastUtils.showLong(context, "取消分享");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on to the share SDK so that it can deliver the platform's reply to
        // shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the static idList here stops ids from this visit from leaking into the next
        // startWithIds call.
        UMShareAPI.get(this).release();
        idList.clear();
    }
}
