/*
 * Runs one network request on a worker thread and delivers the outcome through a Handler created
 * at construction. start can show a loading dialog first. run calls the subclass's executeRequest
 * and sends a message: what 0 with the response text, -1 with a failure text, or -2 for timeouts
 * and refused connections. The handler closes the dialog and passes the message to handleResult.
 */
package com.zalveno.ztteacher.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zalveno.ztteacher.R;
import com.zalveno.ztteacher.dialog.LoadingDialog;
import com.zalveno.ztteacher.util.AppLog;

import java.net.SocketTimeoutException;

import org.apache.http.HttpException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public abstract class HttpRequestThread<T> extends Thread {
    protected static int TIMEOUT_MS = 15 * 1000;
    protected ResultCallback<String> callback;
    protected Context context;
    private Handler handler;
    private Request<T> request;
    private LoadingDialog progressDialog;
    protected StringCallback stringListener;

    public HttpRequestThread(Context context, Request<T> request) {
        this.context = context;
        this.request = request;
        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // the main thread for handleResult to run there; a thread with no Looper throws.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handleResult(msg);
            }
        };
        // This five-second timer starts at construction rather than at start, and it dismisses the
        // dialog even while the request is still running.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }, 5000);
    }

    /**
     * Leaves the request null, so setRequest has to supply one before start; run passes getRequest
     * to executeRequest.
     */
    public HttpRequestThread(Context context) {
        this(context, null);
    }

    /**
     * 是否在请求时显示加载对话框
     */
    public abstract boolean shouldShowLoading();

    /**
     * The dialog is created and shown on the calling thread before the worker starts. With a null
     * context, nothing is shown.
     */
    public synchronized void start() {
        if (shouldShowLoading()) {
            if (context != null) {
                String message = context.getResources().getString(R.string.login_loading);
                LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(context).setMessage(message).setCancelable(false);
                progressDialog = builder.create();
                progressDialog.show();
            }
        }
        super.start();
    }

    @Override
    public void run() {
        super.run();
        synchronized (this) {
            Message msg = handler.obtainMessage();
            try {
                String result = executeRequest(getRequest());
                AppLog.logDebug("---jsonObject" + result);
                if (result != null) {
                    msg.what = 0;
                    msg.obj = result;
                } else {
                    msg.obj = "服务器开小差了！";
                    msg.what = -1;
                }
            } catch (Exception e) {
                try {
                    msg.obj = getErrorMessage(e);
                    // Timeout and refused-connection exceptions get what -2, so handleResult can
                    // tell them apart from other failures (-1). The text comes from
                    // getErrorMessage.
                    msg.what = (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException
                            || e instanceof HttpHostConnectException) ? -2 : -1;
                    // The inner catch takes the rethrow at once, so its only effect is the printed
                    // stack trace, and the message is still sent below.
                    throw e;
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            // Sent on every path, so handleResult runs once per run, on the handler's thread.
            handler.sendMessage(msg);
        }
    }

    public Request<T> getRequest() {
        return request;
    }

    public void setRequest(Request<T> request) {
        this.request = request;
    }

    /**
     * 处理返回结果
     */
    public abstract void handleResult(Message msg);

    /**
     * 执行网络请求
     */
    public abstract String executeRequest(Request<T> request) throws Exception;

    public String getErrorMessage(Exception e) {
        String msg = "获取信息失败！";
        // Any unlisted exception type, including a plain Exception, gets the generic failure text.
        if (e instanceof HttpException) {
            msg = "网络异常";
        } else if (e instanceof SocketTimeoutException) {
            msg = "响应超时，请稍后重试！";
        } else if (e instanceof ConnectTimeoutException) {
            msg = "亲，您的网速不给力噢！";
        } else if (e instanceof HttpHostConnectException) {
            msg = "无法连接服务器";
        } else {
            msg = "获取信息失败！";
        }
        return msg;
    }

    public interface ResultCallback<T> {
        public void accept(T result);
    }

    public interface StringCallback {
        public void onResult(String results);
    }

}
