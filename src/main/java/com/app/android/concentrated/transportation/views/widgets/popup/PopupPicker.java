/*
 * Bottom dialog that gets an image from a gallery or camera activity, can pass it to a crop
 * activity, and finally gives a local file path to the callback. Each choice dismisses the dialog
 * and starts an activity for result. The host Activity must forward onActivityResult to
 * pickerResult on this same instance, which routes by request code and keeps the picked, camera
 * and crop files between steps. Camera and crop outputs are new files in the app's external
 * Pictures directory, shared through a FileProvider. Gallery content is copied into the cache
 * directory.
 */
package com.app.android.concentrated.transportation.views.widgets.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.utils.AssetString;
import com.app.android.concentrated.transportation.views.widgets.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 圖片選擇窗：相冊 / 拍照 / 取消，可選裁剪。
 * 結果經 Activity.onActivityResult 交給 pickerResult，最後以本地文件路徑回調 imagePicker
 * */
public class PopupPicker extends Dialog {

    private final Activity activity;
    private PicturePickerCallback callback;
    private boolean crop;
    /**
     * The uncropped image, kept so a crop result with no output can fall back to it.
     */
    private File pickedFile;
    /**
     * The camera's output file. It must last until pickerResult, which uses it without reading the
     * result data.
     */
    private File cameraFile;
    /**
     * The crop output file, replaced with a new file on every startCrop call.
     */
    private File cropFile;

    public PopupPicker(Activity activity) {
        super(activity, R.style.DarkDialog);
        this.activity = activity;
        setContentView(R.layout.popup_picker);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        findViewById(R.id.pickerLocal).setOnClickListener(v -> fromLocal());
        findViewById(R.id.pickerCamera).setOnClickListener(v -> fromCamera());
        findViewById(R.id.pickerCancel).setOnClickListener(v -> dismiss());
    }

    public void setPicturePickerCallback(PicturePickerCallback callback) {
        this.callback = callback;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    private void fromLocal() {
        dismiss();
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent content = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // ACTION_PICK on the media store is tried first, and ACTION_GET_CONTENT only when nothing
        // handles it. Both use the same request code, so pickerResult treats them the same way.
        if (!start(pick, AssetString.PICKER_FROM_LOCAL) && !start(content, AssetString.PICKER_FROM_LOCAL)) {
            MyToast.makeShort(activity, "找不到相冊應用").show();
        }
    }

    private void fromCamera() {
        dismiss();
        // The name carries the current time in milliseconds, so each photo goes to a new file.
        cameraFile = newPictureFile("camera_");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(cameraFile));
        // These grants let the camera app write to the FileProvider URI given in EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (!start(intent, AssetString.PICKER_FROM_CAMERA)) {
            MyToast.makeShort(activity, "找不到相機應用").show();
        }
    }

    /** 由 Activity.onActivityResult 調用 */
    public void pickerResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return at once, so the callback is never told about a
        // cancel.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == AssetString.PICKER_FROM_LOCAL) {
            Uri uri = data == null ? null : data.getData();
            // With no URI nothing happens. A failed copy in toFile also ends the flow without
            // calling the callback.
            if (uri == null) return;
            File file = toFile(uri);
            // 只有 content:// 的圖片能交給裁剪應用
            if (file != null) picked(file, "content".equals(uri.getScheme()) ? uri : null);
        } else if (requestCode == AssetString.PICKER_FROM_CAMERA) {
            // The camera wrote straight to cameraFile, so that file is delivered, and its
            // FileProvider URI is what a crop would read.
            if (cameraFile != null) picked(cameraFile, shareUri(cameraFile));
        } else if (requestCode == AssetString.PICKER_IMAGE_CROP) {
            // 裁剪應用沒有寫出文件時用原圖
            if (cropFile != null && cropFile.length() > 0) deliver(cropFile);
            else if (pickedFile != null) deliver(pickedFile);
        }
    }

    private void picked(File file, Uri source) {
        pickedFile = file;
        // Crop runs only when it is enabled, a content URI exists and the crop activity starts.
        // Otherwise the picked file goes straight to the callback.
        if (crop && source != null && startCrop(source)) return;
        deliver(file);
    }

    /** 有裁剪應用時啟動裁剪（1:1），否則返回 false */
    private boolean startCrop(Uri source) {
        // The crop output file is made before launch, so pickerResult can check its length
        // afterwards.
        cropFile = newPictureFile("crop_");
        Uri output = shareUri(cropFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // 輸出文件放進 ClipData，才能一併授權寫入
        intent.setClipData(ClipData.newRawUri("", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // resolveActivity returns null when no installed app handles the crop action, so picked
        // delivers the uncropped file instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) return false;
        return start(intent, AssetString.PICKER_IMAGE_CROP);
    }

    /**
     * Returns false instead of throwing when no activity matches, which lets fromLocal try its
     * second intent.
     */
    private boolean start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private void deliver(File file) {
        // Only the absolute path is passed on. With no callback set, the result is dropped.
        if (callback != null) callback.imagePicker(file.getAbsolutePath());
    }

    /** 應用外部存儲 Pictures 目錄下的新文件（file_paths.xml 已共享此目錄） */
    private File newPictureFile(String prefix) {
        // getExternalFilesDir is storage private to the app. The timestamp in milliseconds keeps
        // each file name distinct.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), prefix + System.currentTimeMillis() + ".jpg");
    }

    private Uri shareUri(File file) {
        // The authority is the package name plus ".FileProvider". It must match the provider
        // declared for the app, or getUriForFile throws.
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".FileProvider", file);
    }

    /** 轉成本地文件：file:// 與普通路徑直接使用，content:// 複製到緩存目錄 */
    private File toFile(Uri uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme is treated as a plain file path.
        if (scheme == null) return new File(uri.toString());
        if ("file".equals(scheme)) return new File(uri.getPath());
        // Any other scheme, such as content, is copied into a new cache file, so the callback
        // always gets a path it can read.
        File file = new File(activity.getCacheDir(), "picker_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // A null stream gives null, which pickerResult treats as no image.
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException | SecurityException e) {
            // A read or permission error returns null, so pickerResult delivers nothing.
            e.printStackTrace();
            return null;
        }
    }

    public interface PicturePickerCallback {
        void imagePicker(String path);
    }
}
