/*
 * Shows the kids passed in the fragment arguments as a photo-and-name grid, and opens
 * GetMedicineActivity with a kid's "drugList" when that kid is tapped. The list arrives in
 * onCreate, the grid view is found in onViewCreated, and the adapter is attached in
 * onActivityCreated, which runs after the view exists.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.GetMedicineActivity;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.List;
import java.util.Map;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

@SuppressLint("NewApi")
public class MedicineListFragment extends BaseTitleFragment {
	
	/**
	 * Returned by getPageName and also passed to GetMedicineActivity.
	 */
	public static final String FRAGMENT_TAG = "YesMedicineFragment";
	public static final String TODAY_ONCLICK_KEY = "today_onclick";
	private DisplayImageOptions displayOptions;
	private GridView gridView;
	/**
	 * Kid maps read under LISTS_KEY; each holds "kidPhoto", "kidName" and a "drugList".
	 */
	private List<Map> kidList;
	private ParentGridAdapter adapter;
	public static final String LISTS_KEY = "lists";

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	
	@Override
	public String getPageName() {
		return FRAGMENT_TAG;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medicine, container, false);
        return view;
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle getData = this.getArguments();
        if (getData != null) {
            kidList = (List<Map>) getData.getSerializable(LISTS_KEY);
        }

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		activity.setProgressBarVisibility(true);

		gridView = (GridView) view.findViewById(R.id.gv_everday_medicine);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The adapter and click listener are set only when there is at least one kid, so an empty
        // list leaves the grid blank and untappable.
        if (kidList.size() > 0) {
            // The two keys tell the adapter which map fields hold the photo and the name.
            adapter = new ParentGridAdapter(activity, kidList, "kidPhoto", "kidName");
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new MedicineItemClickListener());
        }

	}

    class MedicineItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped kid's medicine entries are passed on as they are, together with the kid's
            // name.
            List<Map> beenList = (List<Map>) kidList.get(position).get("drugList");
            String kidName = MapUtil.getStringOrEmpty(kidList.get(position) , "kidName");

            String today = "1000-01-01";

            GetMedicineActivity.start(activity, beenList, FRAGMENT_TAG, today, kidName);
        }
    }
	
	
}
