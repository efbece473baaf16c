// Part of the stand-in for the app's backend: sign-in, device confirmation, password reset, profile, version check.
package com.zalveno.ztteacher.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountHandlers {

    private static final String MOBILE = "1[3-9][0-9]{9}";

    static void register(Map<String, Api.Handler> actions) {
        actions.put("login", AccountHandlers::login);
        actions.put("getMsgCodeAddDevice", AccountHandlers::getMsgCodeAddDevice);
        actions.put("gain_SMS_code", AccountHandlers::gainSmsCode);
        actions.put("reset_password", AccountHandlers::resetPassword);
        actions.put("check_update", AccountHandlers::checkUpdate);
        actions.put("logout", AccountHandlers::logout);
        actions.put("modify_teacher_info", AccountHandlers::modifyTeacherInfo);
    }

    /**
     * LoginRequest {username, password, ..., mobileSerialnumber, addDevice}. "-2" unknown account, "-1" wrong
     * password, the account's block status ("-6", "-8", "-9", "-10"), "-7" a device the account has not confirmed
     * (addDevice "1" after a getMsgCodeAddDevice SMS confirms it); "0" with what WelcomeActivity/LoginActivity read.
     */
    static JSONObject login(Api c) throws JSONException {
        Store s = c.store;
        Store.Teacher t = s.teacher(c.field("username"));
        if (t == null) {
            return Api.fail("-2", "account_inexistence");
        }
        if (!t.password.equals(c.field("password"))) {
            return Api.fail("-1", "password_error");
        }
        if (!"0".equals(t.blockStatus)) {
            return Api.fail(t.blockStatus, "account_blocked");
        }
        String serial = c.field("mobileSerialnumber");
        if (serial.isEmpty()) {
            return Api.fail("-1", "no mobileSerialnumber");
        }
        if (!t.devices.contains(serial)) {
            if (t.devices.isEmpty() && s.firstDeviceBinds) {
                t.devices.add(serial);
            } else if ("1".equals(c.field("addDevice")) && s.takeSms(t.phone, "addDevice") != null) {
                t.devices.add(serial);
            } else {
                return Api.fail("-7", "new_device");
            }
        }
        s.sessions.put(c.session, t.userid);
        t.lastSerial = serial;
        t.lastLoginTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date());
        t.lastMobileType = c.field("mobileInfo");
        MeHandlers.signedIn(s, t, serial);

        JSONObject info = new JSONObject()
                .put("schoolid", s.schoolId)
                .put("sex", t.sex)
                .put("duty", t.duty)
                .put("age", t.age)
                .put("name", t.name)
                .put("userid", t.userid)
                .put("NationalName", t.nationalName)
                .put("photo", s.url(t.photo));
        JSONArray classlist = new JSONArray();
        for (String id : t.classIds) {
            Store.SchoolClass sc = s.classes.get(id);
            JSONArray kidList = new JSONArray();
            for (String kidId : sc.kidIds) {
                Store.Kid k = s.kids.get(kidId);
                kidList.put(new JSONObject()
                        .put("kidName", k.kidName)
                        .put("kidID", k.kidID)
                        .put("kidPhoto", s.url(k.kidPhoto)));
            }
            classlist.put(new JSONObject()
                    .put("classID", sc.classID)
                    .put("className", sc.className)
                    .put("showclassCover", s.url(sc.cover))
                    .put("kidList", kidList));
        }
        info.put("classlist", classlist);
        return Api.ok()
                .put("latest_versioncode", s.latestVersionCode)
                .put("updateqiangzhi", s.forceUpdate)
                .put("dl_url", downloadUrl(s))
                .put("token", "rong-token-" + t.userid)
                .put("updateMsg", s.updateMsg)
                .put("schoolName", s.schoolName)
                .put("info", info);
    }

    /** MobileRequest {mobile, mobileSerialnumber, ...}: sends a code to a signed-up, unblocked account's phone; answers {status, code}. */
    static JSONObject getMsgCodeAddDevice(Api c) throws JSONException {
        String mobile = c.field("mobile");
        Store.Teacher t = c.store.teacher(mobile);
        if (t == null) {
            return Api.fail("-2", "account_inexistence");
        }
        if (!"0".equals(t.blockStatus)) {
            return Api.fail(t.blockStatus, "account_blocked");
        }
        Store.Sms sms = c.store.sendSms(mobile, "addDevice");
        return Api.ok().put("mobile", mobile).put("code", sms.code);
    }

    /** MobileCauseRequest {mobile, cause 8, ...}: msg "Mobile_ERROR" (not a mobile number), "account_inexistence"; else data {mobile, code}. */
    static JSONObject gainSmsCode(Api c) throws JSONException {
        String mobile = c.field("mobile");
        if (!mobile.matches(MOBILE)) {
            return Api.fail("-1", "Mobile_ERROR");
        }
        if (c.store.teacher(mobile) == null) {
            return Api.fail("-2", "account_inexistence");
        }
        Store.Sms sms = c.store.sendSms(mobile, "reset");
        return Api.ok().put("msg", "success").put("data", new JSONObject().put("mobile", mobile).put("code", sms.code));
    }

    /** MobileLoginRequest {mobile, password, ...}: only after a gain_SMS_code to that mobile; the new password is 6+ characters. */
    static JSONObject resetPassword(Api c) throws JSONException {
        String mobile = c.field("mobile");
        String password = c.field("password");
        Store.Teacher t = c.store.teacher(mobile);
        if (t == null) {
            return Api.fail("-2", "account_inexistence");
        }
        if (password.length() < 6) {
            return Api.fail("-1", "password_too_short");
        }
        if (c.store.takeSms(mobile, "reset") == null) {
            return Api.fail("-1", "no_verification_code");
        }
        t.password = password;
        return Api.ok().put("data", new JSONObject().put("mobile", mobile).put("password", password));
    }

    /** VersionRequest {version (int), ...}: ret "1" with latest_version and dl_url while the app's version is below the store's. */
    static JSONObject checkUpdate(Api c) throws JSONException {
        Store s = c.store;
        int version = c.data.optInt("version", -1);
        if (version < 0) {
            return Api.fail("-1", "no version");
        }
        boolean newer = version < s.latestVersionCode;
        return Api.ok()
                .put("ret", newer ? "1" : "0")
                .put("latest_version", s.latestVersion)
                .put("latest_versioncode", String.valueOf(s.latestVersionCode))
                .put("dl_url", downloadUrl(s))
                .put("updateMsg", s.updateMsg);
    }

    /** SchoolUserRequest {schoolid, userid, ...}: ends the teacher's sessions. */
    static JSONObject logout(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        c.store.sessions.values().removeIf(t.userid::equals);
        return Api.ok();
    }

    /** UpdateProfileRequest {userid, update {headicon | name | sex | age | duty | NationalName}}; a failure's "data" is the message shown. */
    static JSONObject modifyTeacherInfo(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher().put("data", "用户不存在");
        }
        JSONObject update = c.data.optJSONObject("update");
        if (update == null || update.length() == 0) {
            return Api.fail("-1", "nothing to update").put("data", "没有要修改的内容");
        }
        for (java.util.Iterator<String> it = update.keys(); it.hasNext(); ) {
            String key = it.next();
            String value = update.optString(key, "");
            if (value.trim().isEmpty()) {
                return Api.fail("-1", key + " is empty").put("data", "内容不能为空");
            }
            switch (key) {
                case "headicon": t.photo = value; break;
                case "name": t.name = value; break;
                case "sex": t.sex = value; break;
                case "age": t.age = value; break;
                case "duty": t.duty = value; break;
                case "NationalName": t.nationalName = value; break;
                default: return Api.fail("-1", "unknown field " + key).put("data", "不能修改" + key);
            }
        }
        return Api.ok().put("data", "修改成功");
    }

    static String downloadUrl(Store s) {
        return s.baseUrl + "download/ztteacher-" + s.latestVersion + ".apk";
    }
}
