// Stand-in for Umeng share's SHARE_MEDIA (Umeng share SDK is not served): the share platforms the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
