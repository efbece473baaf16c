/*
 * Runs one Request over HTTP and turns the outcome into feedback for the user. executeRequest
 * builds a GET or a form POST and sends it with a fresh AndroidHttpClient. It returns the UTF-8
 * body on status 200 and null otherwise, and copies any Set-Cookie session value into the shared
 * MainActivity.sessionId. handleResult then receives a Message whose what is 0, -1 or -2. It
 * passes the text to the result callback, to a toast plus the string listener, or to a
 * connectivity check that may open the network settings dialog.
 */
package com.zalveno.ztteacher.net;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.util.ToastUtils;
import com.zalveno.ztteacher.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class RequestTask extends HttpRequestThread<String> {

    /**
     * Returned by shouldShowLoading; only the boolean constructor argument sets it, and it is
     * false otherwise.
     */
    private boolean sessionRequired;
    /**
     * Context for toasts, the settings dialog and the connectivity check. Only the five-argument
     * constructor sets it, so RequestTask(Context) leaves it null.
     */
    private Context context2;

    /**
     * The shorter constructors all delegate to the five-argument one, filling in a null string
     * listener and false.
     */
    public RequestTask(Context context, Request<String> request, ResultCallback<String> resultCallback) {
        this(context, request, resultCallback, null, false);
    }

    public RequestTask(Context context, Request<String> request, ResultCallback<String> resultCallback, boolean b) {
        this(context, request, resultCallback, null, b);
    }

    public RequestTask(Context context, Request<String> request, ResultCallback<String> resultCallback, StringCallback stringCallback) {
        this(context, request, resultCallback, stringCallback, false);
    }

    /**
     * Sets only the superclass state. context2, callback and the string listener stay unset, so a
     * what of 0 reaches no callback.
     */
    public RequestTask(Context context) {
        super(context);
    }

    public RequestTask(Context context, Request<String> request, ResultCallback<String> resultCallback,
                       StringCallback stringCallback, boolean sessionRequired) {
        super(context, request);
        context2 = context;
        this.callback = resultCallback;
        stringListener = stringCallback;
        this.sessionRequired = sessionRequired;
    }

    @Override
    public String executeRequest(Request<String> request) throws Exception {
        Log.i("request", "url=" + request.getUrl() + ", requestAction=" + request.getRequestAction());
        // A new client per call, tagged with the http.agent system property and closed in the
        // finally block.
        AndroidHttpClient client = AndroidHttpClient.newInstance(System.getProperty("http.agent"));

        String result;
        try {
            HttpResponse response;
            try {
                HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT_MS);
                HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT_MS);

                HttpUriRequest request2 = null;
                if (request.getRequestType() == Request.GET) {
                    String params = request.getParams();
                    // GET appends params to the URL as-is, escaping only space, '#', '{' and '}'.
                    // For example, params '?q={a b}' become '?q=%7ba%20b%7d'. Null params send the
                    // bare URL.
                    String url = params != null ? request.getUrl() + params.replace(" ", "%20").replace("#", "%23").replace("{", "%7b").replace("}", "%7d") : request.getUrl();
                    request2 = new HttpGet(url);
                } else if (request.getRequestType() == Request.POST) {
                    request2 = new HttpPost(request.getUrl());
                    // The list holds form fields, not cookies: act set to the action and data set
                    // to the JSON params, encoded as UTF-8.
                    List<NameValuePair> cookies = new ArrayList<NameValuePair>();
                    cookies.add(new BasicNameValuePair(Request.ACTION_KEY, request.getRequestAction()));
                    cookies.add(new BasicNameValuePair(Request.DATA_KEY, request.getParams()));
                    ((HttpPost) request2).setEntity(new UrlEncodedFormEntity(cookies, "UTF-8"));
                }

                AppLog.logDebug("request" + "url=" + request.getUrl() + ", requestAction=" + request.getRequestAction());

                // A requestType other than GET or POST leaves request2 null, and that
                // NullPointerException is thrown on unchanged, as every other failure here.
                request2.setHeader("Cookie", "JSESSIONID=" + request.getSession());

                request2.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                response = client.execute(request2);

                // Only 200 counts as success. Any other status logs the error body and returns
                // null, skipping the cookie step, while finally still closes the client.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                    AppLog.logDebug("result:" + result);
                } else {
                    String error = EntityUtils.toString(response.getEntity());
                    AppLog.logError(error);
                    return null;
                }

            } catch (Exception e) {
                // Printed here, then rethrown so the caller sees the original exception.
                e.printStackTrace();
                throw e;
            }

            try {
                // Keeps the part after the first '=' of the first Set-Cookie pair, e.g.
                // "JSESSIONID=abc; Path=/" gives "abc". DayCheckRequest later uses this value as
                // its session. With no header, sessionId stays unchanged.
                Header SetCookieHeader = response.getFirstHeader("Set-Cookie");
                String cookieString = SetCookieHeader.getValue();
                String[] cookieArray = cookieString.split(";");
                String cookieValue = cookieArray[0];
                // A first pair without '=' makes splitCookie[1] throw, and the empty catch then
                // leaves sessionId unchanged.
                String[] splitCookie = cookieValue.split("=");
                String cookie = splitCookie[1];
                // A static field shared by every task; the latest response that carries a cookie
                // overwrites it.
                MainActivity.sessionId = cookie;
            } catch (Exception e) {
                // the response carries no usable session cookie
            }


        } finally {
            client.close();
        }
        return result;
    }

    @Override
    public void handleResult(Message msg) {
        switch (msg.what) {
            case 0:
                if (context2 != null) {
                    // Success: the body string goes to the result callback, which is skipped when
                    // context2 is null.
                    callback.accept((String) msg.obj);
                }
                break;
            case -1:
                // For what -1, the message is toasted and also handed to the string listener when
                // one is set.
                Toast.makeText(context2, (String) msg.obj, Toast.LENGTH_SHORT).show();

                if (stringListener != null) {
                    stringListener.onResult((String) msg.obj);
                }

                break;

            case -2:
                String result = (String) msg.obj;
                // Only this exact text, meaning the server could not be reached, triggers the
                // connectivity check. With no connected network it shows the network-error toast
                // and the settings dialog; otherwise a toast says the server is being upgraded.
                if (result.equals("无法连接服务器")) {
                    boolean isNetWork = isNetworkAvailable();
                    if (!isNetWork) {
                        ToastUtils.showLong(context2, "网络异常！");
                        showNetworkDialog();
                    } else {
                        ToastUtils.showLong(context2, "服务器正在升级，请稍后重新登录！");
                    }
                } else {
                    Toast.makeText(context2, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }

                // Every -2 message reaches the string listener after the toast; as the last case
                // it needs no break.
                if (stringListener != null) {
                    stringListener.onResult((String) msg.obj);
                }
        }
    }

    @Override
    public boolean shouldShowLoading() {
        return sessionRequired;
    }

    /**
     * Asks the user to set up the network. The positive button opens settings, and the negative
     * one only lets the dialog close.
     */
    public void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context2);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("网络提示信息");
        builder.setMessage("网络不可用，如果继续，请先设置网络！");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = null;
                // Above API 10 the Wi-Fi settings action is used; older versions target the
                // WirelessSettings activity through an explicit component.
                if (Build.VERSION.SDK_INT > 10) {
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }
                context2.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create();
        builder.show();
    }

    public void onFinish() {

    }

    /**
     * 检测网络，判断网络是否可用
     *
     * @return 有已连接的网络时为 true
     */
    public boolean isNetworkAvailable() {
        // Scans every NetworkInfo and stops at the first CONNECTED one. A null service, or a null
        // or empty array, yields false.
        boolean bisConnFlag = false;
        ConnectivityManager conManager = (ConnectivityManager) context2.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager != null) {
            NetworkInfo[] networkinfo = conManager.getAllNetworkInfo();
            if (networkinfo != null && networkinfo.length > 0) {
                for (int i = 0; i < networkinfo.length; i++) {
                    if (networkinfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        bisConnFlag = true;
                        break;
                    }
                }
            }
        }
        return bisConnFlag;
    }
}
