// Part of the stand-in for the app's backend: the classes' tuition bills (学费助手), open and closed.
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bills are the store's list "chargeplan": {ID, kidID, chargeType ("1" a charge, "2" a refund), type ("bu" a top-up),
 * chargeStatus ("2" open, "1" closed), Charge, ChargeCode, BeginTime, EndTime, ChargeProjectList [{ID, ProjectName,
 * ChargePrice, ChargeNumber, Charge}]}; closing one adds Paystate (the pay type), AddTime, Photos [{photoUrl}] and
 * PosterID.
 */
final class TuitionHandlers {

    private static final String[] PAY_TYPES = {"现金", "POS机", "银行卡", "微信", "支付宝"};

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_chargeplan", TuitionHandlers::getChargePlan);
        actions.put("confirm_planpay", TuitionHandlers::confirm);
    }

    /**
     * ChargeListRequest {userid, classid ("0" = all the teacher's classes), chargeType, chargeStatus, pagenum,
     * pagesize}: the bills, open ones in order, closed ones newest first, under "shou" (charges) or "tui" (refunds).
     */
    static JSONObject getChargePlan(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        String type = c.field("chargeType"), status = c.field("chargeStatus");
        int page = c.data.optInt("pagenum", 0), size = c.data.optInt("pagesize", 0);
        if (classes == null || !type.matches("[12]") || !status.matches("[12]") || page < 1 || size < 1) {
            return Api.fail("-1", "not the teacher's class, or bad type, status or page");
        }
        List<JSONObject> bills = new ArrayList<>();
        for (JSONObject bill : c.store.list("chargeplan")) {
            Store.Kid kid = c.store.kids.get(bill.getString("kidID"));
            if (classes.contains(c.store.classes.get(kid.classID)) && type.equals(bill.getString("chargeType"))
                    && status.equals(bill.getString("chargeStatus"))) {
                bills.add(bill);
            }
        }
        if ("1".equals(status)) {
            bills.sort((a, b) -> b.optString("AddTime").compareTo(a.optString("AddTime")));
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < bills.size() && i < page * size; i++) {
            JSONObject bill = bills.get(i);
            Store.Kid kid = c.store.kids.get(bill.getString("kidID"));
            String payType = bill.optString("Paystate");
            data.put(new JSONObject().put("ID", bill.getString("ID")).put("Photo", c.store.url(kid.kidPhoto))
                    .put("KidName", kid.kidName).put("ClassName", c.store.classes.get(kid.classID).className)
                    .put("SchoolName", c.store.schoolName).put("Charge", bill.getString("Charge"))
                    .put("type", bill.optString("type", "1")).put("ChargeCode", bill.getString("ChargeCode"))
                    .put("ChargeProjectList", bill.getJSONArray("ChargeProjectList"))
                    .put("BeginTime", bill.getString("BeginTime")).put("EndTime", bill.getString("EndTime"))
                    .put("AddTime", bill.optString("AddTime")).put("Paystate", payType)
                    .put("PayState", payType.isEmpty() ? "" : PAY_TYPES[Integer.parseInt(payType) - 1])
                    .put("Photos", bill.optJSONArray("Photos") == null ? new JSONArray() : bill.getJSONArray("Photos")));
        }
        return Api.ok().put("1".equals(type) ? "shou" : "tui", data);
    }

    /**
     * BillPaymentRequest {userid, billid, chargeType (1 a charge, 0 a top-up, 2 a refund), paytype (1 to 5), data
     * [{photoID, photoUrl}] of uploaded receipts}: closes an open bill of the teacher's classes.
     */
    static JSONObject confirm(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        JSONObject bill = null;
        for (JSONObject b : c.store.list("chargeplan")) {
            if (b.getString("ID").equals(c.field("billid"))
                    && t.classIds.contains(c.store.kids.get(b.getString("kidID")).classID)) {
                bill = b;
            }
        }
        if (bill == null || !"2".equals(bill.getString("chargeStatus"))) {
            return Api.fail("-1", "no such open bill");
        }
        String kind = "2".equals(bill.getString("chargeType")) ? "2" : "bu".equals(bill.optString("type")) ? "0" : "1";
        int payType = c.data.optInt("paytype", -1);
        if (!kind.equals(c.field("chargeType")) || payType < 1 || payType > PAY_TYPES.length) {
            return Api.fail("-1", "bad charge type or pay type");
        }
        JSONArray photos = new JSONArray();
        JSONArray sent = c.data.optJSONArray("data");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            String url = sent.getJSONObject(i).optString("photoUrl");
            if (!PlanHandlers.uploaded(c.store, url)) {
                return Api.fail("-1", "not an uploaded photo: " + url);
            }
            photos.put(new JSONObject().put("photoUrl", url));
        }
        bill.put("chargeStatus", "1").put("Paystate", String.valueOf(payType)).put("Photos", photos)
                .put("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("PosterID", t.userid);
        return Api.ok();
    }
}
