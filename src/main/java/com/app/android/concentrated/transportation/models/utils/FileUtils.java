package com.app.android.concentrated.transportation.models.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.xutils.x;

/**
 * Text files for crash reports, and the folder that downloaded APKs go to.
 */
public class FileUtils {

    /* APK下载目录，由 FileProvider 的 external-files-path "apk" 共享 */
    public static final String APP_FILE_PATH = x.app().getExternalFilesDir(null) + "/apk";

    /**
     * Appends the text, creating the folders first. Several reports can share one file.
     */
    public static void writeTxtToFile(String content, String dir, String fileName) {
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName), true)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's text, or "" when it does not exist or can't be read.
     */
    public static String loadExceptionFile(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return "";
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void deleteTxtFile(String dir, String fileName) {
        new File(dir, fileName).delete();
    }
}
