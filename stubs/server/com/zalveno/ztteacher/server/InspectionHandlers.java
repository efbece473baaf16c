// Part of the stand-in for the app's backend: the school's routing inspections and the classes' observation notes.
package com.zalveno.ztteacher.server;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inspection points are the store's list "inspectionpoints" ({InspectionID, InspectionName, projects
 * [{InspectionprojectID, ProjectName, Standard}]}), the results recorded "inspectionrecords" ({date, InspectionID,
 * InspectionprojectID, Content, Result, Attachments, PosterID}); observation notes are "observe" (newest last).
 */
final class InspectionHandlers {

    static void register(Map<String, Api.Handler> actions) {
        actions.put("get_inspection", InspectionHandlers::getInspection);
        actions.put("send_inspection_days", InspectionHandlers::sendInspection);
        actions.put("get_observe", InspectionHandlers::getObserve);
        actions.put("get_ovserve_detail", InspectionHandlers::getObserveDetail);
        actions.put("send_observe", InspectionHandlers::sendObserve);
    }

    /**
     * DateRequest2 {userid, date (yyyy-MM-dd)}: the points and how they stand that day, {status "0", data
     * {inspectionList [{InspectionID, InspectionName, isover ("0" while a project is unchecked), inspectionprojectList
     * [{InspectionID, InspectionprojectID, ProjectName, Standard, isInspection "0"|"1", detail {Content, Result,
     * Attachments [{attachmentUrl}]}}]}]}}.
     */
    static JSONObject getInspection(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String date = c.field("date");
        try {
            LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            return Api.fail("-1", "bad date");
        }
        JSONArray points = new JSONArray();
        for (JSONObject point : c.store.list("inspectionpoints")) {
            String id = point.getString("InspectionID");
            JSONArray projects = new JSONArray();
            boolean over = true;
            for (int i = 0; i < point.getJSONArray("projects").length(); i++) {
                JSONObject project = point.getJSONArray("projects").getJSONObject(i);
                JSONObject record = record(c.store, date, id, project.getString("InspectionprojectID"));
                over &= record != null;
                JSONObject detail = new JSONObject();
                if (record != null) {
                    detail.put("Content", record.getString("Content")).put("Result", record.getString("Result"))
                            .put("Attachments", record.getJSONArray("Attachments"));
                }
                projects.put(new JSONObject(project.toString()).put("InspectionID", id)
                        .put("isInspection", record == null ? "0" : "1").put("detail", detail));
            }
            points.put(new JSONObject().put("InspectionID", id).put("InspectionName", point.getString("InspectionName"))
                    .put("isover", over ? "1" : "0").put("inspectionprojectList", projects));
        }
        return Api.ok().put("data", new JSONObject().put("inspectionList", points));
    }

    /**
     * SubmitInspectionResultRequest {userid, inspectionid, projectid, content, result (1 passed, 0 failed), data
     * [{sType, attachmentID, attachmentUrl, remark}]}: today's result of a project not yet checked today; text or
     * uploaded photos.
     */
    static JSONObject sendInspection(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        String id = c.field("inspectionid"), projectId = c.field("projectid"), today = LocalDate.now().toString();
        int result = c.data.optInt("result", -1);
        JSONArray photos = attachments(c);
        if (!project(c.store, id, projectId) || (result != 0 && result != 1) || photos == null
                || (c.field("content").trim().isEmpty() && photos.length() == 0)) {
            return Api.fail("-1", "bad project, result, text or photos");
        }
        if (record(c.store, today, id, projectId) != null) {
            return Api.fail("-1", "checked today already");
        }
        c.store.list("inspectionrecords").add(new JSONObject().put("date", today).put("InspectionID", id)
                .put("InspectionprojectID", projectId).put("Content", c.field("content")).put("Result", String.valueOf(result))
                .put("Attachments", photos).put("PosterID", t.userid));
        return Api.ok();
    }

    /**
     * PagedClassRequest {userid, classid ("0" = all the teacher's classes), pagenum, pagesize}: the notes, newest first,
     * {status "0", data [{ContentID, FromWhereID, PosterType, ObserveKidName, ObserveKidPhoto, Poster, AddTime}]}.
     */
    static JSONObject getObserve(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        List<Store.SchoolClass> classes = c.store.classesFor(t, c.field("classid"));
        int page = c.data.optInt("pagenum", 1), size = c.data.optInt("pagesize", 10);
        if (classes == null || page < 1 || size < 1) {
            return Api.fail("-1", "not the teacher's class or bad page");
        }
        List<String> ids = new ArrayList<>();
        for (Store.SchoolClass sc : classes) {
            ids.add(sc.classID);
        }
        List<JSONObject> notes = new ArrayList<>();
        for (JSONObject note : c.store.list("observe")) {
            if (ids.contains(note.getString("classID"))) {
                notes.add(0, note);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < notes.size() && i < page * size; i++) {
            JSONObject note = notes.get(i);
            data.put(new JSONObject().put("ContentID", note.getString("ContentID")).put("FromWhereID", note.getString("FromWhereID"))
                    .put("PosterType", note.getString("PosterType")).put("ObserveKidName", note.getString("ObserveKidName"))
                    .put("ObserveKidPhoto", note.getString("ObserveKidPhoto")).put("Poster", note.getString("Poster"))
                    .put("AddTime", note.getString("AddTime")));
        }
        return Api.ok().put("data", data);
    }

    /**
     * ContentPosterRequest {userid, contentid, contenttype, posterType}: one note of the teacher's classes, {status "0",
     * data {ObserveKidName, ObserveKidPhoto, Poster, AddTime, Address, Content, Attachments [{attachmentUrl, remark}]}}.
     */
    static JSONObject getObserveDetail(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        for (JSONObject note : c.store.list("observe")) {
            if (note.getString("ContentID").equals(c.field("contentid")) && t.classIds.contains(note.getString("classID"))) {
                JSONObject data = new JSONObject(note.toString());
                for (String hidden : new String[]{"ContentID", "classID", "FromWhereID", "PosterType", "PosterID", "ObserveKidID", "readBy"}) {
                    data.remove(hidden);
                }
                return Api.ok().put("data", data);
            }
        }
        return Api.fail("-1", "no such note");
    }

    /**
     * PublishLocationPostRequest {userid, classid, kidid, address (1 to 100 characters), content (up to 180), data
     * [{sType, attachmentID, attachmentUrl, attachmentcoverUrl, remark}]}: a note about a kid of one of the teacher's
     * classes, with text or uploaded photos.
     */
    static JSONObject sendObserve(Api c) throws JSONException {
        Store.Teacher t = c.teacher();
        if (t == null) {
            return Api.noTeacher();
        }
        Store.Kid kid = c.store.kids.get(c.field("kidid"));
        String address = c.field("address").trim(), content = c.field("content");
        JSONArray photos = attachments(c);
        if (kid == null || !kid.classID.equals(c.field("classid")) || !t.classIds.contains(kid.classID)) {
            return Api.fail("-1", "not a kid of the teacher's class");
        }
        if (address.isEmpty() || address.length() > 100 || content.length() > 180 || photos == null
                || (content.trim().isEmpty() && photos.length() == 0)) {
            return Api.fail("-1", "bad address, text or photos");
        }
        c.store.list("observe").add(new JSONObject().put("ContentID", c.store.newId()).put("classID", kid.classID)
                .put("FromWhereID", "4").put("PosterType", "2").put("PosterID", t.userid).put("Poster", t.name)
                .put("ObserveKidID", kid.kidID).put("ObserveKidName", kid.kidName).put("ObserveKidPhoto", c.store.url(kid.kidPhoto))
                .put("AddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("Address", address)
                .put("Content", content).put("Attachments", photos));
        return Api.ok();
    }

    /** The data's attachments as stored ({sType, attachmentUrl, remark}); null when one is not an uploaded file. */
    private static JSONArray attachments(Api c) throws JSONException {
        JSONArray sent = c.data.optJSONArray("data");
        JSONArray out = new JSONArray();
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject a = sent.getJSONObject(i);
            if (!PlanHandlers.uploaded(c.store, a.optString("attachmentUrl"))) {
                return null;
            }
            out.put(new JSONObject().put("sType", a.optString("sType")).put("attachmentUrl", a.getString("attachmentUrl"))
                    .put("remark", a.optString("remark")));
        }
        return out;
    }

    private static boolean project(Store s, String id, String projectId) throws JSONException {
        for (JSONObject point : s.list("inspectionpoints")) {
            JSONArray projects = point.getJSONArray("projects");
            for (int i = 0; id.equals(point.getString("InspectionID")) && i < projects.length(); i++) {
                if (projectId.equals(projects.getJSONObject(i).getString("InspectionprojectID"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JSONObject record(Store s, String date, String id, String projectId) {
        for (JSONObject r : s.list("inspectionrecords")) {
            if (date.equals(r.optString("date")) && id.equals(r.optString("InspectionID"))
                    && projectId.equals(r.optString("InspectionprojectID"))) {
                return r;
            }
        }
        return null;
    }
}
