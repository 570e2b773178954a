package com.app.android.concentrated.transportation.models.beans;

/**
 * An express firm of express/getLists; pinyin holds the first letter of its name.
 */
public class ExpressFirmBean {

    private String id;
    private String name;
    private String pinyin;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }
}
