/*
 * Constants shared across the app: server addresses, request codes for activity results, and
 * broadcast and tab action strings. The server base address is read from a JVM system property
 * when this class initializes, with a built-in default, and each request and web-page address is
 * formed by appending a path to it. Because that base comes from a method call, it and every
 * address built from it are set at class initialization rather than inlined into callers at
 * compile time, while the request codes and action strings are true compile-time constants.
 */
package com.app.android.concentrated.transportation.models.utils;

public class AssetString {

    /* 是否启用Play Store 正式版 */
    public static final boolean GOOGLE_PLAY_FLAG = true;

    /* Project项目链接：可由 JVM 系统属性 transportation.project.url 指向其他主机；须在引用它的常量之前初始化 */
    public static final String PROJECT_URL = System.getProperty("transportation.project.url", "https://api.shipping-hub.example");

    /* Api请求地址 */
    public static final String REQ_URL = AssetString.PROJECT_URL + "/app/1_0";

    /* Activity接口返回码 */
    public static final int PICKER_FROM_LOCAL = 40001;
    /**
     * Request codes run in sequence from 40001 through 40012 and each is distinct, so a result
     * handler can tell which picker or editor returned.
     */
    public static final int PICKER_FROM_CAMERA = 40002;
    public static final int PICKER_IMAGE_CROP = 40003;
    public static final int EDIT_NICK_NAME = 40004;
    public static final int EDIT_NICK_EMAIL = 40005;
    public static final int EDIT_NICK_INTRODUCE = 40006;
    public static final int EDIT_NICK_GENDER = 40007;
    public static final int EDIT_NICK_AVATAR = 40008;
    public static final int CLAIM_PICK_EXPRESS = 40009;
    public static final int PACK_PICK_DELIVERY = 40010;
    public static final int PACK_PICK_ADDRESS = 40011;
    public static final int PACK_PICK_CONDITION = 40012;

    /* HTTP请求链接 */
    public static final String PROTOCOL = PROJECT_URL + "/apis/webview_term/info?page=register";
    /**
     * The web-page addresses differ only in the page query value; BANNER_DETAIL ends with id= and
     * needs a banner id appended.
     */
    public static final String POLICY = PROJECT_URL + "/apis/webview_term/info?page=privacy";
    public static final String ITEM_DTL = PROJECT_URL + "/apis/webview_term/info?page=contract";
    public static final String DISCLAIMER = PROJECT_URL + "/apis/webview_term/info?page=declaration";
    public static final String ABOUT_US = PROJECT_URL + "/apis/webview_term/info?page=aboutus";
    public static final String ATTENTION = PROJECT_URL + "/apis/webview_notice/index";
    public static final String BANNER_DETAIL = PROJECT_URL + "/apis/webview_banner/info?id=";

    /* 线下咨询电话 */
    public static final String WHATS_APP = "https://api.whatsapp.com/send?phone=";

    /* Activity数据刷新 LocalBroadCast */
    public static final String CLIENT_INFO_REFRESH_ACTION = "com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_REFRESH";
    /**
     * Broadcast actions carry the app package as a prefix; sender and receiver have to use the
     * same constant for a receiver to match.
     */
    public static final String CLIENT_INFO_UPDATE_ACTION = "com.app.android.concentrated.transportation.ACTION_CLIENT_INFO_UPDATE";
    public static final String CARGO_LIST_REFRESH_ACTION = "com.app.android.concentrated.transportation.ACTION_CARGO_LIST_REFRESH";
    public static final String ORDER_LIST_REFRESH_ACTION = "com.app.android.concentrated.transportation.ACTION_ORDER_LIST_REFRESH";
    public static final String ADDRESS_LIST_REFRESH_ACTION = "com.app.android.concentrated.transportation.ACTION_ADDRESS_LIST_REFRESH";

    public static final String DELETE_SUBMITTED_MALL_ITEM_ACTION = "com.app.android.concentrated.transportation.ACTION_DELETE_SUBMITTED_MALL_ITEM";
    public static final String HOME_NO_READ_MESSAGE_RECEIVE_ACTION = "com.app.android.concentrated.transportation.ACTION_HOME_NO_READ_MESSAGE_RECEIVE";

    /* 主页面Tab切换 */
    public static final String MAIN_HOME = "ACTION_MAIN_HOME";
    /**
     * Tab-switch actions carry no package prefix, unlike the broadcast actions above.
     */
    public static final String MAIN_QUERY = "ACTION_MAIN_QUERY";
    public static final String MAIN_MALL = "ACTION_MAIN_MALL";
    public static final String MAIN_MINE = "ACTION_MAIN_MINE";
}
