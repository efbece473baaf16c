/*
 * Shows the contact list for the current class: one entry per kid, sorted by PersonComparator,
 * with a letter side bar that jumps to the first kid with a matching initial. onCreate reads the
 * user, school and device values and the request tokens, and picks the class from
 * MainActivity.classList at the stored classTag index. onViewCreated sets the title, wiring a
 * class picker when there is more than one class, then sets up the side bar, calls loadKidList and
 * registers a receiver that re-reads the class, re-titles the page and reloads. After a successful
 * load the fragment asks for CALL_PHONE on Android M and later, and onRequestPermissionsResult
 * reports a denial with a toast.
 */
package com.zalveno.ztteacher.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.adapter.CommunicateAdapter;
import com.zalveno.ztteacher.model.HashToken;
import com.zalveno.ztteacher.model.Person;
import com.zalveno.ztteacher.model.PersonComparator;
import com.zalveno.ztteacher.model.PinyinUtil;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.net.HttpRequestThread;
import com.zalveno.ztteacher.net.RequestTask;
import com.zalveno.ztteacher.request.ClassDetailRequest2;
import com.zalveno.ztteacher.util.ActivityNavigator;
import com.zalveno.ztteacher.util.JsonUtils;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.view.ClassSelectPopup;
import com.zalveno.ztteacher.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*通讯录*/
@SuppressLint("NewApi")
public class CommunicateFragment extends BaseTitleFragment {

    public static final String FRAGMENT_TAG = "CommunicateFragment";
    /**
     * The single instance handed out by getInstance.
     */
    private static CommunicateFragment instance;
    /**
     * Kept so the class-change receiver can update the title after onViewCreated has returned.
     */
    View rootView;

    private ListView kidListView;
    private CommunicateAdapter contactAdapter;
    private SideBar sideBar;
    private TextView floatingHeader;

    private String userId;
    private String schoolId;//学校id
    private String appType;
    private String appKey;
    private String timeSpan;
    private String mobileSerialNumber;
    private String classId;
    private String className;

    /**
     * The empty list is replaced in onCreate by MainActivity.classList itself.
     */
    private List<Map> classList = new ArrayList<Map>();
    /**
     * Rebuilt from scratch on each successful load and given to a new CommunicateAdapter.
     */
    private List<Person> kids;

    private ImageView pullDownButton;
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Used as the context for requests, the popup, toasts and receiver registration.
        this.activity = activity;
    }

    /**
     * Creates the fragment on the first call while holding the class lock; every later call
     * returns that same object.
     */
    public static CommunicateFragment getInstance() {
        if (null == instance) {
            synchronized (CommunicateFragment.class) {
                if (null == instance) {
                    instance = new CommunicateFragment();
                }
            }
        }

        return instance;
    }

    @Override
    public String getPageName() {
        return FRAGMENT_TAG;
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_communicate, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // StrictMode exists from API 9, so this runs only on API 10 and later; permitAll lets the
        // calling thread do disk and network work, and the VM policy logs every detected
        // violation.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
        }

        userId = preferences.getString(PreferenceKeys.userId, "");
        schoolId = preferences.getString(PreferenceKeys.schoolId, "");
        mobileSerialNumber = preferences.getString(PreferenceKeys.mobileSerialNumber, "");

        HashToken hashToken = new HashToken();
        appType = hashToken.getPlatformCode();
        appKey = hashToken.getToken();
        timeSpan = hashToken.getDateStamp();
        classList = MainActivity.classList;
        // The stored index defaults to 0; an empty class list or an out-of-range index throws
        // here, since nothing catches it.
        int classTag = preferences.getInt(PreferenceKeys.classTag, 0);
        classId = MapUtil.getStringOrEmpty(classList.get(classTag), "classID");
        className = MapUtil.getStringOrEmpty(classList.get(classTag), "className");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The pull-down and its click listener appear only when there are two or more classes;
        // with one class pullDownButton stays null and onClick never sees that id.
        if(classList.size() > 1){
            showTitleWithPullDown(view, className + getResources().getString(R.string.AddressBooks));
            pullDownButton = (ImageView) view.findViewById(R.id.title_bar_pull_down);
            pullDownButton.setOnClickListener(this);
        }else{
            showTitle(view, getResources().getString(R.string.AddressBook));
        }

        kidListView = (ListView) view.findViewById(R.id.kid_list);
        sideBar = (SideBar) view.findViewById(R.id.kid_list_sidebar);
        floatingHeader = (TextView) view.findViewById(R.id.floating_header);
        sideBar.setTextView(floatingHeader);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // The adapter exists only after the first successful load, so touches on the side
                // bar before then do nothing.
                if (contactAdapter == null) {
                    return;
                }
                // The letter is lowercased before lookup: for example, touching "B" searches for
                // 'b', and a result of -1, meaning no match, leaves the list where it is.
                letter = letter.toLowerCase();
                char lett = letter.charAt(0);
                int position = contactAdapter.findPositionByInitial(lett);
                if (position != -1) {
                    kidListView.setSelection(position);
                }
            }
        });

        // The first load starts before the receiver is registered, so it uses the class chosen in
        // onCreate.
        loadKidList();

        rootView = view;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("change.class.communicatefragment");
        // Registered on the activity, so the unregister in onDestroyView is needed to keep the
        // receiver from outliving the view.
        activity.registerReceiver(classChangeReceiver, intentFilter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_pull_down:
                // The popup receives the anchor view, the class list and a tag string; the object
                // is not kept after construction.
                new ClassSelectPopup(activity, pullDownButton, classList, "class-communicate");
                break;
            default:

                break;
        }
    }

    @Override
    public void onActivityCreated(android.os.Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void loadKidList(){
        RequestTask task = new RequestTask(activity, new ClassDetailRequest2(userId, schoolId, classId, appType, appKey, timeSpan, mobileSerialNumber), new HttpRequestThread.ResultCallback<String>() {
            @Override
            public void accept(String json) {
                Map resultMap = JsonUtils.fromJsonWithClassDefault(json, Map.class);
                // Read before the status check so the failure branch can tell the "-11" case apart
                // from other failures.
                final String status = MapUtil.getStringOrEmpty(resultMap, "status");

                try {
                    if (HttpApi.checkStatus(resultMap)) {
                        // The kid list sits at the top level of the response.
                        List<Map> kidlist = (List<Map>) resultMap.get("kidlist");
                        kidlist = MapUtil.normalizeList(kidlist);
                        // A null or empty kid list gives an empty list, which is still sorted and
                        // shown, so contacts from the previous class are cleared.
                        kids = new ArrayList<Person>();
                        if (kidlist != null && kidlist.size() > 0) {
                            for (int i = 0; i < kidlist.size(); i++) {
                                Person person = new Person();
                                // A missing "Name" becomes the text "null", and the pinyin and
                                // initials are computed from that same string.
                                person.setName(kidlist.get(i).get("Name") + "");
                                person.setPinYin(PinyinUtil.toPinyin(kidlist.get(i).get("Name") + ""));
                                person.setFirstPinYin(PinyinUtil.toPinyinInitials(kidlist.get(i).get("Name") + ""));
                                person.setKidPhoto(kidlist.get(i).get("PhotoUrl") + "");
                                List<Map> listRela = (List<Map>) kidlist.get(i).get("relationshipList");
                                person.setRelationshipList(MapUtil.normalizeList(listRela));
                                kids.add(person);
                            }
                        }

                        // Sorting happens before the adapter is built, so the positions
                        // findPositionByInitial returns match the displayed order.
                        Collections.sort(kids, new PersonComparator());

                        contactAdapter = new CommunicateAdapter(activity, kids);
                        kidListView.setAdapter(contactAdapter);

                        // Runtime permission requests exist only from Android M on, and earlier
                        // versions grant CALL_PHONE at install, so nothing is asked there. Request
                        // code 1 is the case checked in onRequestPermissionsResult, which gets the
                        // answer because the fragment asks.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            boolean isAndroidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
                            if (isAndroidM) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, 1);
                            }
                        }

                    } else {
                        // Status "-11" opens the login-elsewhere dialog with the full response;
                        // any other failure shows a toast.
                        if ("-11".equals(status)) {
                            ActivityNavigator.showLoginElsewhereDialog(activity, resultMap);
                        } else {
                            ToastUtils.showLong(activity, "获取通讯录列表失败");
                        }
                    }

                } catch (Exception e) {
                    // Exceptions here, including ClassCastException from the casts, are printed,
                    // and the previous adapter stays in place.
                    e.printStackTrace();
                }
            }
        }, true);
        task.start();
    }

    private BroadcastReceiver classChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            try {
                int tag = preferences.getInt(PreferenceKeys.classTag, 0);
                // The class is read again from preferences when the broadcast arrives, and
                // rootView must already be set by onViewCreated for the re-titling to work.
                classId = MapUtil.getStringOrEmpty(classList.get(tag), "classID");
                className = MapUtil.getStringOrEmpty(classList.get(tag), "className");
                showTitleWithPullDown(rootView, className + "的通讯录");

                loadKidList();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only an explicit denial shows the toast; an empty result array, which comes from
                // a cancelled request, is ignored.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.showLong(activity, "该功能需要读取电话本的权限");
                }
                break;
            default:
                // Request codes other than 1 are passed up unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onViewCreated.
        getActivity().unregisterReceiver(classChangeReceiver);
    }
}
