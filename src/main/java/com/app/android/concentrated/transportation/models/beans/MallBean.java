package com.app.android.concentrated.transportation.models.beans;

/**
 * A product of product/getLists.
 */
public class MallBean {

    private String id;
    private String name;
    private String image;
    private String price;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getPrice() {
        return price;
    }
}
