/*
 * Shows a grid of kids whose list arrives in the arguments under KEY_LISTS, using
 * ParentGridAdapter with the kidPhoto and kidName fields. Tapping a kid opens GetMedicineActivity
 * with that kid's drugList, the kid's name, this fragment's tag and the today_onclick argument.
 * Arguments are read in onCreate, the grid is found in onViewCreated and filled in
 * onActivityCreated.
 */
package com.zalveno.ztteacher.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.GetMedicineActivity;
import com.zalveno.ztteacher.adapter.ParentGridAdapter;
import com.zalveno.ztteacher.util.MapUtil;

import java.util.List;
import java.util.Map;

/**
 * 未投喂药品fragment
 */
@SuppressLint("NewApi")
public class NoMedicineFragment extends BaseTitleFragment {

    /**
     * Returned by getPageName and also passed to GetMedicineActivity.start as the source tag.
     */
    public static final String NO_MEDICINE_TAG = "NoMedicineFragment";
    private DisplayImageOptions imageOptions;
    private List<Map> medicineLists;
    public static final String KEY_LISTS = "lists";
    public static final String KEY_TODAY_ONCLICK = "today_onclick";
    private String todayOnClick;
    private GridView medicineGrid;
    private ParentGridAdapter medicineAdapter;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public String getPageName() {
        return NO_MEDICINE_TAG;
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
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments medicineLists stays null, and onActivityCreated calls size() on
            // it, so callers must supply KEY_LISTS.
            medicineLists = (List<Map>) args.getSerializable(KEY_LISTS);
            todayOnClick = args.getString(KEY_TODAY_ONCLICK);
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
        medicineGrid = (GridView) view.findViewById(R.id.gv_everday_medicine);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty list leaves the grid with no adapter and no click listener.
        if (medicineLists.size() > 0) {
            medicineAdapter = new ParentGridAdapter(activity, medicineLists, "kidPhoto", "kidName");
            medicineGrid.setAdapter(medicineAdapter);
            medicineGrid.setOnItemClickListener(new MedicineItemClickListener());
        }

    }

    class MedicineItemClickListener implements GridView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {


            // The grid was given this same list, so position i indexes it directly; drugList is
            // passed on uncopied.
            List<Map> list = (List<Map>) medicineLists.get(i).get("drugList");
            String kidName = MapUtil.getStringOrEmpty(medicineLists.get(i), "kidName");
            GetMedicineActivity.start(activity, list, NO_MEDICINE_TAG, todayOnClick, kidName);
        }
    }


}
