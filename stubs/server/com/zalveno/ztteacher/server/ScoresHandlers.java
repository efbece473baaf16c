// Part of the stand-in for the app's backend: the points store, points tasks and history, and the school's micro website.
package com.zalveno.ztteacher.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScoresHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_integral_goods_ad", ScoresHandlers::goodsAd);
        actions.put("get_integral_goods_list", ScoresHandlers::goodsList);
        actions.put("get_integral_goods_info", ScoresHandlers::goodsInfo);
        actions.put("get_integral_task_list", ScoresHandlers::taskList);
        actions.put("get_integral_detail", ScoresHandlers::detail);
        actions.put("get_school_page", ScoresHandlers::schoolPage);
    }

    /** UserSessionRequest: {status "0", goodsPropagateList [{picUrl}]}, the store's banner pictures. */
    static JSONObject goodsAd(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        JSONArray list = new JSONArray();
        for (JSONObject ad : c.store.list("scoresbanner")) {
            list.put(new JSONObject().put("picUrl", ad.getString("picUrl")));
        }
        return Api.ok().put("goodsPropagateList", list);
    }

    /** KeywordSearchRequest {keyword (none = all), pagenum, pagesize}: {status "0", integralGoodsList [{id, goodsCoverUrl, goodsScore, goodsName}]} of the goods whose name holds the keyword. */
    static JSONObject goodsList(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (page < 1 || size < 1) {
            return Api.fail("-1", "bad page");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject g : c.store.list("scoresgoods")) {
            if (g.getString("goodsName").contains(c.field("keyword"))) {
                found.add(g);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            JSONObject g = found.get(i);
            list.put(new JSONObject().put("id", g.getString("id")).put("goodsCoverUrl", g.getString("goodsCoverUrl"))
                    .put("goodsScore", g.getString("goodsScore")).put("goodsName", g.getString("goodsName")));
        }
        return Api.ok().put("integralGoodsList", list);
    }

    /** GoodsRequest {goodsId}: {status "0", goodsInfo {goodsScore, exchangeCount, goodsIntroduction}}. */
    static JSONObject goodsInfo(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        for (JSONObject g : c.store.list("scoresgoods")) {
            if (g.getString("id").equals(c.field("goodsId"))) {
                return Api.ok().put("goodsInfo", new JSONObject().put("goodsScore", g.getString("goodsScore"))
                        .put("exchangeCount", g.getString("exchangeCount"))
                        .put("goodsIntroduction", g.getString("goodsIntroduction")));
            }
        }
        return Api.fail("-1", "no such goods");
    }

    /**
     * SchoolUserSessionRequest: {status "0", myscore (all points earned), remainingScore (earned less spent), taskUrl,
     * levelUrl (the rules pages), onceTaskList, everyDayTaskList, everyWeekTaskList [{taskName, taskScore}]}.
     */
    static JSONObject taskList(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        int earned = 0;
        int left = 0;
        for (JSONObject r : records(c.store, t)) {
            earned += Math.max(0, r.getInt("score"));
            left += r.getInt("score");
        }
        JSONObject answer = Api.ok().put("myscore", String.valueOf(earned)).put("remainingScore", String.valueOf(left))
                .put("taskUrl", c.store.pageUrl("scorespage", "task")).put("levelUrl", c.store.pageUrl("scorespage", "level"));
        for (String type : new String[]{"once", "everyDay", "everyWeek"}) {
            JSONArray tasks = new JSONArray();
            for (JSONObject task : c.store.list("scorestask")) {
                if (type.equals(task.getString("taskType"))) {
                    tasks.put(new JSONObject().put("taskName", task.getString("taskName")).put("taskScore", task.getString("taskScore")));
                }
            }
            answer.put(type + "TaskList", tasks);
        }
        return answer;
    }

    /**
     * IntegralRecordRequest {integralType "0" all, "1" spent, "2" earned; date yyyy-MM-dd; pagenum, pagesize}: the
     * teacher's records of that day, newest first: {status "0", integralDetail [{createTime, sumScore (the change,
     * signed), taskName, goodsCoverUrl, integralScore (the balance after it)}]}.
     */
    static JSONObject detail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String type = c.field("integralType");
        String date = c.field("date");
        int page = c.data.optInt("pagenum", 0);
        int size = c.data.optInt("pagesize", 0);
        if (!type.matches("[012]") || !date.matches("\\d{4}-\\d{2}-\\d{2}") || page < 1 || size < 1) {
            return Api.fail("-1", "bad integralType, date or page");
        }
        List<JSONObject> records = records(c.store, t);
        records.sort((a, b) -> a.optString("createTime").compareTo(b.optString("createTime")));
        int balance = 0;
        List<JSONObject> day = new ArrayList<>();
        for (JSONObject r : records) {
            int score = r.getInt("score");
            balance += score;
            if (r.getString("createTime").startsWith(date)
                    && ("0".equals(type) || ("1".equals(type) ? score < 0 : score > 0))) {
                String cover = "";
                for (JSONObject g : c.store.list("scoresgoods")) {
                    cover = g.getString("id").equals(r.optString("goodsId")) ? g.getString("goodsCoverUrl") : cover;
                }
                day.add(0, new JSONObject().put("createTime", r.getString("createTime"))
                        .put("sumScore", (score > 0 ? "+" : "") + score).put("taskName", r.getString("taskName"))
                        .put("goodsCoverUrl", cover).put("integralScore", String.valueOf(balance)));
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < day.size() && i < page * size; i++) {
            list.put(day.get(i));
        }
        return Api.ok().put("integralDetail", list);
    }

    /** A teacher's points records, each with its createTime worked out from the seed's daysAgo and time. */
    private static List<JSONObject> records(Store s, Store.Teacher t) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : s.list("scoresrecord")) {
            if (t.userid.equals(r.getString("userid"))) {
                String day = LocalDate.now().minusDays(r.optInt("daysAgo")).toString();
                out.add(new JSONObject(r.toString()).put("createTime", day + " " + r.getString("time")));
            }
        }
        return out;
    }

    /** UserSchoolRequest {schoolid}: {status "0", pageUrl} of the school's micro website, "" while it has none. */
    static JSONObject schoolPage(Api c) throws JSONException {
        if (c.teacher() == null) {
            return Api.noTeacher();
        }
        for (JSONObject page : c.store.list("sitepage")) {
            if (page.getString("ContentID").equals(c.field("schoolid"))) {
                return Api.ok().put("pageUrl", c.store.pageUrl("sitepage", c.field("schoolid")));
            }
        }
        return Api.ok().put("pageUrl", "");
    }
}
