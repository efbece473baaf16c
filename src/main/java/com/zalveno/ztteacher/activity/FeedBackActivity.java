/*
 * Runs the feedback screen: the user writes up to 2000 characters, picks a feedback type and an
 * anonymous flag, and attaches up to three photos from the camera or from PhotoListActivity. Photo
 * paths, decoded thumbnails and counters live in static fields of BitmapUtil, which the camera
 * result fills and PhotoAdapter's background loader turns into grid cells. Pressing send runs
 * SubmitTask, which first uploads any photos through UploadHelper and blocks on a latch until that
 * finishes. It then posts a PostRequest carrying the returned attachment entries. The BitmapUtil
 * state is cleared on success and in onDestroy, so the next visit starts with an empty grid.
 */
package com.zalveno.ztteacher.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.InfoBean;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.AnonymousPostRequest2;
import com.zalveno.ztteacher.request.PostRequest;
import com.zalveno.ztteacher.popwindow.PopupBuilder;
import com.zalveno.ztteacher.popwindow.PopupItem;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.util.BitmapUtils;
import com.zalveno.ztteacher.util.CacheUtil;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.UploadHelper;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so the library can report grant and denial
 * results to onPermissionsGranted and onPermissionsDenied.
 */
public class FeedBackActivity extends CommonActivity implements EasyPermissions.PermissionCallbacks {

	private static final String TAG = "FeedBackActivity";
	private String userId;
	private String schoolId;
	private String mobileSerialNumber;
	/**
	 * Set to 1 or 0 by the anonymous switch callbacks and sent with the feedback request.
	 */
	private Integer anonymousFlag = 0;
	/**
	 * Chosen from the radio group: 1 for the first label, 2 for the second, 3 for any other; only
	 * SubmitTask's PostRequest sends it.
	 */
	private Integer feedbackType = 1;
	private final static int REQUEST_CODE_CAMERA = 4;
	private final static int REQUEST_PICK_PHOTO = 3;
	/**
	 * The camera and album requests share this code, so onPermissionsGranted checks for CAMERA in
	 * the granted list before it reopens the camera.
	 */
	private static final int REQUEST_CODE_PERMISSION = 0x007D;
	private ImageView backButton;
	private TextView sendButton;
	private EditText contentEditText;
	private LinearLayout hideKeyboardLayout;
	private TextView contentCountText;
	private int maxLength = 2000;
	private InputMethodManager inputMethodManager;
	private ParentGridView photoGridView;
	private SwitchView anonymousSwitch;
	private PhotoAdapter photoAdapter;
	/**
	 * Written by openCamera before the capture starts and read back in onActivityResult, because
	 * the capture result carries no path of its own.
	 */
	private String photoPath = "";
	private String appType;
	private String timeSpan;
	private String appKey;
	private ProgressDialog progressDialog;
	private byte[] imageBytes;
	private Uri photoUri;
	private Bitmap bitmap;
	private final int shortLimit = 200;
	private final int defaultLimit = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		// initData and initEvents run before initView; initView creates photoAdapter, and
		// onResume, which follows onCreate, depends on that adapter existing.
		initData();
		initEvents();
		initView();

	}

	@Override
	public void initData() {
		super.initData();
		// Each value falls back to an empty string when the preference is unset.
		userId = preferences.getString(PreferenceKeys.userId, "");
		schoolId = preferences.getString(PreferenceKeys.schoolId, "");
		mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

		// The platform code, token and date stamp are taken once here, so every request sent from
		// this screen reuses the same three values.
		HashToken hashToken = new HashToken();
		appType = hashToken.getPlatformCode();

		appKey = hashToken.getToken();
		timeSpan = hashToken.getDateStamp();

		// Replaces the shared placeholder list with 30 fresh empty strings; onDestroy and a
		// successful send clear it again.
		BitmapUtil.placeholders = createPlaceholders();
	}

	public List<String> createPlaceholders() {
		List<String> data = new ArrayList<>();
		for (int i = 0; i < 30; i++) {
			data.add(i, "");
		}
		return data;
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackAndSend(getResources().getString(R.string.mine_feedback));
		backButton = (ImageButton) findViewById(R.id.title_bar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FeedBackActivity.this.finish();
			}
		});
		sendButton = (TextView) findViewById(R.id.title_bar_right_send);
		sendButton.setText(getResources().getString(R.string.home_send));
		// The activity itself is the listener, so taps on send and on the background layout both
		// reach onClick below.
		sendButton.setOnClickListener(this);

		contentEditText = (EditText) findViewById(R.id.tv_mail_content);
		contentEditText.setHint(getResources().getString(R.string.suggestionsAndcomments));
		hideKeyboardLayout = (LinearLayout) findViewById(R.id.ll_fankui);
		hideKeyboardLayout.setOnClickListener(this);
		contentCountText = (TextView) findViewById(R.id.tv_content_num);
		contentEditText.addTextChangedListener(contentWatcher);
		anonymousSwitch = (SwitchView) findViewById(R.id.switch_anonymous);

		// Both callbacks set the switch's checked state and store the matching 0 or 1 flag that
		// the requests send.
		anonymousSwitch.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
			@Override
			public void onOpened(SwitchView view) {
				anonymousSwitch.setChecked(true);
				anonymousFlag = 1;
			}

			@Override
			public void onClosed(SwitchView view) {
				anonymousSwitch.setChecked(false);
				anonymousFlag = 0;
			}
		});
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		photoGridView = (ParentGridView) findViewById(R.id.noScrollgridview);
		initPhotoGrid();
	}

	public void initPhotoGrid() {
        photoGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//选择器设置为透明色。
		// Reuses an existing adapter on later calls; reload then starts a loader thread for any
		// paths not yet turned into thumbnails.
		if (photoAdapter == null) {
			photoAdapter = new PhotoAdapter(activity);
		}
		photoAdapter.reload();

		photoAdapter.notifyDataSetChanged();
		photoGridView.setAdapter(photoAdapter);
		photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The plus cell sits at index thumbnails.size(), and the position <= 2 test means
				// adding is offered only while fewer than three thumbnails exist.
				if (position == BitmapUtil.thumbnails.size() && position <= 2) {
					hideKeyboard();
					Popwindow(photoGridView);
				} else {
					// Any other cell opens PhotoActivity and passes the cell index as the "ID"
					// extra.
					Intent intent = new Intent(activity, PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);

				}
			}
		});
	}


	public void Popwindow(View v) {
		new PopupBuilder.Builder(this)
				.setStyle(PopupBuilder.PopupStyle.PopUp)
				.addItem(new PopupItem(getResources().getString(R.string.pop_takePhoto), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
					@AfterPermissionGranted(REQUEST_CODE_PERMISSION)
					@Override
					public void onItemClick() {
						@SuppressLint("InlinedApi") String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						// Capturing needs CAMERA and WRITE_EXTERNAL_STORAGE together; without
						// both, EasyPermissions asks for them and the result comes back through
						// onRequestPermissionsResult.
						if (EasyPermissions.hasPermissions(FeedBackActivity.this.activity, perms)) {
							openCamera();    //调用相机的操作
						} else {
							EasyPermissions.requestPermissions(FeedBackActivity.this.activity, getString(R.string.camera_write), REQUEST_CODE_PERMISSION, perms);
						}
					}
				}))
				.addItem(new PopupItem(getResources().getString(R.string.pop_album), PopupItem.ItemStyle.Normal, new PopupItem.ItemClickListener() {
					@AfterPermissionGranted(REQUEST_CODE_PERMISSION)
					@Override
					public void onItemClick(){
						// Picking from the album needs only read access, and the picker's result
						// returns with REQUEST_PICK_PHOTO.
						String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
						if (EasyPermissions.hasPermissions(FeedBackActivity.this.activity, perms)) {
							Intent intent;
							intent = new Intent(FeedBackActivity.this.activity, PhotoListActivity.class);
							startActivityForResult(intent, REQUEST_PICK_PHOTO);
						} else {
							EasyPermissions.requestPermissions(FeedBackActivity.this.activity, getString(R.string.camera_write), REQUEST_CODE_PERMISSION, perms);
						}
					}
				}))
				.addItem(new PopupItem(getResources().getString(R.string.pop_cancle), PopupItem.ItemStyle.Cancel))
				.build().show();
	}

	@SuppressLint("NewApi")
	public void openCamera() {

		// Creates an "images" folder on external storage if needed and names each capture by the
		// current millisecond, e.g. 123.jpg.
		File outputImage = new File(Environment.getExternalStorageDirectory(), "images");
		if (!outputImage.exists()) {
			outputImage.mkdirs();
		}
		File file = new File(outputImage, String.valueOf(System.currentTimeMillis()) + ".jpg");
		photoPath = file.getPath();
		// The authority string has to match a FileProvider declared in the manifest;
		// FileProvider.getUriForFile throws when no such provider is configured.
		photoUri = FileProvider.getUriForFile(FeedBackActivity.this, "com.zalveno.ztteacher.fileprovider", file);
		Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (Build.VERSION.SDK_INT >= 21) {
			// 5.0 以上
			intent1.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else if (Build.VERSION.SDK_INT >= 16) {
			// On API 16 to 20 the URI is also placed in ClipData, so the write grant flag covers
			// it for the camera app.
			intent1.setClipData(ClipData.newUri(getContentResolver(), "A photo", photoUri));
			intent1.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			// Below API 16 the grant is given package by package to every activity that can handle
			// the capture intent.
			List<ResolveInfo> resInfoList = getPackageManager()
					.queryIntentActivities(intent1, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, photoUri,
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
		}
		// With EXTRA_OUTPUT set, the camera writes the full-size image to photoUri, and
		// onActivityResult then works from photoPath.
		intent1.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent1, REQUEST_CODE_CAMERA);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_fankui:
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// A tap on the background layout dismisses the soft keyboard.
				inputmanger.hideSoftInputFromWindow(v.getWindowToken(), 0);

				break;
			case R.id.title_bar_right_send:
				// Trimming means content made only of spaces or newlines counts as empty and is
				// rejected with a toast.
				String net_feedback = contentEditText.getEditableText().toString().trim();
				//检测内容是否为空
				if (net_feedback.equals("") || net_feedback.equals(null)) {
					ToastUtils.showLong(activity, "反馈内容不能为空哦");
				} else {
					// SubmitTask later reads the untrimmed text from the field, not this trimmed
					// copy.
					new SubmitTask().execute();
				}
				break;
		}
	}

	private void submitFeedback(String content) {
		// Sends content with the anonymous flag through RequestTask, which delivers the raw
		// response string to accept.
		RequestTask task = new RequestTask(FeedBackActivity.this, new AnonymousPostRequest2(userId, schoolId, appType, content, anonymousFlag, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
			@Override
			public void accept(String result) {
				Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
				String dataString = MapUtil.getStringOrEmpty(resultMap, "status");
				if (HttpApi.checkStatus(resultMap)) {
					ToastUtils.showLong(activity, "意见反馈成功！");
					finish();
				} else {
					// A status of "-11" opens the logged-in-elsewhere dialog; any other failure
					// shows a toast.
					if ("-11".equals(dataString)) {
						ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
					} else {
						ToastUtils.showLong(activity, "意见反馈失败！");
					}
				}
			}
		});
		task.start();
	}

	@Override
	public void initEvents() {
		super.initEvents();
		RadioGroup group = (RadioGroup) this.findViewById(R.id.radioGroup);
		RadioButton radio1 = (RadioButton) this.findViewById(R.id.btn1);
		// Checking the first button on start matches the default feedbackType of 1.
		radio1.setChecked(true);
		//绑定一个匿名监听器
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb = (RadioButton) group.findViewById(checkedId);
				String contentType = rb.getText().toString();
				// The type is chosen by comparing the checked button's visible text, so changing
				// those label strings changes which type is sent.
				switch (contentType) {
					case "功能建议":
						feedbackType = 1;
						break;
					case "发现故障":
						feedbackType = 2;
						break;
					default:
						feedbackType = 3;
				}

			}
		});
	}

	/**
	 * Returns an empty string for null and the string itself otherwise.
	 */
	public String nullToEmpty(String str) {
		String str_out = null;

		if (str == null) {

			str_out = "";

		} else {
			for (int i = str.length() - 1; i > 0; i--) {
				str.charAt(i);
			}
			str_out = str;
		}
		return str_out;
	}

	TextWatcher contentWatcher = new TextWatcher() {
		private CharSequence temp;
		private int selectionStart;
		private int selectionEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// maxLength - number equals s.length(), so 150 typed characters show as "150/2000".
			int number = maxLength - s.length();
			contentCountText.setText((maxLength - number) + "/" + maxLength);
			selectionStart = contentEditText.getSelectionStart();
			selectionEnd = contentEditText.getSelectionEnd();
			// Deletes the excess characters before the selection end in one pass. The delete and
			// the setText re-enter this watcher, which refreshes temp through onTextChanged; the
			// text then fits, so nothing more is deleted.
			if (temp.length() > maxLength) {
				// Example: pasting to 2010 characters with the cursor at 2010 gives an excess of
				// 10, so characters 2000 to 2010 are removed.
				int excess = temp.length() - maxLength;
				s.delete(Math.max(0, selectionEnd - excess), selectionEnd);
				int tempSelection = selectionEnd;
				contentEditText.setText(s);
				contentEditText.setSelection(tempSelection);
				ToastUtils.showLong(activity, "输入字数超过最大限制数" + maxLength + "字");
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ContentResolver resolver = activity.getContentResolver();
		if (requestCode == 0) {
			try {
				Uri dataUri = data.getData();
				String uriString = dataUri.toString();
				Uri uri = Uri.parse(uriString);
				InputStream originalInputStream = resolver.openInputStream(uri);
				imageBytes = BitmapUtils.readAllBytes(originalInputStream);
				bitmap = BitmapUtils.decodeWithOptions(imageBytes, null);
				bitmap = BitmapUtils.compressBitmap(bitmap);
				bitmap = BitmapUtils.roundCorners(bitmap, 20);
			} catch (Exception e) {
			}
		} else if (requestCode == REQUEST_PICK_PHOTO) {
			try {
				super.onActivityResult(requestCode, resultCode, data);
				bitmap = (Bitmap) data.getExtras().get("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				imageBytes = baos.toByteArray();
				bitmap = BitmapUtils.roundCorners(bitmap, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == REQUEST_CODE_CAMERA) {
			super.onActivityResult(requestCode, resultCode, data);
			// Adds the capture only when the user confirmed it and fewer than three paths are
			// stored; onResume then loads its thumbnail.
			if (BitmapUtil.imagePaths.size() < 3 && resultCode == RESULT_OK) {

				BitmapUtil.imagePaths.add(photoPath);

				// 对图片进行压缩
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// This first decode fills only outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(photoPath, options);
				options.inJustDecodeBounds = false;
				int w = options.outWidth;
				int h = options.outHeight;
				//宽度超过1080时按比例缩小
				float ww = 1080f;
				//压缩
				int inSampleSize = 1;
				if (w > ww) {
					// Example: a 4000-pixel-wide photo gives 4000 / 1080 = 3, plus 1, so sample
					// size 4 and a 1000-pixel-wide decode; widths up to 1080 keep size 1.
					inSampleSize = (int) (options.outWidth / ww) + 1;
				}
				options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
				Bitmap face = BitmapFactory.decodeFile(photoPath, options);

				FileOutputStream foutput = null;
				try {
					// The reduced image is written back over the original capture, so the path in
					// imagePaths now points to the smaller file.
					foutput = new FileOutputStream(photoPath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (face != null) {
					// The JPEG quality comes from PreferenceKeys.imageQuality.
					face.compress(Bitmap.CompressFormat.JPEG, PreferenceKeys.imageQuality, foutput);
				}
				if (foutput != null) {
					try {
						foutput.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		} else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
			// Reached when the user returns from the settings screen opened by
			// onPermissionsDenied.
			Toast.makeText(this, R.string.returned_from_app_settings_to_activity, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onActivityResult runs before onResume, so a capture just added to imagePaths is loaded
		// here and the grid then grows by one cell.
		photoAdapter.reload();
		photoAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared photo state and counters, so the static lists do not carry photos into
		// the next visit to this screen.
		CacheUtil.clear();
		BitmapUtil.thumbnails.clear();
		BitmapUtil.imagePaths.clear();
		BitmapUtil.placeholders.clear();
		BitmapUtil.loadedCount = 0;
		BitmapUtil.selectionCount = 0;

	}


	/**
	 * Sends the feedback off the main thread: onPreExecute shows a progress dialog, uploadFeedback
	 * runs in the background, and handleResult updates the UI.
	 */
	class SubmitTask extends AsyncTask<Void, Void, String> {

		private String result;

		@Override
		protected String doInBackground(Void... params) {
			return uploadFeedback(params);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("正在发送反馈信息......");
			// The dialog cannot be cancelled, so the screen stays blocked until handleResult
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}

		protected String uploadFeedback(Void... params) {
			try {
				final List<Map<String, String>> idNumsList = new ArrayList<>();
				if (BitmapUtil.imagePaths.size() != 0) {
					UploadHelper uploadHelper = new UploadHelper(activity);
					// A count of one lets this worker thread wait until UploadHelper's callback
					// has filled idNumsList or signalled failure.
					final CountDownLatch latch = new CountDownLatch(1);
					uploadHelper.uploadPhotos(BitmapUtil.imagePaths, "Advice", new UploadHelper.BatchUploadCallback() {
						@Override
						public void onUploaded(List<InfoBean> uploadedIds, Boolean uploadSuccess) {
							// Each uploaded item becomes an attachment entry with fileType "1", its
							// id from getLevel() and its URL from getRemark().
							if (uploadSuccess) {
								for (int i = 0; i < uploadedIds.size(); i++) {
									Map<String, String> map = new HashMap<>();
									map.put("fileType", "1");
									map.put("attachmentID", uploadedIds.get(i).getLevel() + "");
									map.put("attachmentUrl", uploadedIds.get(i).getRemark());
									idNumsList.add(map);
								}
								latch.countDown();


							} else {
								// On failure the list is emptied, so the check after the wait
								// turns the whole send into a null result.
								idNumsList.clear();
								latch.countDown();
							}
						}
					});
					// Blocks only the background thread; when the callback never counts down, the
					// task and the dialog never finish.
					latch.await();
					// An empty list also returns null when the upload reports success but no ids,
					// so text is never posted without its photos.
					if (idNumsList.size() == 0) {
						//上传附件失败...
						return null;
					}
				}
				String content = contentEditText.getText().toString();
				// Posts the text with the attachment list, which stays empty when no photos were
				// chosen, plus both flags and the identity values from initData.
				result = HttpApi.post(new PostRequest(userId, schoolId, appType, content, idNumsList, anonymousFlag, feedbackType, appKey, timeSpan, mobileSerialNumber));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return result;
		}

		protected void handleResult(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Null covers upload failure, an empty upload result and any exception in
			// uploadFeedback.
			if (result == null) {
				ToastUtils.showLong(activity, "发送失败!");
			} else {
				// The literal response "timeout" is checked before any JSON parsing.
				if (result.equals("timeout")) {
					ToastUtils.showLong(activity, "发送超时!");
				} else {
					Map resultMap = JsonUtils.fromJsonWithClassDefault(result, Map.class);
					try {
						if (HttpApi.checkStatus(resultMap)) {
							ToastUtils.showLong(activity, "意见反馈成功!");
							// Clears the same shared state as onDestroy and empties the field
							// before finishing.
							CacheUtil.clear();
							BitmapUtil.thumbnails.clear();
							BitmapUtil.imagePaths.clear();
							BitmapUtil.placeholders.clear();
							BitmapUtil.loadedCount = 0;
							BitmapUtil.selectionCount = 0;
							photoAdapter.reload();
							photoAdapter.notifyDataSetChanged();
							contentEditText.setText("");
							finish();
						} else {
							// On a failed status the server's "data" field is shown; if it is
							// missing, the exception is caught and only logged.
							ToastUtils.showLong(activity, resultMap.get("data").toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void hideKeyboard() {
		// Skips the call when the window's soft input mode is already SOFT_INPUT_STATE_HIDDEN or
		// when no view has focus.
		if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			View view = activity.getCurrentFocus();
			if (view != null) {
				inputMethodManager.hideSoftInputFromWindow(
						activity.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * 反馈图片的适配器
	 */
	@SuppressLint("HandlerLeak")
	public class PhotoAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private boolean loading;
		private int selectedPosition = -1;
		/**
		 * Created on the thread that builds the adapter, the main thread via initPhotoGrid, so
		 * the loader thread's messages run notifyDataSetChanged on the UI thread.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						// Message code 1 is the only one handled; the loader thread sends it after
						// each thumbnail and once more when it finishes.
						photoAdapter.notifyDataSetChanged();
						break;
				}
				super.handleMessage(msg);
			}
		};

		public boolean isLoading() {
			return loading;
		}

		public void setLoading(boolean loading) {
			this.loading = loading;
		}

		public PhotoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void reload() {
			loadImagesAsync();
		}

		@Override
		public int getCount() {
			// One extra cell is reserved for the add-photo button after the last thumbnail.
			return BitmapUtil.thumbnails.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida,
						parent, false);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            /*
			 * 如果是最后一个，显示+号图片。
             */
			if (position == BitmapUtil.thumbnails.size()) {

				// The cell at thumbnails.size() always shows the camera button image; every other
				// cell shows its thumbnail.
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.mipmap.btn_paizhao));
				if (position == 3) {
					holder.imageView.setImageBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.mipmap.btn_paizhao));
				}
			} else {
				holder.imageView.setImageBitmap(BitmapUtil.thumbnails
						.get(position));
			}

			return convertView;
		}

		/**
		 * 缓存图片控件
		 */
		public class ViewHolder {
			public ImageView imageView;
		}

		/**
		 * Each call starts a new thread that loads every path from index loadedCount on, so
		 * repeated reloads only handle newly added paths.
		 */
		public void loadImagesAsync() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs until loadedCount catches up with imagePaths.size(); loadedCount
					// doubles as the index of the next path.
					while (BitmapUtil.loadedCount != BitmapUtil.imagePaths.size()) {
						try {
							String imagePath = BitmapUtil.imagePaths
									.get(BitmapUtil.loadedCount);
							System.out.println(imagePath);
							Bitmap bitmap = BitmapUtil.loadBitmap(imagePath);
							BitmapUtil.thumbnails.add(bitmap);
							// Takes the file name without its folder or extension, e.g.
							// "/sdcard/images/123.jpg" gives "123", as the cache key.
							String mNewsImageUrl = imagePath.substring(imagePath
									.lastIndexOf("/") + 1, imagePath
									.lastIndexOf("."));

							if (bitmap != null) {
								// A null bitmap is still added to thumbnails but is not cached.
								CacheUtil.saveBitmap(bitmap, "" + mNewsImageUrl);
							}
							BitmapUtil.loadedCount++;
							Message message = new Message();
							message.what = 1;
							handler.sendMessage(message);

						} catch (IOException e) {
							e.printStackTrace();
							// Skip the unreadable path; a null thumbnail keeps the lists aligned.
							if (BitmapUtil.thumbnails.size() == BitmapUtil.loadedCount) {
								BitmapUtil.thumbnails.add(null);
							}
							BitmapUtil.loadedCount++;
						}
					}
					// This final message refreshes the grid even when no new path was loaded.
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			}).start();
		}
	}

	/**
	 * 请求权限的结果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the system result to EasyPermissions, which then calls onPermissionsGranted or
		// onPermissionsDenied on this activity.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Log.d(TAG, "授权成功:" + requestCode + ":" + perms.size());
		// Opens the camera only when CAMERA is among the newly granted permissions and both
		// required permissions are now held; an album grant starts nothing here.
		if (requestCode == REQUEST_CODE_PERMISSION && perms.contains(Manifest.permission.CAMERA)
				&& EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			openCamera();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		Log.d(TAG, "授权失败:" + requestCode + ":" + perms.size());
		// 是否有不再提示并拒绝的权限。
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).build().show();
		}
	}

}
