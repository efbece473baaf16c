/*
 * Shows one teacher's read status for a news item: the news title, time and source above that
 * teacher's photo, name, grade, class, phone and read time. Both maps come from the launching
 * intent, where NewsReadCountDetailActivity's teacher grid listeners put them under "map" and
 * "readteacherList". If the teacher has not read the item, a remind button opens a confirm dialog,
 * then a messaging app with a prefilled text to that teacher's number.
 */
package com.zalveno.ztteacher.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.ConfirmDialog;
import com.zalveno.ztteacher.util.MapUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class NewsTeacherReadCountDetailActivity extends CommonActivity {

	private TextView titleText, timeText, schoolText;
	private ImageView avatarImage;
	private TextView nameText, gradeText, classText, telText, readTimeText;
	private Button remindButton,noRemindButton;

	private DisplayImageOptions displayOptions;
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Row map for the tapped teacher, read for PhotoUrl, readName, GradeName, ClassName, Mobile,
	 * readtime and isread.
	 */
	private Map readTeacher;
	private Map newsData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_news_read_count_detail);
		initData();
		initView();

		// The teacher hint icon is shown while loading, for an empty URL and on failure. Images
		// are cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel instead of 4 for
		// ARGB_8888), and drawn with corner radius 0.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.icon_teacher_hint)
				.showImageForEmptyUri(R.mipmap.icon_teacher_hint)
				.showImageOnFail(R.mipmap.icon_teacher_hint).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0))
				.build();
	}

	@Override
	public void initData() {
		super.initData();
		Bundle args = getIntent().getExtras();
		// Without extras both maps stay null.
		if (args != null) {
			newsData = (Map) args.getSerializable("map");
			readTeacher = (Map) args.getSerializable("readteacherList");
		}
	}

	@Override
	public void initView() {
		super.initView();
		setTitleBackOnly(getResources().getString(R.string.home_TeacherReadTheDetails));
		titleText = (TextView) findViewById(R.id.tv_notify_detail_title);
		timeText = (TextView) findViewById(R.id.tv_notify_detail_time);
		schoolText = (TextView) findViewById(R.id.tv_notify_detail_garden);
		avatarImage = (ImageView) findViewById(R.id.iv_teacher_touxiang);
		nameText = (TextView) findViewById(R.id.tv_teacher_name);
		gradeText = (TextView) findViewById(R.id.tv_teacher_grade);
		classText = (TextView) findViewById(R.id.tv_teacher_class);
		telText = (TextView) findViewById(R.id.tv_teacher_tel);
		readTimeText = (TextView) findViewById(R.id.tv_teacher_time);
		remindButton = (Button) findViewById(R.id.btn_remind);
		noRemindButton = (Button) findViewById(R.id.btn_no_remind);
		// initEvents is called from here, after every view field is found, so onCreate does not
		// call it separately.
		initEvents();
	}

	@Override
	public void initEvents() {
		super.initEvents();
		String title = MapUtil.getStringOrEmpty(newsData, "Title");
		try {
			// Any "%" not followed by two hex digits is escaped to "%25" first, so URLDecoder does
			// not reject a stray percent sign. For example, "50%off" becomes "50%25off" and
			// decodes back to "50%off", while "a%20b" decodes to "a b".
			title = URLDecoder.decode(title
					.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		titleText.setText(title);
		timeText.setText(MapUtil.getStringOrEmpty(newsData, "AddTime"));
		schoolText.setText("来源："
				+ MapUtil.getStringOrEmpty(newsData, "SchoolName"));
		String avataUrl = MapUtil.getStringOrEmpty(readTeacher, "PhotoUrl");
		imageLoader.displayImage("" + avataUrl, avatarImage, displayOptions);
		nameText.setText(MapUtil.getStringOrEmpty(readTeacher, "readName"));
		gradeText.setText(MapUtil.getStringOrEmpty(readTeacher, "GradeName"));
		classText.setText(MapUtil.getStringOrEmpty(readTeacher, "ClassName"));
		telText.setText(MapUtil.getStringOrEmpty(readTeacher, "Mobile"));
		readTimeText.setText(MapUtil.getStringOrEmpty(readTeacher, "readtime"));
		// An isread of "1" shows only the no-remind button; any other value, including a missing
		// key, offers the remind button instead.
		if("1".equals(MapUtil.getStringOrEmpty(readTeacher, "isread"))){
			noRemindButton.setVisibility(View.VISIBLE);
		}else{
			remindButton.setVisibility(View.VISIBLE);
			remindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog dialog = new ConfirmDialog(activity);
					dialog.setMessage("确定给老师" + readTeacher.get("readName")
							+ "发送短信?");
					dialog.alertDialog.show();
					dialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
						@Override
						public void ok() {
							// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to
							// the teacher's Mobile value, and sms_body prefills the text, which
							// the user still sends from there.
							Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + readTeacher.get("Mobile")));
							// The text names the news item's Poster from newsData, not the teacher
							// being reminded.
							intent.putExtra("sms_body", "您所在班级" + newsData.get("Poster") + "老师发布了一条新的校园新闻内容，请您及时查看，谢谢！");
							startActivity(intent);
						}
					});
				}
			});
		}

	}

}
