/*
 * Uploads queued local image files one at a time as multipart POSTs through xUtils, and acts as
 * its own request callback. The caller queues paths with onAddTask, sets the token and the
 * ImageUploadCallBack, then calls onStartTask. Each successful response stores the server path,
 * and onSuccess posts the next queued file. After the last file, every collected path is handed to
 * onImageUploadSuccess. Each failure clears the queue and reports through onImageUploadFail.
 * UploadList, SuccessPath and index are shared between the start call and the response handlers.
 */
package com.app.android.concentrated.transportation.models.network;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.SignUtil;
import com.app.android.concentrated.transportation.presenters.network.ImageUploadCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ImageUploadExecutor implements Callback.CommonCallback<String> {

    /**
     * Queue of local file paths; emptied after a full success and on every failure.
     */
    private ArrayList<String> UploadList = new ArrayList<>();
    private ArrayList<String> SuccessPath = new ArrayList<>();
    /**
     * Position in UploadList of the file currently being uploaded.
     */
    private int index = 0;
    private ImageUploadCallBack callback;
    private String token;

    public void onAddTask(String path){
        UploadList.add(path);
    }

    /**
     * Needs at least one queued path, or get(0) throws, and a callback set before any response
     * arrives.
     */
    public void onStartTask(){
        if (AppUtils.checkNetworkAvailable()){
            index = 0;
            SuccessPath.clear();
            // Only the first file is posted here; the others are posted from onSuccess, so at most
            // one upload is in flight.
            onPostFile(UploadList.get(0));
        }else {
            Toast.makeText(x.app(),R.string.app_network_unavailable,Toast.LENGTH_SHORT).show();
        }
    }

    private void onPostFile(String uploadPath){
        File file =new File(uploadPath);
        Map<String,Object> map = SignUtil.getRequestParams();
        map.put("action","upload/image");
        map.put("token",token);
        // Keeps the extension with its dot, so "photo.jpg" gives ".jpg"; the file name must
        // contain a dot, or substring(-1) throws.
        map.put("file_ext",file.getName().substring(file.getName().lastIndexOf(".")));
        RequestParams params = new RequestParams(AppUtils.gainReqURL(map) + "&file=" + Uri.encode(uploadPath));
        params.addQueryStringParameter("file",uploadPath);
        params.setMultipart(true);
        try {
            params.addBodyParameter("file",new FileInputStream(file),"image/png/jpeg/jpg",file.getName());
            x.http().post(params,this);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            UploadList.clear();
            // A missing file clears the queue and reports the failure at once, without sending a
            // request.
            callback.onImageUploadFail(false,"图片上传失败，请重试");
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)){
            try {
                JSONObject json =new JSONObject(result);
                if (json.getBoolean("success")){
                    SuccessPath.add(json.getJSONObject("data").getString("path"));
                    // With three paths, successes at index 0 and 1 move on (2 > 0, 2 > 1); at
                    // index 2, 2 > 2 is false, so the results are reported.
                    if (UploadList.size() -1 > index){
                        index += 1;
                        onPostFile(UploadList.get(index));
                    }else {
                        // Both lists are cleared once every file has succeeded. A failure clears
                        // UploadList, so a new start holds only the paths added after it.
                        callback.onImageUploadSuccess(SuccessPath);
                        // The callback gets this same list object, which is cleared straight
                        // after, so a callback that keeps the paths must copy them.
                        SuccessPath.clear();
                        UploadList.clear();
                    }
                }else {
                    // The server rejected the upload. Error code 1000 passes on the server's
                    // error_desc, code 4 reports with the flag set to true and an empty message,
                    // and any other code gives the generic message.
                    UploadList.clear();
                    if (json.getInt("error_code") == 1000){
                        callback.onImageUploadFail(false,json.getString("error_desc"));
                    }else if (json.getInt("error_code") == 4){
                        callback.onImageUploadFail(true,"");
                    }else {
                        callback.onImageUploadFail(false,"图片上传失败，请重试");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UploadList.clear();
                callback.onImageUploadFail(false,"图片上传失败，请重试");
            }
        }else {
            UploadList.clear();
            callback.onImageUploadFail(false,"图片上传失败，请重试");
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        // Network or request errors are handled like a rejected upload: the queue is dropped and a
        // generic failure is reported.
        UploadList.clear();
        callback.onImageUploadFail(false,"图片上传失败，请重试");
    }

    /**
     * Cancellation does nothing here, so the queue and the collected paths stay as they are.
     */
    @Override
    public void onCancelled(Callback.CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }

    public void setImageUploadCallback(ImageUploadCallBack callback){
        this.callback = callback;
    }
}
