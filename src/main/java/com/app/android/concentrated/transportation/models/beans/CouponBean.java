package com.app.android.concentrated.transportation.models.beans;

/**
 * A coupon of coupon/getLists and order/getAvailableCouponLists; type 1 is an amount, otherwise a discount.
 */
public class CouponBean {

    private String id;
    private String name;
    private double condition;
    private int type;
    private String amount;
    private String discount;
    private String expire_date;
    private boolean usable;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getCondition() {
        return condition;
    }

    public int getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getDiscount() {
        return discount;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }
}
