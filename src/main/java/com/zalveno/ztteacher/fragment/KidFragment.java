package com.zalveno.ztteacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.ClassRoomEnvironmentActivity;
import com.zalveno.ztteacher.activity.DocumentManageActivity;
import com.zalveno.ztteacher.activity.DocumentMedicineActivity;
import com.zalveno.ztteacher.activity.EverdayRecipeActivity;
import com.zalveno.ztteacher.activity.HomeWorkActivity;
import com.zalveno.ztteacher.activity.KidAttendanceActivity;
import com.zalveno.ztteacher.activity.LeaveExamActivity;
import com.zalveno.ztteacher.activity.MealReportsActivity;
import com.zalveno.ztteacher.activity.MealsetManageActivity;
import com.zalveno.ztteacher.activity.MoringManageActivity;
import com.zalveno.ztteacher.activity.NightManageActivity;
import com.zalveno.ztteacher.activity.NoonManageActivity;
import com.zalveno.ztteacher.activity.ObservationalNotesActivity;
import com.zalveno.ztteacher.activity.PrincipalMailActivity;
import com.zalveno.ztteacher.activity.RankingListActivity;
import com.zalveno.ztteacher.activity.RoutingInspectionActivity;
import com.zalveno.ztteacher.activity.SchoolNewsActivity;
import com.zalveno.ztteacher.activity.SchoolNoticeActivity;
import com.zalveno.ztteacher.activity.TeacherAttendanceActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingActivity;
import com.zalveno.ztteacher.activity.TeacherToldActivity;
import com.zalveno.ztteacher.activity.TodayStarActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantActivity;
import com.zalveno.ztteacher.activity.WorkPlanActivity;
import com.zalveno.ztteacher.adapter.ModuleGridAdapter;
import com.zalveno.ztteacher.activity.KidOnlineActivity;
import com.zalveno.ztteacher.activity.KidWorksActivity;
import com.zalveno.ztteacher.fragment.babyalbum.ui.BabyAlbumActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.MobileSessionRequest;
import com.zalveno.ztteacher.request.SimpleUserRequest;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.StringUtils2;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页：本园给这位老师开放的模块（act get_homepage），每个模块带未读数（act red_dot_a_module_all），
 * 以九宫格显示。点一个模块按它的 moduleCode 打开对应页面；页面还没有的模块打开 EmptyActivity。
 * Each module map holds moduleCode, moduleName, moduleUrl and its role map under the key equal to
 * its moduleCode (for example "homework" -> {addrole, deleterole}), which the module's screen reads.
 */
public class KidFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener {

    private static final String FRAGMENT_TAG = "KidFragment";

    private List<Map> classList;
    private List<Map> modules = new ArrayList<Map>();
    private ModuleGridAdapter moduleAdapter;

    private String userId;
    private String schoolId;
    private String mobileSerialNumber;
    private String mobile;

    /**
     * A new fragment for every MainActivity (MainActivity calls this once and keeps it), so the
     * grid never carries one login's modules into the next.
     */
    public static KidFragment getInstance() {
        return new KidFragment();
    }

    @Override
    public String getPageName() {
        return FRAGMENT_TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classList = (List<Map>) getArguments().getSerializable("classList");
        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");
        mobile = preferences.getString(PreferenceKeys.USERNAME, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String schoolName = preferences.getString(PreferenceKeys.SCHOOLNAME, "");
        showTitle(view, StringUtils2.isEmpty(schoolName) ? getResources().getString(R.string.home_title) : schoolName);
        GridView moduleGrid = (GridView) view.findViewById(R.id.gv_module);
        moduleAdapter = new ModuleGridAdapter(activity, modules);
        moduleGrid.setAdapter(moduleAdapter);
        moduleGrid.setOnItemClickListener(this);
    }

    /**
     * Runs when the tab first shows and whenever the user comes back from a module, so the
     * unread counts follow what was read there.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadModules();
    }

    /**
     * 获取首页模块
     */
    private void loadModules() {
        HashToken hashToken = new HashToken();
        new RequestTask(activity, new MobileSessionRequest(userId, schoolId, hashToken.getPlatformCode(),
                hashToken.getToken(), hashToken.getDateStamp(), mobile, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        String status = MapUtil.getStringOrEmpty(map, "status");
                        try {
                            if (HttpApi.checkStatus(map)) {
                                modules.clear();
                                modules.addAll(MapUtil.normalizeList((List<Map>) map.get("data")));
                                moduleAdapter.notifyDataSetChanged();
                                loadUnreadCounts();
                            } else if ("-11".equals(status)) {
                                ActivityNavigator.showLoginElsewhereDialog(activity, map);
                            } else {
                                ToastUtils.showLong(activity, "获取首页模块失败");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
    }

    /**
     * 获取各模块未读数，按 moduleCode 放进模块的 "unread_num"（角标）
     */
    private void loadUnreadCounts() {
        HashToken hashToken = new HashToken();
        new RequestTask(activity, new SimpleUserRequest(hashToken.getToken(), hashToken.getDateStamp(),
                hashToken.getPlatformCode(), userId, schoolId, mobileSerialNumber),
                new HttpRequestThread.ResultCallback<String>() {
                    @Override
                    public void accept(String result) {
                        Map map = JsonUtils.fromJsonWithClassDefault(result, Map.class);
                        try {
                            if (HttpApi.checkStatus(map)) {
                                Map<String, String> unreadByCode = new HashMap<String, String>();
                                for (Map count : MapUtil.normalizeList((List<Map>) map.get("data"))) {
                                    unreadByCode.put(MapUtil.getStringOrEmpty(count, "moduleCode"),
                                            MapUtil.getStringOrEmpty(count, "unread_num"));
                                }
                                for (Map module : modules) {
                                    module.put("unread_num", unreadByCode.get(MapUtil.getStringOrEmpty(module, "moduleCode")));
                                }
                                moduleAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
    }

    /**
     * Opens the module's screen by its moduleCode (the codes of stubs/server/seed.json). A module is
     * routed by one case line; a module whose screen is not in the build opens EmptyActivity ("功能尚未开放").
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map item = modules.get(position);
        switch (MapUtil.getStringOrEmpty(item, "moduleCode")) {
            case "microsite":
                ActivityNavigator.openMicroWebsite(activity);
                break;
            case "scores":
                ActivityNavigator.openScoresStore(activity);
                break;
            case "babyalbum":
                startActivity(new Intent(activity, BabyAlbumActivity.class));
                break;
            case "kidonline":
                startActivity(new Intent(activity, KidOnlineActivity.class));
                break;
            case "cookbook":
                EverdayRecipeActivity.start4(activity, item);
                break;
            case "threecheck":
                startActivity(new Intent(activity, DailyThreeInspectionsActivity.class));
                break;
            case "kidattendance":
                startActivity(new Intent(activity, KidAttendanceActivity.class));
                break;
            case "leave":
                startActivity(new Intent(activity, LeaveExamActivity.class));
                break;
            case "studentbook":
                WorkPlanActivity.launch(activity, item, classList);
                break;
            case "archives":
                DocumentManageActivity.start2(activity, item);
                break;
            case "inspection":
                startActivity(new Intent(activity, RoutingInspectionActivity.class));
                break;
            case "observe":
                startActivity(new Intent(activity, ObservationalNotesActivity.class));
                break;
            case "myattendance":
                startActivity(new Intent(activity, TeacherAttendanceActivity.class));
                break;
            case "morning":
                startActivity(new Intent(activity, MoringManageActivity.class));
                break;
            case "noon":
                NoonManageActivity.launch(activity, classList);
                break;
            case "night":
                startActivity(new Intent(activity, NightManageActivity.class));
                break;
            case "todaystar":
                startActivity(new Intent(activity, TodayStarActivity.class));
                break;
            case "ranking":
                startActivity(new Intent(activity, RankingListActivity.class));
                break;
            case "comment":
                startActivity(new Intent(activity, TeacherCommentingActivity.class));
                break;
            case "told":
                startActivity(new Intent(activity, TeacherToldActivity.class));
                break;
            case "new":
                SchoolNewsActivity.start(activity, item);
                break;
            case "notify":
                SchoolNoticeActivity.start(activity, item);
                break;
            case "homework":
                HomeWorkActivity.start(activity, item);
                break;
            case "tuition":
                startActivity(new Intent(activity, TuitionAssistantActivity.class));
                break;
            case "email":
                startActivity(new Intent(activity, PrincipalMailActivity.class));
                break;
            case "environment":
                startActivity(new Intent(activity, ClassRoomEnvironmentActivity.class));
                break;
            case "kidworks":
                startActivity(new Intent(activity, KidWorksActivity.class));
                break;
            case "mealset":
                MealsetManageActivity.start(activity, classList);
                break;
            case "mealreport":
                startActivity(new Intent(activity, MealReportsActivity.class));
                break;
            case "medicine":
                startActivity(new Intent(activity, DocumentMedicineActivity.class));
                break;
            default:
                ActivityNavigator.openEmptyActivity(activity);
                break;
        }
    }
}
