package com.app.android.concentrated.transportation.models.beans;

/**
 * A points record of point/getLists; type 1 is earned, otherwise spent.
 */
public class PointBean {

    private String description;
    private String date;
    private int type;
    private String total;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public int getType() {
        return type;
    }

    public String getTotal() {
        return total;
    }
}
