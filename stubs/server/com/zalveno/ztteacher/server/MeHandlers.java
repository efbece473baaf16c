// Part of the stand-in for the app's backend: the me tab's account screens (password, phone number, devices) and feedback.
package com.zalveno.ztteacher.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MeHandlers {

    private static final String MOBILE = "1[3-9][0-9]{9}";

    static void register(Map<String, Api.Handler> actions) {
        actions.put("update_pwd", MeHandlers::updatePwd);
        actions.put("get_SMS_newPhoneCode", MeHandlers::newPhoneCode);
        actions.put("change_mobile", MeHandlers::changeMobile);
        actions.put("getUserDeviceList", MeHandlers::deviceList);
        actions.put("removeUserDevice", MeHandlers::removeDevice);
        actions.put("send_feedback_new180308", MeHandlers::feedback);
    }

    /** ChangePasswordRequest {password (the old one), newpassword}: the old one must match, the new one 6+ characters. */
    static JSONObject updatePwd(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        if (!t.password.equals(c.field("password"))) {
            return Api.fail("-1", "password_error");
        }
        if (c.field("newpassword").length() < 6) {
            return Api.fail("-1", "password_too_short");
        }
        t.password = c.field("newpassword");
        return Api.ok();
    }

    /**
     * ChangeMobileRequest {mobile (the bound one), newMobile}: msg "Mobile_ERROR" for a number that is not a mobile
     * number or not the account's, "Mobile_REGISTERED" for one another account has; else an SMS to the new number,
     * answered {status "0", code} (the app compares the code itself).
     */
    static JSONObject newPhoneCode(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String newMobile = c.field("newMobile");
        if (!newMobile.matches(MOBILE) || !t.phone.equals(c.field("mobile"))) {
            return Api.fail("-1", "Mobile_ERROR");
        }
        if (c.store.teacher(newMobile) != null) {
            return Api.fail("-1", "Mobile_REGISTERED");
        }
        return Api.ok().put("code", c.store.sendSms(newMobile, "changeMobile").code);
    }

    /** ChangeMobileConfirmRequest {mobile, newMobile}: only after a get_SMS_newPhoneCode to newMobile; the account is then newMobile's. */
    static JSONObject changeMobile(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String newMobile = c.field("newMobile");
        if (!newMobile.matches(MOBILE) || !t.phone.equals(c.field("mobile"))) {
            return Api.fail("-1", "Mobile_ERROR");
        }
        if (c.store.teacher(newMobile) != null) {
            return Api.fail("-1", "Mobile_REGISTERED");
        }
        if (c.store.takeSms(newMobile, "changeMobile") == null) {
            return Api.fail("-1", "no_verification_code");
        }
        c.store.teachers.remove(t.phone);
        t.phone = newMobile;
        c.store.teachers.put(newMobile, t);
        return Api.ok();
    }

    /** A sign-in on this device: its phone model and time go to its entry in the devices list. */
    static void signedIn(Store s, Store.Teacher t, String serial) throws JSONException {
        device(s, t, serial).put("mobileType", t.lastMobileType).put("updateTime", t.lastLoginTime);
    }

    /** The devices-list entry {id, userid, serial, mobileType, updateTime} of one of a teacher's devices, made on first use. */
    static JSONObject device(Store s, Store.Teacher t, String serial) throws JSONException {
        for (JSONObject d : s.list("devices")) {
            if (t.userid.equals(d.optString("userid")) && serial.equals(d.optString("serial"))) {
                return d;
            }
        }
        JSONObject d = new JSONObject().put("id", s.newId()).put("userid", t.userid).put("serial", serial)
                .put("mobileType", "").put("updateTime", "");
        s.list("devices").add(d);
        return d;
    }

    /** SchoolSessionRequest: {status "0", userAccountDevices [{id, loginStatus ("1" = this device), mobileType, appType "1" (Android), updateTime, mobileState "0"}]}. */
    static JSONObject deviceList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONArray list = new JSONArray();
        for (String serial : t.devices) {
            JSONObject d = device(c.store, t, serial);
            list.put(new JSONObject()
                    .put("id", d.getString("id"))
                    .put("loginStatus", serial.equals(c.field("mobileSerialnumber")) ? "1" : "0")
                    .put("mobileType", d.getString("mobileType"))
                    .put("appType", "1")
                    .put("updateTime", d.getString("updateTime"))
                    .put("mobileState", "0"));
        }
        return Api.ok().put("userAccountDevices", list);
    }

    /** DeviceBindRequest {deviceId}: takes one of the teacher's other devices off the account (its requests get "-12"). */
    static JSONObject removeDevice(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        for (JSONObject d : c.store.list("devices")) {
            if (t.userid.equals(d.optString("userid")) && c.field("deviceId").equals(d.optString("id"))
                    && t.devices.contains(d.optString("serial"))) {
                if (d.optString("serial").equals(c.field("mobileSerialnumber"))) {
                    return Api.fail("-1", "this_device");
                }
                t.devices.remove(d.optString("serial"));
                c.store.list("devices").remove(d);
                return Api.ok();
            }
        }
        return Api.fail("-1", "no such device");
    }

    /**
     * PostRequest {content (1 to 2000 characters), data [{fileType, attachmentID, attachmentUrl}] of files uploaded
     * here, isAnonymity 0|1, type 1|2|3}: kept in the "feedback" list. A failure's "data" is the message shown.
     */
    static JSONObject feedback(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher().put("data", "用户不存在");
        }
        String content = c.field("content");
        if (content.trim().isEmpty() || content.length() > 2000) {
            return Api.fail("-1", "bad content").put("data", "反馈内容应为1到2000字");
        }
        int type = c.data.optInt("type", 0);
        int anonymous = c.data.optInt("isAnonymity", -1);
        if (type < 1 || type > 3 || (anonymous != 0 && anonymous != 1)) {
            return Api.fail("-1", "bad type or isAnonymity").put("data", "反馈类型不正确");
        }
        JSONArray attachments = c.data.optJSONArray("data");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            String url = attachments.getJSONObject(i).optString("attachmentUrl");
            boolean stored = false;
            for (Store.StoredFile f : c.store.files.values()) {
                stored |= f.url.equals(url);
            }
            if (!stored) {
                return Api.fail("-1", "unknown attachment " + url).put("data", "附件不存在");
            }
        }
        c.store.list("feedback").add(new JSONObject()
                .put("userid", t.userid)
                .put("content", content)
                .put("type", type)
                .put("isAnonymity", anonymous)
                .put("attachments", attachments == null ? new JSONArray() : attachments));
        return Api.ok();
    }
}
