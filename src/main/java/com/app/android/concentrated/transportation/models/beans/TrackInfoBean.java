package com.app.android.concentrated.transportation.models.beans;

/**
 * A tracking record: its text and its date (yyyy-MM-dd HH:mm:ss).
 */
public class TrackInfoBean {

    private String text;
    private String date;

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
