/*
 * Hosts the form for publishing a link notice: a title, a web link, an optional cover image, an
 * optional pinned time, optional extra text for feature-phone parents, and a recipient selection.
 * A cover image goes from the camera or gallery to the system crop activity and then to a fixed
 * crop file, and each stage returns through onActivityResult under its own request code. Recipient
 * choices come back from SendObjectActivity and are turned into flags, id lists and a preview
 * label, all held in fields. Publishing starts when the broadcast registered in onAttach arrives:
 * the receiver checks the form, then PublishNoticeTask uploads the crop file if the cover changed
 * and sends one PublishDynamicRequest.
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
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.SendObjectActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.request.PublishDynamicRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.Compat;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LinkNoticeFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks{

	public static final String LOG_TAG="LinkNewsFragment";
	/**
	 * Passed to cropImage as both outputX and outputY, so every crop asks for a 500 by 500 square.
	 */
	private static final int CROP_SIZE = 500;
	private static final int CAMERA_REQUEST_CODE = 122;
	private String schoolId;
	private String appType;
	private String appKey;
	private String timeSpan;
	private String mobileSerialNumber;
	private String coverUrl;
	private SwitchView topSwitch;
	private SwitchView featureSwitch;
	protected PreferenceHelper prefs;
	protected Activity activity;
	/**
	 * Set in onActivityCreated. The camera writes the full photo here, so takePhoto and cropImage
	 * need onActivityCreated to have run first.
	 */
	File coverFile;
	/**
	 * The crop activity writes its output here. It is then re-encoded in place, and it is the file
	 * that is uploaded when coverChanged is true.
	 */
	File cropFile;
	private EditText titleEdit;
	private EditText linkEdit;
	private ImageView coverView;
	private TextView topTimeView;
	/**
	 * Filled by PublishNoticeTask from topTimeView's text when topFlag is 1, and null otherwise.
	 */
	private String scheduledTime;
	private RelativeLayout featureContainer;
	private EditText contentEdit;
	private TextView contentCountView;
	private InputMethodManager inputManager;
	private Button submitButton;
	private RelativeLayout sendObjectLayout;
	private TextView sendObjectText;
	private ProgressDialog progressDialog;
	private Uri imageUri;
	private String userId;
	private String placeholder="";
	/**
	 * Read by contentWatcher for trimming; the counter text in that watcher uses the literal 180
	 * as well.
	 */
	private int maxContentLength=180;
	private int maxTitleLength=180;
	/**
	 * Becomes true only after a crop result has been saved and shown. It decides whether the task
	 * uploads before publishing, and it is reset after a successful publish.
	 */
	private boolean coverChanged=false;
	/**
	 * Becomes 1 only in onTimeSelect, after a time is confirmed; it goes back to 0 when the pin
	 * switch is turned off.
	 */
	private Integer topFlag=0;
	private Integer noticeType=2;
	private Integer noticeSort=2;
	private Integer featureFlag=0;
	/**
	 * dataList and indexMap are parallel lists returned by SendObjectActivity. Entry i of indexMap
	 * holds, under "listIndex", positions into the teacherList or kidList of dataList entry i.
	 */
	private List<Map> dataList = new ArrayList<>();
	private List<Map> indexMap = new ArrayList<>();
	/**
	 * Stays true until the first result with request code 101, and is sent to the selection screen
	 * with each launch.
	 */
	private boolean isFirst=true;
	//选择对象时必须用到的
	private int totalCount=0;
	private int teacherCount=0;
	private int kidCount=0;
	private int selectedCount=0;
	private int schoolAllFlag=0;//全园被选中标志
	private int kidSelectedFlag=0;
	private int teacherAllFlag=0;//老师全部被选中标志
	private int allPeopleFlag=0;//所有的幼儿全部被选中标志
	private int partialFlag=0;//有幼儿被选中标志
	private int teacherPartialFlag=0;//老师部分被选中标志
	/**
	 * teacherIds is filled only when the teachers are partly selected. classIds gets one id for
	 * each class with any kid selected, and kidIds gets every selected kid.
	 */
	private ArrayList<Integer> teacherIds = new ArrayList<>();
	private ArrayList<Integer> classIds = new ArrayList<>();
	private ArrayList<Integer> kidIds = new ArrayList<>();
	/**
	 * Starts as a six-character prefix, so the publish receiver treats any label shorter than
	 * seven characters as having no recipients.
	 */
	private String selectionLabel="已选择发送：";//预览操作
	private final int DEFAULT_SIZE = 200;
	/**
	 * TAKE_PHOTO, PICK_PHOTO and CROP_PHOTO hold the same values as the literal request codes 1, 2
	 * and 3 used in startActivityForResult and onActivityResult.
	 */
	private final int TAKE_PHOTO = 1;
	private final int DEFAULT_QUALITY = 100;
	private final int PICK_PHOTO = 2;
	private final int CROP_PHOTO = 3;

	@Override
	@SuppressLint("NewApi")
    public void onAttach(Activity activity){
		super.onAttach(activity);
		this.activity=activity;

		// Registered here and unregistered in onDetach, so a publish broadcast is handled only
		// while the fragment is attached.
		IntentFilter filter=new IntentFilter();
		filter.addAction("publish.linkNoticeFragment");
		Compat.registerAppReceiver(activity, publishReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_link_news, container, false);
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs after onAttach, so activity is already set when the helper is built.
		prefs=new PreferenceHelper(activity);

	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//设置标题
		titleEdit = (EditText) view.findViewById(R.id.et_news_title);
		titleEdit.setHint(R.string.notice_title);
		
		//设置链接
		linkEdit = (EditText) view.findViewById(R.id.et_news_link);
		
		//设置封面
		coverView = (ImageView) view.findViewById(R.id.update_cover);
		coverView.setOnClickListener(this);
		
		//设置发送对象
		sendObjectLayout = (RelativeLayout) view.findViewById(R.id.rl_send_object);
		sendObjectLayout.setVisibility(View.VISIBLE);
		sendObjectLayout.setOnClickListener(this);
		sendObjectText = (TextView) view.findViewById(R.id.tv_send_object);
		// Shows the bare prefix until a selection result arrives.
		sendObjectText.setText(selectionLabel);
		
		//设置显示时间
		topTimeView = (TextView) view.findViewById(R.id.tv_top_time);
		topSwitch = (SwitchView) view.findViewById(R.id.switch_zhiding);
		// Turning the switch on only opens the picker. topFlag and the switch's opened state are
		// set in onTimeSelect, so if the picker is cancelled, topFlag stays 0.
		topSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener(){

			/*
			 * 打开接口
			 */
			@Override
			public void toggleToOn(SwitchView view) {
				showTimePicker();
			}

			/*
			 * 取消接口
			 */
			@Override
			public void toggleToOff(SwitchView view) {
				topSwitch.setOpened(false);
				// Clearing the flag and the text makes the task send a null scheduledTime.
				topFlag=0;
				topTimeView.setText("");
			}
		});
		
		//控制软键盘的显示隐藏
		inputManager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		//设置向功能机家长发送通知动态
		featureContainer = (RelativeLayout) view.findViewById(R.id.rl_gongnengji_content);
		contentEdit = (EditText) view.findViewById(R.id.et_gongnengji_content);
		contentCountView = (TextView) view.findViewById(R.id.tv_gongnengji_content_num);
		featureSwitch = (SwitchView) view.findViewById(R.id.switch_gongnengji);
		featureSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener(){

			/*
			 * 打开接口
			 */
			@Override
			public void toggleToOn(SwitchView view) {
				featureSwitch.setOpened(true);
				featureFlag=1;
				featureContainer.setVisibility(View.VISIBLE);
				// The watcher updates the character counter and trims input beyond
				// maxContentLength.
				contentEdit.addTextChangedListener(contentWatcher);
			}

			@Override
			public void toggleToOff(SwitchView view) {
				featureSwitch.setOpened(false);
				// The container is hidden but its text is kept. PublishNoticeTask still reads and
				// sends it; only the receiver's non-empty check depends on featureFlag.
				featureFlag=0;
				featureContainer.setVisibility(View.GONE);
			}
		});
		
		//设置确定按钮
		submitButton = (Button) view.findViewById(R.id.submit);
		// The click goes to onClick, whose switch has no case for this id. Publishing is driven by
		// publishReceiver.
		submitButton.setOnClickListener(this);
		
	}
	
	public void showTimePicker(){
		// 时间选择器，选中后显示在置顶时间栏
		TimePickerView pwTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {

			@Override
			public void onTimeSelect(Date date, View v) {//选中事件回调
				String time = formatDate(date);
				topTimeView.setText(time);
				topFlag=1;
				topSwitch.setOpened(true);
			}
		}).setType(new boolean[]{true, true, true, true, true, false})
				.setCancelText("取消")
				.setSubmitText("确定")
				.setContentSize(16)
				.setTitleSize(16)
				.setTitleText("选择时间")
				.setOutSideCancelable(false)
				.isCyclic(true)
				.setTextColorCenter(Color.BLACK)
				.setTitleColor(Color.BLACK)
				.setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
				.setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
				.isCenterLabel(false)
				.build();
		// The picker opens at the current time.
		Calendar c = Calendar.getInstance();
		pwTime.setDate(c);
		pwTime.show();
	}
	
	public String formatDate(Date date) {
		// Gives zero-padded 24-hour text in the default time zone; this string becomes
		// scheduledTime.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each value falls back to an empty string when the preference is absent.
		userId = prefs.getString(PreferenceKeys.USER_ID,"");
		schoolId = prefs.getString(PreferenceKeys.SCHOOL_ID,"");
		mobileSerialNumber = prefs.getString(PreferenceKeys.mobileSerialNumber, "");
		// The HashToken values are taken once here, so every publish from this fragment reuses the
		// same appKey and timeSpan.
		HashToken hashToken=new HashToken();
		appType=hashToken.getPlatformCode();
		appKey=hashToken.getToken();
		timeSpan=hashToken.getDateStamp();
		// The images folder on external storage is created if it is missing.
		File dir=new File(Environment.getExternalStorageDirectory(), "images");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if(dir!=null){
			// The file names are fixed, so each new capture or crop overwrites the previous one.
			coverFile=new File(dir,getCoverFileName());
			cropFile=new File(dir,getCropFileName());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
		case R.id.update_cover://更新封面  
			// The keyboard is hidden first so it does not cover the popup menu.
			hideKeyboard();
			showPhotoMenu(coverView);
			break;
		case R.id.rl_send_object:
			// The result comes back under request code 101. The previous indexMap is sent along so
			// the selection screen can show the earlier choice.
			Intent intent = new Intent(activity, SendObjectActivity.class);
			intent.putExtra("isFrist", isFirst);
			intent.putExtra("indexMap", (Serializable) indexMap);
			startActivityForResult(intent, 101);
			break;
		default:
			break;
		}
	}

	public void showPhotoMenu(View v) {
        new PopupBuilder.Builder(activity).setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto),PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(122)
                    public void onItemClick() {
                        // The camera needs both permissions. When either is missing, the request
                        // is made with this fragment as host, so the answer returns through this
                        // fragment's onRequestPermissionsResult.
                        String[] perms = {Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            takePhoto();
                        } else {
                            //没有申请过权限，现在去申请
                            EasyPermissions.requestPermissions(LinkNoticeFragment.this, getString(R.string.rationale_camera),
                                    CAMERA_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    @AfterPermissionGranted(122)
                    @SuppressLint("NewApi")
                    public void onItemClick() {
                        // Request one permission
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(getActivity(), perms)) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                        /*
                         * 启动Gallery显示图片让用户进行选择，选择结果会回传该Fragment的
                         * onActivityResult
                         */
                            intent.setDataAndType(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    "image/*");
                            // The chooser wraps the pick intent, and the chosen image returns as
                            // request 2, with its URI in data.
                            startActivityForResult(Intent.createChooser(intent,
                                    "选择图片"), 2);
                        } else {
                            //没有申请过权限，现在去申请
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_photos),
                                    CAMERA_REQUEST_CODE, perms);
                        }

                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel)).build().show();
	}

	/***
	 * 权限申请
	 */
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied and,
		// when all permissions are granted, any method of this fragment annotated with that code,
		// here takePhoto.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	@Override public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d(LOG_TAG, "授权成功:" + requestCode + ":" + perms.size());
	}

	@Override public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d(LOG_TAG, "授权失败:" + requestCode + ":" + perms.size());
		// 用户选择了"不再询问"的提示。
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

	@AfterPermissionGranted(CAMERA_REQUEST_CODE)
	@SuppressLint("NewApi")
	public void takePhoto(){
		// The authority string must match a FileProvider declared for the app, or getUriForFile
		// throws.
		imageUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider",
				coverFile);
		Intent cameraintent = new Intent("android.media.action.IMAGE_CAPTURE");
		// From Lollipop the grant flag alone is set. Jelly Bean to KitKat also put the URI in
		// ClipData so the flag applies to it. Older versions grant write access to each package
		// that can handle the capture intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cameraintent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			cameraintent.setClipData(ClipData.newUri(activity.getContentResolver(), "A photo",
					imageUri));
			cameraintent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			List<ResolveInfo> resInfoList = activity.getPackageManager()
					.queryIntentActivities(cameraintent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				activity.grantUriPermission(packageName, imageUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		// The camera writes to coverFile through EXTRA_OUTPUT, which is why case 1 reads coverFile
		// rather than the returned data.
		cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		startActivityForResult(cameraintent, 1);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		/*
		 * 用户点击拍照返回的图像信息
		 */
		case 1:
			// Only this case checks RESULT_OK; cases 2 and 3 skip only a null data intent.
			if (resultCode == Activity.RESULT_OK) {
				cropImage(getCoverUri(),CROP_SIZE);
			}
			break;
			/*
			 * 用户点击“选择图片”返回的图像信息为该Intent的data属性值
			 */
		case 2:
			if (data != null) {
				cropImage(data.getData(),CROP_SIZE);
			}
			break;
		case 3:
			//裁剪图片
			if (data != null) {
				try {
					// Reads the image the crop activity wrote, then re-encodes it as JPEG at
					// PreferenceKeys.IMAGE_QUALITY over the same file, so the upload sends the
					// re-encoded version.
					Uri uri = Uri.fromFile(cropFile);
					Bitmap photo = BitmapUtil.decodeUri(activity, uri);
					FileOutputStream fos=new FileOutputStream(cropFile);
					try {
						if (photo.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.IMAGE_QUALITY, fos)){
							fos.flush();
						}
					} finally {
						// The stream is closed even when compress throws.
						fos.close();
					}

					coverView.setImageBitmap(photo);
					coverView.setScaleType(ImageView.ScaleType.FIT_XY);
					coverChanged=true;
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.showLong(activity, "封面设置失败，请重新选择图片");
				}
			}
			break;
		case 101:
			if (data != null) {
				Bundle extras = data.getExtras();
				// All selection state is reset before the rebuild, so flags and ids from an
				// earlier choice do not carry over.
				isFirst = false;
				totalCount=0;
				teacherCount=0;
				kidCount=0;
				selectedCount=0;
				schoolAllFlag=0;
				selectionLabel="已选择发送：";
				kidSelectedFlag=0;
				teacherAllFlag=0;
				allPeopleFlag=0;
				partialFlag=0;
				teacherPartialFlag=0;
				teacherIds = new ArrayList<>();
				classIds = new ArrayList<>();
				kidIds = new ArrayList<>();
				dataList = (List<Map>) extras.getSerializable("dataList");
				indexMap = (List<Map>) extras.getSerializable("indexMap");

				//构造预览操作的状态
				int selectedTeacherCount=0;
				// selectedCount adds the listIndex size of every entry, including the leading "全部"
				// entry. totalCount and kidCount add up only teacher and kid list sizes.
				for (int i = 0; i < indexMap.size(); i++) {
					ArrayList listIndex = (ArrayList) indexMap.get(i).get("listIndex");
					selectedCount += listIndex.size();
					String className=MapUtil.getString(dataList.get(i), "ClassName");
					if("全部".equals(className)&&i==0){
						//首项“全部”不参与统计
					}else if("老师".equals(className)&&i==0){
						selectedTeacherCount += listIndex.size();
						List<Map> teacherList=(List<Map>)dataList.get(i).get("teacherList");
						totalCount = totalCount+teacherList.size();
						teacherCount = teacherCount+teacherList.size();
						if (listIndex.size() > 0) {//有老师被选中
							if(listIndex.size()==teacherList.size()){//如果被选中的老师个数等于总的老师数据则老师全部被选中
								teacherAllFlag=1;
								selectionLabel = selectionLabel + "@老师 ";
								continue;
							}else{
								teacherPartialFlag=1;//老师部分选中
								String teacherName="";
								for(int j = 0; j < listIndex.size(); j++){
									int userID=Integer.parseInt(MapUtil.getString(teacherList.get((Integer) listIndex.get(j)), "UserID"));
									teacherIds.add(userID);
									String teacherNameOne = MapUtil.getString(teacherList.get((Integer) listIndex.get(j)), "Name");
									teacherName=teacherName+teacherNameOne+"、";
								}
								// Cuts the trailing separator, so names A and B become "A、B、" and
								// then "A、B".
								teacherName=teacherName.substring(0,teacherName.lastIndexOf("、"));
								selectionLabel = selectionLabel + "@老师(" + teacherName + ") ";
							}

						}
						continue;
					}else if("老师".equals(className)&&i==1){
						selectedTeacherCount += listIndex.size();
						List<Map> teacherList=(List<Map>)dataList.get(i).get("teacherList");//老师的集合
						totalCount = totalCount+teacherList.size();
						teacherCount = teacherCount+teacherList.size();
						if (listIndex.size() > 0) {//有老师被选中
							if(listIndex.size()==teacherList.size()){//如果被选中的老师个数等于总的老师数据则老师全部被选中
								teacherAllFlag=1;
								selectionLabel = selectionLabel + "@老师 ";
								continue;
							}else{
								teacherPartialFlag=1;//老师部分选中
								String teacherName="";
								for(int j = 0; j < listIndex.size(); j++){
									int userID=Integer.parseInt(MapUtil.getString(teacherList.get((Integer) listIndex.get(j)), "UserID"));
									teacherIds.add(userID);
									String teacherNameOne = MapUtil.getString(teacherList.get((Integer) listIndex.get(j)), "Name");
									teacherName=teacherName+teacherNameOne+"、";
								}
								teacherName=teacherName.substring(0,teacherName.lastIndexOf("、"));
								selectionLabel = selectionLabel + "@老师(" + teacherName + ") ";
							}

						}
						continue;
					}else{
						// Every other entry is treated as a class. When it has kids selected, its
						// ClassID is recorded and every selected kid id is collected, even when
						// the whole class is selected.
						List<Map> kidList=(List<Map>)dataList.get(i).get("kidList");
						totalCount = totalCount+kidList.size();
						kidCount = kidCount+kidList.size();
						if (listIndex.size() > 0) {
							kidSelectedFlag=1;
							int classID=Integer.parseInt(MapUtil.getString(dataList.get(i), "ClassID"));
							classIds.add(classID);
							String kidName="";
							for (int j = 0; j < listIndex.size(); j++) {
								int kidID=Integer.parseInt(StringUtils2.normalizeNumber(MapUtil.getString(kidList.get((Integer) listIndex.get(j)), "kidID")));
								kidIds.add(kidID);
								String kidNameOne=MapUtil.getString(kidList.get((Integer) listIndex.get(j)), "kidName");
								kidName=kidName+kidNameOne+"、";
							}
							// A fully selected class shows only "@" and the class name, with no
							// trailing space. A partial one lists the kid names in parentheses.
							if(listIndex.size()==kidList.size()){//如果选中的幼儿等于可供选择的幼儿的总数那么文本显示的会是班级名称
								selectionLabel = selectionLabel + "@" + className;
							}else{
								kidName=kidName.substring(0,kidName.lastIndexOf("、"));
								selectionLabel = selectionLabel + "@" + className + "(" + kidName + ") ";
							}


						}

					}

				}

				// Example: "全部" at index 0 with 0 selected, teachers at index 1 with 2 of 3
				// selected, one class with 4 of 4 kids. selectedCount is 6, selectedTeacherCount
				// is 2 and kidCount is 4. Since 6−2 equals 4, the label is rebuilt as "@全体幼儿 ",
				// which replaces the teacher text, while teacherIds and teacherPartialFlag remain.
				if(selectedCount-selectedTeacherCount==kidCount){//学生全选了，文本展示是全体幼儿
					allPeopleFlag=1;
					selectionLabel="已选择发送：";
					selectionLabel = selectionLabel+"@全体幼儿 ";
				}else{
					if(selectedCount-selectedTeacherCount>0){
						partialFlag=1;
					}
				}


				// In the example above totalCount is 7 and selectedCount is 6, so this stays 0.
				// Selecting the third teacher too makes 7 equal 7: every other flag and id list is
				// cleared, and the label becomes "@全部 ".
				if (totalCount != 0) {//选中数等于幼儿与老师的总数时即为全选
					if (selectedCount == totalCount) {//将全园选中的标志改为1，这样就清楚幼儿和老师的标志，使全园的选中更加突出
						schoolAllFlag=1;
						kidSelectedFlag=0;
						teacherAllFlag=0;
						allPeopleFlag=0;
						partialFlag=0;
						teacherPartialFlag=0;
						teacherIds = new ArrayList<>();
						classIds = new ArrayList<>();
						kidIds = new ArrayList<>();
						selectionLabel="已选择发送：";
						selectionLabel = selectionLabel + "@全部 ";
					}else{
						schoolAllFlag=0;
					}


				}

				sendObjectText.setText(selectionLabel);

			}
			break;
		default:
			break;
		}

		// The base class is still called after handling, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	private void cropImage(Uri uri, int outputX){

		Intent intent = new Intent("com.android.camera.action.CROP");

		//智能设置Intent parameter  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (uri.getScheme() != null) && uri.getScheme().startsWith("file")) {
			uri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider",
					coverFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.setDataAndType(uri, "image/*");
		// Asks for a 1:1 crop scaled to outputX by outputX pixels and written to cropFile rather
		// than returned in data. The result comes back as request 3.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputX);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,getCropUri());

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection  
		startActivityForResult(intent, 3);
	}

	private Uri getCoverUri(){
		return Uri.fromFile(coverFile);
	}

	private Uri getCropUri(){
		return Uri.fromFile(cropFile);
	}

	private String getCoverFileName(){
		return "linknotifycover.jpg";
	}

	private String getCropFileName(){
		return "linknotifycovercrop.jpg";
	}

	@SuppressLint("NewApi")
    @Override
	public void onDestroyView(){
		super.onDestroyView();
	}

	@Override
	public void onDetach(){
		// Pairs with the registration in onAttach.
		activity.unregisterReceiver(publishReceiver);
		super.onDetach();
	}
	private BroadcastReceiver publishReceiver=new BroadcastReceiver(){
		// The checks run in order: title length, empty title, empty link, link format, feature
		// content when enabled, and recipients. Any failure shows a toast and returns before a
		// task is created.
		public void onReceive(Context context, Intent intent) {
			try{
				String title=titleEdit.getEditableText().toString().trim();
				if(title.length()>maxTitleLength){
					ToastUtils.showLong(activity, "通知标题字数超过100字符!");
					return;
				}
				if(title.equals("")||title.equals(null)){
					ToastUtils.showLong(activity, "通知标题不能为空哦");
					return;
				}
				String link=linkEdit.getEditableText().toString().trim();
				if(link.equals("")||link.equals(null)){
					ToastUtils.showLong(activity, "请编辑通知链接网址");
					return;
				}
				if(!Patterns.WEB_URL.matcher(link).matches()){
					ToastUtils.showLong(activity, "请编辑正确的链接网址");
					return;
				}
				else{
					// A link without a scheme can pass WEB_URL, but new URL then throws
					// MalformedURLException for the missing protocol, and this is caught below
					// with the same message. Building the URI from its parts can throw
					// URISyntaxException, which is handled the same way.
					URL urlObject=new URL(link);
					URI uriObject=new URI(urlObject.getProtocol(), urlObject.getHost(), urlObject.getPath(), urlObject.getQuery(), null);
				}
				String content=contentEdit.getEditableText().toString().trim();
				// Content is required only while the feature switch is on.
				if((featureFlag==1)&&((content.equals("")||content.equals(null)))){
					ToastUtils.showLong(activity, "请输入向功能机家长发送的通知内容");
					return;
				}
				// A label of only the six-character prefix means no recipient was chosen.
				if (selectionLabel.length()<7){
					ToastUtils.showLong(activity, "请选择发布对象");
					return;
				}

				// A new task is created on each broadcast, because an AsyncTask instance runs only
				// once.
				PublishNoticeTask task=new PublishNoticeTask(); 
				task.execute();

			}catch (MalformedURLException e) {
				e.printStackTrace();
				ToastUtils.showLong(activity, "请编辑正确的链接网址");
			}catch (URISyntaxException e) {
				e.printStackTrace();
				ToastUtils.showLong(activity, "请编辑正确的链接网址");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	/**
	 * Runs the publish off the UI thread: a progress dialog shows before the work starts, the
	 * request is sent (uploading the cover first when it changed), and the response string is
	 * handled on the UI thread.
	 */
	class PublishNoticeTask extends AsyncTask<Void, Integer, String>{

		private String responseBody;
		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				url = HttpApi.UPLOAD_URL + "&module=notify&userid=" + userId + "&apptype=" +
						appType + "&schoolid=" + schoolId;
				// With no new cover, coverUrl is sent as an empty string and no upload happens.
				if(!coverChanged){
					ArrayList<Map> maps=new ArrayList<>();
					coverUrl="";
					String title=titleEdit.getText().toString();
					String link=linkEdit.getText().toString();
					// The pinned time is the text that onTimeSelect put in topTimeView.
					if(topFlag==1){
						scheduledTime=topTimeView.getText().toString();
					}
					else{
						scheduledTime=null;
					}
					String content=contentEdit.getText().toString();
					responseBody = HttpApi
							.execute(new PublishDynamicRequest(userId, schoolId, appType, title, link, coverUrl,
									topFlag,noticeType, scheduledTime, noticeSort, featureFlag, content,appKey,timeSpan,schoolAllFlag, kidSelectedFlag,
									teacherAllFlag, allPeopleFlag, partialFlag, teacherPartialFlag, teacherIds,classIds,kidIds,
									maps,mobileSerialNumber));
				}else{
					UploadHelper uploadHelper=new UploadHelper(getActivity());

					// The one-element array lets the callback hand back its result. The latch
					// blocks this background thread until onUploaded counts down, so coverUrl is
					// set before the request is built.
					final boolean[] success = new boolean[1];
					final CountDownLatch uploadLatch = new CountDownLatch(1);
					uploadHelper.uploadPhoto(cropFile, "notify","1", new UploadHelper.UploadCallback(){

						@Override
						public void onUploaded(String uploadedUrl, Boolean isSuccess, int attachmentCount) {
							coverUrl=uploadedUrl;
							success[0]=isSuccess;
							uploadLatch.countDown();
						}

					});

					uploadLatch.await();
					// When the upload fails, responseBody stays null and onPostExecute shows the
					// failure toast.
					if(success[0]){
						ArrayList<Map> maps=new ArrayList<Map>();
						String title=titleEdit.getText().toString();
						String link=linkEdit.getText().toString();
						if(topFlag==1){
							scheduledTime=topTimeView.getText().toString();
						}
						else{
							scheduledTime=null;
						}
						String content=contentEdit.getText().toString();
						responseBody = HttpApi
								.execute(new PublishDynamicRequest(userId, schoolId, appType, title, link, coverUrl,
										topFlag,noticeType, scheduledTime, noticeSort, featureFlag, content,appKey,timeSpan,schoolAllFlag, kidSelectedFlag,
										teacherAllFlag, allPeopleFlag, partialFlag, teacherPartialFlag, teacherIds,classIds,kidIds,
										maps,mobileSerialNumber));
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception also ends with a null result and the same failure message.
				return null;
			}
			return responseBody;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在发布......");
			// The dialog cannot be cancelled, so the form stays blocked until onPostExecute
			// dismisses it.
			progressDialog.setCancelable(false);

			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String response){
			super.onPostExecute(response);
			progressDialog.dismiss();

			if(response==null){
				ToastUtils.showLong(activity, "发布校园通知失败!");
			}
			else if(response.equals("timeout")){
				ToastUtils.showLong(activity, "发布校园通知超时!");
			}
			else{
				// The response is parsed as a JSON map, and HttpApi.checkStatus decides success.
				Map parseMap = JsonUtils.fromJsonWithClassDefault(response, Map.class);
				try {
					if(HttpApi.checkStatus(parseMap)){
						ToastUtils.showLong(activity, "发布校园通知成功");
						// On success, the shared cache and BitmapUtil's static image lists and
						// count are cleared before the host activity finishes.
						CacheUtil.clear();
						BitmapUtil.imageList.clear();
						BitmapUtil.pathList.clear();
						BitmapUtil.thumbnailList.clear();
						BitmapUtil.selectedCount = 0;
						coverChanged=false;
						activity.finish();
					}else{
						ToastUtils.showLong(activity, "发布校园通知失败!");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	private void hideKeyboard() {
		// The keyboard is hidden only when the soft input mode is not already hidden and some view
		// has focus, because the window token comes from the focused view.
		if(activity.getWindow().getAttributes().softInputMode!=WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
				&&activity.getCurrentFocus()!=null)
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Keeps the feature-phone content counter current and cuts any text beyond maxContentLength.
	 */
	TextWatcher contentWatcher=new TextWatcher(){

		private CharSequence previousText;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence cs, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before,
				int count) {
			// Holds the text as it stands after the change, which afterTextChanged measures.
			previousText=cs;
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// With 50 characters, len is 130 and the counter shows 180−130, giving "50/180".
			int len = maxContentLength - editable.length();
			contentCountView.setText(180 - len + "/"+180);
			selectionStart = contentEdit.getSelectionStart();
			selectionEnd = contentEdit.getSelectionEnd();
			// With 182 characters and the cursor at 182, excess is 2, so the characters from 180
			// to 182 are deleted before the cursor.
			if (previousText.length() > maxContentLength) {
				int excess = previousText.length() - maxContentLength;
				editable.delete(Math.max(0, selectionEnd - excess), selectionEnd);
				int tempSelection = selectionEnd;
				// setText fires the watcher again, but the text is now within the limit, so no
				// further trimming happens.
				contentEdit.setText(editable);
				contentEdit.setSelection(tempSelection);
			}

		}

	};

	/***
	 * 弹出框
	 */
	public class PhotoPopupWindow extends PopupWindow{  
		
		public PhotoPopupWindow(Context context, View parent){
			View view = View.inflate(context, R.layout.item_popupwindows, null);
			view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);  
			ll_popup.startAnimation(AnimationUtils.loadAnimation(context, R.anim.push_bottom_in_2));
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);  
			setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// On older platform versions, PopupWindow reacts to outside touches and back presses
			// only when a background is set.
			setBackgroundDrawable(new BitmapDrawable());
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			// Any touch that reaches the root view dismisses the popup and is consumed. Button
			// clicks are handled by the buttons themselves.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dismiss();
					return true;
				}
			});
			update();
			
			Button bt1=(Button)view.findViewById(R.id.item_popupwindows_camera);
			Button bt2=(Button)view.findViewById(R.id.item_popupwindows_Photo);
			Button bt3=(Button)view.findViewById(R.id.item_popupwindows_cancel);
			// Follows the same permission flow as the menu, but with the activity as request host.
			// The popup closes whether or not permission was already granted.
			bt1.setOnClickListener(new View.OnClickListener() {
				@Override
				@AfterPermissionGranted(122)
				public void onClick(View v) {
					String[] perms = {Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						takePhoto();
					} else {
						//没有申请过权限，现在去申请
						EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_camera),
								CAMERA_REQUEST_CODE, perms);
					}
					dismiss();
				}
			});
			
			bt2.setOnClickListener(new View.OnClickListener() {
				@Override
				@AfterPermissionGranted(122)
				@SuppressLint("NewApi")
				public void onClick(View v) {
					// Request one permission
					String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
					if (EasyPermissions.hasPermissions(getActivity(), perms)) {
						Intent intent = new Intent(Intent.ACTION_PICK);
					//启动Gallery显示图片让用户进行选择，选择结果会回传该Fragment的onActivityResult
						intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
						startActivityForResult(Intent.createChooser(intent,
						"选择图片"), 2);
					} else {
						//没有申请过权限，现在去申请
						EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_photos),
								CAMERA_REQUEST_CODE, perms);
					}
					dismiss();
				}
			});
			
			// Cancel only closes the popup.
			bt3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();  
				}
			});
		}
	}
	
}
