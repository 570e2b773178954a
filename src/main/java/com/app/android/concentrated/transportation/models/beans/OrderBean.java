package com.app.android.concentrated.transportation.models.beans;

/**
 * An order of order/getLists.
 */
public class OrderBean {

    private String order_code;
    private String quantity;
    private String delivery;
    private String insert_date;
    private int status;

    public String getOrder_code() {
        return order_code;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getDelivery() {
        return delivery;
    }

    public String getInsert_date() {
        return insert_date;
    }

    public int getStatus() {
        return status;
    }
}
