package com.app.android.concentrated.transportation.models.beans;

/**
 * An address of address/getLists; field names are the JSON keys (also written back by AppUtils.toJson).
 */
public class AddressBean {

    private String id;
    private String name;
    private String telephone;
    private String address;
    private boolean is_default;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getAddress() {
        return address;
    }

    public boolean isIs_default() {
        return is_default;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }
}
