package com.app.android.concentrated.transportation.models.beans;

/**
 * A banner item shown from a local drawable.
 */
public class BannerBean {

    private int icon;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
