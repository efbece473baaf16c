/*
 * Holds the server address, the URLs built from it and the action names the client sends, and
 * performs blocking HTTP calls. init stores the application context and a preference helper in
 * static fields, which checkStatus uses to sign the device out when a response carries status -12.
 * execute sends either a GET with the params appended to the URL or a POST with action and data as
 * form fields. In both cases the session goes as a cookie, and the body is returned only for
 * status 200. All state is static, so one configuration serves the whole process.
 */
package com.zalveno.ztteacher.net;

import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;

import cn.jpush.android.api.JPushInterface;

import com.zalveno.ztteacher.PreferenceKeys;
import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.util.AppLog;
import com.zalveno.ztteacher.util.MapUtil;
import com.zalveno.ztteacher.util.PreferenceHelper;
import com.zalveno.ztteacher.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpApi {

    /**
     * Public and non-final. The four URLs below copy its value once at class initialization, so
     * assigning BASE_URL directly leaves them pointing at the old host; setBaseUrl updates all
     * five together.
     */
    public static String BASE_URL = "http://app.school-portal.example/";
    /**
     * Paths are joined by plain concatenation, so the base must end with a slash for the result to
     * be a valid URL.
     */
    public static String API_URL = BASE_URL + "eduapp/api/app_teacher/";
    public static String UPLOAD_URL = BASE_URL + "eduapp/api/upload/index.jsp?type=android";
    public static String QA_URL = BASE_URL + "eduapp/app/q&a/questionAndAnswerList.jsp?apptype=2";
    public static String UPLOAD_QN_URL = BASE_URL + "eduapp/UploadQn.Json";

    /** Points BASE_URL and every URL built from it at another host (App reads it from a setting). */
    public static void setBaseUrl(String baseUrl) {
        // BASE_URL is assigned first because each following line concatenates its new value. Code
        // that copied a URL string earlier keeps the old one.
        BASE_URL = baseUrl;
        API_URL = BASE_URL + "eduapp/api/app_teacher/";
        UPLOAD_URL = BASE_URL + "eduapp/api/upload/index.jsp?type=android";
        QA_URL = BASE_URL + "eduapp/app/q&a/questionAndAnswerList.jsp?apptype=2";
        UPLOAD_QN_URL = BASE_URL + "eduapp/UploadQn.Json";
    }


    /**
     * From here on the action names are plain strings used as the request action. execute sends
     * that value under Request.ACTION_KEY for POST and leaves it out for GET. They are public and
     * non-final, and the text goes to the server exactly as written.
     */
    public static String LOGIN = "login";
    public static String GET_NEWS = "get_news";
    public static String SEND_NEWS = "send_news";
    public static String GET_HOMEWORK = "get_homework";
    public static String SEND_HOMEWORK = "send_homework";
    public static String GET_NOTIFY = "get_notify";
    public static String SEND_NOTIFY = "send_notify";
    public static String SEND_NOTIFYTO = "send_notifyto";
    public static String GET_SHOW_CLASS = "get_show_class";
    public static String SEND_ZAN = "send_zan";
    public static String DEL_SHOW = "del_show";
    public static String DEL_COMMENT = "del_comment";
    public static String SHIELDING_COMMENT = "shielding_comment";
    public static String SHIELDING_DONGTAI = "shielding_dongtai";
    public static String SEND_COMMENT = "send_comment";
    public static String SEND_SHOW_CLASS = "send_show_class";
    public static String GET_COOKBOOK = "get_cookbook";
    public static String CHECK_UPDATE = "check_update";
    public static String SEND_FEEDBACKBEAN = "send_feedbackbean";
    public static String SEND_FEEDBACK_NEW180308 = "send_feedback_new180308";
    public static String UPDATE_PWD = "update_pwd";
    public static String MODIFY_TEACHER_INFO = "modify_teacher_info";
    public static String GET_KIDINFOLIST = "get_kidInfolist";
    public static String GET_PHONEBOOK = "get_phonebook";
    public static String GET_DRUG = "get_drug";
    public static String SEND_DRUGSTATUS = "send_drugstatus";
    public static String GET_KIDATTENDANCEALL = "get_kidattendanceall";
    public static String GET_LEAVE = "get_leave";
    public static String SEND_LEAVECHECK = "send_leavecheck";
    public static String GET_KIDATTENDANCEINLIST = "get_kidattendanceinList";
    public static String GET_KIDATTENDANCE = "get_kidattendance";
    public static String SEND_LEAVEFORKID = "send_leaveforkid";
    public static String SEND_LEAVEFORKIDS = "send_leaveforkids";
    public static String CONFIRM_ATTENDANCE = "confirm_attendance";
    public static String CONFIRM_ATTENDANCES = "confirm_attendances";
    public static String GET_KIDATTENDANCEOUTLIST = "get_kidattendanceoutList";
    public static String SEND_WAITSEND = "send_waitsend";
    public static String GET_KIDMONTHREPORT = "get_kidmonthreport";
    public static String GET_ATTENDANCE = "get_attendance";
    /**
     * Alias that copies the GET_ATTENDANCE string at class initialization, so both send the same
     * action. Reassigning GET_ATTENDANCE later would not change this field.
     */
    public static String GET_DATE_SCHOOL = GET_ATTENDANCE;//教师考勤(按日期)
    public static String SEND_LEAVE = "send_leave";
    public static String LEAVE_RESULT = "leave_result";
    public static String GET_LOGMOODKIDLIST = "get_logmoodkidList";
    public static String SEND_LOGMOOD = "send_logmood";
    public static String GET_LOGMOODLIST = "get_logmoodList";
    public static String GET_LOGNOONKIDLIST = "get_lognoonkidList";
    /**
     * Same-value alias of GET_LOGNOONKIDLIST, copied once at class initialization.
     */
    public static String GET_CLASS_REPORT = GET_LOGNOONKIDLIST;//午饭/午休学生列表
    public static String SEND_LOGNOON = "send_lognoon";
    public static String GET_LOGNOONLIST = "get_lognoonList";
    public static String GET_LOGNOONACTIVITYLIST = "get_lognoonactivityList";
    public static String GET_LOGNIGHTKIDLIST = "get_lognightkidList";
    public static String SEND_KIDACTIVITYTODAY = "send_kidactivitytoday";
    public static String GET_LOGNIGHTLIST = "get_lognightList";
    public static String GET_KIDSTARKIDLIST = "get_kidstarkidList";
    public static String SEND_KIDSTAR = "send_kidstar";
    public static String GET_KIDSTARLIST = "get_kidstarList";
    public static String GET_MEALRECORDKIDLIST = "get_mealrecordKidList";
    public static String GET_MEALRECORDKIDLIST2 = "get_mealrecordKidList2";
    public static String SEND_MEALRECORD = "send_mealrecord";
    public static String SEND_MEALRECORD2 = "send_mealrecord2";
    public static String GET_MONTHSMEALREPORT = "get_monthsmealreport";
    public static String GET_MEALRECORDLIST = "get_mealrecordList";
    public static String GET_MEALRECORDKID = "get_mealrecordKid";
    public static String SEND_ACTIVITYTODAY = "send_activitytoday";
    public static String SEND_ACTIVITY = "send_activity";
    public static String DEL_ACTIVITY = "del_activity";
    public static String SEND_READ = "send_read";
    public static String GET_CONTENTS_DETAIL = "get_contents_detail";
    public static String GET_CONTENTS_READ_DETAIL = "get_contents_read_detail";
    public static String SEND_COOKBOOK = "send_cookbook";
    public static String GET_STUDENTBOOK = "get_studentbook";
    public static String SEND_STUDENTBOOK = "send_studentbook";
    public static String MODIFY_KID_INFO = "modify_kid_info";
    public static String UPDATE_SHOWCLASS_COVER = "update_showclass_cover";
    public static String GET_OBSERVE = "get_observe";
    public static String SEND_OBSERVE = "send_observe";
    public static String GET_KIDART = "get_kidart";
    public static String DEL_KIDART = "del_kidart";
    public static String SEND_KIDART = "send_kidart";
    public static String GET_OVSERVE_DETAIL = "get_ovserve_detail";
    public static String GET_EMAIL = "get_email";
    public static String SEND_EMAIL = "send_email";
    public static String SEND_EMAIL_REPLY = "send_email_reply";
    public static String GET_REVIEW = "get_review";
    public static String GET_REVIEW_DETAIL = "get_review_detail";
    public static String GET_REVIEW_CLASS = "get_review_class";
    public static String GET_REVIEW_KID = "get_review_kid";
    public static String SEND_REVIEW = "send_review";
    public static String GET_CHARGEPLAN = "get_chargeplan";
    public static String GET_TOLD = "get_told";

    public static String GET_TOLD_DETAIL = "get_told_detail";
    public static String GET_TOLDLIST = "get_toldlist";
    public static String GET_INSPECTION = "get_inspection";
    public static String SEND_INSPECTION_DAYS = "send_inspection_days";
    public static String GET_MEALSET = "get_mealset";
    public static String DEL_DONGTAI = "del_dongtai";
    public static String GET_HOMEPAGE = "get_homepage";// 首页管理员入口
    public static String GET_SENDOBJECT = "get_sendobject";//获取选择该班发送对象接口
    public static String GET_EMAIL_DETAIL = "get_email_detail";//通知详情接口
    public static String SEND_FORWARD = "send_forward";//转发通知接口
    public static String GET_MEALREPORTS = "get_mealreports";//新项目班级餐点报表接口
    public static String GET_MEALREPORTS_DATE = "get_mealreports_date";//按日期的就餐汇报
    public static String GET_MEALSETCLASSLIST = "get_mealsetClassList";//班级餐点设置接口
    public static String GET_MEALSETKIDLIST = "get_mealsetKidList";//班级餐点-学生餐点设置接口
    public static String ATTENDANCE_CARD = "attendance_card";//刷卡登记接口
    public static String ATTENDANCE_BINDCARD = "attendance_bindcard";//绑定卡接口
    public static String CONFIRM_ATTENDANCESUNDO = "confirm_attendancesundo";//进出园撤销接口
    public static String CONFIRM_PLANPAY = "confirm_planpay";//缴费登记接口
    public static String GAIN_SMS_CODE = "gain_SMS_code";//验证码接口
    public static String RESET_PASSWORD = "reset_password";//重置密码接口
    public static String DEL_OBSERVE = "del_observe";
    public static String UPDATE_NEWS = "update_news";
    public static String GET_MONITOR_NEW180118 = "get_monitor_new180118";
    public static String GET_CLASSGROUP_LIST = "get_classgroup_list";
    public static String GET_GROUPINFO = "get_groupinfo";
    public static String GET_GROUP_MEMBERS = "get_group_members";
    public static String GET_TEACHERINFO = "get_teacherInfo";
    public static String GET_FAMILY_INFO = "get_family_info";
    public static String UPDATE_TEACHERINFO = "update_teacherInfo";
    public static String GET_GROUP_LIST_BYNAME = "get_group_list_byname";
    public static String GET_SMS_NEWPHONECODE = "get_SMS_newPhoneCode";
    public static String CHANGE_MOBILE = "change_mobile";
    public static String GET_CHAT_USERINFO = "get_chat_userinfo";
    /**
     * Unlike most entries, these device actions are camel case. The value is sent exactly as
     * written, so its letter case has to be kept.
     */
    public static String GET_USER_DEVICE_LIST = "getUserDeviceList";
    public static String REMOVE_USER_DEVICE = "removeUserDevice";//删除设备
    public static String GET_MSG_CODE_ADD_DEVICE = "getMsgCodeAddDevice";
    public static String LOGOUT = "logout";
    public static String GET_DISHESLIST = "get_dishesList";
    public static String ADD_DISHES = "add_dishes";
    public static String DEL_DISHES = "del_dishes";
    public static String UPDATE_DISHES = "update_dishes";
    public static String DELETE_COOKBOOKPIC = "delete_cookbookpic";//删除食谱图

    public static String DATA_DICTIONARY = "dataDictionary";
    public static String CLASS_CAMERA_LIST = "class_camera_list";
    public static String GET_MONITOR_BY_CLASSID = "get_monitor_by_classid";


    public static String BABY_ALBUM_RANKING = "baby_album_ranking";//宝贝相册红花榜
    public static String BABY_ALBUM_RANKING_DETAILS_BY_MONTH = "baby_album_ranking_detailsByMonth";//宝贝相册红花榜月详情
    public static String BABY_ALBUM_RANKING_DETAILS_BY_DAY = "baby_album_ranking_detailsByDay";//宝贝相册红花榜日详情

    public static String GET_DAY_CHECK_STATISTIC = "get_day_check_statistic";//日检统计情况
    public static String GET_DAY_CHECK_NORMAL_LIST = "get_day_check_normal_list";//日检正常学生列表
    public static String GET_DAY_CHECK_UNNORMAL_LIST = "get_day_check_unnormal_list";//日检异常学生列表
    public static String GET_DAY_CHECK_INFO = "get_day_check_info";//日检学生信息
    public static String ADD_DAY_CHECK = "add_day_check";//日检添加
    public static String GET_DISEASE_TYPE_LIST = "get_disease_type_list";//日检异常列表


    public static String GET_CLASS_ATTENDANCE_INFO = "get_class_attendance_info";//班级所有出勤信息
    public static String GET_CLASS_ATTENDANCE_KIDS = "get_class_attendance_kids";//班级所有出勤对应的学生列表


    public static String RED_DOT_A_MODULE = "red_dot_a_module";// 校务列表小红点单个模块数量查询
    public static String RED_DOT_A_MODULE_ALL = "red_dot_a_module_all";// 校务列表小红点全部模块数量查询

    public static String GET_SCHOOL_PAGE = "get_school_page";//获取园务页面

    public static String SHARE_URL = "share_url";//获取分享宝贝的链接


    public static String SHOWCLASS_RELATED_TO_ME = "showclass_related_to_me";//跟我相关的动态

    public static String GET_INTEGRAL_DETAIL = "get_integral_detail";//获取积分详情

    public static String GET_INTEGRAL_TASK_LIST = "get_integral_task_list";//任务列表
    public static String GET_INTEGRAL_GOODS_AD = "get_integral_goods_ad";//积分商品广告列表
    public static String GET_INTEGRAL_GOODS_LIST = "get_integral_goods_list";//积分商品列表
    public static String GET_INTEGRAL_GOODS_INFO = "get_integral_goods_info";//积分商品详情

    /**
     * Kept only so that init constructs once; no other method reads it.
     */
    private static HttpApi instance;
    /**
     * Shared with checkStatus and set by the constructor, so init must have run before a response
     * with status -12 is checked.
     */
    private static PreferenceHelper settings;
    private static Context appContext;

    /**
     * Stores the application context rather than the one passed in, so no Activity is held by the
     * static field. Calling the constructor directly replaces both static fields, even after init.
     */
    public HttpApi(Context context) {
        appContext = context.getApplicationContext();
        settings = new PreferenceHelper(appContext);
    }

    /**
     * Double-checked creation: the outer test skips the lock once the instance is set, and the
     * inner test stops two threads that both passed it from building twice. Later calls change
     * nothing, whatever context they pass.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (HttpApi.class) {
                if (instance == null) instance = new HttpApi(context);
            }
        }
    }

    /**
     * Returns true for success and also after handling a -12 sign-out, so a true result alone does
     * not prove the request succeeded. Any other status text returns false.
     */
    public static boolean checkStatus(Map map) {
        String status = MapUtil.getStringOrEmpty(map, "status");
        // Both 0 and 0.0 count as success, which covers a status that arrives as a Double, whose
        // text form is 0.0.
        if ("0".equals(status) || "0.0".equals(status)) return true;
        if ("-12".equals(status)) {//设备认证失效
            ToastUtils.showLong(appContext, "设备认证失效");
            // Sign-out sets auto-login to 0 and blanks the saved password and two login-state
            // values before the login screen opens.
            settings.putString(PreferenceKeys.autoLogin, "0");
            settings.putString(PreferenceKeys.disconnectedState, "");
            settings.putString(PreferenceKeys.singlePointLogin, "");
            settings.putString(PreferenceKeys.password, "");
            // Push is stopped so that this device stops receiving notifications after sign-out.
            JPushInterface.stopPush(appContext.getApplicationContext());
            Intent intent = new Intent(appContext, LoginActivity.class);
            // An application context can start an activity only with FLAG_ACTIVITY_NEW_TASK.
            // CLEAR_TASK also removes the activities already in that task, leaving the login
            // screen alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
            return true;
        }
        return false;
    }


    /**
     * A missing key and a key mapped to null both give an empty string, so the result is never
     * null. The map itself must not be null, and it is read twice per call.
     */
    public static Object getValue(Map map, String param) {
        return map.get(param) != null ? map.get(param) : "";
    }

    /**
     * Same null handling as getValue but returns text via toString, so a Double 0 comes back as
     * 0.0 and an Integer 0 as 0.
     */
    public static String getString(Map map, String param) {
        return map.get(param) != null ? map.get(param).toString() : "";
    }

    /**
     * Only forwards to execute; the request's own type decides GET or POST, so a GET request
     * passed here is still sent as GET.
     */
    public static String post(Request<String> request) throws Exception {
        return execute(request);
    }

    /**
     * 执行请求并返回响应内容，状态码不是200时返回null
     */
    public static String execute(Request<String> request) throws Exception {
        // A new client is made per call and closed in finally on every path, so connections are
        // not shared between calls. The user agent comes from the http.agent system property.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
        try {
            String result = null;
            // Sets 15-second limits for connecting and for waiting on data. Hitting either throws,
            // and the catch below turns that into a plain Exception.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 15 * 1000);
            HttpConnectionParams.setSoTimeout(httpClient.getParams(), 15 * 1000);
            HttpUriRequest httpRequest = null;
            // Only GET and POST build a request. Any other type leaves httpRequest null, so the
            // setHeader call below throws and the call fails with a plain Exception.
            if (request.getRequestType() == Request.GET) {
                String str = null;
                // The params string is appended straight after the URL with nothing inserted
                // between them. Only spaces, #, { and } are percent-encoded; for example a b#c
                // becomes a%20b%23c, while & and = pass through unchanged.
                if ((str = request.getParams()) != null) {
                    str = str.replace(" ", "%20").replace("#", "%23");
                    str = str.replace("{", "%7b");
                    str = str.replace("}", "%7d");
                    httpRequest = new HttpGet(request.getUrl() + str);
                } else {
                    httpRequest = new HttpGet(request.getUrl());
                }
            } else if (request.getRequestType() == Request.POST) {
                // POST sends two UTF-8 form fields: the action under Request.ACTION_KEY and the
                // params string under Request.DATA_KEY. Neither is added to the URL.
                httpRequest = new HttpPost(request.getUrl());
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair(Request.ACTION_KEY,
                        request.getRequestAction()));
                nvps.add(new BasicNameValuePair(Request.DATA_KEY,
                        request.getParams()));
                ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nvps,
                        HTTP.UTF_8));
            }
            // The logged url with act and data is only a readable summary. For POST, the request
            // actually sent carries those values in its body.
            AppLog.logDebug("request" + request.toString());
            AppLog.logDebug("---url" + request.getUrl() +
                    "?act=" + request.getRequestAction() +
                    "&&data=" + request.getParams());
            // Every request carries the session as a JSESSIONID cookie, and the form Content-Type
            // header is set on GET as well.
            httpRequest.setHeader("Cookie", "JSESSIONID=" + request.getSession());
            httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // Only status 200 yields a result, decoded as UTF-8. Any other status logs the error
            // body and returns null, so callers must handle null apart from the thrown network
            // errors.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                result = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                AppLog.logDebug("result:" + result);
                return result;
            } else {
                // Without a charset argument, the body is decoded with the entity's declared
                // charset or HttpClient's ISO-8859-1 default, unlike the fixed UTF-8 above.
                String error = EntityUtils.toString(httpResponse.getEntity());
                AppLog.logError(error);
            }
            return null;
        } catch (Exception re) {
            re.printStackTrace();
            throw new Exception();
        } finally {
            httpClient.close();
        }
    }
}
