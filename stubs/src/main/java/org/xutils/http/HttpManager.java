// Stand-in for xUtils3's HTTP manager (x.http()): only the members this app calls, written from the app's callers.
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests over HttpURLConnection on a background thread (the params' executor, else a shared
 * pool) and posts every callback to the main thread. onFinished follows every outcome.
 */
public class HttpManager {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return start("GET", params, callback);
    }

    /** Multipart params send multipart/form-data from the body parts; otherwise an empty form. */
    public <T> Callback.Cancelable post(RequestParams params, Callback.CommonCallback<T> callback) {
        return start("POST", params, callback);
    }

    private <T> Callback.Cancelable start(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        Task<T> task = new Task<>(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) {
            task.main.post(((Callback.ProgressCallback<T>) callback)::onWaiting);
        }
        Executor executor = params.executor != null ? params.executor : POOL;
        executor.execute(task);
        return task;
    }

    private static class Task<T> implements Runnable, Callback.Cancelable {

        final Handler main = new Handler(Looper.getMainLooper());
        private final String method;
        private final RequestParams params;
        private final Callback.CommonCallback<T> callback;
        private final Callback.ProgressCallback<T> progress;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private long lastLoading;

        Task(String method, RequestParams params, Callback.CommonCallback<T> callback) {
            this.method = method;
            this.params = params;
            this.callback = callback;
            this.progress = callback instanceof Callback.ProgressCallback
                    ? (Callback.ProgressCallback<T>) callback : null;
        }

        @Override
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (params.cancelFast && c != null) {
                c.disconnect();
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            Object result = null;
            Exception error = null;
            if (!cancelled) {
                if (progress != null) {
                    main.post(progress::onStarted);
                }
                try {
                    result = execute();
                } catch (Exception e) {
                    error = e;
                }
            }
            final Object r = result;
            final Exception err = error;
            main.post(() -> deliver(r, err));
        }

        @SuppressWarnings("unchecked")
        private void deliver(Object result, Exception error) {
            try {
                if (cancelled) {
                    callback.onCancelled(new Callback.CancelledException("cancelled"));
                } else if (error != null) {
                    // The second argument is always false in this stub. xUtils3 passes true when
                    // the error was thrown from inside a callback such as onSuccess. Here, an
                    // exception thrown by onSuccess escapes deliver on the main thread once
                    // onFinished has run.
                    callback.onError(error, false);
                } else {
                    callback.onSuccess((T) result);
                }
            } finally {
                callback.onFinished();
            }
        }

        /** Returns the saved File when saveFilePath is set, else the body as a UTF-8 String. */
        private Object execute() throws IOException {
            File target = params.saveFilePath != null ? new File(params.saveFilePath) : null;
            long resumeFrom = target != null && params.autoResume && target.isFile() ? target.length() : 0;
            HttpURLConnection c = (HttpURLConnection) new URL(params.buildUrl()).openConnection();
            connection = c;
            try {
                c.setRequestMethod(method);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                if (resumeFrom > 0) {
                    c.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                if ("POST".equals(method)) {
                    writeBody(c);
                }
                int code = c.getResponseCode();
                if (code < 200 || code >= 300) {
                    // A non-2xx status reaches onError as a plain IOException with the code only
                    // in its message. xUtils3 reports it as an HttpException whose code can be
                    // read back.
                    throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                }
                try (InputStream in = c.getInputStream()) {
                    if (target == null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copy(in, out);
                        return new String(out.toByteArray(), StandardCharsets.UTF_8);
                    }
                    return save(c, code == 206 && resumeFrom > 0 ? resumeFrom : 0, in, target);
                }
            } finally {
                c.disconnect();
            }
        }

        private File save(HttpURLConnection c, long current, InputStream in, File target) throws IOException {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            long length = c.getContentLengthLong();
            long total = length < 0 ? -1 : current + length;
            try (OutputStream out = new FileOutputStream(target, current > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                    current += n;
                    loading(total, current, false);
                }
            }
            loading(total, current, true);
            return target;
        }

        /** Progress is posted at most every 200 ms, plus once at the end. */
        private void loading(long total, long current, boolean last) {
            long now = System.currentTimeMillis();
            if (progress == null || (!last && now - lastLoading < 200)) {
                return;
            }
            lastLoading = now;
            // The last argument is always true, and only downloads saved to a file report
            // progress. xUtils3 also reports upload progress, passing false.
            main.post(() -> progress.onLoading(total, current, true));
        }

        private void writeBody(HttpURLConnection c) throws IOException {
            c.setDoOutput(true);
            if (!params.multipart || params.bodyParts.isEmpty()) {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setFixedLengthStreamingMode(0);
                c.getOutputStream().close();
                return;
            }
            String boundary = "----xBoundary" + System.currentTimeMillis();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Chunked, so large files are not held in memory.
            c.setChunkedStreamingMode(8192);
            try (OutputStream out = c.getOutputStream()) {
                for (RequestParams.BodyPart part : params.bodyParts) {
                    StringBuilder head = new StringBuilder();
                    head.append("--").append(boundary).append("\r\n");
                    head.append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
                    if (part.fileName != null) {
                        head.append("; filename=\"").append(part.fileName).append('"');
                    }
                    head.append("\r\nContent-Type: ")
                            .append(part.contentType != null ? part.contentType : "application/octet-stream")
                            .append("\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = part.value) {
                        copy(in, out);
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }

        private void copy(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                checkCancelled();
                out.write(buffer, 0, n);
            }
        }

        private void checkCancelled() {
            if (cancelled) {
                throw new Callback.CancelledException("cancelled");
            }
        }
    }
}
