/*
 * Sends one form-encoded POST to a fixed endpoint on a background thread, parses the JSON reply
 * and hands the outcome to a callback through a Handler tied to the thread that built the manager.
 * Callers set parameters with addReqParams and then call request. The worker thread runs
 * onRequest, which calls onNetRequest, sorts the reply by its success flag and error_code, and
 * posts a SUCCESS, EXPIRED or FAILURE message. MyHandler turns that message into onReqSuccess or
 * onReqFailure, followed by onReqFinish. Some failures also start an error report service with
 * text built by getErrStr, and destroy drops pending results.
 */
package com.app.android.concentrated.transportation.models.network;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.models.utils.exception.ExceptionHandlerUtility;
import com.app.android.concentrated.transportation.presenters.network.NetworkRequestCallBack;
import com.app.android.concentrated.transportation.views.services.AppErrReportService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.x;

public class RequestManager {

    /**
     * Values of Message.what that MyHandler switches on; onRequest or request picks exactly one
     * per outcome.
     */
    private static final int SUCCESS = 0,                        //请求成功
            EXPIRED = 1,                        //过期
            FAILURE = 2;                        //请求失败

    /**
     * Shared between the caller's thread, which fills it in addReqParams, and the worker thread,
     * which reads it in onRequest and getErrStr; it stays null until addReqParams has run.
     */
    private Map<String, Object> params;
    //网络请求为post请求
    private Runnable runnable = () -> {
        // The worker thread needs its own Looper because onRequest may call Toast.makeText, which
        // throws on a thread that has none.
        Looper.prepare();
        onRequest();
        //loop() 送出 onRequest 已排入的消息（如 Toast）后即返回，线程随之结束
        Looper.myLooper().quitSafely();
        Looper.loop();
    };
    private MyHandler myHandler;

    public RequestManager(Context context, NetworkRequestCallBack requestCallBack) {
        // The no-argument Handler constructor binds to the current thread's Looper, so callbacks
        // run on the thread that constructs this manager, and that thread must already have a
        // Looper.
        myHandler = new MyHandler(context, requestCallBack);
    }

    /**
     * 设置请求参数
     */
    public void addReqParams(Map<String, Object> reqParams) {
        if (params == null) {
            params = new HashMap<>();
        }
        // Clearing first makes each call replace the previous set instead of merging with it, so a
        // reused manager sends only the latest keys.
        params.clear();
        params.putAll(reqParams);
    }

    /**
     * 请求开启
     */
    public void request() {
        // Offline, no thread starts and a FAILURE with a fixed text is queued instead, so the
        // callback still gets onReqFailure and then onReqFinish.
        if (AppUtils.checkNetworkAvailable()) {
            // Each call starts a fresh thread running the same runnable, so overlapping requests
            // read the same params and myHandler.
            Thread thread = new Thread(runnable);
            thread.start();
        } else {
            if (myHandler != null) {
                Bundle bundle = new Bundle();
                bundle.putString("DESC", "检测到当前没有网络连接，请检查您的网络设置");
                Message message = new Message();
                message.setData(bundle);
                message.what = FAILURE;
                myHandler.sendMessage(message);
            }
        }
    }

    private void onRequest() {
        // An IOException, a non-200 status and an empty body all come back as an empty string and
        // take the else branch below.
        String requestResult = onNetRequest(params);

        if (!TextUtils.isEmpty(requestResult)) {
            try {
                JSONObject responseResult = new JSONObject(requestResult);

                // A body that is not JSON, or one without a success key, throws JSONException and
                // ends in the catch as a FAILURE plus an error report.
                if (responseResult.getBoolean("success")) {
                    //请求成功
                    if (myHandler != null) {
                        Bundle bundle = new Bundle();
                        // Only the data field is passed on, and getString turns a nested object
                        // into its JSON text, which is why VersionUpdater parses the string again.
                        bundle.putString("DESC", responseResult.getString("data"));
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = SUCCESS;
                        myHandler.sendMessage(message);
                    }
                } else {
                    //请求失败
                    int err = responseResult.getInt("error_code");

                    // 1000 passes the server's error_text through; 1 and 2 also file an error
                    // report and show a Toast on this thread; 3 becomes EXPIRED; 4 and 5 send
                    // fixed texts; 6 and 7 send the markers VERIFY and PSW_CHANGE; any other code
                    // is a FAILURE with no text. A missing error_code throws into the catch below.
                    switch (err) {
                        case 1000:
                            if (myHandler != null) {
                                postFailureMsg(responseResult.getString("error_text"));
                            }
                            break;

                        case 1:
                            errReport("返回数据：" + requestResult + "\n请求出错，错误代码0x000001，参数缺失或无效，请重试");
                            Toast.makeText(x.app(), "请求出错，错误代码0x000001，参数缺失或无效，请重试", Toast.LENGTH_SHORT).show();
                            if (myHandler != null) {
                                postFailureMsg("系統出錯了，請聯繫客服");
                            }
                            break;

                        case 2:
                            errReport("返回数据：" + requestResult + "\n请求出错，错误代码0x000002，签名错误，请重试");
                            Toast.makeText(x.app(), "请求出错，错误代码0x000002，签名错误，请重试", Toast.LENGTH_SHORT).show();
                            if (myHandler != null) {
                                postFailureMsg("系統出錯了，請聯繫客服");
                            }
                            break;

                        case 3:
                            if (myHandler != null) {
                                // EXPIRED carries no bundle, because MyHandler supplies its own
                                // text for it.
                                myHandler.sendEmptyMessage(EXPIRED);
                            }
                            break;

                        case 4:
                            if (myHandler != null) {
                                postFailureMsg("账户未实名/开户，请先实名/开户");
                            }
                            break;

                        case 5:
                            if (myHandler != null) {
                                postFailureMsg("证券账号或密码发生变更，请重新绑定");
                            }
                            break;

                        case 6:
                            if (myHandler != null) {
                                postFailureMsg("VERIFY");
                            }
                            break;

                        case 7:
                            if (myHandler != null) {
                                postFailureMsg("PSW_CHANGE");
                            }
                            break;

                        default:
                            if (myHandler != null) {
                                // With no bundle, getData returns an empty Bundle, so onReqFailure
                                // receives null as its description.
                                myHandler.sendEmptyMessage(FAILURE);
                            }
                            break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                errReport("返回数据：" + requestResult + "\n" + e.toString());
                if (myHandler != null) {
                    myHandler.sendEmptyMessage(FAILURE);
                }
            }
        } else {
            errReport("服务器返回空");
            if (myHandler != null) {
                myHandler.sendEmptyMessage(FAILURE);
            }
        }
    }

    /**
     * Every caller checks myHandler for null first, because it is used here without a check.
     */
    private void postFailureMsg(String description) {
        Bundle bundle = new Bundle();
        bundle.putString("DESC", description);
        Message message = new Message();
        message.setData(bundle);
        message.what = FAILURE;
        myHandler.sendMessage(message);
    }

    /**
     * Builds the report text: time, app version and device details, then the error and the request
     * URL rebuilt from params. Both are URL-encoded, so a line break becomes %0D%0A and does not
     * split the report's own lines.
     */
    private String getErrStr(String errDesc) {
        String err = "+++++++++++++++++错误日志+++++++++++++++++\r\n";
        err += "错误发生时间：";
        err += ExceptionHandlerUtility.getCurrentTime();
        err += "\r\n";
        err += "App应用版本：";
        err += ExceptionHandlerUtility.getVerName();
        err += "\r\n";
        err += "开发者可见版本号：";
        err += ExceptionHandlerUtility.getVerCode();
        err += "\r\n";
        err += "手机型号：";
        err += android.os.Build.MODEL;
        err += "\r\n";
        err += "手机品牌：";
        err += android.os.Build.BRAND;
        err += "\r\n";
        err += "手机安卓版本：";
        err += Build.VERSION.RELEASE;
        err += "\r\n";
        err += "MID：";
        err += ExceptionHandlerUtility.getMid();
        err += "\r\n";
        err += "错误：";
        err += '\r';
        err += '\n';
        err += EnCodeStr(errDesc);
        err += '\r';
        err += '\n';
        err += "请求连接：";
        err += '\r';
        err += '\n';
        err += EnCodeStr(AppUtils.gainReqURL(params));
        err += '\r';
        err += '\n';
        err += "+++++++++++++++++错误日志+++++++++++++++++";
        err += '\r';
        err += '\n';
        return err;
    }

    /**
     * Uses form encoding, so "a b" becomes "a+b". Any exception, including one from a null text,
     * is printed and the method returns null.
     */
    private static String EnCodeStr(String text) {
        String str = null;
        try {
            str = URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    private void errReport(String errDesc) {
        Intent intent = new Intent(x.app(), AppErrReportService.class);
        intent.putExtra("ERR_LOGCAT", getErrStr(errDesc));
        // From Android O on, a background app must use startForegroundService, so the SDK level
        // picks the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            x.app().startForegroundService(intent);
        } else {
            x.app().startService(intent);
        }
    }

    /**
     * 网络请求POST
     */
    private static String onNetRequest(Map<String, Object> params) {
        // Writes the form body to AssetString.REQ_URL, bypassing any proxy, and joins the reply
        // lines without separators. Any IOException, including one from getRequestData, is printed
        // and leaves the result empty.
        String result = "";
        BufferedReader reader = null;
        PrintWriter out = null;
        HttpURLConnection con = null;
        try {
            URL url = new URL(AssetString.REQ_URL);
            con = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            //设置连接超时时长
            con.setConnectTimeout(30 * 1000);
            //设置输入输出流
            con.setDoInput(true);
            con.setDoOutput(true);
            //设置请求型式
            con.setRequestMethod("POST");
            //设置缓存
            con.setUseCaches(false);
            //设置请求属性
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("connection", "Keep-Alive");
            con.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // Headers must be set before connect; after it, getOutputStream carries the body and
            // getInputStream waits for the reply.
            con.connect();
            out = new PrintWriter(con.getOutputStream());

            out.print(getRequestData(params));
            out.flush();

            // For statuses of 400 and above, getInputStream throws, so those replies end in the
            // catch rather than at the status check.
            reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

                String line;
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The streams are closed before disconnect releases the connection.
            try {
                if (reader != null) {
                    reader.close();
                }

                if (out != null) {
                    out.close();
                }

                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //拼接请求参数 key=value&key=value
    @NonNull
    private static String getRequestData(Map<String, Object> params) throws IOException {
        // For example, {a=1, b=x y} gives a=1&b=x+y. Only values are encoded, and order follows
        // the map's iteration, which HashMap does not fix. A null value is sent as the text null.
        StringBuilder stringBuilder = new StringBuilder();

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            stringBuilder.append(entry.getKey())
                    .append("=")
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"))
                    .append("&");
        }

        // Removes the trailing & left by the loop; an empty map gives an empty body.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }

        return stringBuilder.toString();
    }

    /**
     * Removing every queued message keeps pending results from reaching requestCallBack. Once
     * myHandler is null, the checks in onRequest skip later posts from a still-running worker,
     * though its error reports and Toasts still happen.
     */
    public void destroy() {
        if (params != null) {
            params.clear();
        }
        params = null;

        if (myHandler != null) {
            myHandler.removeCallbacks(runnable);
            myHandler.removeCallbacksAndMessages(null);
        }
        myHandler = null;
    }

    /**
     * The Context is held weakly, so a queued message does not keep it alive, and once it is
     * collected every message is dropped without a callback. Being static, the handler keeps no
     * reference to RequestManager.
     */
    private static class MyHandler extends Handler {

        final WeakReference<Context> handlerReference;
        final NetworkRequestCallBack requestCallBack;

        MyHandler(Context context, NetworkRequestCallBack requestCallBack) {
            this.requestCallBack = requestCallBack;
            handlerReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (handlerReference.get() != null) {
                switch (msg.what) {
                    case SUCCESS:
                        requestCallBack.onReqSuccess(msg.getData().getString("DESC"));
                        requestCallBack.onReqFinish();
                        break;

                    case EXPIRED:
                        requestCallBack.onReqFailure(true, "您的账户信息已过期，请重新登录您的账号");
                        requestCallBack.onReqFinish();
                        // Clearing the rest of the same kind means duplicate EXPIRED or FAILURE
                        // posts still in the queue reach the callback only once.
                        removeMessages(EXPIRED);
                        break;

                    case FAILURE:
                        requestCallBack.onReqFailure(false, msg.getData().getString("DESC"));
                        requestCallBack.onReqFinish();
                        removeMessages(FAILURE);
                        break;
                }
            }
        }
    }
}
