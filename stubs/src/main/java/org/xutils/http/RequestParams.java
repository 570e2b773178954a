// Stand-in for xUtils3's RequestParams: only the members this app calls, written from the app's callers.
package org.xutils.http;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class RequestParams {

    /** One multipart/form-data part; the app hands in an InputStream. */
    static class BodyPart {
        final String name;
        final InputStream value;
        final String contentType;
        final String fileName;

        BodyPart(String name, Object value, String contentType, String fileName) {
            this.name = name;
            this.value = (InputStream) value;
            this.contentType = contentType;
            this.fileName = fileName;
        }
    }

    private final String uri;
    private final StringBuilder query = new StringBuilder();
    String saveFilePath;
    boolean autoResume;
    boolean cancelFast;
    boolean multipart;
    Executor executor;
    final List<BodyPart> bodyParts = new ArrayList<>();

    /** The url may already hold a query string. */
    public RequestParams(String uri) {
        this.uri = uri;
    }

    /** The response body is saved to this file and the callback receives the File. */
    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /** Continue a partial file with a Range request. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Cancel closes the connection at once instead of at the next read. */
    public void setCancelFast(boolean cancelFast) {
        this.cancelFast = cancelFast;
    }

    /** Not used: the file is always saved under saveFilePath. */
    public void setAutoRename(boolean autoRename) {
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void addQueryStringParameter(String name, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(encode(name)).append('=').append(encode(value));
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void addBodyParameter(String name, Object value, String contentType, String fileName) {
        bodyParts.add(new BodyPart(name, value, contentType, fileName));
    }

    /** The url with the added query parameters appended. */
    String buildUrl() {
        if (query.length() == 0) {
            return uri;
        }
        return uri + (uri.indexOf('?') >= 0 ? "&" : "?") + query;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
