/*
 * Uploads one local video file as a multipart POST through the xUtils HTTP client and reports the
 * server's answer to a VideoUploadCallBack. Callers construct it with the callback and token, set
 * the file with setUploadPath and then call uploadStart, which reads the path only at that point.
 * The request URL carries the signed parameters built by SignUtil and AppUtils.gainReqURL, plus
 * the file path, and the body streams the file. Every failure route, whether an unreadable file, a
 * transport error, bad JSON or an unknown error code, ends in the callback's failure method.
 */
package com.app.android.concentrated.transportation.models.network;

import android.net.Uri;

import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.VideoUploadCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class VideoUploadExecutor {

    private String token, videoPath;
    private VideoUploadCallBack callBack;

    public VideoUploadExecutor(VideoUploadCallBack callBack, String token) {
        this.callBack = callBack;
        this.token = token;
    }

    public void setUploadPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void uploadStart() {

        // videoPath must be set first, because new File throws NullPointerException on a null
        // path.
        File file = new File(videoPath);

        Map<String, Object> paramsReq = SignUtil.getRequestParams();
        paramsReq.put("action", "upload/video");
        paramsReq.put("token", token);
        paramsReq.put("file_ext", ".mp4");

        // The path reaches the query twice: once in this hand-built suffix, encoded with
        // Uri.encode, and once through addQueryStringParameter.
        RequestParams params = new RequestParams(AppUtils.gainReqURL(paramsReq) + "&file=" + Uri.encode(videoPath));
        params.addQueryStringParameter("file", videoPath);
        params.setMultipart(true);

        try {
            // Opening the stream throws FileNotFoundException for a missing file, so no request is
            // sent and the catch reports the failure.
            params.addBodyParameter("file", new FileInputStream(file), "file/mp4", file.getName());
            x.http().post(params, new Callback.CommonCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    // A success flag leads to data.path. error_code 1000 passes error_desc on, 4
                    // is reported as expired with empty text, and any other code or malformed JSON
                    // falls back to uploadFail.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            if (callBack != null) {
                                callBack.onVideoUploadSuccess(jsonObject.getJSONObject("data").getString("path"));
                            }
                        } else {
                            if (jsonObject.getInt("error_code") == 1000) {
                                if (callBack != null) {
                                    callBack.onVideoUploadFail(false, jsonObject.getString("error_desc"));
                                }
                            } else if (jsonObject.getInt("error_code") == 4) {
                                if (callBack != null) {
                                    callBack.onVideoUploadFail(true, "");
                                }
                            } else {
                                uploadFail();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        uploadFail();
                    }
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Transport and HTTP errors alike get the generic message, and the exception
                    // itself is not passed on.
                    uploadFail();
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            uploadFail();
        }

    }

    /**
     * Shared fallback for failures that carry no server text; it always reports a non-expired
     * failure.
     */
    private void uploadFail() {
        if (callBack != null) {
            callBack.onVideoUploadFail(false, "图片上传失败，请重试");
        }
    }
}
