// Part of the stand-in for the app's backend: the in-memory data it keeps, seeded from seed.json.
package com.zalveno.ztteacher.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the stand-in knows. Fields are public so tests can check what was stored; lock on the
 * store (synchronized (store)) while the server runs, as the handlers do.
 */
public final class Store {

    public static final class Teacher {
        public String userid, phone, password, name, sex, duty, age, nationalName, photo;
        /** "0" = may sign in; "-6", "-8", "-9" or "-10" = blocked, answered as that login status. */
        public String blockStatus = "0";
        public final List<String> classIds = new ArrayList<>();
        /** moduleCode -> role map {addrole, deleterole, queryrole, readstatisticrole, updaterole}, in grid order. */
        public final Map<String, JSONObject> modules = new LinkedHashMap<>();
        /** Device serials (mobileSerialnumber) this account has confirmed. */
        public final Set<String> devices = new LinkedHashSet<>();
        /** The device of the latest sign-in, when and on what phone: a request from another device is "-11". */
        public String lastSerial, lastLoginTime, lastMobileType;
    }

    public static final class SchoolClass {
        public String classID, className, cover;
        public final List<String> kidIds = new ArrayList<>();
    }

    public static final class Kid {
        public String kidID, kidName, kidPhoto, sex, birthday, classID;
        public final List<Parent> parents = new ArrayList<>();
    }

    public static final class Parent {
        public String parentID, name, relationship, mobile, photo;
    }

    public static final class Module {
        public String code, name;
    }

    /** An SMS the stand-in "sent": the code and what it is for ("addDevice" or "reset"). */
    public static final class Sms {
        public String mobile, code, purpose;
        public long time;
    }

    /** A file stored by an upload, served back at url. */
    public static final class StoredFile {
        public int fileId;
        public String key, url, fileType, contentType;
        public byte[] bytes;
        /** The upload's custom fields (x:userID, x:classID, x:module, ...). */
        public final Map<String, String> params = new LinkedHashMap<>();
    }

    public final String baseUrl;
    public String schoolId, schoolName;
    /** The app's newest version; check_update answers ret "1" while the app's own code is lower. Tests may raise it. */
    public int latestVersionCode;
    public String latestVersion, updateMsg;
    public int forceUpdate;
    /** When an account has confirmed no device yet, its first sign-in confirms that device (no SMS). */
    public boolean firstDeviceBinds = true;

    public final Map<String, Teacher> teachers = new LinkedHashMap<>();      // by phone
    public final Map<String, SchoolClass> classes = new LinkedHashMap<>();   // by classID
    public final Map<String, Kid> kids = new LinkedHashMap<>();              // by kidID
    public final Map<String, Module> modules = new LinkedHashMap<>();        // by moduleCode, grid order
    /** What the modules list, by module code ("showclass" = class circle posts, "notify", "new", ...), newest last. */
    public final Map<String, List<JSONObject>> lists = new LinkedHashMap<>();
    public final Map<String, Sms> sms = new LinkedHashMap<>();                // latest per mobile
    public final Map<String, StoredFile> files = new LinkedHashMap<>();      // by key
    public final Set<String> uploadTokens = new LinkedHashSet<>();
    /** Blocks of chunked uploads not yet joined, by ctx. */
    final Map<String, ByteArrayOutputStream> blocks = new LinkedHashMap<>();
    public final Map<String, String> sessions = new LinkedHashMap<>();       // JSESSIONID -> userid ("" when none)
    /** Every action received, in order ("" for the upload-token request). */
    public final List<String> calls = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private int nextId = 9000;

    public Store(String baseUrl) {
        this.baseUrl = baseUrl;
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            if (in == null) {
                throw new IllegalStateException("seed.json is not on the classpath");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            load(new JSONObject(out.toString(StandardCharsets.UTF_8.name()).replace("{BASE}", baseUrl)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json: " + e, e);
        }
    }

    private void load(JSONObject seed) throws JSONException {
        JSONObject school = seed.getJSONObject("school");
        schoolId = school.getString("schoolid");
        schoolName = school.getString("schoolName");
        JSONObject app = seed.getJSONObject("app");
        latestVersionCode = app.getInt("latestVersionCode");
        latestVersion = app.getString("latestVersion");
        updateMsg = app.getString("updateMsg");
        forceUpdate = app.getInt("forceUpdate");

        JSONArray ms = seed.getJSONArray("modules");
        for (int i = 0; i < ms.length(); i++) {
            Module m = new Module();
            m.code = ms.getJSONObject(i).getString("moduleCode");
            m.name = ms.getJSONObject(i).getString("moduleName");
            modules.put(m.code, m);
        }
        JSONArray cs = seed.getJSONArray("classes");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            SchoolClass sc = new SchoolClass();
            sc.classID = c.getString("classID");
            sc.className = c.getString("className");
            sc.cover = c.getString("showclassCover");
            classes.put(sc.classID, sc);
            JSONArray ks = c.getJSONArray("kids");
            for (int j = 0; j < ks.length(); j++) {
                JSONObject k = ks.getJSONObject(j);
                Kid kid = new Kid();
                kid.kidID = k.getString("kidID");
                kid.kidName = k.getString("kidName");
                kid.kidPhoto = k.getString("kidPhoto");
                kid.sex = k.getString("sex");
                kid.birthday = k.getString("birthday");
                kid.classID = sc.classID;
                JSONArray ps = k.getJSONArray("parents");
                for (int p = 0; p < ps.length(); p++) {
                    JSONObject po = ps.getJSONObject(p);
                    Parent parent = new Parent();
                    parent.parentID = po.getString("parentID");
                    parent.name = po.getString("name");
                    parent.relationship = po.getString("relationship");
                    parent.mobile = po.getString("mobile");
                    parent.photo = po.getString("photo");
                    kid.parents.add(parent);
                }
                kids.put(kid.kidID, kid);
                sc.kidIds.add(kid.kidID);
            }
        }
        JSONArray ts = seed.getJSONArray("teachers");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            Teacher teacher = new Teacher();
            teacher.userid = t.getString("userid");
            teacher.phone = t.getString("phone");
            teacher.password = t.getString("password");
            teacher.name = t.getString("name");
            teacher.sex = t.getString("sex");
            teacher.duty = t.getString("duty");
            teacher.age = t.getString("age");
            teacher.nationalName = t.getString("NationalName");
            teacher.photo = t.getString("photo");
            teacher.blockStatus = t.optString("blockStatus", "0");
            JSONArray tc = t.getJSONArray("classes");
            for (int j = 0; j < tc.length(); j++) {
                teacher.classIds.add(tc.getString(j));
            }
            // "modules": ["*"] gives every module; "roles" holds a role map per module code, "*" for the rest.
            JSONArray tm = t.getJSONArray("modules");
            List<String> codes = new ArrayList<>();
            for (int j = 0; j < tm.length(); j++) {
                codes.add(tm.getString(j));
            }
            if (codes.contains("*")) {
                codes = new ArrayList<>(modules.keySet());
            }
            JSONObject roles = t.getJSONObject("roles");
            for (String code : codes) {
                if (!modules.containsKey(code)) {
                    throw new JSONException("teacher " + teacher.userid + ": unknown module " + code);
                }
                JSONObject r = roles.has(code) ? roles.getJSONObject(code) : roles.getJSONObject("*");
                teacher.modules.put(code, new JSONObject(r.toString()));
            }
            JSONArray td = t.optJSONArray("devices");
            for (int j = 0; td != null && j < td.length(); j++) {
                teacher.devices.add(td.getString(j));
            }
            teachers.put(teacher.phone, teacher);
        }
        JSONObject ls = seed.getJSONObject("lists");
        for (java.util.Iterator<String> it = ls.keys(); it.hasNext(); ) {
            String code = it.next();
            JSONArray items = ls.getJSONArray(code);
            for (int j = 0; j < items.length(); j++) {
                list(code).add(items.getJSONObject(j));
            }
        }
    }

    // ---- look-ups used by the handlers and by tests ----

    public Teacher teacher(String phone) {
        return teachers.get(phone);
    }

    public Teacher teacherById(String userid) {
        for (Teacher t : teachers.values()) {
            if (t.userid.equals(userid)) {
                return t;
            }
        }
        return null;
    }

    /** The items a module lists (created empty on first use). */
    public List<JSONObject> list(String moduleCode) {
        return lists.computeIfAbsent(moduleCode, k -> new ArrayList<>());
    }

    /** The classes a teacher sees: classid "0" (all classes) or one of the teacher's own; null when not the teacher's. */
    public List<SchoolClass> classesFor(Teacher t, String classid) {
        List<SchoolClass> out = new ArrayList<>();
        for (String id : t.classIds) {
            if ("0".equals(classid) || id.equals(classid)) {
                out.add(classes.get(id));
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** Unread items of a module for a teacher: visible to the teacher, posted by someone else, not in "readBy". */
    public int unread(Teacher t, String moduleCode) {
        int n = 0;
        for (JSONObject item : list(moduleCode)) {
            if (visible(item, t) && !t.userid.equals(item.optString("PosterID")) && !contains(item.optJSONArray("readBy"), t.userid)) {
                n++;
            }
        }
        return n;
    }

    /** Whether a teacher gets an item: one that names its teachers ("teacherIDs"), or else one of the teacher's classes or the whole school's ("0" or ""). */
    static boolean visible(JSONObject item, Teacher t) {
        if (item.has("teacherIDs")) {
            return contains(item.optJSONArray("teacherIDs"), t.userid);
        }
        String classId = item.optString("classID", "0");
        return "0".equals(classId) || "".equals(classId) || t.classIds.contains(classId);
    }

    static boolean contains(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** An SMS code: 4 to 6 random digits, kept per mobile and printed on the console as the "sent" SMS. */
    public Sms sendSms(String mobile, String purpose) {
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits; i++) {
            code.append(random.nextInt(10));
        }
        Sms s = new Sms();
        s.mobile = mobile;
        s.code = code.toString();
        s.purpose = purpose;
        s.time = System.currentTimeMillis();
        sms.put(mobile, s);
        System.out.println("SMS to " + mobile + ": " + s.code);
        return s;
    }

    /** Takes the pending SMS for this mobile and purpose if it was sent in the last 10 minutes; null otherwise. */
    public Sms takeSms(String mobile, String purpose) {
        Sms s = sms.get(mobile);
        if (s == null || !s.purpose.equals(purpose) || System.currentTimeMillis() - s.time > 10 * 60_000L) {
            return null;
        }
        sms.remove(mobile);
        return s;
    }

    public synchronized String newId() {
        return String.valueOf(++nextId);
    }

    public String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** The web page this server shows for one item of a module (an item's "htmlurl"). */
    public String pageUrl(String moduleCode, String contentId) {
        return baseUrl + "page/" + moduleCode + "/" + contentId;
    }

    /** A path on this server as a full URL; full URLs stay as they are. */
    public String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? path : baseUrl + path;
    }
}
