/*
 * Edits a child's record (name, head photo, birth date, sex, ethnic group, halal-food flag and
 * address) and prefills the form from the map passed in the launching intent's "data" extra. The
 * head photo goes from the camera or the gallery to the system crop activity, and then
 * onActivityResult re-saves the crop into cropFile and sets headChanged. Saving validates the form
 * and writes the shared map field. It then either sends a KidInfoUpdateRequest directly or runs
 * UploadHeadTask, which first uploads cropFile and adds the returned URL as "headicon" before
 * sending the same request. On success both paths send the same broadcast action and finish the
 * activity.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.KidInfoUpdateRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.ClickUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Implements the EasyPermissions callbacks so that onRequestPermissionsResult can hand grants and
 * denials on to onPermissionsGranted and onPermissionsDenied.
 */
public class UpdateDocumentManageActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks{

	public static final String TAG = "UpdateDocumentManageActivity";

	/**
	 * Both the camera and the album requests use this code, so onPermissionsGranted checks which
	 * permissions were granted instead of relying on the code alone.
	 */
	private static final int PERMISSION_REQUEST_CODE = 122;//申请权限请求码
	/**
	 * An entry's index plus one is the nation value put into the request, and the record's
	 * "National" text is matched against these entries to preselect the spinner.
	 */
	private static final String[] NATIONS = new String[]{ "汉族", "回族", "苗族", "彝族", "朝鲜族", "蒙古族",
			"壮族", "满族", "维吾尔族", "土家族", "藏族", "布依族", "侗族", "瑶族", "白族", "哈尼族", "哈萨克族", "黎族",
			"布朗族", "傣族", "畲族", "傈僳族", "仡佬族", "东乡族", "高山族", "拉祜族", "水族", "佤族", "纳西族", "羌族",
			"土族", "仫佬族", "锡伯族", "柯尔克孜族", "达斡尔族", "景颇族", "毛南族", "撒拉族", "塔吉克族", "阿昌族",
			"普米族", "鄂温克族", "怒族", "京族", "基诺族","德昂族", "保安族", "俄罗斯族", "裕固族", "乌兹别克族", "门巴族",
			"鄂伦春族", "独龙族", "塔塔尔族", "赫哲族", "珞巴族" };
	/**
	 * Passed to cropImage as the output height, which makes the output width 140 * 3 / 4 = 105.
	 */
	private static final int CROP_HEIGHT = 140;//图片裁剪尺寸
	private DisplayImageOptions options;
	private InputMethodManager inm;
	private ProgressDialog progressDialog;
	private Uri photoUri;
	private String sessionId,schoolId,userId;
	/**
	 * Set only after a crop result has been written and shown, and saveChanges uses it to choose
	 * between UploadHeadTask and the direct request.
	 */
	private boolean headChanged = false;
	/**
	 * saveChanges checks this limit before it checks for an empty name.
	 */
	private int maxNameLength = 10; //姓名最大长度

	private final int PHOTO_SIZE     = 200;
	/**
	 * Request codes that onActivityResult uses to tell camera, album and crop results apart.
	 */
	private final int REQUEST_CAMERA = 1;
	private final int THUMB_SIZE     = 100;
	private final int REQUEST_ALBUM  = 2;
	private final int REQUEST_CROP   = 3;
	/**
	 * Fixed file names in the external "images" directory, so each new capture or crop overwrites
	 * the previous one.
	 */
	File                           photoFile;
	File                           cropFile;

	private ImageButton backBtn;
	private TextView menuBtn;
	private EditText name;
	private ImageView headImage;
	private EditText address;
	private TextView birth,age;
	private String currentTime = "";
	private String nationTip = "";
	private TextView sex;
	private Spinner nationSpinner;
	private ArrayAdapter<String> spadapter;
	/**
	 * One-based index into NATIONS; it stays 0 when the record's nation matches no entry and the
	 * spinner has not reported a selection.
	 */
	private int nationValue;
	private com.zalveno.ztteacher.util.SwitchView  swv;
	private Map data;
	private String mobileSerialNumber;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	private String appType;
	private String appKey;
	private String timeSpan;
	/**
	 * 1 while the switch is open and 0 while it is closed, and it is sent as "isHalalFood".
	 */
	private int halalFlag = 0;
	/**
	 * 1 for 男 and 0 for 女, keeping the field default of 0 when the record's Sex is anything other
	 * than "1".
	 */
	private int sex_code;
	/**
	 * Request body shared by saveChanges and UploadHeadTask; it is never cleared, so a key written
	 * in one save attempt, such as "headicon", is still there on the next.
	 */
	Map map = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_update);
		// initData has to run first because initView reads the data map to prefill every field.
		initData();
		initView();
		// 头像加载显示选项
		options = new DisplayImageOptions.Builder()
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
	public void initData() {
		super.initData();
		sessionId = prefsUtil.getString(PreferenceKeys.userId, "");
		schoolId = prefsUtil.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = prefsUtil.getString(PreferenceKeys.mobileSerialNumber, "");
		// The platform code, token and date stamp are taken once here, and every request sent from
		// this screen reuses them.
		HashToken token = new HashToken();
		appType = token.getPlatformCode();
		appKey = token.getToken();
		timeSpan = token.getDateStamp();
		currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis()));
		Intent intent = getIntent();
		// The caller's record map; its "UserID" identifies the child in the update request.
		data = (Map) intent.getSerializableExtra("data");
		userId = MapUtil.getStringOrEmpty(data,"UserID");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void Popwindow(View v){
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal,new PopupItem.ItemClickListener() {

					@Override
					@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                     /*跳转拍照界面*/
                        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        // The camera needs storage write as well because the photo is written to
                        // photoFile on external storage.
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                            openCamera();
                        } else {
                            // The result comes back through onRequestPermissionsResult to
                            // onPermissionsGranted, which opens the camera itself.
                            EasyPermissions.requestPermissions(activity, getString(R.string.rationale_camera),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {

					@Override
					@AfterPermissionGranted(PERMISSION_REQUEST_CODE)
                    public void onItemClick() {
                     /*跳转相册*/
                        String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
                        if (EasyPermissions.hasPermissions(activity, perms)) {
                        	// Picks from external images, and onActivityResult handles the result
                        	// under REQUEST_ALBUM.
                        	Intent intent = new Intent(Intent.ACTION_PICK);
                        	intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        	startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_ALBUM);
                        } else {
                            EasyPermissions.requestPermissions(activity, getString(R.string.rationale_photos),
                                    PERMISSION_REQUEST_CODE, perms);
                        }
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }
	
	@Override
    public void initEvents() {
        super.initEvents();
    }

	@Override
	public void initView() {
		super.initView();
		 setTitleBackAndSend(getResources().getString(R.string.home_ModifyInformation));

		backBtn = (ImageButton) findViewById(R.id.title_bar_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		menuBtn = (TextView) findViewById(R.id.title_bar_right_send);
		menuBtn.setText(getResources().getString(R.string.home_save));
		menuBtn.setOnClickListener(new ClickUtil.DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
			 saveChanges();
			}
		});

		inm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		//姓名
		name = (EditText) findViewById(R.id.tv_name);
		name.requestFocus();
		//详细地址
		address = (EditText) findViewById(R.id.et_address);
		//头像
	    headImage=(ImageView) findViewById(R.id.iv_head);
	    headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Popwindow(headImage);
			}
		});
        //生日
	    birth = (TextView) findViewById(R.id.tv_birth);
	    birth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickBirthDate();
			}
		});
        //年龄
	    age = (TextView) findViewById(R.id.tv_age);
	
	    //性别
	    String useSex = MapUtil.getStringOrEmpty(data, "Sex");
	    sex = (TextView) findViewById(R.id.tv_sex);
	    // The activity itself is the listener, and its onClick dispatches on the view id to
	    // PopwindowSex.
	    sex.setOnClickListener(this);
	    // Only "1" shows 男; any other value, including an empty one, shows 女.
	    if("1".equals(useSex)){
	    	sex.setText("男");
	    	sex_code = 1;
	    }else{
	    	sex.setText("女");
	    }
	
	    //民族
	    nationSpinner = (Spinner) findViewById(R.id.sp_min_zu);
	    spadapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, NATIONS);
	    spadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// 设置下拉列表的风格
	    
	    nationSpinner.setAdapter(spadapter); // 将adapter 添加到spinner中
	    nationSpinner.setOnItemSelectedListener(new NationSelectListener()); // 添加事件Spinner事件监听
	    nationSpinner.setVisibility(View.VISIBLE); // 设置默认显示
	    String nation = MapUtil.getStringOrEmpty(data, "National");
	    // Linear match on the text; a hit sets both the selection and nationValue (index + 1), for
	    // example "回族" at index 1 gives 2.
	    for(int m=0; m<NATIONS.length;m++){
	    	if(NATIONS[m].equals(nation)){
	    		nationSpinner.setSelection(m);
	    		nationValue = m + 1;
	    		break;
	    	}
	    }
        //是否清真
	    swv =(SwitchView) findViewById(R.id.switch_main);
	    // The listener flips the switch itself and records the new state in halalFlag.
	    swv.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			
			@Override
			public void Opened(SwitchView v) {
				    swv.toggleSwitch(true);
					halalFlag = 1;
			}
			
			@Override
			public void Closed(SwitchView v) {
				swv.toggleSwitch(false);
					halalFlag = 0;
			}
		});
	   //回显基本信息
	    name.setText(MapUtil.getStringOrEmpty(data, "Name"));
	    imageLoader.displayImage(MapUtil.getStringOrEmpty(data, "PhotoUrl"), headImage, options);
	    birth.setText(MapUtil.getStringOrEmpty(data, "Brithday"));
	    age.setText(MapUtil.getStringOrEmpty(data, "ageStr"));
	    address.setText(MapUtil.getStringOrEmpty(data, "address"));
	    String halal = MapUtil.getStringOrEmpty(data, "IsHalalFood");
	    // Only "1" opens the switch; any other value closes it, so the flag and the switch start
	    // out matching.
	    if("1".equals(halal)){
	    		swv.setOpened(true);
	    		halalFlag = 1;
	    }else{
	    		swv.setOpened(false);
	    		halalFlag = 0;
	    }
		// The directory is created if it is missing, and both work files are placed in it under
		// fixed names.
		File updatedir = new File(Environment.getExternalStorageDirectory(),"images");
		if (!updatedir.exists()) {
			updatedir.mkdirs();
		}
		if(updatedir != null){
			 photoFile = new File(updatedir,getPhotoFileName() );
			 cropFile   = new File(updatedir, getCropFileName());
		}
	}

	public void pickBirthDate() {
		  final int textSize = 16;
		   // Only year, month and day are shown (the first three flags), and the chosen date is
		   // written to birth in yyyy-MM-dd form.
		   TimePickerView pvTime = new TimePickerView.Builder(activity, new TimePickerView.OnTimeSelectListener() {
           @Override
           public void onTimeSelect(Date date, View v) {//选中日期后回显到出生日期
              String text = formatDate(date);
               birth.setText(text);
           }
       }).setType(new boolean[]{true, true, true, false, false, false})
               .setCancelText("取消")
               .setSubmitText("确定")
               .setContentSize(textSize)
               .setTitleSize(textSize)
               .setTitleText("选择时间")
               .setOutSideCancelable(true)
               .isCyclic(true)
               .setTextColorCenter(Color.BLACK)
               .setTitleColor(Color.BLACK)
               .setSubmitColor(getResources().getColor(R.color.pop_item_text_normal_color))
               .setCancelColor(getResources().getColor(R.color.pop_item_text_normal_color))
               .isCenterLabel(false)
               .build();
       // The picker opens on the current date, not on the birth date that is already shown.
       pvTime.setDate(Calendar.getInstance());
       pvTime.show();
	}

	public String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date);
	}


	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_sex:
				PopwindowSex(sex);
				break;

			default:
				break;
		}
	} 
	public void PopwindowSex(View v){
        new PopupBuilder.Builder(activity)
                .setStyle(PopupBuilder.PopupStyle.PopUp)
                .addItem(new PopupItem(getResources().getString(R.string.pop_man), PopupItem.ItemStyle.Normal,new PopupItem.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                    	sex.setText("男");
                    	sex_code = 1;
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_women), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
                    @Override
                    public void onItemClick() {
                    	sex.setText("女");
                    	sex_code = 0;
                    }
                }))
                .addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
                .build()
                .show();
    }
	
	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// EasyPermissions handles the request result.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	@SuppressLint("LongLogTag")
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Logs the request code and how many permissions were granted.
		Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
		// The popup's @AfterPermissionGranted listeners are not called back, so the camera is
		// opened here once camera and storage write are granted.
		if (requestCode == PERMISSION_REQUEST_CODE && perms.contains(Manifest.permission.CAMERA)
				&& EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			openCamera();
		}
	}

	@Override
	@SuppressLint("LongLogTag")
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
		// Only a permanent denial opens the settings dialog; after any other denial nothing
		// happens until the user taps again.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}
	
	/**
	 * The authority has to match the FileProvider declared for the app. The camera writes to
	 * photoFile through EXTRA_OUTPUT, so no image comes back in the result intent.
	 */
	@SuppressLint("NewApi") 
	public void openCamera(){
        //设置临时文件的访问uri
        photoUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);
        //调用相机应用程序
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //设置uri访问权限，android 5.0之后
        if (Build.VERSION.SDK_INT >= 21){
            // From API 21 the platform copies EXTRA_OUTPUT into the intent's ClipData, so this
            // flag alone reaches the URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else if (Build.VERSION.SDK_INT >= 16){
            // On API 16 to 20 the URI is put into ClipData explicitly, so the write grant applies
            // to it.
            intent.setClipData(ClipData.newUri(getContentResolver(),"A photo",photoUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else {// API 16 以下
            // Below API 16 write access is granted directly to each camera package that can handle
            // the intent.
            List<ResolveInfo> resInfoList=getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, photoUri,Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);
        startActivityForResult(intent,REQUEST_CAMERA);
    }
	/**
     * 通过startActivityForResult执行耗时操作用onActivityResult来处理
     * */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_CANCELED is 0, so a cancelled camera, picker or crop is ignored, and super is not
        // called in that case either.
        if(resultCode != 0){
            switch (requestCode) {
                case REQUEST_CAMERA://通过相机返回，裁剪图片
                    // The camera path reads its image from photoFile through a file URI, because
                    // the result intent carries no image.
                    cropImage(getPhotoFileUri(),CROP_HEIGHT);
                    break;

                case REQUEST_ALBUM://通过相册
                    if(data != null){
                        Uri source = data.getData();
                        cropImage(source,CROP_HEIGHT);
                    }
                    break;

                case REQUEST_CROP:
                    if(data != null){
                        try {

                            // The bitmap is decoded before the output stream is opened, because
                            // FileOutputStream truncates cropFile.
                            Uri uri = Uri.fromFile(cropFile);
                            Bitmap bmp = BitmapUtil.getBitmapFromUri(activity,uri);
                            
                            /** 保存文件 **/
                            FileOutputStream fos = new FileOutputStream(cropFile);
                            // Re-encodes the image as JPEG at PreferenceKeys.imageQuality into the
                            // same file that UploadHeadTask later uploads.
                            if (bmp.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, fos)) {
                            	fos.flush();
 								fos.close();
                            }
                          
    						headImage.setImageBitmap(bmp);
    						headImage.setScaleType(ImageView.ScaleType.FIT_XY);
    						headChanged = true;
   
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 调用系统图片裁剪
     * @param sourceUri 来源文件
     * @param maxHeight 期望的高度
     */
    @SuppressLint("NewApi") 
    private void cropImage(Uri sourceUri,int maxHeight) {
        // Intent handled by a system crop activity, and the extras below follow that activity's
        // conventions.
        Intent intent = new Intent("com.android.camera.action.CROP");
        //设置数据
        if (Build.VERSION.SDK_INT >= 23 && sourceUri.getScheme() != null && sourceUri.getScheme().startsWith("file")) {
            // On API 23 and later a file-scheme source is replaced by a content URI for photoFile
            // with a read grant. Only the camera path passes a file URI, so the replacement points
            // at the same file.
            sourceUri = FileProvider.getUriForFile(activity, "com.zalveno.ztteacher.fileprovider", photoFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(sourceUri, "image/*");
        //是否可裁剪
        intent.putExtra("crop", "true");
        //裁剪框比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        //输出图片大小
        intent.putExtra("outputX", maxHeight * 3 / 4);
        intent.putExtra("outputY", maxHeight);
        intent.putExtra("scale", true);
        // With return-data false the crop is written to cropFile through EXTRA_OUTPUT, and
        // onActivityResult reads it from there.
        intent.putExtra("return-data", false);

        //设置输出路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getCropFileUri());
        //设置输出格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent,REQUEST_CROP);
    }
	//返回图片路径
    private Uri getPhotoFileUri() {
        return Uri.fromFile(photoFile);
    }

    private Uri getCropFileUri() {
        return Uri.fromFile(cropFile);
    }

    private String getPhotoFileName() {
        String name="bghkidhead.jpg";

        return name;
    }

    private String getCropFileName() {
        String name="bghkidheadcrop.jpg";
            return name;
        }

	private void saveChanges(){

		String upDataName = name.getEditableText().toString();
		int upDataNation = nationValue;
		String upDataBirth = birth.getText().toString();
		String upDataAddress = address.getEditableText().toString();
		
		// A 12-character name fails here before any empty check; exactly 10 characters passes.
		if(upDataName.length() > maxNameLength ){
			ToastUtils.showLong(activity,"姓名字数超过10字符!");
			return;
		}

		if (StringUtils2.isEmpty(upDataName)) {
			ToastUtils.showLong(activity,"请输入宝宝姓名");
			return;
		}
		if (StringUtils2.isEmpty(""+upDataNation)) {
			ToastUtils.showLong(activity,"请选择民族");
			return;
		}
		if (StringUtils2.isEmpty(upDataBirth)) {
			ToastUtils.showLong(activity,"请选择出生日期");
			return;
		}
		
		// Numeric fields are stored as Integer values, and the same map is reused by both send
		// paths.
		map.put("kidname",upDataName);
		map.put("nation",upDataNation);
		map.put("brithday",upDataBirth);
		map.put("isHalalFood",halalFlag);
		map.put("address",upDataAddress);
		map.put("sex", sex_code);
		
		//上传头像
		if(headChanged){
			// The task uploads cropFile first and sends the record only if that upload succeeds.
			new UploadHeadTask().execute();
		  //上传基本信息
		}else{ 
		   // 编辑宝宝信息
        final KidInfoUpdateRequest request = new KidInfoUpdateRequest(
				sessionId, userId, schoolId,appType, map, appKey, timeSpan,mobileSerialNumber);
        new RequestTask(getApplicationContext(),
        		request, new HttpRequestThread.ResultCallback<String>() {
					@Override
					public void accept(String result) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							// A "status" of "0" means success; any other value, or a body that is
							// not JSON, shows the failure toast and keeps the screen open.
							if (status.equals("0")) {
								ToastUtils.showLong(activity,"修改档案成功！");
								Intent intent = new Intent();
								// Sends the same action as UploadHeadTask on success, so any
								// receiver registered for it reacts the same way whichever path
								// saved the record.
								intent.setAction("close.activity.documentManageDetailActivity");
								activity.sendBroadcast(intent);
								finish();
							} else {
								ToastUtils.showLong(activity, "修改档案失败");
							}

						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.showLong(activity, "修改档案失败");
						}
					}
				}).start();
		}
	}

	private void hideKeyboard(){
		// Hides the keyboard only when the window's soft input mode is not STATE_HIDDEN and some
		// view has focus.
		if(activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN){
			if(activity.getCurrentFocus() != null)
				inm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Runs the photo upload and the record update in order on a background thread, while a
	 * non-cancelable progress dialog blocks the screen.
	 */
	class UploadHeadTask extends AsyncTask<Void, Void, String> {
		private String uploadResult;

		@Override
		protected String doInBackground(Void... voids) {

			try {
               UploadHelper uploadHelper = new UploadHelper(activity);
				 // One-element arrays let the upload callback hand its results to this thread,
				 // which reads them after the latch opens.
				 final boolean  [] flag = new boolean[1]; 
				 final String [] imgPath = new String [1]; 
				 final CountDownLatch  count = new CountDownLatch(1);
               uploadHelper.uploadPhoto(cropFile, "photo", "1",new UploadHelper.UploadCallback() {
					
					@Override
					public void onUploaded(String url, Boolean result, int status) {
						imgPath[0] = url;
						flag[0] = result;
						count.countDown();
					}
				});
               // Blocks the worker thread until onUploaded counts the latch down.
               count.await();
               // A failed upload leaves uploadResult null, which onPostExecute reports as failure.
               if(flag[0]){
            	   	map.put("headicon", imgPath[0]);
					final KidInfoUpdateRequest request = new KidInfoUpdateRequest(
							sessionId, userId, schoolId,appType, map, appKey, timeSpan,mobileSerialNumber);
					// Called synchronously because this code already runs off the main thread.
					String responseJson = HttpApi.execute(request);
					uploadResult = responseJson;
               }
				
			} catch (Exception e) {
				e.printStackTrace();
				// A null result covers both an exception and a failed upload, and both produce the
				// same failure toast.
				return null;
			}
			return uploadResult;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在上传修改信息....");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		//执行在主线程,接收DoInBackground执行完毕并返回的结果

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			progressDialog.dismiss();
			// Null and the literal "timeout" are checked before JSON parsing, each with its own
			// toast.
			if (s == null) {
				ToastUtils.showLong(activity,"修改宝宝信息失败!");
				return;
			} else if (s.equals("timeout")) {
				ToastUtils.showLong(activity,"修改宝宝信息超时!");
				return;
			}


			Map result = JsonUtils.fromJsonWithClassDefault(s, Map.class);
			try {
				if (HttpApi.checkStatus(result)) {
					ToastUtils.showLong(activity,"修改宝宝信息成功");
					// On success the cache is cleared and both work files are deleted before the
					// broadcast is sent and the activity finishes.
					CacheUtil.clear();
					photoFile.delete();
					cropFile.delete();
					Intent intent = new Intent();
					intent.setAction("close.activity.documentManageDetailActivity");
					activity.sendBroadcast(intent);
					finish();
				} else {
					ToastUtils.showLong(activity,"修改宝宝信息失败!");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	 class NationSelectListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
			// Converts the zero-based position to the one-based nation value, matching the
			// preselection in initView.
			nationValue = position + 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
		 
	 }
	 
}
