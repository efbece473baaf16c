/*
 * Shows a paged feed of class-circle posts for the teacher's selected class, with the class cover
 * and the user's avatar in a list header. It also lets the user publish new posts or replace the
 * class cover. Posts arrive five per page through loadClassCircles into dataList, which the
 * adapter shows; pull-to-refresh resets to page one and load-more moves to the next page.
 * Broadcast receivers registered in onAttach either patch single posts in dataList, found by
 * ContentID, or trigger reloads. A cover change runs the camera or the gallery, then a crop
 * activity, then CoverUploadTask, all chained through request codes in onActivityResult.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZVideoPlayer;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.PhotoListActivity;
import com.zalveno.ztteacher.activity.ShareActivity;
import com.zalveno.ztteacher.adapter.ClassCircleAdapter;
import com.zalveno.ztteacher.fragment.recipefragment.model.MessageEvent;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassPagedListRequest;
import com.zalveno.ztteacher.request.ModuleRequest;
import com.zalveno.ztteacher.request.UpdateClassHeadViewRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.popwindow.more.MorePopup;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.DateUtil;
import com.zalveno.ztteacher.util.EventBusUtils;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.videorecording.SendSmallVideoActivity;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.XListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mabeijianxi.camera.MediaRecorderActivity;
import mabeijianxi.camera.model.AutoVBRMode;
import mabeijianxi.camera.model.MediaRecorderConfig;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Serves as the click listener for the title bar and header, as the XListView refresh and
 * load-more listener, and as the EasyPermissions callback target; the receivers, request callbacks
 * and the upload task all read and write the fields below.
 */
@SuppressLint("NewApi")
public class ClassCircleFragment extends BaseTitleFragment implements View.OnClickListener,
		XListView.XListViewListener, EasyPermissions.PermissionCallbacks {

	/**
	 * Identity and request-signing values, read once in onCreate and passed to every server
	 * request; appKey and timeSpan come from one HashToken, so all requests of this fragment reuse
	 * the same token and stamp.
	 */
	private String userId;
	private String classId;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	/**
	 * classCoverUrl is the stored cover of the current class, read from preferences; coverUrl
	 * holds the address returned by the latest cover upload, which is what gets saved back.
	 */
	private String classCoverUrl;
	private String coverUrl;
	private String className;
	private String mobileSerialNumber;

	private LinearLayout menuLayout;
	private ImageView classBgView;
	private ImageView avatarView;
	private ImageView pullDownView;
	private ImageButton rightButton;
	private TextView aboutMeText;

	private DisplayImageOptions coverOptions;			// 班级圈封面的图片设置
	private DisplayImageOptions avatarOptions;			// 头像的图片设置
	/**
	 * Both fields hold the same ImageLoader singleton from getInstance; the two names only
	 * separate the cover and avatar call sites.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();	// 封面图片加载器
	protected ImageLoader headImageLoader = ImageLoader.getInstance();// 头像加载器
	private XListView listView;
	private ClassCircleAdapter adapter;
	private InputMethodManager inputMethodManager;
	/**
	 * Backing list of the adapter; it is handed over through setItems, and the receivers change
	 * its items in place and then call notifyDataSetChanged.
	 */
	private ArrayList<Map> dataList = new ArrayList<Map>();		// 存储班级圈列表数据的集合
	/**
	 * pageIndex is 1-based; page 1 replaces dataList and higher pages append to it. Example: after
	 * three successful load-more calls pageIndex is 4 and dataList holds up to 4 × 5 = 20 posts.
	 */
	private int pageSize = 5;									// 每一页数据展示的条目
	private int pageIndex = 1;									// 当前加载数据的页号
	/**
	 * Replaced in onCreate by the shared MainActivity.classList; the classTag preference is an
	 * index into this list.
	 */
	private List<Map> classList = new ArrayList<Map>();			// 获取班级列表集合数据
	private ProgressDialog progressDialog;
	private ViewStub emptyViewStub;
	private View emptyView;
	View rootView;

	/**
	 * Path of the file the camera writes to in takePhoto; it is read back in onActivityResult for
	 * request code 6, so it must be set before the camera returns.
	 */
	private String photoPath = "";
	private Uri photoUri;
	private String moduleName;
	
	/**
	 * Filled from the result with request code 5: thumbnailBytes keeps a quality-100 JPEG of the
	 * bitmap before thumbnail is replaced by its rounded-corner copy.
	 */
	private Bitmap thumbnail;
	private byte[] thumbnailBytes;
	private String unusedText;
	
	private final int MAX_TEXT_LENGTH = 200;
	private final int MAX_IMAGE_COUNT = 5;

	/**
	 * REQUEST_SHARE_PHOTO has the value 6, the literal code takePhoto starts the camera with and
	 * onActivityResult tests; CROP_OUTPUT_SIZE is the pixel width and height asked of the crop
	 * activity.
	 */
	private static final int REQUEST_SHARE_PHOTO = 6;
	private static final int CROP_OUTPUT_SIZE = 500;
	public static final String TAG = "ClassCricleFragment";

	/**
	 * Camera output and crop output files for the cover, both under the app's external files
	 * directory; they are set in onActivityCreated and stay null if that directory path is null.
	 */
	File headCoverFile;
	File headCoverCropFile;

	private CoverSelectedListener listener = null;

	public static interface CoverSelectedListener {

		public abstract void onSelected(String cover);
	}

	private Context context = null;
	/**
	 * Module key sent with the unread-count request and to the video recorder; it is also the
	 * message value onEvent compares against.
	 */
	private String moduleValue = "showclass";
	/**
	 * Built on the first showPublishPopup call and reused afterwards; onDestroy drops it.
	 */
	private MorePopup morePopup;

	@Override
	public String getPageName() {
		return TAG;
	}

	/**
	 * Registers one receiver per broadcast action on the host activity, then registers this
	 * fragment on the event bus. The receivers are unregistered in onDestroyView and the bus in
	 * onDestroy. Each action string here must match the one the sending screen broadcasts.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IntentFilter witFilter = new IntentFilter();
		witFilter.addAction("zan.class.fragment");
		activity.registerReceiver(zanReceiver, witFilter);
		IntentFilter tiFilter = new IntentFilter();
		tiFilter.addAction("quxiaozan.class.fragment");
		activity.registerReceiver(cancelZanReceiver, tiFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("refresh.class.fragment");
		activity.registerReceiver(refreshReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("zanStr.class.fragment");
		activity.registerReceiver(zanTextReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("comment.class.fragment");
		activity.registerReceiver(commentReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("deletecomment.class.fragment");
		activity.registerReceiver(deleteCommentReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("shieldingcomment.class.fragment");
		activity.registerReceiver(shieldCommentReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("shielding.class.fragment");
		activity.registerReceiver(shieldReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("quxiaoshielding.class.fragment");
		activity.registerReceiver(cancelShieldReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("change.class.classcriclefragment");
		activity.registerReceiver(classChangeReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("zhuanfa.class.fragment");
		activity.registerReceiver(forwardReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("open.class.shareactivity");
		activity.registerReceiver(openShareReceiver, witFilter);
		witFilter = new IntentFilter();
		witFilter.addAction("refresh.fragment.classcircleFragment");
		activity.registerReceiver(headIconReceiver, witFilter);
		EventBusUtils.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_class, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Request codes of the cover flow: 1 for the cover camera shot and 2 for the gallery pick. The
	 * crop step uses the literal 3, which equals REQUEST_VIDEO, and onActivityResult treats any
	 * code 3 as a crop result.
	 */
	private final int REQUEST_PHOTO = 1;
	private final int REQUEST_ALBUM = 2;
	private final int REQUEST_VIDEO = 3;

	/**
	 * Reads the user's identity from preferences and picks the current class from
	 * MainActivity.classList by the stored classTag index, so that list must already hold an entry
	 * at that index. When classTag is 0 and more than one class exists, the cover key uses suffix
	 * 1 instead of 0. Example: classTag 0 with three classes reads classCircleCover+"1"; classTag
	 * 2 reads classCircleCover+"2".
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = preferences.getString(
				PreferenceKeys.userId, "");
		schoolId = preferences.getString(
				PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(
				PreferenceKeys.mobileSerialNumber, "");
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();
		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();
		moduleName = getActivity().getIntent().getStringExtra("module");
		classList = MainActivity.classList;
		int classTag = preferences.getInt(
				PreferenceKeys.classTag, 0);
		classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
		className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
		if (classTag == 0 && classList.size() > 1) {
			classCoverUrl = preferences.getString(
					PreferenceKeys.classCircleCover + "1", "");
		} else {
			classCoverUrl = preferences.getString(
					PreferenceKeys.classCircleCover + classTag, "");
		}
	}

	/**
	 * Created by getInstance on its first call, which checks for null again inside the class lock
	 * before constructing.
	 */
	private static ClassCircleFragment instance;

	public static ClassCircleFragment getInstance() {
		if (instance == null) {
			synchronized (ClassCircleFragment.class) {
				if (instance == null) {
					instance = new ClassCircleFragment();
				}
			}
		}
		return instance;
	}

	/**
	 * The event bus delivers this on the main thread; the about-me entry is shown only for the
	 * message showclass and hidden for any other message.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(MessageEvent event) {
		if("showclass".equals(event.getMessage())){
			aboutMeText.setVisibility(View.VISIBLE);
		} else {
			aboutMeText.setVisibility(View.GONE);
		}
	}

	/**
	 * Drops the reused publish popup and unregisters from the event bus joined in onAttach.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (morePopup != null) {
			morePopup = null;
		}
		EventBusUtils.unregister(this);
	}

	/**
	 * Builds the title, with a class pull-down only when more than one class exists, the
	 * right-hand publish button, and the list header holding cover, avatar and about-me text.
	 * Load-more stays off until loadClassCircles gets a non-empty page.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);
		if (classList.size() > 1) {
			showTitleWithPullDown(view, className + getResources().getString(R.string.ClassCircles));
			pullDownView = (ImageView) view.findViewById(R.id.title_bar_pull_down);
			pullDownView.setOnClickListener(this);
		} else {
			showTitle(view, getResources().getString(R.string.ClassCircle));
		}
		showRightButton(view);
		rightButton = (ImageButton) view.findViewById(R.id.title_bar_right);
		rightButton.setOnClickListener(this);
		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (XListView) view.findViewById(R.id.xv_class);
		menuLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_class_menu, null);
		classBgView = (ImageView) menuLayout.findViewById(R.id.iv_class_bg);
		classBgView.setOnClickListener(this);
		avatarView = (ImageView) menuLayout.findViewById(R.id.iv_mine_touxiang);
		aboutMeText = (TextView) menuLayout.findViewById(R.id.tv_about_me);
		aboutMeText.setOnClickListener(this);
		// The header is added here, before setAdapter runs in onActivityCreated, so it scrolls
		// with the feed.
		listView.addHeaderView(menuLayout);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(false);
		emptyViewStub = (ViewStub) view.findViewById(R.id.emptyView);
		// The cover uses corner radius 0 and the avatar radius 90. Both show a placeholder while
		// loading, for an empty address and on failure, and both cache in memory and on disk.
		coverOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.myinfo_bg)
				.showImageForEmptyUri(R.mipmap.myinfo_bg)
				.showImageOnFail(R.mipmap.myinfo_bg)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(0))
				.build();
		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.head_man)
				.showImageForEmptyUri(R.mipmap.head_man)
				.showImageOnFail(R.mipmap.head_man)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(90))
				.build();
		// Kept so that classChangeReceiver can rebuild the title after a class switch.
		rootView=view;
	}

	/**
	 * Runs after onViewCreated, so listView and the header views already exist. It attaches the
	 * adapter, shows the stored cover and avatar, prepares the two cover files, then starts the
	 * first page load and the unread-count request.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		adapter = new ClassCircleAdapter(activity);
		listView.setAdapter(adapter);
		imageLoader.displayImage(classCoverUrl, classBgView,coverOptions);
		headImageLoader.displayImage(preferences.getString(
				PreferenceKeys.AVATAR_URL, ""), avatarView,avatarOptions);
		String rootPath = activity.getExternalFilesDir(null).getPath().toString();
		if (rootPath != null) {
			headCoverFile = new File(rootPath, getCoverFileName());
			headCoverCropFile = new File(rootPath, getCropFileName());
		}
		loadClassCircles();
		loadUnreadCount(moduleValue);
	}

	/**
	 * Fetches page pageIndex, of size pageSize, for classId and merges it into dataList. On a
	 * success status, page 1 replaces the list, later pages append, and an empty page turns
	 * load-more off. On a failed status pageIndex steps back by one, so the next load-more asks
	 * for the same page again.
	 */
	private void loadClassCircles() {
		new RequestTask(activity, new ClassPagedListRequest(userId,
				schoolId, classId, appType, pageIndex, pageSize,
				appKey, timeSpan, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String result) {
						// status is read before the check so that the -11 case below can be told
						// apart from other failures.
						Map data = JsonUtils.fromJsonWithClassDefault(result, Map.class);
						String status = MapUtil.getStringOrEmpty(data, "status");
						try {
							if (HttpApi.checkStatus(data)) {
								List<Map> mList = MapUtil.normalizeList((List)data.get("data"));
								if (mList.size() > 0) {
									if (pageIndex == 1) {
										dataList.clear();
										dataList.addAll(mList);
									} else {
										dataList.addAll(mList);
									}
									listView.setPullLoadEnable(true);
									listView.setPullRefreshEnable(true);
									adapter.setItems(dataList);
									hideEmptyView();
								} else {
									// An empty page shows the empty view, but for pages after the
									// first the branch below hides it again. Example: an empty
									// page 1 leaves the empty view visible; an empty page 3 keeps
									// the list visible with load-more off.
									listView.setPullLoadEnable(false);
									showEmptyView();
								}
								// Page 1 invalidates the whole adapter and ends the refresh
								// spinner; later pages only notify a change and end the load-more
								// spinner.
								if (pageIndex == 1) {
									adapter.notifyDataSetInvalidated();
									listView.stopRefresh();
								} else {
									adapter.notifyDataSetChanged();
									listView.stopLoadMore();
									hideEmptyView();
								}
								String newTime = DateUtil.getNowDateTime();
								listView.setRefreshTime(newTime);
							} else {
								listView.stopRefresh();
								listView.stopLoadMore();
								// Example: load-more moved pageIndex from 2 to 3 and the request
								// failed, so it goes back to 2; a failed page 1 stays at 1.
								if (pageIndex > 1) {
									pageIndex--;
								}
								// Status -11 opens ActivityNavigator.showLoginElsewhereDialog
								// instead of the generic failure toast.
								if ("-11".equals(status)) {
									ActivityNavigator.showLoginElsewhereDialog(activity, data);
								} else {
									ToastUtils.showLong(activity, "获取班级圈列表失败，请重新获取！");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, true).start();
	}

	/**
	 * 获取与我相关的全部总数
	 */
	private void loadUnreadCount(String userToken) {
		// The argument becomes the module field of ModuleRequest; onActivityCreated passes
		// moduleValue. On a success status, data.red_dotBean.unread_num is appended to the
		// about-me label. Any other status leaves the label as it was.
		new RequestTask(activity,
				new ModuleRequest(appKey, timeSpan, appType, userId, schoolId, userToken, mobileSerialNumber),
				new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String result) {
						Map data = JsonUtils.fromJsonWithClassDefault(result, Map.class);
						try {
							if (HttpApi.checkStatus(data)) {
								Map dataMap = MapUtil.normalizeMap((Map) data.get("data"));
								Map redDotMap = MapUtil.normalizeMap((Map)dataMap.get("red_dotBean"));
								String unreadNums = MapUtil.getStringOrEmpty(redDotMap, "unread_num");
								aboutMeText.setText("与我相关 " + unreadNums);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
	}

	/**
	 * Dispatches title-bar and header taps. The cover can only be changed for a single class: with
	 * classTag 0 and more than one class, a toast asks the user to switch class first, the same
	 * case in which onCreate reads the cover key with suffix 1.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_right:
			showPublishPopup();
			break;
		case R.id.title_bar_pull_down:
			new ClassSelectPopup(activity, pullDownView, classList, "class-circleclass");
			break;
		case R.id.iv_class_bg:
			int classTag = preferences.getInt(
					PreferenceKeys.classTag, 0);
			if (classTag == 0 && classList.size() > 1) {
				ToastUtils.showLong(activity, "请切换到班级");
			} else {
				hideKeyboard();
				showCoverChoicePopup(classBgView);
			}
			break;
		// 跳转到与我相关页面
		case R.id.tv_about_me:
			ActivityNavigator.openRelatedToMe(activity);
			break;
		default:
			break;
		}
	}

	/**
	 * 顶部发布弹框
	 */
	public void showPublishPopup() {
		// The popup and its four listeners are built once, and later calls only show it again. The
		// camera, album and video actions check runtime permissions and ask for them through
		// EasyPermissions when any are missing. Each of these three closes the popup whether or
		// not it could proceed.
		if (morePopup == null) {
			morePopup = new MorePopup(activity);
			morePopup.setShareListener(new View.OnClickListener() {
				@Override
				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				public void onClick(View v) {
					Intent intent = new Intent(activity, ShareActivity.class);
					intent.putExtra("module", "showclass");
					startActivity(intent);
					morePopup.dismiss();
				}
			});
			morePopup.setCameraListener(new View.OnClickListener() {
				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				@Override
				public void onClick(View v) {
					String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						takePhoto();
					} else {
						EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_camera),
								PERMISSION_REQUEST_CODE, perms);
					}
					morePopup.dismiss();
				}
			});
			morePopup.setAlbumListener(new View.OnClickListener() {
				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				@Override
				public void onClick(View v) {
					String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						Intent intent = new Intent(getActivity(), PhotoListActivity.class);
						BitmapUtil.openShare = true;
						startActivityForResult(intent, 5);
					} else {
						EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
					}
					morePopup.dismiss();
				}
			});
			morePopup.setVideoListener(new View.OnClickListener() {
				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				@Override
				public void onClick(View v) {
					String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						// Recorder settings: 480×360 video, 3 to 10 seconds long, 8 to 20 frames
						// per second, with the automatic variable-bitrate mode for both
						// compression and bitrate; recording continues into
						// SendSmallVideoActivity, which receives moduleValue.
						MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
								.doH264Compress(new AutoVBRMode())
								.setMediaBitrateConfig(new AutoVBRMode())
								.smallVideoWidth(480)
								.smallVideoHeight(360)
								.recordTimeMax(10 * 1000)
								.maxFrameRate(20)
								.minFrameRate(8)
								.captureThumbnailsTime(1)
								.recordTimeMin(3000)
								.build();

						MediaRecorderActivity.goSmallVideoRecorder(getActivity(), SendSmallVideoActivity.class.getName(), moduleValue, config);
					} else {
						EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
					}
					morePopup.dismiss();
				}
			});
		}
		morePopup.show();
	}

	/**
	 * Builds a new bottom menu on every call, with the same photo, album and video actions as
	 * showPublishPopup, except that the video limit here is 120 seconds instead of 10.
	 */
	public void showPublishChoicePopup(View v) {
		new PopupBuilder.Builder(activity)
				.setStyle(PopupBuilder.PopupStyle.PopUp)
				.addItem(new PopupItem(getResources()
						.getString(R.string.pop_takePhoto),
						PopupItem.ItemStyle.Normal,
						new PopupItem.ItemClickListener() {

							@Override
							@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
							public void onItemClick() {
								String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
								if (EasyPermissions.hasPermissions(getActivity(), perms)) {
									takePhoto();
								} else {
									EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_camera), PERMISSION_REQUEST_CODE, perms);
								}
							}
						}))
				.addItem(new PopupItem(getResources()
						.getString(R.string.pop_album), PopupItem.ItemStyle.Normal,
						new PopupItem.ItemClickListener() {

							@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
							@Override
							public void onItemClick() {
								String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
								if (EasyPermissions.hasPermissions(getActivity(), perms)) {
									Intent intent = new Intent(getActivity(), PhotoListActivity.class);
									// Sets the shared BitmapUtil.openShare flag before opening
									// PhotoListActivity, whose result arrives in onActivityResult
									// as request code 5.
									BitmapUtil.openShare = true;
									startActivityForResult(intent, 5);
								} else {
									EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
								}
							}
						}))
				.addItem(new PopupItem(getResources()
						.getString(R.string.pop_video), PopupItem.ItemStyle.Normal,
						new PopupItem.ItemClickListener() {

							@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
							@Override
							public void onItemClick() {
								String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
								if (EasyPermissions.hasPermissions(getActivity(), perms)) {
									MediaRecorderConfig config = new MediaRecorderConfig.Buidler()
											.doH264Compress(new AutoVBRMode())
											.setMediaBitrateConfig(new AutoVBRMode())
											.smallVideoWidth(480)
											.smallVideoHeight(360)
											.recordTimeMax(120 * 1000)
											.maxFrameRate(20)
											.minFrameRate(8)
											.captureThumbnailsTime(1)
											.recordTimeMin(3000)
											.build();

									MediaRecorderActivity.goSmallVideoRecorder(getActivity(), SendSmallVideoActivity.class.getName(), moduleValue, config);
								} else {
									EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.camera_write), PERMISSION_REQUEST_CODE, perms);
								}
							}
						}))
						.addItem(new PopupItem(getResources()
						.getString(R.string.pop_cancle),
						PopupItem.ItemStyle.Cancel))
				.build().show();
	}

	/**
	 * Creates the images folder on external storage if needed, names the file after the current
	 * milliseconds and keeps its path in photoPath for the result handler. The camera gets a
	 * FileProvider content URI, so write access is granted according to API level. From 21 only
	 * the intent flag is added; on 16 to 20 the URI is also attached as ClipData; below 16 every
	 * matching camera app is granted access by package name.
	 */
	@SuppressLint("NewApi")
	public void takePhoto() {
		// 跳转到系统拍照界面
		// 创建一个file，用来存储拍照后的照片
		File outputImage = new File(Environment.getExternalStorageDirectory(), "images");
		if (!outputImage.exists()) {
			outputImage.mkdirs();
		}
		File filePhoto = new File(outputImage, String.valueOf(System.currentTimeMillis()) + ".jpg");
		// 保存文件地址
		photoPath = filePhoto.getPath();
		photoUri = FileProvider.getUriForFile(getActivity(), "com.zalveno.ztteacher.fileprovider", filePhoto);
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");// 照相的Action
		// 授予写入权限
		if (Build.VERSION.SDK_INT >= 21) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (Build.VERSION.SDK_INT >= 16) {
			intent.setClipData(ClipData.newUri(getActivity().getContentResolver(), "A photo", photoUri));
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				getActivity().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// Result code 6 leads to the compress-and-share branch of onActivityResult.
		startActivityForResult(intent, 6);
	}

	/**
	 * Pull-to-refresh always returns to page 1, so the reply replaces dataList instead of
	 * appending.
	 */
	@Override
	public void onRefresh() {
		pageIndex = 1;
		loadClassCircles();
	}

	/**
	 * Moves to the next page before loading; a failed load undoes this step inside the
	 * loadClassCircles callback.
	 */
	@Override
	public void onLoadMore() {
		pageIndex++;
		loadClassCircles();
	}

	/**
	 * Unregisters the thirteen receivers registered in onAttach, using the same receiver objects.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(zanReceiver);
		getActivity().unregisterReceiver(cancelZanReceiver);
		getActivity().unregisterReceiver(refreshReceiver);
		getActivity().unregisterReceiver(zanTextReceiver);
		getActivity().unregisterReceiver(commentReceiver);
		getActivity().unregisterReceiver(deleteCommentReceiver);
		getActivity().unregisterReceiver(shieldCommentReceiver);
		getActivity().unregisterReceiver(shieldReceiver);
		getActivity().unregisterReceiver(cancelShieldReceiver);
		getActivity().unregisterReceiver(classChangeReceiver);
		getActivity().unregisterReceiver(forwardReceiver);
		getActivity().unregisterReceiver(openShareReceiver);
		getActivity().unregisterReceiver(headIconReceiver);
	}

	/**
	 * Hides the soft keyboard from the focused view before the cover menu opens; it does nothing
	 * when the window's soft-input mode is already the hidden state or when no view has focus.
	 */
	private void hideKeyboard() {
		if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (activity.getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(activity
						.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Like broadcast: finds the first post whose ContentID equals the contentid extra and adds one
	 * to both isZan and Zan, so Zan "4" becomes "5". Both counts are parsed before the post is
	 * removed, so a non-numeric count throws into the catch and leaves the list untouched. The
	 * same map object is put back at the same index.
	 */
	private BroadcastReceiver zanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int isZan = Integer.parseInt(MapUtil.getStringOrEmpty(map, "isZan"));
						int zanNum = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Zan"));
						dataList.remove(i);
						map.put("isZan", "" + (isZan + 1));
						map.put("Zan", "" + (zanNum + 1));
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Unlike broadcast: sets isZan to "0" and lowers Zan by one for the matching post, so "5"
	 * becomes "4".
	 */
	private BroadcastReceiver cancelZanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int zanNum = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Zan"));
						dataList.remove(i);
						map.put("isZan", "0");
						map.put("Zan", "" + (zanNum - 1));
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reloads only when the share extra is exactly refresh. It loads at the current pageIndex, so
	 * dataList is replaced only when pageIndex is 1.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String refresh = intent.getStringExtra("share");
			if (refresh != null && refresh.equals("refresh")) {
				loadClassCircles();
			}
		}
	};

	/**
	 * Replaces the zanStr field of the matching post with the zanString extra; the counts stay as
	 * they are.
	 */
	private BroadcastReceiver zanTextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				String zanStr = bundle.getString("zanString");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						dataList.remove(i);
						map.put("zanStr", zanStr);
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * New comment: adds one to isComment and Comment of the matching post, so Comment "2" becomes
	 * "3", and replaces its commentList with the serialized mapList extra.
	 */
	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				List<Map> commentList = (List<Map>) intent.getSerializableExtra("mapList");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int isComment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "isComment"));
						int comment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Comment"));
						dataList.remove(i);
						map.put("isComment", "" + (isComment + 1));
						map.put("Comment", "" + (comment + 1));
						map.put("commentList", commentList);
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Comment removed: isComment is taken as given in the extra instead of being counted, Comment
	 * goes down by one, and commentList is replaced with the mapList extra.
	 */
	private BroadcastReceiver deleteCommentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				String isComment = bundle.getString("isComment");
				List<Map> commentList = (List<Map>) intent.getSerializableExtra("mapList");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int comment = Integer.parseInt(MapUtil.getStringOrEmpty(map, "Comment"));
						dataList.remove(i);
						map.put("isComment", "" + isComment);
						map.put("Comment", "" + (comment - 1));
						map.put("commentList", commentList);
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Swaps in the new commentList from the mapList extra and changes no count.
	 */
	private BroadcastReceiver shieldCommentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				List<Map> commentList = (List<Map>) intent
						.getSerializableExtra("mapList");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						dataList.remove(i);
						map.put("commentList", commentList);
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Adds one to isShielding of the matching post; cancelShieldReceiver sets the field back to
	 * "0".
	 */
	private BroadcastReceiver shieldReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int isShielding = Integer.parseInt(MapUtil.getStringOrEmpty(map, "isShielding"));
						dataList.remove(i);
						map.put("isShielding", "" + (isShielding + 1));
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver cancelShieldReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle cancelShieldBundle = intent.getExtras();
				String cancelShieldContentID = cancelShieldBundle.getString("contentid");
				for (int i = 0; i < dataList.size(); i++) {
					Map cancelShieldMap = dataList.get(i);
					if (cancelShieldMap.get("ContentID").equals(cancelShieldContentID)) {
						dataList.remove(i);
						cancelShieldMap.put("isShielding", "0");
						dataList.add(i, cancelShieldMap);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Class switch: re-reads classTag and repeats onCreate's choice of class and cover key, then
	 * retitles, redraws the cover and reloads from page 1. Any exception, for example a classTag
	 * outside classList, is printed and the current state is kept.
	 */
	private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				int classTag = preferences.getInt(
						PreferenceKeys.classTag, 0);
				classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
				className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
				if (classTag == 0 && classList.size() > 1) {
					classCoverUrl = preferences.getString(
							PreferenceKeys.classCircleCover + 1, "");
				} else {
					classCoverUrl = preferences.getString(
							PreferenceKeys.classCircleCover + classTag, "");
				}
				showTitleWithPullDown(rootView, className + "的班级圈");
				imageLoader.displayImage(classCoverUrl, classBgView,coverOptions);
				pageIndex = 1;
				loadClassCircles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Adds one to the forward count of the matching post, so "0" becomes "1".
	 */
	private BroadcastReceiver forwardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				String contentID = bundle.getString("contentid");
				for (int i = 0; i < dataList.size(); i++) {
					Map map = dataList.get(i);
					if (map.get("ContentID").equals(contentID)) {
						int forward = Integer.parseInt(MapUtil.getStringOrEmpty(map, "forward"));
						dataList.remove(i);
						map.put("forward", "" + (forward + 1));
						dataList.add(i, map);
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Opens ShareActivity for the showclass module whenever this broadcast arrives; no extras are
	 * read from it.
	 */
	private BroadcastReceiver openShareReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			try {
				Intent intent2 = new Intent(activity, ShareActivity.class);
				intent2.putExtra("module", "showclass");
				startActivity(intent2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Redraws the header avatar from the headicon extra with the avatar options; the stored
	 * AVATAR_URL preference is not updated here.
	 */
	private BroadcastReceiver headIconReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String headIconUrl = intent.getExtras().getString("headicon");
				headImageLoader.displayImage(headIconUrl, avatarView, avatarOptions);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/*
	 * 班级圈封面修改部分
	 */
	private static final int PERMISSION_REQUEST_CODE = 122;// 相机权限、相册权限

	/**
	 * Bottom menu for a new cover: the camera item leads to takeCoverPhoto, request code 1, and
	 * the album item to the system image picker, request code 2. Both results continue to
	 * cropImage in onActivityResult.
	 */
	public void showCoverChoicePopup(View v) {
		new PopupBuilder.Builder(activity)
				.setStyle(PopupBuilder.PopupStyle.PopUp)
				.addItem(new PopupItem("拍照",
						PopupItem.ItemStyle.Normal,
						new PopupItem.ItemClickListener() {

							@Override
							@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
							public void onItemClick() {
								String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
								if (EasyPermissions.hasPermissions(getActivity(), perms)) {
									takeCoverPhoto();
								} else {
									EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_camera), PERMISSION_REQUEST_CODE, perms);
								}
							}
						}))
				.addItem(new PopupItem("相册", PopupItem.ItemStyle.Normal,
						new PopupItem.ItemClickListener() {

							@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
							@Override
							@SuppressLint("NewApi")
							public void onItemClick() {
								String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
								if (EasyPermissions.hasPermissions(getActivity(), perms)) {
									Intent intent = new Intent(Intent.ACTION_PICK);
									intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
									startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_ALBUM);
								} else {
									EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_photos), PERMISSION_REQUEST_CODE, perms);
								}
							}
						}))
				.addItem(new PopupItem("取消",
						PopupItem.ItemStyle.Cancel)).build().show();
	}

	/**
	 * 主要使用 {@link EasyPermissions.PermissionCallbacks} 接口和 {@link AppSettingsDialog}.
	 * 申请的权限在该方法实现
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
	                                       @NonNull int[] grantResults) {
		// Handing the result to EasyPermissions is what calls onPermissionsGranted or
		// onPermissionsDenied below.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 一定要调用该方法
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	// 成功的回调，注意参数一
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Only logs the request code and how many permissions were granted.
		Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
	}

	// 拒绝的回调
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
		// 权限被永久拒绝时弹出去设置页的对话框
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	/**
	 * Asks the camera to write straight into headCoverFile through a FileProvider URI; the result,
	 * code 1, then crops that same file.
	 */
	@SuppressLint("NewApi")
	public void takeCoverPhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", headCoverFile));
		startActivityForResult(intent, REQUEST_PHOTO);
	}

	/**
	 * Routes every activity result of this fragment by request code. A result code of 0,
	 * Activity.RESULT_CANCELED, returns at once and also skips the super call. Codes 6 and 5
	 * belong to publishing; 1, 2 and 3 form the cover chain of capture or pick, then crop, then
	 * upload.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 0) {
			return;
		}
		switch (requestCode) {
			case 6:
				// The photo is added to the shared BitmapUtil.selectedImages list only while it
				// holds fewer than 30 images and the result is RESULT_OK (-1); ShareActivity opens
				// afterwards in either case.
				if (BitmapUtil.selectedImages.size() < 30 && resultCode == -1) {
					BitmapUtil.selectedImages.add(photoPath);
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(photoPath, opts);
					//设置BitmapFactory解码出来的图片为压缩后的
					opts.inJustDecodeBounds = false;
					// The sample size is the width divided by 1080, truncated, plus one. Example:
					// a 3000-pixel-wide photo gives 3000 / 1080 = 2.77, so 2 + 1 = 3; a photo 1080
					// pixels wide or narrower keeps 1.
					int picWidth = opts.outWidth;
					int picHeight = opts.outHeight;
					int simpleSize = 1;
					float defaultDisplayWidth = 1080.0F;
					if (picWidth > defaultDisplayWidth) {
						simpleSize = (int) (opts.outWidth / defaultDisplayWidth) + 1;
					}
					opts.inSampleSize = simpleSize > 0 ? simpleSize : 1;
					// The reduced bitmap is written back over the original file at
					// PreferenceKeys.imageQuality, so the path in selectedImages points at the
					// smaller JPEG.
					Bitmap src = BitmapFactory.decodeFile(photoPath, opts);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(photoPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (src != null) {
						src.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos);
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Intent intent2 = new Intent(activity, ShareActivity.class);
				intent2.putExtra("module", "showclass");
				startActivity(intent2);
				break;
			case 5:
				// Reads the bitmap that the picker returns in its data extra.
				thumbnail = (Bitmap) data.getExtras().get("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				thumbnailBytes = baos.toByteArray();
				thumbnail = BitmapUtils.roundCorners(thumbnail, 20);
				break;
			case REQUEST_PHOTO:
				// The camera wrote straight into headCoverFile, so its file URI is cropped and the
				// data intent is not read.
				cropImage(this.getCoverFileUri(), CROP_OUTPUT_SIZE);
				break;
			case REQUEST_ALBUM:
				if (data != null) {
					// The gallery returns the chosen image's URI in data; when data is null
					// nothing is cropped.
					cropImage(data.getData(), CROP_OUTPUT_SIZE);
				}
				break;
			// Crop result: the crop activity wrote into headCoverCropFile. That image is decoded
			// and re-encoded at PreferenceKeys.imageQuality into the same file before
			// CoverUploadTask uploads it. This branch runs only when the data intent is not null.
			case 3:
				if (data != null) {
					try {
						Uri uri = Uri.fromFile(headCoverCropFile);
						Bitmap photobm = BitmapUtil.getBitmapFromUri(activity, uri);
						FileOutputStream fos = new FileOutputStream(headCoverCropFile);
						try {
							if (photobm.compress(Bitmap.CompressFormat.JPEG,
									PreferenceKeys.imageQuality, fos)) {
								fos.flush();
							}
						} finally {
							fos.close();
						}
						new CoverUploadTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the system crop action with a 4:3 aspect hint and a 500×500 output written to
	 * headCoverCropFile as a file, with no bitmap returned in the result. On Android M and later a
	 * file-scheme source is swapped for the FileProvider URI of headCoverFile, with read access
	 * granted, so any file URI passed in is treated as the cover camera file.
	 */
	@SuppressLint("NewApi")
	private void cropImage(Uri uri, int outputSize) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& uri.getScheme()!=null
				&& uri.getScheme().startsWith("file")) {
			uri = FileProvider.getUriForFile(activity,
					"com.zalveno.ztteacher.fileprovider", headCoverFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("outputX", outputSize);
		intent.putExtra("outputY", outputSize);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, this.getCropFileUri());
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 3);
	}

	/**
	 * Uploads the cropped cover off the main thread and then sends the server its new address.
	 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground does the two
	 * network steps in order, and onPostExecute hides the dialog and applies the result.
	 */
	class CoverUploadTask extends AsyncTask<Void, Void, String> {
		private String coverResult;

		@Override
		protected String doInBackground(Void... params) {
			return uploadCover(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onUploadResult(result);
		}

		/**
		 * The photo upload reports through a callback, so the worker thread waits on a latch of
		 * count one until the callback fires. One-element arrays carry the result code and success
		 * flag out, because the anonymous class can only capture final locals. Only a successful
		 * upload leads to UpdateClassHeadViewRequest; otherwise coverResult stays null and the
		 * failure toast follows.
		 */
		protected String uploadCover(Void... arg0) {
			try {
				UploadHelper uploadHelper = new UploadHelper(getActivity());
				final CountDownLatch countDownLatch = new CountDownLatch(1);
				final int resultCodes[] = new int[1];
				final boolean[] success = new boolean[1];
				// 等待上传回调完成后再提交封面地址
				uploadHelper.uploadPhoto(headCoverCropFile, "showclasscover", "1", new UploadHelper.UploadCallback() {
					@Override
					public void onUploaded(String url, Boolean result, int ResultCode) {
						resultCodes[0] = ResultCode;
						coverUrl = url;
						success[0] = result;
						countDownLatch.countDown();
					}
				});
				countDownLatch.await();
				if(success[0]){
					try {
						coverResult = HttpApi.execute(
								new UpdateClassHeadViewRequest(userId,
										schoolId, classId, appType,
										resultCodes[0], coverUrl, appKey,
										timeSpan, mobileSerialNumber));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return coverResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在上传班级圈背景图片...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Turns the server reply into a toast: null means failure, the literal timeout means a
		 * timeout, and anything else is parsed for its status. On success the new address is saved
		 * under classCircleCover plus the current classTag, shown in the header, and
		 * CacheUtil.clear() is called. onClick blocks this flow for classTag 0 with several
		 * classes, so the key written here matches the one onCreate reads.
		 */
		protected void onUploadResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result == null) {
				ToastUtils.showLong(activity, "更新班级圈封面失败!");
			} else if (result.equals("timeout")) {
				ToastUtils.showLong(activity, "更新班级圈封面超时!");
			} else {
				Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
				try {
					if (HttpApi.checkStatus(map)) {
						ToastUtils.showLong(activity, "更新班级圈封面成功");
						int classTag = preferences.getInt(
								PreferenceKeys.classTag, 0);
						preferences.putString(
								PreferenceKeys.classCircleCover + classTag, coverUrl);
						imageLoader.displayImage(coverUrl, classBgView,coverOptions);
						CacheUtil.clear();
					} else {
						ToastUtils.showLong(activity, "更新班级圈封面失败!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 获取封面文件的Uri
	 */
	private Uri getCoverFileUri() {
		return Uri.fromFile(headCoverFile);
	}

	private Uri getCropFileUri() {
		return Uri.fromFile(headCoverCropFile);
	}

	/**
	 * Fixed names, so each new cover overwrites the previous camera and crop files in the same
	 * directory.
	 */
	private String getCoverFileName() {
		return "classcircleheadcover.jpg";
	}

	private String getCropFileName() {
		return "classcircleheadcovercrop.jpg";
	}

	/**
	 * Releases every video player of the JZVideoPlayer library whenever the fragment leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		JZVideoPlayer.releaseAllVideos();
	}

	/**
	 * A ViewStub can be inflated only once, so the inflated view is cached in emptyView and
	 * reused; the message text is set on that first inflation.
	 */
	private void showEmptyView() {
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
			((TextView) emptyView.findViewById(R.id.empty_text)).setText("当前班级圈暂无内容，快去发布吧！");
		}
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Inflates the stub first if needed so that there is a view to hide, then shows the list.
	 */
	private void hideEmptyView() {
		if (emptyView == null) {
			emptyView = emptyViewStub.inflate();
		}
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * 动画从底部滑入效果，拍照和相册选择
	 *
	 */
	public class PhotoChoicePopup extends PopupWindow {
		/**
		 * Fills the screen, hides the video row, animates the panel up from the bottom and shows
		 * itself at the bottom of parent straight away. The camera and album buttons repeat the
		 * cover actions of showCoverChoicePopup, and every button closes the popup after acting.
		 */
		public PhotoChoicePopup(Context context, View parent) {
			View view = View.inflate(context, R.layout.item_new_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
			RelativeLayout videos = (RelativeLayout) view.findViewById(R.id.rl_take_videos);
			videos.setVisibility(View.GONE);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);//设置 宽
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);//设置 高
			// A background drawable is set together with focusable and outside-touchable, so
			// touches outside the content and the back key can close the popup.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);//布局设置为当前view
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);//显示位子设置为底部
			// A touch that reaches the root view, meaning any area the buttons do not handle,
			// closes the popup and consumes the event.
			view.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					dismiss();
					return true;
				}
			});
			update();
			Button bt1 = (Button) view.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new View.OnClickListener() {

				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				@Override
				public void onClick(View v) {
					String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						takeCoverPhoto();
					} else {
						EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_camera), PERMISSION_REQUEST_CODE, perms);
					}
					dismiss();
				}
			});

			bt2.setOnClickListener(new View.OnClickListener() {

				@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
				@Override
				@SuppressLint("NewApi")
				public void onClick(View v) {
					String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
						startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_ALBUM);
					} else {
						EasyPermissions.requestPermissions(ClassCircleFragment.this.getActivity(), getString(R.string.rationale_photos), PERMISSION_REQUEST_CODE, perms);
					}
					dismiss();
				}
			});

			bt3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}

}
