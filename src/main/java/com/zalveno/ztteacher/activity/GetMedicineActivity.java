/*
 * Shows a list of medication records passed in through an Intent, one record per fixed on-screen
 * slot, and can mark them all as given in one request. start packs the record list and three
 * strings into the Intent. onCreate then runs three steps in order: initData reads those extras
 * plus stored credentials, initView fills slots one to n from the first n record maps and hides
 * the rest, and attachClickListeners wires the expand toggles and the send button. Each slot's
 * attachment URLs feed both a thumbnail grid adapter and a parallel URL list that is handed to the
 * gallery screen. Sending joins every record's drugID into one DrugRecordRequest; on success it
 * broadcasts a refresh and closes.
 */
package com.zalveno.ztteacher.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.ThumbnailNameUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.DrugRecordRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ChaoGridView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * Detail screen for up to five medication records, each shown in a fixed slot with a collapsible
 * detail panel and a photo grid. It is opened through start. When opened from NoMedicineFragment,
 * it offers a send action that submits every listed record in one request.
 */
public class GetMedicineActivity extends CommonActivity {
    /**
     * userId, schoolId and mobileSerialNumber come from preferences in initData and are sent
     * unchanged in every DrugRecordRequest that submitMedicine builds.
     */
    private String userId;
    private String schoolId;
    /**
     * appType, appKey and timeSpan all come from the single HashToken that initData creates.
     * Nothing assigns them again, so they stay fixed for the life of this screen rather than being
     * renewed for each send.
     */
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    /**
     * Record maps taken from the Intent. Fields are read by the keys drugName, drugAmount,
     * drugTime, drugTimeDetail, drugMethod, drugReason, drugContent, drugID and an optional
     * Attachments list. The list's size alone decides how many slots initView fills, and the send
     * button submits every entry.
     */
    private List<Map> medicineList;
    /**
     * fromPage decides whether the send area is shown. todayOnClick is passed to the request and
     * to the refresh broadcast. kidName is the prefix of the screen title.
     */
    private String fromPage,todayOnClick,kidName;
    /**
     * Wraps all five slots. initView hides it when more than five records arrive.
     */
    private LinearLayout medicinesLayout;

    /**
     * Per slot, layoutX is the whole slot and contentLayoutX is the tappable header that shows or
     * hides detailX. The TextViews show one record's fields. Slots Two to Five repeat this same
     * set of fields with their own suffix.
     */
    private LinearLayout layoutOne, contentLayoutOne;
    private ImageView expandOneIcon;
    private RelativeLayout detailOne;
    private TextView nameOne,doseOne,timeOne,timeClockOne,typeOne,reasonOne,contentOne;
    /**
     * Photo area of slot One. initView makes it visible only when the record has at least one
     * attachment.
     */
    private RelativeLayout photoLayoutOne;
    private TextView photoLabelOne;
    /**
     * Thumbnail grid of slot One. Its column count comes from setGridColumns and its cells from
     * photoAdapterOne.
     */
    private ChaoGridView photoGridOne;
    private PhotoAdapterOne photoAdapterOne;

    private LinearLayout layoutTwo, contentLayoutTwo;
    private ImageView expandTwoIcon;
    private RelativeLayout detailTwo;
    private TextView nameTwo,doseTwo,timeTwo,timeClockTwo,typeTwo,reasonTwo,contentTwo;
    private RelativeLayout photoLayoutTwo;
    private TextView photoLabelTwo;
    private ChaoGridView photoGridTwo;
    private PhotoAdapterTwo photoAdapterTwo;

    private LinearLayout layoutThree, contentLayoutThree;
    private ImageView expandThreeIcon;
    private RelativeLayout detailThree;
    private TextView nameThree,doseThree,timeThree,timeClockThree,typeThree,reasonThree,contentThree;
    private RelativeLayout photoLayoutThree;
    private TextView photoLabelThree;
    private ChaoGridView photoGridThree;
    private PhotoAdapterThree photoAdapterThree;

    private LinearLayout layoutFour, contentLayoutFour;
    private ImageView expandFourIcon;
    private RelativeLayout detailFour;
    private TextView nameFour,doseFour,timeFour,timeClockFour,typeFour,reasonFour,contentFour;
    private RelativeLayout photoLayoutFour;
    private TextView photoLabelFour;
    private ChaoGridView photoGridFour;
    private PhotoAdapterFour photoAdapterFour;

    private LinearLayout layoutFive, contentLayoutFive;
    private ImageView expandFiveIcon;
    private RelativeLayout detailFive;
    private TextView nameFive,doseFive,timeFive,timeClockFive,typeFive,reasonFive,contentFive;
    private RelativeLayout photoLayoutFive;
    private TextView photoLabelFive;
    private ChaoGridView photoGridFive;
    private PhotoAdapterFive photoAdapterFive;

    /**
     * Holds the send button. initView shows it only when fromPage is NoMedicineFragment.
     */
    private LinearLayout sendLayout;
    private Button sendButton;
    /**
     * A single image loader instance is shared by all five adapters. Universal Image Loader needs
     * its singleton configured before displayImage is first called.
     */
    protected ImageLoader imageLoader6 = ImageLoader.getInstance();
    /**
     * Built in onCreate after initView has set the adapters. The adapters read it only inside
     * getView, which runs during layout after onCreate has returned, so it is set by the time any
     * cell loads.
     */
    private DisplayImageOptions displayOptions;

    /**
     * Expand state of each slot's detail panel. The starting value false matches the icon_more
     * drawable that initView sets, and each header tap flips only its own slot's flag.
     */
    private boolean expandedOne = false;
    private boolean expandedTwo = false;
    private boolean expandedThree = false;
    private boolean expandedFour = false;
    private boolean expandedFive = false;

    /**
     * Paired per slot: photoListX holds maps with an image key for the adapter, and photoUrlsX
     * holds the same URLs in the same order for the gallery. Grid position p therefore indexes
     * both lists, and the gallery opens on the tapped photo.
     */
    private List<Map> photoListOne = new ArrayList<>();
    ArrayList<String> photoUrlsOne = new ArrayList<>();
    private List<Map> photoListTwo = new ArrayList<>();
    ArrayList<String> photoUrlsTwo = new ArrayList<>();
    private List<Map> photoListThree = new ArrayList<>();
    ArrayList<String> photoUrlsThree = new ArrayList<>();
    private List<Map> photoListFour = new ArrayList<>();
    ArrayList<String> photoUrlsFour = new ArrayList<>();
    private List<Map> photoListFive = new ArrayList<>();
    ArrayList<String> photoUrlsFive = new ArrayList<>();

    /**
     * Order matters: initData fills the fields that initView reads, and attachClickListeners attaches
     * listeners to views that initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_medicine);
        initData();
        initView();
        attachClickListeners();

        // The same default_photo drawable is shown while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk, and are drawn with rounded corners of radius
        // 10.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showStubImage(R.mipmap.default_photo)
                .showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(10))
                .build();

    }

    @Override
    public void initData() {
        super.initData();
        // A missing preference returns the default empty string, not null, so the request can
        // still be built with blank fields.
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        // Platform code, token and date stamp come from one HashToken object, so the three values
        // are produced together and then stored in fields.
        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();

        // Unchecked cast of the extra stored by start under "list". initView calls size() on it
        // without a null check, so every caller must supply a list.
        medicineList = (List<Map>) getIntent().getSerializableExtra("list");
        // initView calls equals on fromPage, so callers must pass a non-null from string.
        fromPage = getIntent().getStringExtra("from");
        todayOnClick = getIntent().getStringExtra("todayOnClick");
        kidName = getIntent().getStringExtra("kidName");
        // Debug print of the source page to standard output.
        System.out.println("服药管理详情from++++++++++++++++++++++++++++++++++++" + fromPage);
    }

    /**
     * The extra keys written here, list, from, todayOnClick and kidName, must match the keys
     * initData reads back. Renaming one side alone leaves the screen with null values.
     */
    public static void start(Context context, List list,String from,String todayOnClick,String kidName) {
        Intent starter = new Intent(context, GetMedicineActivity.class);
        // The list is cast to ArrayList, so callers must pass an ArrayList or a subclass of it.
        // Any other List implementation throws ClassCastException here, before the activity
        // starts.
        starter.putStringArrayListExtra("list", (ArrayList) list);
        starter.putExtra("from",from);
        starter.putExtra("todayOnClick",todayOnClick);
        starter.putExtra("kidName",kidName);
        context.startActivity(starter);
    }

    /**
     * setBackground exists only from API 16 on. The annotation marks these calls as meant for that
     * level, and the listeners in attachClickListeners carry the same annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void initView() {
        super.initView();
        // The title is kidName followed by a resource string. Java string concatenation turns a
        // null kidName into the text null.
        setTitleBackOnly(kidName + getResources().getString(R.string.home_MedicationDetails));
        medicinesLayout = (LinearLayout)findViewById(R.id.ll_medicines);

        // Collapsed icon to start with. The header listeners later switch between icon_more and
        // icon_more_2 according to expandedOne.
        expandOneIcon = (ImageView) findViewById(R.id.iv_expand_one);
        expandOneIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
        // ll_medicine_One, with a capital O, is the whole slot, and ll_medicine_one is its header.
        // The two ids differ only in case, and the same pairing holds for Two to Five, so take
        // care when editing them.
        layoutOne = (LinearLayout) findViewById(R.id.ll_medicine_One);
        contentLayoutOne = (LinearLayout)findViewById(R.id.ll_medicine_one);
        detailOne = (RelativeLayout)findViewById(R.id.rl_medicine_one);
        nameOne = (TextView)findViewById(R.id.ed_medicine_name_one);
        doseOne = (TextView)findViewById(R.id.ed_medicine_dose_one);
        timeOne = (TextView)findViewById(R.id.ed_medicine_time_one);
        timeClockOne = (TextView)findViewById(R.id.ed_medicine_time_clock_one);
        typeOne = (TextView)findViewById(R.id.ed_medicine_type_one);
        reasonOne = (TextView)findViewById(R.id.ed_medicine_reason_one);
        contentOne = (TextView)findViewById(R.id.ed_medicine_content_one);
        photoLayoutOne = (RelativeLayout)findViewById(R.id.rl_medicine_photo_one);
        photoLabelOne = (TextView)findViewById(R.id.tv_medicine_photo_one);
        photoGridOne = (ChaoGridView)findViewById(R.id.gv_medicine_photo_one);

        // Slot Two is looked up exactly like slot One, with its own ids ending in two.
        expandTwoIcon = (ImageView) findViewById(R.id.iv_expand_two);
        expandTwoIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
        layoutTwo = (LinearLayout) findViewById(R.id.ll_medicine_Two);
        contentLayoutTwo = (LinearLayout)findViewById(R.id.ll_medicine_two);
        detailTwo = (RelativeLayout)findViewById(R.id.rl_medicine_two);
        nameTwo = (TextView)findViewById(R.id.ed_medicine_name_two);
        doseTwo = (TextView)findViewById(R.id.ed_medicine_dose_two);
        timeTwo = (TextView)findViewById(R.id.ed_medicine_time_two);
        timeClockTwo = (TextView)findViewById(R.id.ed_medicine_time_clock_two);
        typeTwo = (TextView)findViewById(R.id.ed_medicine_type_two);
        reasonTwo = (TextView)findViewById(R.id.ed_medicine_reason_two);
        contentTwo = (TextView)findViewById(R.id.ed_medicine_content_two);
        photoLayoutTwo = (RelativeLayout)findViewById(R.id.rl_medicine_photo_two);
        photoLabelTwo = (TextView)findViewById(R.id.tv_medicine_photo_two);
        photoGridTwo = (ChaoGridView)findViewById(R.id.gv_medicine_photo_two);

        // Slot Three lookups, same pattern as slot One.
        expandThreeIcon = (ImageView) findViewById(R.id.iv_expand_three);
        expandThreeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
        layoutThree = (LinearLayout) findViewById(R.id.ll_medicine_Three);
        contentLayoutThree = (LinearLayout)findViewById(R.id.ll_medicine_three);
        detailThree = (RelativeLayout)findViewById(R.id.rl_medicine_three);
        nameThree = (TextView)findViewById(R.id.ed_medicine_name_three);
        doseThree = (TextView)findViewById(R.id.ed_medicine_dose_three);
        timeThree = (TextView)findViewById(R.id.ed_medicine_time_three);
        timeClockThree = (TextView)findViewById(R.id.ed_medicine_time_clock_three);
        typeThree = (TextView)findViewById(R.id.ed_medicine_type_three);
        reasonThree = (TextView)findViewById(R.id.ed_medicine_reason_three);
        contentThree = (TextView)findViewById(R.id.ed_medicine_content_three);
        photoLayoutThree = (RelativeLayout)findViewById(R.id.rl_medicine_photo_three);
        photoLabelThree = (TextView)findViewById(R.id.tv_medicine_photo_three);
        photoGridThree = (ChaoGridView)findViewById(R.id.gv_medicine_photo_three);

        // Slot Four lookups, same pattern as slot One.
        expandFourIcon = (ImageView) findViewById(R.id.iv_expand_four);
        expandFourIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
        layoutFour = (LinearLayout) findViewById(R.id.ll_medicine_Four);
        contentLayoutFour = (LinearLayout)findViewById(R.id.ll_medicine_four);
        detailFour = (RelativeLayout)findViewById(R.id.rl_medicine_four);
        nameFour = (TextView)findViewById(R.id.ed_medicine_name_four);
        doseFour = (TextView)findViewById(R.id.ed_medicine_dose_four);
        timeFour = (TextView)findViewById(R.id.ed_medicine_time_four);
        timeClockFour = (TextView)findViewById(R.id.ed_medicine_time_clock_four);
        typeFour = (TextView)findViewById(R.id.ed_medicine_type_four);
        reasonFour = (TextView)findViewById(R.id.ed_medicine_reason_four);
        contentFour = (TextView)findViewById(R.id.ed_medicine_content_four);
        photoLayoutFour = (RelativeLayout)findViewById(R.id.rl_medicine_photo_four);
        photoLabelFour = (TextView)findViewById(R.id.tv_medicine_photo_four);
        photoGridFour = (ChaoGridView)findViewById(R.id.gv_medicine_photo_four);

        // Slot Five lookups, same pattern as slot One.
        expandFiveIcon = (ImageView) findViewById(R.id.iv_expand_five);
        expandFiveIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
        layoutFive = (LinearLayout) findViewById(R.id.ll_medicine_Five);
        contentLayoutFive = (LinearLayout)findViewById(R.id.ll_medicine_five);
        detailFive = (RelativeLayout)findViewById(R.id.rl_medicine_five);
        nameFive = (TextView)findViewById(R.id.ed_medicine_name_five);
        doseFive = (TextView)findViewById(R.id.ed_medicine_dose_five);
        timeFive = (TextView)findViewById(R.id.ed_medicine_time_five);
        timeClockFive = (TextView)findViewById(R.id.ed_medicine_time_clock_five);
        typeFive = (TextView)findViewById(R.id.ed_medicine_type_five);
        reasonFive = (TextView)findViewById(R.id.ed_medicine_reason_five);
        contentFive = (TextView)findViewById(R.id.ed_medicine_content_five);
        photoLayoutFive = (RelativeLayout)findViewById(R.id.rl_medicine_photo_five);
        photoLabelFive = (TextView)findViewById(R.id.tv_medicine_photo_five);
        photoGridFive = (ChaoGridView)findViewById(R.id.gv_medicine_photo_five);

        sendLayout = (LinearLayout)findViewById(R.id.rl_medicine_send);
        // Showing the send area depends only on the caller. The button inside it is further gated
        // by DocumentMedicineActivity.isToday below, so both must hold for a send to be possible.
        if (fromPage.equals("NoMedicineFragment")){
            sendLayout.setVisibility(View.VISIBLE);
        }else {

            sendLayout.setVisibility(View.GONE);
        }
        sendButton = (Button)findViewById(R.id.send_medecine);
        sendButton.setOnClickListener(this);
        // The static flag is read once, while the views are set up. If it changes later while this
        // screen is open, the button's visibility does not follow.
        if (DocumentMedicineActivity.isToday == false){
            sendButton.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.VISIBLE);
        }

        //配置网络图片的url，在详情里面的放大图片所需要的参数
        photoUrlsOne.clear();
        // Emptying all ten lists before refilling keeps each slot's photos limited to its current
        // record, so the adapters and gallery never see entries left from an earlier fill.
        photoListOne.clear();
        photoUrlsTwo.clear();
        photoListTwo.clear();
        photoUrlsThree.clear();
        photoListThree.clear();
        photoUrlsFour.clear();
        photoListFour.clear();
        photoUrlsFive.clear();
        photoListFive.clear();

        // An empty list skips this whole block, so the container and slots stay as the layout
        // declares them. Sizes one to five fill that many slots in list order and hide the later
        // slots. Any larger size reaches the final else and hides the container.
        if (medicineList.size() > 0){
            medicinesLayout.setVisibility(View.VISIBLE);
            // One record: only slot One is filled, from index 0.
            if (medicineList.size() == 1){
                layoutOne.setVisibility(View.VISIBLE);
                // Each text field is read by key through MapUtil, then URL-decoded before display,
                // except drugTime, drugTimeDetail and drugMethod, which are shown as stored.
                String name = MapUtil.getStringOrEmpty(medicineList.get(0),"drugName");
                try {
                    // URLDecoder throws IllegalArgumentException on a % that is not followed by
                    // two hex digits, so each such % is first rewritten as %25. For example, 5%
                    // becomes 5%25 and decodes back to 5%, while a%20b is left alone and decodes
                    // to a b. A plus sign in the text also decodes to a space.
                    name = URLDecoder.decode(name.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is guaranteed by the Java platform, so this catch should not
                    // run. If it did, name would keep its raw, undecoded value, because the
                    // assignment is skipped.
                    e.printStackTrace();
                }
                nameOne.setText(name);
                String dose = MapUtil.getStringOrEmpty(medicineList.get(0),"drugAmount");
                try {
                    dose = URLDecoder.decode(dose.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseOne.setText(dose);

                // The time is shown exactly as stored, with no decoding and no placeholder for an
                // empty value.
                timeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTime"));

                String clock = MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail");
                // An empty drugTimeDetail shows the fixed placeholder text 未设置 instead of a blank
                // field. Otherwise the key is read again and shown undecoded.
                if (clock.equals("") || clock.isEmpty()){
                    timeClockOne.setText("未设置");
                }
                else {
                    timeClockOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail"));
                }
                // The method field is shown raw, like drugTime.
                typeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugMethod"));
                String reason = MapUtil.getStringOrEmpty(medicineList.get(0),"drugReason");
                try {
                    reason = URLDecoder.decode(reason.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonOne.setText(reason);
                String content = MapUtil.getStringOrEmpty(medicineList.get(0),"drugContent");
                try {
                    content = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentOne.setText(content);

                // With no Attachments key, photoLayoutOne and photoLabelOne keep their layout
                // defaults. With an empty list, only the label is hidden. With one or more
                // entries, the photo area is made visible.
                if (medicineList.get(0).containsKey("Attachments")){
                    // Unchecked cast: Attachments must be a List whose entries are maps holding
                    // attachmentUrl.
                    List<Map> attachmentList = (List<Map>)medicineList.get(0).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutOne.setVisibility(View.VISIBLE);
                        // Each attachmentUrl goes into both lists at the same index. For example,
                        // attachments u0 and u1 give photoListOne as two maps with image set to u0
                        // and u1, and photoUrlsOne as u0, u1. Tapping grid cell 1 then opens the
                        // gallery at u1.
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsOne.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListOne.add(map);
                        }
                    }
                    else {
                        photoLabelOne.setVisibility(View.GONE);
                    }
                }

                // Column count follows the photo count. For example, 5 photos give 3 columns in
                // two rows, and 2 photos give 2 columns. With zero photos, setGridColumns changes
                // nothing.
                setGridColumns(photoGridOne, photoListOne.size());
                // A new adapter is built for this fill. When it inflates a cell it checks the size
                // of photoListOne to pick the cell layout, so the list must be complete before the
                // grid first draws.
                photoAdapterOne = new PhotoAdapterOne(this);
                photoAdapterOne.setItems(photoListOne);
                photoGridOne.setAdapter(photoAdapterOne);

                photoGridOne.setFocusable(false);
                photoGridOne.setFocusableInTouchMode(false);

                // Slots Two to Five stay hidden because there is only one record.
                layoutTwo.setVisibility(View.GONE);
                layoutThree.setVisibility(View.GONE);
                layoutFour.setVisibility(View.GONE);
                layoutFive.setVisibility(View.GONE);
            }
            else if (medicineList.size() == 2){
                layoutOne.setVisibility(View.VISIBLE);
                String name = MapUtil.getStringOrEmpty(medicineList.get(0),"drugName");
                try {
                    name = URLDecoder.decode(name.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameOne.setText(name);
                String dose = MapUtil.getStringOrEmpty(medicineList.get(0),"drugAmount");
                try {
                    dose = URLDecoder.decode(dose.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseOne.setText(dose);

                timeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTime"));

                String clock = MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail");
                if (clock.equals("") || clock.isEmpty()){
                    timeClockOne.setText("未设置");
                }
                else {
                    timeClockOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail"));
                }
                typeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugMethod"));
                String reason = MapUtil.getStringOrEmpty(medicineList.get(0),"drugReason");
                try {
                    reason = URLDecoder.decode(reason.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonOne.setText(reason);
                String content = MapUtil.getStringOrEmpty(medicineList.get(0),"drugContent");
                try {
                    content = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentOne.setText(content);

                if (medicineList.get(0).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(0).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutOne.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsOne.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListOne.add(map);
                        }
                    }
                    else {
                        photoLabelOne.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridOne, photoListOne.size());
                photoAdapterOne = new PhotoAdapterOne(this);
                photoAdapterOne.setItems(photoListOne);
                photoGridOne.setAdapter(photoAdapterOne);

                photoGridOne.setFocusable(false);
                photoGridOne.setFocusableInTouchMode(false);

                layoutTwo.setVisibility(View.VISIBLE);
                // Locals such as nameTwo1 carry a 1 suffix because nameTwo, doseTwo and the rest
                // already name slot Two's TextView fields. Declaring a local with the same name
                // would shadow the field, and setText would no longer reach the view.
                String nameTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugName");
                try {
                    nameTwo1 = URLDecoder.decode(nameTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameTwo.setText(nameTwo1);
                String doseTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugAmount");
                try {
                    doseTwo1 = URLDecoder.decode(doseTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseTwo.setText(doseTwo1);

                timeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTime"));

                String clockTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail");
                // Same placeholder rule as slot One, applied to record 1's drugTimeDetail.
                if (clockTwo1.equals("") || clockTwo1.isEmpty()){
                    timeClockTwo.setText("未设置");
                }
                else {
                    timeClockTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail"));
                }
                typeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugMethod"));
                String reasonTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugReason");
                try {
                    reasonTwo1 = URLDecoder.decode(reasonTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonTwo.setText(reasonTwo1);
                String contentTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugContent");
                try {
                    contentTwo1 = URLDecoder.decode(contentTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentTwo.setText(contentTwo1);

                // Record 1's attachments fill only photoListTwo and photoUrlsTwo, so slot Two's
                // grid and gallery show nothing from record 0.
                if (medicineList.get(1).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(1).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutTwo.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsTwo.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListTwo.add(map);
                        }
                    }
                    else {
                        photoLabelTwo.setVisibility(View.GONE);
                    }
                }

                // Columns for slot Two's grid, chosen from its own photo count.
                setGridColumns(photoGridTwo, photoListTwo.size());
                photoAdapterTwo = new PhotoAdapterTwo(this);
                photoAdapterTwo.setItems(photoListTwo);
                photoGridTwo.setAdapter(photoAdapterTwo);

                photoGridTwo.setFocusable(false);
                photoGridTwo.setFocusableInTouchMode(false);

                // Slots Three to Five stay hidden with two records.
                layoutThree.setVisibility(View.GONE);
                layoutFour.setVisibility(View.GONE);
                layoutFive.setVisibility(View.GONE);
            }
            else if (medicineList.size() == 3){
                layoutOne.setVisibility(View.VISIBLE);
                String name = MapUtil.getStringOrEmpty(medicineList.get(0),"drugName");
                try {
                    name = URLDecoder.decode(name.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameOne.setText(name);
                String dose = MapUtil.getStringOrEmpty(medicineList.get(0),"drugAmount");
                try {
                    dose = URLDecoder.decode(dose.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseOne.setText(dose);

                timeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTime"));

                String clock = MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail");
                if (clock.equals("") || clock.isEmpty()){
                    timeClockOne.setText("未设置");
                }
                else {
                    timeClockOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail"));
                }
                typeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugMethod"));
                String reason = MapUtil.getStringOrEmpty(medicineList.get(0),"drugReason");
                try {
                    reason = URLDecoder.decode(reason.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonOne.setText(reason);
                String content = MapUtil.getStringOrEmpty(medicineList.get(0),"drugContent");
                try {
                    content = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentOne.setText(content);

                if (medicineList.get(0).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(0).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutOne.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsOne.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListOne.add(map);
                        }
                    }
                    else {
                        photoLabelOne.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridOne, photoListOne.size());
                photoAdapterOne = new PhotoAdapterOne(this);
                photoAdapterOne.setItems(photoListOne);
                photoGridOne.setAdapter(photoAdapterOne);

                photoGridOne.setFocusable(false);
                photoGridOne.setFocusableInTouchMode(false);

                layoutTwo.setVisibility(View.VISIBLE);
                String nameTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugName");
                try {
                    nameTwo1 = URLDecoder.decode(nameTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameTwo.setText(nameTwo1);
                String doseTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugAmount");
                try {
                    doseTwo1 = URLDecoder.decode(doseTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseTwo.setText(doseTwo1);

                timeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTime"));

                String clockTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail");
                if (clockTwo1.equals("") || clockTwo1.isEmpty()){
                    timeClockTwo.setText("未设置");
                }
                else {
                    timeClockTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail"));
                }
                typeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugMethod"));
                String reasonTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugReason");
                try {
                    reasonTwo1 = URLDecoder.decode(reasonTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonTwo.setText(reasonTwo1);
                String contentTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugContent");
                try {
                    contentTwo1 = URLDecoder.decode(contentTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentTwo.setText(contentTwo1);

                if (medicineList.get(1).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(1).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutTwo.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsTwo.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListTwo.add(map);
                        }
                    }
                    else {
                        photoLabelTwo.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridTwo, photoListTwo.size());
                photoAdapterTwo = new PhotoAdapterTwo(this);
                photoAdapterTwo.setItems(photoListTwo);
                photoGridTwo.setAdapter(photoAdapterTwo);

                photoGridTwo.setFocusable(false);
                photoGridTwo.setFocusableInTouchMode(false);

                // Third record, index 2, fills slot Three with the same decode, placeholder and
                // attachment steps.
                layoutThree.setVisibility(View.VISIBLE);
                String nameThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugName");
                try {
                    nameThree1 = URLDecoder.decode(nameThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameThree.setText(nameThree1);
                String doseThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugAmount");
                try {
                    doseThree1 = URLDecoder.decode(doseThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseThree.setText(doseThree1);

                timeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTime"));

                String clockThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail");
                if (clockThree1.equals("") || clockThree1.isEmpty()){
                    timeClockThree.setText("未设置");
                }
                else {
                    timeClockThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail"));
                }
                typeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugMethod"));
                String reasonThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugReason");
                try {
                    reasonThree1 = URLDecoder.decode(reasonThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonThree.setText(reasonThree1);
                String contentThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugContent");
                try {
                    contentThree1 = URLDecoder.decode(contentThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentThree.setText(contentThree1);

                // Record 2's attachments go only to slot Three's lists.
                if (medicineList.get(2).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(2).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutThree.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsThree.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListThree.add(map);
                        }
                    }
                    else {
                        photoLabelThree.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridThree, photoListThree.size());
                photoAdapterThree = new PhotoAdapterThree(this);
                photoAdapterThree.setItems(photoListThree);
                photoGridThree.setAdapter(photoAdapterThree);

                photoGridThree.setFocusable(false);
                photoGridThree.setFocusableInTouchMode(false);

                // Only slots Four and Five are hidden with three records.
                layoutFour.setVisibility(View.GONE);
                layoutFive.setVisibility(View.GONE);
            }
            else if (medicineList.size() == 4){
                layoutOne.setVisibility(View.VISIBLE);
                String name = MapUtil.getStringOrEmpty(medicineList.get(0),"drugName");
                try {
                    name = URLDecoder.decode(name.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameOne.setText(name);
                String dose = MapUtil.getStringOrEmpty(medicineList.get(0),"drugAmount");
                try {
                    dose = URLDecoder.decode(dose.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseOne.setText(dose);

                timeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTime"));

                String clock = MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail");
                if (clock.equals("") || clock.isEmpty()){
                    timeClockOne.setText("未设置");
                }
                else {
                    timeClockOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail"));
                }
                typeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugMethod"));
                String reason = MapUtil.getStringOrEmpty(medicineList.get(0),"drugReason");
                try {
                    reason = URLDecoder.decode(reason.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonOne.setText(reason);
                String content = MapUtil.getStringOrEmpty(medicineList.get(0),"drugContent");
                try {
                    content = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentOne.setText(content);

                if (medicineList.get(0).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(0).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutOne.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsOne.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListOne.add(map);
                        }
                    }
                    else {
                        photoLabelOne.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridOne, photoListOne.size());
                photoAdapterOne = new PhotoAdapterOne(this);
                photoAdapterOne.setItems(photoListOne);
                photoGridOne.setAdapter(photoAdapterOne);

                photoGridOne.setFocusable(false);
                photoGridOne.setFocusableInTouchMode(false);

                layoutTwo.setVisibility(View.VISIBLE);
                String nameTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugName");
                try {
                    nameTwo1 = URLDecoder.decode(nameTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameTwo.setText(nameTwo1);
                String doseTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugAmount");
                try {
                    doseTwo1 = URLDecoder.decode(doseTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseTwo.setText(doseTwo1);

                timeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTime"));

                String clockTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail");
                if (clockTwo1.equals("") || clockTwo1.isEmpty()){
                    timeClockTwo.setText("未设置");
                }
                else {
                    timeClockTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail"));
                }
                typeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugMethod"));
                String reasonTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugReason");
                try {
                    reasonTwo1 = URLDecoder.decode(reasonTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonTwo.setText(reasonTwo1);
                String contentTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugContent");
                try {
                    contentTwo1 = URLDecoder.decode(contentTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentTwo.setText(contentTwo1);

                if (medicineList.get(1).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(1).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutTwo.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsTwo.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListTwo.add(map);
                        }
                    }
                    else {
                        photoLabelTwo.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridTwo, photoListTwo.size());
                photoAdapterTwo = new PhotoAdapterTwo(this);
                photoAdapterTwo.setItems(photoListTwo);
                photoGridTwo.setAdapter(photoAdapterTwo);

                photoGridTwo.setFocusable(false);
                photoGridTwo.setFocusableInTouchMode(false);

                layoutThree.setVisibility(View.VISIBLE);
                String nameThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugName");
                try {
                    nameThree1 = URLDecoder.decode(nameThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameThree.setText(nameThree1);
                String doseThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugAmount");
                try {
                    doseThree1 = URLDecoder.decode(doseThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseThree.setText(doseThree1);

                timeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTime"));

                String clockThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail");
                if (clockThree1.equals("") || clockThree1.isEmpty()){
                    timeClockThree.setText("未设置");
                }
                else {
                    timeClockThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail"));
                }
                typeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugMethod"));
                String reasonThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugReason");
                try {
                    reasonThree1 = URLDecoder.decode(reasonThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonThree.setText(reasonThree1);
                String contentThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugContent");
                try {
                    contentThree1 = URLDecoder.decode(contentThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentThree.setText(contentThree1);

                if (medicineList.get(2).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(2).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutThree.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsThree.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListThree.add(map);
                        }
                    }
                    else {
                        photoLabelThree.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridThree, photoListThree.size());
                photoAdapterThree = new PhotoAdapterThree(this);
                photoAdapterThree.setItems(photoListThree);
                photoGridThree.setAdapter(photoAdapterThree);

                photoGridThree.setFocusable(false);
                photoGridThree.setFocusableInTouchMode(false);

                // Fourth record, index 3, fills slot Four.
                layoutFour.setVisibility(View.VISIBLE);
                String nameFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugName");
                try {
                    nameFour1 = URLDecoder.decode(nameFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameFour.setText(nameFour1);
                String doseFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugAmount");
                try {
                    doseFour1 = URLDecoder.decode(doseFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseFour.setText(doseFour1);

                timeFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugTime"));

                String clockFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugTimeDetail");
                if (clockFour1.equals("") || clockFour1.isEmpty()){
                    timeClockFour.setText("未设置");
                }
                else {
                    timeClockFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugTimeDetail"));
                }
                typeFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugMethod"));
                String reasonFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugReason");
                try {
                    reasonFour1 = URLDecoder.decode(reasonFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonFour.setText(reasonFour1);
                String contentFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugContent");
                try {
                    contentFour1 = URLDecoder.decode(contentFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentFour.setText(contentFour1);

                // Record 3's attachments feed photoListFour and photoUrlsFour.
                if (medicineList.get(3).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(3).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutFour.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsFour.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListFour.add(map);
                        }
                    }
                    else {
                        photoLabelFour.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridFour, photoListFour.size());
                photoAdapterFour = new PhotoAdapterFour(this);
                photoAdapterFour.setItems(photoListFour);
                photoGridFour.setAdapter(photoAdapterFour);

                photoGridFour.setFocusable(false);
                photoGridFour.setFocusableInTouchMode(false);

                // Slot Five is the only one left unused with four records.
                layoutFive.setVisibility(View.GONE);
            }
            else if (medicineList.size() == 5){
                layoutOne.setVisibility(View.VISIBLE);
                String name = MapUtil.getStringOrEmpty(medicineList.get(0),"drugName");
                try {
                    name = URLDecoder.decode(name.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameOne.setText(name);
                String dose = MapUtil.getStringOrEmpty(medicineList.get(0),"drugAmount");
                try {
                    dose = URLDecoder.decode(dose.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseOne.setText(dose);

                timeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTime"));

                String clock = MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail");
                if (clock.equals("") || clock.isEmpty()){
                    timeClockOne.setText("未设置");
                }
                else {
                    timeClockOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugTimeDetail"));
                }
                typeOne.setText(MapUtil.getStringOrEmpty(medicineList.get(0),"drugMethod"));
                String reason = MapUtil.getStringOrEmpty(medicineList.get(0),"drugReason");
                try {
                    reason = URLDecoder.decode(reason.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonOne.setText(reason);
                String content = MapUtil.getStringOrEmpty(medicineList.get(0),"drugContent");
                try {
                    content = URLDecoder.decode(content.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentOne.setText(content);

                if (medicineList.get(0).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(0).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutOne.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsOne.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListOne.add(map);
                        }
                    }
                    else {
                        photoLabelOne.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridOne, photoListOne.size());
                photoAdapterOne = new PhotoAdapterOne(this);
                photoAdapterOne.setItems(photoListOne);
                photoGridOne.setAdapter(photoAdapterOne);

                photoGridOne.setFocusable(false);
                photoGridOne.setFocusableInTouchMode(false);

                layoutTwo.setVisibility(View.VISIBLE);
                String nameTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugName");
                try {
                    nameTwo1 = URLDecoder.decode(nameTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameTwo.setText(nameTwo1);
                String doseTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugAmount");
                try {
                    doseTwo1 = URLDecoder.decode(doseTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseTwo.setText(doseTwo1);

                timeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTime"));

                String clockTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail");
                if (clockTwo1.equals("") || clockTwo1.isEmpty()){
                    timeClockTwo.setText("未设置");
                }
                else {
                    timeClockTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugTimeDetail"));
                }
                typeTwo.setText(MapUtil.getStringOrEmpty(medicineList.get(1),"drugMethod"));
                String reasonTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugReason");
                try {
                    reasonTwo1 = URLDecoder.decode(reasonTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonTwo.setText(reasonTwo1);
                String contentTwo1 = MapUtil.getStringOrEmpty(medicineList.get(1),"drugContent");
                try {
                    contentTwo1 = URLDecoder.decode(contentTwo1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentTwo.setText(contentTwo1);

                if (medicineList.get(1).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(1).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutTwo.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsTwo.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListTwo.add(map);
                        }
                    }
                    else {
                        photoLabelTwo.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridTwo, photoListTwo.size());
                photoAdapterTwo = new PhotoAdapterTwo(this);
                photoAdapterTwo.setItems(photoListTwo);
                photoGridTwo.setAdapter(photoAdapterTwo);

                photoGridTwo.setFocusable(false);
                photoGridTwo.setFocusableInTouchMode(false);

                layoutThree.setVisibility(View.VISIBLE);
                String nameThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugName");
                try {
                    nameThree1 = URLDecoder.decode(nameThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameThree.setText(nameThree1);
                String doseThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugAmount");
                try {
                    doseThree1 = URLDecoder.decode(doseThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseThree.setText(doseThree1);

                timeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTime"));

                String clockThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail");
                if (clockThree1.equals("") || clockThree1.isEmpty()){
                    timeClockThree.setText("未设置");
                }
                else {
                    timeClockThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugTimeDetail"));
                }
                typeThree.setText(MapUtil.getStringOrEmpty(medicineList.get(2),"drugMethod"));
                String reasonThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugReason");
                try {
                    reasonThree1 = URLDecoder.decode(reasonThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonThree.setText(reasonThree1);
                String contentThree1 = MapUtil.getStringOrEmpty(medicineList.get(2),"drugContent");
                try {
                    contentThree1 = URLDecoder.decode(contentThree1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentThree.setText(contentThree1);

                if (medicineList.get(2).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(2).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutThree.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsThree.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListThree.add(map);
                        }
                    }
                    else {
                        photoLabelThree.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridThree, photoListThree.size());
                photoAdapterThree = new PhotoAdapterThree(this);
                photoAdapterThree.setItems(photoListThree);
                photoGridThree.setAdapter(photoAdapterThree);

                photoGridThree.setFocusable(false);
                photoGridThree.setFocusableInTouchMode(false);

                layoutFour.setVisibility(View.VISIBLE);
                String nameFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugName");
                try {
                    nameFour1 = URLDecoder.decode(nameFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameFour.setText(nameFour1);
                String doseFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugAmount");
                try {
                    doseFour1 = URLDecoder.decode(doseFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseFour.setText(doseFour1);

                timeFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugTime"));

                String clockFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugTimeDetail");
                if (clockFour1.equals("") || clockFour1.isEmpty()){
                    timeClockFour.setText("未设置");
                }
                else {
                    timeClockFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugTimeDetail"));
                }
                typeFour.setText(MapUtil.getStringOrEmpty(medicineList.get(3),"drugMethod"));
                String reasonFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugReason");
                try {
                    reasonFour1 = URLDecoder.decode(reasonFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonFour.setText(reasonFour1);
                String contentFour1 = MapUtil.getStringOrEmpty(medicineList.get(3),"drugContent");
                try {
                    contentFour1 = URLDecoder.decode(contentFour1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentFour.setText(contentFour1);

                if (medicineList.get(3).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(3).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutFour.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsFour.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListFour.add(map);
                        }
                    }
                    else {
                        photoLabelFour.setVisibility(View.GONE);
                    }
                }

                setGridColumns(photoGridFour, photoListFour.size());
                photoAdapterFour = new PhotoAdapterFour(this);
                photoAdapterFour.setItems(photoListFour);
                photoGridFour.setAdapter(photoAdapterFour);

                photoGridFour.setFocusable(false);
                photoGridFour.setFocusableInTouchMode(false);

                // Fifth record, index 4, fills slot Five.
                layoutFive.setVisibility(View.VISIBLE);
                String nameFive1 = MapUtil.getStringOrEmpty(medicineList.get(4),"drugName");
                try {
                    nameFive1 = URLDecoder.decode(nameFive1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                nameFive.setText(nameFive1);
                String doseFive1 = MapUtil.getStringOrEmpty(medicineList.get(4),"drugAmount");
                try {
                    doseFive1 = URLDecoder.decode(doseFive1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                doseFive.setText(doseFive1);

                timeFive.setText(MapUtil.getStringOrEmpty(medicineList.get(4),"drugTime"));

                String clockFive1 = MapUtil.getStringOrEmpty(medicineList.get(4),"drugTimeDetail");
                if (clockFive1.equals("") || clockFive1.isEmpty()){
                    timeClockFive.setText("未设置");
                }
                else {
                    timeClockFive.setText(MapUtil.getStringOrEmpty(medicineList.get(4),"drugTimeDetail"));
                }
                typeFive.setText(MapUtil.getStringOrEmpty(medicineList.get(4),"drugMethod"));
                String reasonFive1 = MapUtil.getStringOrEmpty(medicineList.get(4),"drugReason");
                try {
                    reasonFive1 = URLDecoder.decode(reasonFive1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                reasonFive.setText(reasonFive1);
                String contentFive1 = MapUtil.getStringOrEmpty(medicineList.get(4),"drugContent");
                try {
                    contentFive1 = URLDecoder.decode(contentFive1.replaceAll("%(?![0-9a-fA-F]{2})", "%25"),"utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                contentFive.setText(contentFive1);

                // Record 4's attachments feed photoListFive and photoUrlsFive.
                if (medicineList.get(4).containsKey("Attachments")){
                    List<Map> attachmentList = (List<Map>)medicineList.get(4).get("Attachments");
                    if (attachmentList.size() > 0){
                        photoLayoutFive.setVisibility(View.VISIBLE);
                        for (int i = 0;i < attachmentList.size(); i ++){
                            Map map = new HashMap();
                            map.put("image",MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoUrlsFive.add(MapUtil.getStringOrEmpty(attachmentList.get(i),"attachmentUrl"));
                            photoListFive.add(map);
                        }
                    }
                    else {
                        photoLabelFive.setVisibility(View.GONE);
                    }
                }

                // Slot Five's grid uses its own photo count for columns.
                setGridColumns(photoGridFive, photoListFive.size());
                photoAdapterFive = new PhotoAdapterFive(this);
                photoAdapterFive.setItems(photoListFive);
                photoGridFive.setAdapter(photoAdapterFive);

                photoGridFive.setFocusable(false);
                photoGridFive.setFocusableInTouchMode(false);
            }
            else {
                // Six or more records: the container is hidden and no slot is filled, so none of
                // the records is shown. The send button still submits all of them if it is
                // visible.
                medicinesLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Only defers to CommonActivity. This screen's own listeners are set in attachClickListeners.
     */
    @Override
    public void initListener() {
        super.initListener();
    }

    /**
     * Wires the tap-to-expand toggles of all five slots and the send
     * action. It must run after initView, since every view it touches is looked up there.
     */
    private void attachClickListeners(){
        // Each tap flips expandedOne and updates the panel visibility and the icon together, so
        // they stay in step. The flag, not the view's current visibility, decides the next state.
        contentLayoutOne.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                if (!expandedOne) {
                    expandedOne = true;
                    detailOne.setVisibility(View.VISIBLE);
                    expandOneIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more_2));
                } else {
                    expandedOne = false;
                    detailOne.setVisibility(View.GONE);
                    expandOneIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
                }
            }
        });
        // Same toggle for slot Two, with its own flag, so slots expand and collapse independently
        // of one another.
        contentLayoutTwo.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                if (!expandedTwo) {
                    expandedTwo = true;
                    detailTwo.setVisibility(View.VISIBLE);
                    expandTwoIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more_2));
                } else {
                    expandedTwo = false;
                    detailTwo.setVisibility(View.GONE);
                    expandTwoIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
                }
            }
        });

        // Toggle for slot Three, driven by expandedThree.
        contentLayoutThree.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                if (!expandedThree) {
                    expandedThree = true;
                    detailThree.setVisibility(View.VISIBLE);
                    expandThreeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more_2));
                } else {
                    expandedThree = false;
                    detailThree.setVisibility(View.GONE);
                    expandThreeIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
                }
            }
        });

        // Toggle for slot Four, driven by expandedFour.
        contentLayoutFour.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                if (!expandedFour) {
                    expandedFour = true;
                    detailFour.setVisibility(View.VISIBLE);
                    expandFourIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more_2));
                } else {
                    expandedFour = false;
                    detailFour.setVisibility(View.GONE);
                    expandFourIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
                }
            }
        });

        // Toggle for slot Five, driven by expandedFive.
        contentLayoutFive.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                if (!expandedFive) {
                    expandedFive = true;
                    detailFive.setVisibility(View.VISIBLE);
                    expandFiveIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more_2));
                } else {
                    expandedFive = false;
                    detailFive.setVisibility(View.GONE);
                    expandFiveIcon.setBackground(getResources().getDrawable(R.mipmap.icon_more));
                }
            }
        });

        // This listener replaces the one set on sendButton in initView, because attachClickListeners
        // runs after initView in onCreate. A tap sends the IDs of all listed records, whether or
        // not their slot is expanded.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View v) {
                // IDs are collected from every record in medicineList, including records beyond
                // the five slots.
                String drugIDs = "";
                for (int i = 0;i < medicineList.size(); i ++){
                    String id = MapUtil.getStringOrEmpty(medicineList.get(i),"drugID");
                    // Anything from the first dot onward is dropped. For example, 12.0 becomes 12,
                    // while 7 is kept as is.
                    if (id.indexOf(".") >= 0){
                        id = id.substring(0, id.indexOf("."));
                    }
                    // Each ID is followed by a comma. For example, drugIDs 12.0 and 7 build 12,7,
                    // with a trailing comma.
                    drugIDs = drugIDs + id + ",";
                }
                // Cutting the last character removes the trailing comma, giving 12,7 in the
                // example. This step needs at least one record, because the string must end in a
                // comma.
                String ids = drugIDs.substring(0,drugIDs.length() - 1);
                // The comma-joined IDs become one request covering every listed record.
                submitMedicine(ids);
            }
        });
    }

    /**
     * Sends the joined drug IDs, together with the stored credentials, HashToken values and
     * todayOnClick, as a DrugRecordRequest, and reacts to the JSON reply in the callback.
     */
    private void submitMedicine(String ids) {
        // The request takes its arguments in this fixed order: userId, schoolId, appType, the
        // literal 1, ids, todayOnClick, appKey, timeSpan and mobileSerialNumber. Changing the
        // order changes what the request receives.
        new RequestTask(activity, new DrugRecordRequest(userId, schoolId, appType, "1", ids, todayOnClick, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String s) {
                // The reply string is parsed into a Map through JsonUtils with a default. Status
                // handling below reads only from that map.
                Map map = JsonUtils.fromJsonWithClassDefault(s, Map.class);
                // status is read before the checkStatus test, so the -11 branch can compare it
                // without parsing again.
                String status = MapUtil.getStringOrEmpty(map, "status");
                // HttpApi.checkStatus decides success. On success, a toast is shown, a refresh
                // broadcast is sent and the screen closes.
                if (HttpApi.checkStatus(map)){
                    ToastUtils.showLong(activity, "服药成功！");
                    Intent intent = new Intent();
                    // A receiver registered for this action string gets the same todayOnClick that
                    // was sent, so it can refresh that day's records.
                    intent.setAction("refresh.class.documentMedicineActivity");
                    intent.putExtra("todayOnClick", todayOnClick);
                    activity.sendBroadcast(intent);
                    // finish runs after the broadcast has been sent, so the refresh is already
                    // queued when this screen closes.
                    finish();
                } else if ("-11".equals(status)){
                    // Status -11 opens the login-elsewhere dialog with the parsed map instead of a
                    // failure toast.
                    ActivityNavigator.showLoginElsewhereDialog(activity, map);
                } else {
                    // Any other status shows the failure toast and keeps the screen open, so the
                    // user can tap send again.
                    ToastUtils.showLong(activity, "服药失败！");
                }
            }
        }).start();
    }

    /**
     * Only defers to the superclass. No loader or request is cancelled here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the grid shape from the photo count: 1 gives 1 column, 2 gives 2, and 3 to 9 give 3
     * columns. For 0 or more than 9 photos, the grid keeps its layout settings.
     */
    private void setGridColumns(GridView gridView, int size){
        // This test is not chained to the else-if below. For size 1, the chain that follows is
        // also checked and matches nothing, so the result is still one column.
        if (size == 1){
            gridView.setNumColumns(1);
        }
        if (size == 2){
            gridView.setNumColumns(2);
        }
        else if (size == 3){
            gridView.setNumColumns(3);
        }
        else if (size == 4){
            // Four to six photos, two rows of three at most, get a horizontal spacing of 2. Seven
            // to nine photos get 3.
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(2);
        }
        else if (size == 5){
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(2);
        }
        else if (size == 6){
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(2);
        }
        else if (size == 7){
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(3);
        }
        else if (size == 8){
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(3);
        }
        else if (size == 9){
            gridView.setNumColumns(3);
            gridView.setHorizontalSpacing(3);
        }
    }

    /**
     * Grid adapter for slot One. It reads photoListOne and photoUrlsOne from the enclosing
     * activity, while its cell data comes from the items given through setItems.
     */
    class PhotoAdapterOne extends MapListAdapter {

        public PhotoAdapterOne(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            // A new cell is inflated only when there is no view to recycle. Recycled cells keep
            // the layout chosen when they were first inflated.
            if (convertView == null) {
                viewHolder =new ViewHolder();
                // The cell layout depends on the slot's photo count: 1 uses item_1, 2 uses item_2,
                // and 3 or more use item_3, matching the columns chosen by setGridColumns.
                if (photoListOne.size() == 1){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_1, null);
                }
                else if (photoListOne.size() == 2){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
                }
                else if (photoListOne.size() >= 3){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_3, null);
                }
                // All three cell layouts must contain an ImageView with id home_kid_iv, because
                // the holder looks up that id whichever layout was inflated.
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The click listener is set again on every bind. A recycled cell therefore opens the
            // position it currently shows, not the one it showed before.
            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gallery gets the whole URL list plus the tapped index, so it can page
                    // through all of slot One's photos, starting at the one tapped.
                    ImageDetailGalleryActivity.start7(GetMedicineActivity.this.activity, position,photoUrlsOne);
                }
            });

            // The displayed thumbnail is the image URL run through appendSltSuffix, while the
            // gallery receives the unchanged URLs from photoUrlsOne.
            final String path = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),"image"));
            // Loads the image into the cell using the shared options, which supply the
            // placeholder, caching and rounded corners.
            imageLoader6.displayImage("" + path, viewHolder.imageView, displayOptions);

            return convertView;
        }

        /**
         * Caches the cell's ImageView in the view tag, so a recycled cell skips findViewById.
         */
        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Same as PhotoAdapterOne, but it reads photoListTwo for the layout choice and photoUrlsTwo
     * for the gallery. The five adapters differ only in which slot's lists they read.
     */
    class PhotoAdapterTwo extends MapListAdapter {

        public PhotoAdapterTwo(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder =new ViewHolder();
                // Layout chosen from slot Two's photo count, with the same 1, 2 and 3-or-more
                // split as slot One.
                if (photoListTwo.size() == 1){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_1, null);
                }
                else if (photoListTwo.size() == 2){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
                }
                else if (photoListTwo.size() >= 3){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_3, null);
                }
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gallery over slot Two's URLs at the tapped position.
                    ImageDetailGalleryActivity.start7(GetMedicineActivity.this.activity, position,photoUrlsTwo);
                }
            });

            final String path = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),"image"));
            imageLoader6.displayImage("" + path, viewHolder.imageView, displayOptions);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Adapter for slot Three, bound to photoListThree and photoUrlsThree.
     */
    class PhotoAdapterThree extends MapListAdapter {

        public PhotoAdapterThree(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder =new ViewHolder();
                // Layout chosen from slot Three's photo count.
                if (photoListThree.size() == 1){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_1, null);
                }
                else if (photoListThree.size() == 2){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
                }
                else if (photoListThree.size() >= 3){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_3, null);
                }
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gallery over slot Three's URLs at the tapped position.
                    ImageDetailGalleryActivity.start7(GetMedicineActivity.this.activity, position,photoUrlsThree);
                }
            });

            final String path = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),"image"));
            imageLoader6.displayImage("" + path, viewHolder.imageView, displayOptions);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Adapter for slot Four, bound to photoListFour and photoUrlsFour.
     */
    class PhotoAdapterFour extends MapListAdapter {

        public PhotoAdapterFour(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder =new ViewHolder();
                // Layout chosen from slot Four's photo count.
                if (photoListFour.size() == 1){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_1, null);
                }
                else if (photoListFour.size() == 2){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
                }
                else if (photoListFour.size() >= 3){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_3, null);
                }
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gallery over slot Four's URLs at the tapped position.
                    ImageDetailGalleryActivity.start7(GetMedicineActivity.this.activity, position,photoUrlsFour);
                }
            });

            final String path = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),"image"));
            imageLoader6.displayImage("" + path, viewHolder.imageView, displayOptions);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

    /**
     * Adapter for slot Five, bound to photoListFive and photoUrlsFive.
     */
    class PhotoAdapterFive extends MapListAdapter {

        public PhotoAdapterFive(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder =new ViewHolder();
                // Layout chosen from slot Five's photo count.
                if (photoListFive.size() == 1){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_1, null);
                }
                else if (photoListFive.size() == 2){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
                }
                else if (photoListFive.size() >= 3){
                    convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_3, null);
                }
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the gallery over slot Five's URLs at the tapped position.
                    ImageDetailGalleryActivity.start7(GetMedicineActivity.this.activity, position,photoUrlsFive);
                }
            });

            final String path = ThumbnailNameUtil.appendSltSuffix(MapUtil.getStringOrEmpty(items.get(position),"image"));
            // Same loader and options as the other slots, so a cached image is reused across all
            // five grids.
            imageLoader6.displayImage("" + path, viewHolder.imageView, displayOptions);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }

}
