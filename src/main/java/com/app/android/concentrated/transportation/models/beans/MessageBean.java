package com.app.android.concentrated.transportation.models.beans;

/**
 * A notice of notice/getLists; hadRead is kept on the client.
 */
public class MessageBean {

    private String id;
    private String date;
    private String title;
    private String content;
    private boolean hadRead;

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setHadRead(boolean hadRead) {
        this.hadRead = hadRead;
    }
}
