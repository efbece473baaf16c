/*
 * Pages through live camera streams, one page per item map. instantiateItem builds a page, starts
 * a real-time stream for the item's "monitorid", "channelnumber" and "picquality" with sessionId,
 * and records the play window and background image at the page's index. When playback begins, the
 * position goes to handler, which hides that page's background. destroyItem stops and releases the
 * window stored for a position, and stopAllWindows stops every window in playWindows. The
 * constructor pre-fills the per-position lists with nulls so index writes line up with page
 * positions.
 */
package com.zalveno.ztteacher.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.KidOnlineLorreNo2Activity;
import com.zalveno.ztteacher.util.AppLog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.view.LorreNoProgressDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 园区直播适配器
 *
 */
public class LivePagerAdapter extends PagerAdapter {
    private Context context;
    private List<Map> items;
	/**
	 * Holds the background image of each page at its position, and handler hides the one at the
	 * index it receives.
	 */
	List<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Grows by one on every instantiateItem, including when a page is created again, and loses the
	 * window again in destroyItem. This is the list stopAllWindows walks.
	 */
	List<LCOpenSDK_PlayWindow> playWindows = new ArrayList<LCOpenSDK_PlayWindow>();

    String sessionId;
    /**
     * Holds the play window for each page position, or null when that page has none, and
     * destroyItem reads it by position.
     */
    List<LCOpenSDK_PlayWindow> pendingWindows = new ArrayList<LCOpenSDK_PlayWindow>();

	public LivePagerAdapter(Context context, List<Map> items, String sessionId) {
		super();
		this.context = context;
		this.items = items;
        this.sessionId = sessionId;
		// With 3 items, each list starts as three nulls, so a later remove(1) followed by add(1,
		// ...) keeps the size at 3.
		for (Map item : items) {
			pendingWindows.add(null);
			imageViews.add(null);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = View.inflate(context, R.layout.kid_online_item, null);

        ViewGroup adjustFrame = (ViewGroup) view.findViewById(R.id.live_window_content);
        final LCOpenSDK_PlayWindow playWindow = new LCOpenSDK_PlayWindow();
        playWindow.initPlayWindow(context, adjustFrame, 0);

        final LorreNoProgressDialog progressDialog = (LorreNoProgressDialog) view.findViewById(R.id.live_play_load);
        progressDialog.setStart(context.getString(R.string.common_loading));

		ImageView background = (ImageView) view.findViewById(R.id.bg);
		// The entry is replaced at this index rather than appended, so the index keeps matching
		// the page position.
		imageViews.remove(position);
		imageViews.add(position, background);

		String deviceId = MapUtil.getStringOrEmpty(items.get(position), "monitorid");
		// An empty or non-numeric string in these fields throws NumberFormatException here, and
		// the page is then not built.
		int streamId = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "channelnumber"));
		int streamType = Integer.parseInt(MapUtil.getStringOrEmpty(items.get(position), "picquality"));
		String name = MapUtil.getStringOrEmpty(items.get(position), "name");

        TextView titleTextView=((TextView) view.findViewById(R.id.title_bar_title));
        // An empty name falls back to the generic live title string.
        if("".equals(name)){
            titleTextView.setText(context.getResources().getString(R.string.home_GardenLive));
        }else{
            titleTextView.setText(name);
        }
		ImageButton back = ((ImageButton) view.findViewById(R.id.title_bar_back));
        back.setImageResource(R.mipmap.nav_btn_back);
		// The context must be a KidOnlineLorreNo2Activity, or this cast fails on tap.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((KidOnlineLorreNo2Activity)context).finish();
			}
		});

        playWindow.playRtspReal(sessionId, deviceId, streamId, streamType);
        playWindow.setWindowListener(new LCOpenSDK_EventListener() {
            @Override
            public void onStreamCallback(int windowId, byte[] buffer, int dataType) {
                try {
                    // Each callback appends its buffer to one file in the app's files directory,
                    // closing it after every write, so the file keeps growing across callbacks and
                    // pages.
                    String name = context.getFilesDir().getPath() + "/streamCallback.ts";
                    FileOutputStream out = new FileOutputStream(name, true);
                    try {
                        out.write(buffer);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPlayBegan(int windowId) {
                progressDialog.setStop();
                // The page position is sent as msg.what so handler hides this page's background
                // image.
                handler.sendEmptyMessage(position);
            }

            @Override
			public void onZooming(int windowId, float factor) {
				// Pinch zooming is passed to the window as a scale factor.
				playWindow.doScale(factor);
			}

            @Override
            public void onZoomBegin(int windowId) {
                super.onZoomBegin(windowId);
            }

            @Override
            public void onZoomEnd(int windowId, ZoomType zoomType) {
                super.onZoomEnd(windowId, zoomType);
            }

            @Override
            public boolean onSlipBegin(int windowId, Direction direction,
                                       float distanceX, float distanceY) {
                // Dragging moves the picture by the same distances at the start, during and at the
                // end of a slip.
                playWindow.doTranslate(distanceX, distanceY);
                return false;
            }

            @Override
            public void onSlipping(int windowId, Direction direction,
                                   float distanceX, float distanceY, float velocityX,
                                   float velocityY) {
                playWindow.doTranslate(distanceX, distanceY);
            }

            @Override
			public void onSlipEnd(int windowId, Direction direction, float distanceX, float distanceY) {
				playWindow.doTranslate(distanceX, distanceY);
			}
		});
		playWindow.openTouchListener();
		playWindows.add(playWindow);
        // Replaces the null or old entry for this position so destroyItem can find this window.
        pendingWindows.remove(position);
        pendingWindows.add(position,playWindow);
		container.addView(view);
		return view;
	}

	/**
	 * Built with the default constructor, so it runs on the looper of the thread that created the
	 * adapter, and an out-of-range msg.what is caught and printed.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				imageViews.get(msg.what).setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The view is removed and the play window in its slot is stopped and released.
		container.removeView((View) object);
		// Null when this position has no live window, and the stop is then skipped.
		LCOpenSDK_PlayWindow playWindow = pendingWindows.get(position);
		if (playWindow != null) {
			stopWindow(playWindow);
			playWindows.remove(playWindow);
			pendingWindows.set(position, null);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	/**
	 * 停止所有的播放窗口
	 */
	public void stopAllWindows() {
		// Windows stay in playWindows and pendingWindows after this, so destroyItem still finds
		// them later.
		for (LCOpenSDK_PlayWindow playWindow : playWindows) {
			stopWindow(playWindow);
		}
	}

	private void stopWindow(LCOpenSDK_PlayWindow playWindow) {
		// The steps run in order, and an exception in one is logged and skips the rest.
		try {
			playWindow.stopAudio();
			playWindow.stopRecord();
			playWindow.stopRtspReal();
			playWindow.uninitPlayWindow();
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.logDebug(e.toString());
		}
	}
}
