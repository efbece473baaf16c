package com.zalveno.ztteacher;

/**
 * Keys of the values kept in PreferenceHelper ("config_preferences").
 * The code writes and reads one stored value under several constant names; those names share
 * one key string here, so a value written under one name is read under the others.
 */
public class PreferenceKeys {

    // teacher (user) id, sent as userid
    public static final String userId = "userId";
    public static final String USER_ID = userId;
    public static final String TEACHERUSERID = userId;
    public static final String ACCOUNT_ID = userId;

    // school id, sent as schoolid
    public static final String schoolId = "schoolId";
    public static final String SCHOOL_ID = schoolId;
    public static final String SCHOOLID = schoolId;
    public static final String SCHOOL_CODE = schoolId;

    // device serial (DeviceUtil.getUniqueId), sent as mobileSerialnumber
    public static final String mobileSerialNumber = "mobileSerialNumber";
    public static final String MAC_ADDRESS = mobileSerialNumber;
    public static final String DEVICE_INFO = mobileSerialNumber;
    public static final String MOBILE_SERIAL_NUMBER = mobileSerialNumber;

    // phone brand (Build.BRAND)
    public static final String DEVICE_ID = "deviceId";

    // chat screen's group flag
    public static final String groupType = "groupType";

    // selected class index (int)
    public static final String classTag = "classTag";
    public static final String SELECTED_CLASS_POSITION = classTag;
    public static final String SELECTED_CLASS_INDEX = classTag;
    public static final String CLASS_INDEX = classTag;

    // class cover, prefix + class index
    public static final String classCircleCover = "classCircleCover";
    public static final String CLASS_COVER_PREFIX = classCircleCover;
    public static final String CLASS_COVER = classCircleCover;

    // login account (phone number)
    public static final String username = "username";
    public static final String USERNAME = username;
    public static final String MOBILE = username;

    // password
    public static final String password = "password";
    public static final String PASSWORD = password;

    // auto login flag ("1" = on)
    public static final String autoLogin = "autoLogin";
    public static final String AUTO_LOGIN = autoLogin;

    // forced offline state ("DISCONNECTED")
    public static final String disconnectedState = "disconnectedState";
    public static final String CONNECTION_STATE = disconnectedState;

    // single point login state ("SINGLEPOINTLOGIN")
    public static final String singlePointLogin = "singlePointLogin";
    public static final String LOGIN_STATE = singlePointLogin;

    public static final String LAST_LOGINTIME = "lastLoginTime";
    public static final String LAST_LOGINDEVICE = "lastLoginDevice";
    public static final String LOGINED = autoLogin;

    // chat (RongIM) token
    public static final String token = "token";
    public static final String TOKEN = token;

    // chat user id
    public static final String chatUserId = "chatUserId";
    public static final String CHAT_USER_ID = chatUserId;
    public static final String CHATUSERID = chatUserId;

    // latest version code (int)
    public static final String serviceCode = "serviceCode";
    public static final String LATEST_VERSION_CODE = serviceCode;
    public static final String LATEST_VERSIONCODE = serviceCode;

    // forced update flag (int)
    public static final String forceUpdateFlag = "forceUpdateFlag";
    public static final String FORCE_UPDATE = forceUpdateFlag;
    public static final String UPDATEQIANGZHI = forceUpdateFlag;

    // apk download url
    public static final String downloadUrl = "downloadUrl";
    public static final String DOWNLOAD_URL = downloadUrl;
    public static final String DL_URL = downloadUrl;

    // update message
    public static final String updateMessage = "updateMessage";
    public static final String UPDATE_MESSAGE = updateMessage;
    public static final String UPDATEMSG = updateMessage;

    // teacher's own data
    public static final String SCHOOL_NAME = "schoolName";
    public static final String SCHOOLNAME = SCHOOL_NAME;
    public static final String name = "name";
    public static final String NAME = name;
    public static final String TEACHERNAME = name;
    public static final String AVATAR_URL = "phoneNo";
    public static final String PHOTO = AVATAR_URL;
    public static final String TEACHERIMG = AVATAR_URL;
    public static final String SEX = "sex";
    public static final String TEACHER_PHONESEX = SEX;
    public static final String DUTY = "duty";
    public static final String TEACHERDUTY = DUTY;
    public static final String AGE = "age";
    public static final String TEACHERAGE = AGE;
    public static final String NATIONAL_NAME = "nationalName";
    public static final String TEACHERNATIONALNAME = NATIONAL_NAME;

    public static final String kidId = "kidId";
    public static final String countdownSeconds = "countdownSeconds";
    public static final String timeDifference = "timeDifference";

    // JPEG quality (0-100) for Bitmap.compress; not keys
    public static final int imageQuality = 80;
    public static final int IMAGE_QUALITY = imageQuality;
}
