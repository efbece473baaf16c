/*
 * Shows one inspection project's recorded outcome: inspection name, project name, content,
 * pass/fail result and attached photos. start packs the inspection map, its project list and an
 * index into the Intent. initData reads them back, picks the project at that index, takes its
 * detail map and the Attachments list inside it. initView fills the text views and gives the
 * attachments to ImageGridAdapter, which loads each photo with the ImageLoader field. When a photo
 * is tapped, it opens ImageDetailGalleryActivity over all attachment URLs, starting at the tapped
 * one.
 */
package com.zalveno.ztteacher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.adapter.MapListAdapter;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ParentGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 巡检历史详情记录页面
 */
public class RoutingInspectionNotesDetailActivity extends CommonActivity {

    private TextView nameText;//项目名称
    private TextView projectNameText;//巡检项目名称
    private TextView standardText;//巡检标准
    private TextView contentText;//巡检内容
    private TextView resultText;//评价结果
    private ParentGridView gridView;
    private ImageGridAdapter adapter;

    /**
     * The whole inspection map; only its InspectionName is shown.
     */
    private Map dataMap;
    private List<Map> projectList;
    private Map detailMap;
    /**
     * Index into projectList of the project shown. It is 0 when the extra is absent.
     */
    private int position;
    private List<Map> attachmentsList;

    private DisplayImageOptions options;
    /**
     * Rebuilt from attachmentsList on each image tap and handed to the gallery.
     */
    ArrayList<String> imageUrlList=new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routing_inspection_notes_detail);
        initData();
        initView();

        // options is built after initView, but the grid only reads it in getView. Rows are bound
        // in a layout pass after onCreate returns, so options is set by then. Radius 0 gives
        // square corners, and the default photo stands in while loading, for an empty URI and on
        // failure.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_photo).showImageForEmptyUri(R.mipmap.default_photo)
                .showImageOnFail(R.mipmap.default_photo).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(0)).build();
    }

    @Override
    public void initData() {
        super.initData();
        // Keys match those written by start. projectList must be non-null and position within its
        // range, or projectList.get throws.
        dataMap = (Map) getIntent().getSerializableExtra("data");
        System.out.println("记录页dataMap+++++++++++++++++++++++" + dataMap);
        position = getIntent().getIntExtra("position",0);
        projectList = (List<Map>) getIntent().getSerializableExtra("inspectionprojectList");
        System.out.println("记录页inspectionprojectList+++++++++++++++++++++++" + projectList);
        detailMap = MapUtil.normalizeMap((Map) projectList.get(position).get("detail"));
        attachmentsList = MapUtil.normalizeList((List) detailMap.get("Attachments"));
        System.out.println("记录页Attachments+++++++++++++++++++++++" + attachmentsList);
    }

    @Override
    public void initView() {
        super.initView();
        setTitleBackOnly(getResources().getString(R.string.home_InspectionRecord));
        nameText = (TextView) findViewById(R.id.item_address);
        nameText.setText(MapUtil.getStringOrEmpty(dataMap,"InspectionName"));
        projectNameText = (TextView) findViewById(R.id.tv_item_address_detail);
        projectNameText.setText(MapUtil.getStringOrEmpty(projectList.get(position),"ProjectName"));
        standardText = (TextView) findViewById(R.id.tv_biaozhun);
        // Hidden here. Its click handler shows the Standard text as a toast whenever the view is
        // visible.
        standardText.setVisibility(View.GONE);
        standardText.setOnClickListener(this);
        contentText = (TextView) findViewById(R.id.tv_routing_inspection_content);
        contentText.setText(MapUtil.getStringOrEmpty(detailMap,"Content"));
        resultText = (TextView) findViewById(R.id.tv_pingjia);
        // Result passes through stripDecimal so parseInt gets whole-number text. A value of 1
        // shows 合格 and any other integer shows 不合格. Text parseInt cannot read throws
        // NumberFormatException out of initView.
        if (Integer.parseInt(StringUtils2.stripDecimal(MapUtil.getStringOrEmpty(detailMap, "Result"))) == 1){
            resultText.setText("合格");
        } else {
            resultText.setText("不合格");
        }
        gridView = (ParentGridView) findViewById(R.id.routing_inspeciton_gridview);
        adapter = new ImageGridAdapter(activity);
        // One grid cell per map in Attachments.
        adapter.setItems(attachmentsList);
        gridView.setAdapter(adapter);

    }

    /**
     * 打开记录详情页
     *
     * @param context
     *            上下文
     * @param mapData
     *            巡检数据
     */
    public static void start(Context context, Map mapData, List<Map> mapList, int position) {
        // The map and list go in as Serializable extras, so these casts throw ClassCastException
        // when their types are not Serializable. position selects which project the page shows.
        Intent intent = new Intent(context, RoutingInspectionNotesDetailActivity.class);
        intent.putExtra("data", (Serializable) mapData);
        intent.putExtra("inspectionprojectList", (Serializable) mapList);
        intent.putExtra("position",position);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        final int id = v.getId();
        switch (id) {
            case R.id.tv_biaozhun:
                // Shows the project's Standard text as a long toast.
                ToastUtils.showLong(activity, MapUtil.getStringOrEmpty(projectList.get(position),"Standard"));
                break;

            default:
                break;
        }

    }

    @Override
    public void initEvents() {
        super.initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fills the photo grid from attachment maps. Every getView call inflates a new cell and
     * ignores convertView, so no holder is reused.
     */
    class ImageGridAdapter extends MapListAdapter{

        public ImageGridAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageHolder holder = new ImageHolder();
            convertView = inflater.inflate(R.layout.wonderful_moment_gridadapter_item_2, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.home_kid_iv);
            // The position travels in the image view's tag so the click listener below knows which
            // photo was tapped.
            holder.imageView.setTag(position);
            convertView.setTag(holder);
            final ImageHolder holderr = (ImageHolder) convertView.getTag();
            // Loads attachmentUrl through the activity's ImageLoader with the options from
            // onCreate. The memory and disk cache flags let repeat loads skip the network.
            String imageUrlsStr = MapUtil.getStringOrEmpty(items.get(position), "attachmentUrl");
            System.out.println("图片url+++++++++++++++++++++++++" + imageUrlsStr);
            RoutingInspectionNotesDetailActivity.this.imageLoader.displayImage("" + imageUrlsStr, holderr.imageView, options);

            holderr.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    // The shared list is cleared first so repeated taps do not pile up duplicates.
                    // For example, three attachments always give three URLs, and tapping the
                    // second opens the gallery at index 1.
                    imageUrlList.clear();
                    for (int i =0 ; i<attachmentsList.size();i++){
                        String imageUrlstrr = MapUtil.getStringOrEmpty(attachmentsList.get(i), "attachmentUrl");
                        imageUrlList.add(imageUrlstrr);
                    }
                    ImageDetailGalleryActivity.start7(activity, position, imageUrlList);

                }
            });
            return convertView;
        }

        class ImageHolder {
            ImageView imageView;
        }
    }

    /**
     * Universal Image Loader singleton, fetched when the activity is constructed. The library
     * needs init with a configuration before displayImage is called.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
