/*
 * Static helpers that start the app's screens with explicit Intents, so callers pass only a
 * Context (or a Fragment or Activity) and the values a screen needs. Each open method builds an
 * Intent, binds it to one Activity class, puts its arguments in as extras under fixed string keys
 * and starts it, so the target screen must read the same keys back. Two of them start for a
 * result, and one path resets the app to the login screen after a login elsewhere, first stopping
 * the push, analytics and IM sessions. No state is kept between calls.
 */
package com.zalveno.ztteacher.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;
import com.zalveno.ztteacher.activity.DeviceLisActivity;
import com.zalveno.ztteacher.activity.EmptyActivity;
import com.zalveno.ztteacher.activity.ForgetPasswordActivity;
import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.activity.MicroOfficialWebsiteActivity;
import com.zalveno.ztteacher.activity.RePasswordActivity;
import com.zalveno.ztteacher.activity.RelatedToMeActivity;
import com.zalveno.ztteacher.activity.UpdatePhoneNumActivity;
import com.zalveno.ztteacher.activity.UsingHelpActivity;
import com.zalveno.ztteacher.activity.VerificationEquipmentActivity;
import com.zalveno.ztteacher.dialog.DialogBuilder;
import com.zalveno.ztteacher.fragment.babyalbum.ui.AlbumActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.GroupDetailActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.GroupMembersActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.ModifyPersonalPageActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.SearchActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.TeacherDetailActivity;
import com.zalveno.ztteacher.fragment.recipefragment.ui.AddDishesActivity;
import com.zalveno.ztteacher.fragment.recipefragment.ui.ChooseRecipeActivity;
import com.zalveno.ztteacher.fragment.recipefragment.ui.SearchDishesActivity;
import com.zalveno.ztteacher.fragment.scores.ui.GoodsDetailActivity;
import com.zalveno.ztteacher.fragment.scores.ui.MyScoresActivity;
import com.zalveno.ztteacher.fragment.scores.ui.PointTaskDescriptionActivity;
import com.zalveno.ztteacher.fragment.scores.ui.ScoresStoreActivity;
import com.zalveno.ztteacher.fragment.scores.ui.ScoresTaskActivity;
import com.zalveno.ztteacher.fragment.scores.ui.SearchGoodsActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.AddTodayCheckActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ChooseClassActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ChooseKidActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ExceptionDetailsActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.NormalAndAbnormalActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.SymptomActivity;

import io.rong.imkit.RongIM;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ActivityNavigator {
	
	/**
	 * No task flags are set, so the new screen goes onto the caller's back stack and Back returns
	 * to the caller; the other plain open helpers work the same way.
	 */
	public static void openForgetPassword(Context context){
		Intent intent=new Intent();
		intent.setClass(context,ForgetPasswordActivity.class);
		context.startActivity(intent);
	}

	public static void openRePassword(Context context){
		Intent intent=new Intent();
		intent.setClass(context, RePasswordActivity.class);
		context.startActivity(intent);
	}

    public static void openSearch(Context context){
        Intent intent=new Intent();
        intent.setClass(context,SearchActivity.class);
        context.startActivity(intent);
    }

    /**
     * The group id goes under the all-lowercase key "targetid", which GroupMembersActivity must
     * read exactly as written.
     */
    public static void openGroupMembers(Context context,String targetId){
        Intent intent=new Intent();
        intent.setClass(context,GroupMembersActivity.class);
        intent.putExtra("targetid",targetId);
        context.startActivity(intent);
    }

    /**
     * Both values are String extras; a null argument is stored under its key as null rather than
     * being left out.
     */
    public static void openTeacherDetail(Context context,String userID,String photoUrl){
        Intent intent=new Intent();
        intent.setClass(context,TeacherDetailActivity.class);
        intent.putExtra("userID",userID);
        intent.putExtra("photoUrl",photoUrl);
        context.startActivity(intent);
    }

    /**
     * Uses the same "userID" and "photoUrl" keys as openTeacherDetail; only the target class
     * differs.
     */
    public static void openGroupDetail(Context context,String userID,String photoUrl){
        Intent intent=new Intent();
        intent.setClass(context,GroupDetailActivity.class);
        intent.putExtra("userID",userID);
        intent.putExtra("photoUrl",photoUrl);
        context.startActivity(intent);
    }

    public static void openModifyPersonalPage(Context context,String graduateSchool,String userProfile,String userHonor,ArrayList photoList){
        Intent intent=new Intent();
        intent.setClass(context, ModifyPersonalPageActivity.class);
        intent.putExtra("graduateSchool",graduateSchool);
        intent.putExtra("userProfile",userProfile);
        intent.putExtra("userHonor",userHonor);
        // The raw list is handed to putStringArrayListExtra, so the receiver reads it with
        // getStringArrayListExtra and its elements are expected to be Strings.
        intent.putStringArrayListExtra("photoList", photoList);
        context.startActivity(intent);
    }

	public static void openUpdatePhoneNum(Context context){
        Intent intent=new Intent();
        intent.setClass(context, UpdatePhoneNumActivity.class);
        context.startActivity(intent);
    }

	public static void openDeviceList(Context context){
        Intent intent=new Intent();
        intent.setClass(context, DeviceLisActivity.class);
        context.startActivity(intent);
    }

	/**
	 * The username is the only value passed to the verification screen, under the key "username".
	 */
	public static void openVerificationEquipment(Context context,String username){
        Intent intent=new Intent();
        intent.setClass(context, VerificationEquipmentActivity.class);
        intent.putExtra("username", username);
        context.startActivity(intent);
    }

    /**
     * Unlike the login-elsewhere dialog below, this sets no clearing flags, so screens already
     * open stay beneath the login screen.
     */
    public static void openLogin(Context context){
        Intent intent=new Intent();
        intent.setClass(context,LoginActivity.class);
            context.startActivity(intent);
    }

    /** The dishes chosen come back to the fragment's onActivityResult (request code 15, extra "list"). */
    public static void openChooseRecipe(Fragment fragment,String name){
        Intent intent=new Intent();
        intent.setClass(fragment.getActivity(),ChooseRecipeActivity.class);
        intent.putExtra("name",name);
        fragment.startActivityForResult(intent, 15);
    }

    public static void openAddDishes(Context context,String title,String meal_name,String attachmentUrl,String ID,String meal_pic_id){
        Intent intent=new Intent();
        intent.setClass(context,AddDishesActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("meal_name",meal_name);
        intent.putExtra("attachmentUrl",attachmentUrl);
        intent.putExtra("ID",ID);
        intent.putExtra("meal_pic_id",meal_pic_id);
        context.startActivity(intent);
    }

    /**
     * The result comes back to the given activity's onActivityResult with this same requestCode,
     * so the caller picks the code that tells its results apart.
     */
    public static void openSearchDishes(Activity activity, int requestCode){
        Intent intent=new Intent();
        intent.setClass(activity,SearchDishesActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    public static void openAlbum(Context context,String name,Integer kidid){
        Intent intent=new Intent();
        intent.setClass(context,AlbumActivity.class);
        intent.putExtra("name",name);
        // Passing an Integer selects the Serializable overload of putExtra, and a null kidid is
        // stored as null.
        intent.putExtra("kidid",kidid);
        context.startActivity(intent);
    }

	public static void openAddTodayCheck(Context context,List<Map>disList,HashSet<String> hashSetList){
		Intent intent=new Intent();
		intent.setClass(context,AddTodayCheckActivity.class);
		// The cast compiles for any List, but the list object itself must be Serializable at run
		// time (an ArrayList is), or this line throws ClassCastException.
		intent.putExtra("disList", (Serializable) disList);
		// HashSet is Serializable, so the set travels through the Serializable overload and is
		// read back with getSerializableExtra.
		intent.putExtra("hashSetList", hashSetList);
		// back to the AddTodayCheckActivity that opened the symptoms (its onNewIntent reads them)
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

    /**
     * The Integer checkType goes through the Serializable overload of putExtra, like kidid in
     * openAlbum.
     */
    public static void openNormalAndAbnormal(Context context,String title,Integer checkType){
        Intent intent=new Intent();
        intent.setClass(context,NormalAndAbnormalActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("checkType",checkType);
        context.startActivity(intent);
    }

    /**
     * The check id is boxed the same way, so a null dayCheckId is allowed and arrives as a null
     * extra.
     */
    public static void openExceptionDetails(Context context,Integer dayCheckId){
        Intent intent=new Intent();
        intent.setClass(context,ExceptionDetailsActivity.class);
        intent.putExtra("dayCheckId", dayCheckId);
        context.startActivity(intent);
    }

    public static void openSymptom(Context context){
        Intent intent=new Intent();
        intent.setClass(context,SymptomActivity.class);
        context.startActivity(intent);
    }

    public static void openChooseClass(Context context,String date){
        Intent intent=new Intent();
        intent.setClass(context,ChooseClassActivity.class);
        intent.putExtra("date",date);
        context.startActivity(intent);
    }

    /**
     * The class id and the date are passed under "classid" and "date"; the classid is an Integer,
     * as kidid is in openAlbum.
     */
    public static void openChooseKid(Context context,Integer classid,String date){
        Intent intent=new Intent();
        intent.setClass(context,ChooseKidActivity.class);
        intent.putExtra("classid", classid);
        intent.putExtra("date",date);
        context.startActivity(intent);
    }

    public static void openMicroWebsite(Context context){
        Intent intent=new Intent();
        intent.setClass(context,MicroOfficialWebsiteActivity.class);
        context.startActivity(intent);
    }
    public static void openRelatedToMe(Context context){
        Intent intent=new Intent();
        intent.setClass(context,RelatedToMeActivity.class);
        context.startActivity(intent);
    }

    public static void openMyScores(Context context){
        Intent intent=new Intent();
        intent.setClass(context,MyScoresActivity.class);
        context.startActivity(intent);
    }

    public static void openScoresTask(Context context){
        Intent intent=new Intent();
        intent.setClass(context,ScoresTaskActivity.class);
        context.startActivity(intent);
    }

    public static void openScoresStore(Context context){
        Intent intent=new Intent();
        intent.setClass(context,ScoresStoreActivity.class);
        context.startActivity(intent);
    }

    /**
     * The levelurl argument is stored under the key "leveurl" as written, so the receiver must use
     * that spelling.
     */
    public static void openPointTaskDescription(Context context,String taskurl,String levelurl){
        Intent intent=new Intent();
        intent.setClass(context,PointTaskDescriptionActivity.class);
        intent.putExtra("taskurl",taskurl);
        intent.putExtra("leveurl", levelurl);
        context.startActivity(intent);
    }

    /**
     * The page address goes under "url" and the caller's tag under "from".
     */
    public static void openUsingHelp(Context context,String url,String from){
        Intent intent=new Intent();
        intent.setClass(context,UsingHelpActivity.class);
        intent.putExtra("url",url);
        intent.putExtra("from",from);
        context.startActivity(intent);
    }

    public static void openSearchGoods(Context context){
        Intent intent=new Intent();
        intent.setClass(context,SearchGoodsActivity.class);
        context.startActivity(intent);
    }

    /**
     * The goods id travels as a String under "goodsid".
     */
    public static void openGoodsDetail(Context context,String goodsid){
        Intent intent=new Intent();
        intent.setClass(context,GoodsDetailActivity.class);
        intent.putExtra("goodsid", goodsid);
        context.startActivity(intent);
    }

    public static void openEmptyActivity(Context context){
        Intent intent=new Intent();
        intent.setClass(context,EmptyActivity.class);
        context.startActivity(intent);
    }

    /**
     * 用户异地登陆  其他设备  通知后重新登陆
     */
    public static void showLoginElsewhereDialog(final Context context,Map map){
        // The context is final so that the click listener below can use it after this method
        // returns.
        DialogBuilder dialog=new DialogBuilder(context);
        // The message puts in the map's "loginTime" and "mobileType" values, read through
        // MapUtil.getStringOrEmpty. Nothing happens until the user presses the positive button.
        dialog.create().setTitle("提示").setMessage("您的示例应用账号于"+ MapUtil.getStringOrEmpty(map,"loginTime")+"在"+MapUtil.getStringOrEmpty(map,"mobileType")+"设备上登录。如果这不是您的操作，您的示例应用账号和密码已经泄漏。请尽快登录示例应用修改密码。或致电4000000000冻结账号").setPositiveButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Push, analytics profile and IM connection are shut down before the login screen
                // starts, so this device stops getting messages for the account that was signed in
                // elsewhere.
                JPushInterface.stopPush(context.getApplicationContext());
                MobclickAgent.onProfileSignOff();
                RongIM.getInstance().logout();
                Intent intent = new Intent(context, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK clears the whole existing task, so the login screen is
                // left as the only activity and Back cannot return to signed-in screens; NEW_TASK
                // also lets a non-Activity context start it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
        }).show();

    }
}
