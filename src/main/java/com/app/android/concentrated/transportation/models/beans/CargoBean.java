package com.app.android.concentrated.transportation.models.beans;

/**
 * A parcel of package/getLists, or a stored mall item (cargo false) listed beside the parcels for packing.
 */
public class CargoBean {

    private String id;
    private String number;
    private String express_name;
    private String goods_name;
    private int status;
    private String insert_date;
    private String name;
    private String quantity;
    private String image;
    private String total;
    private boolean cargo;
    private boolean selected;
    private String judge_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public String getExpress_name() {
        return express_name;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public int getStatus() {
        return status;
    }

    public String getInsert_date() {
        return insert_date;
    }

    public void setInsert_date(String insert_date) {
        this.insert_date = insert_date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public boolean isCargo() {
        return cargo;
    }

    public void setCargo(boolean cargo) {
        this.cargo = cargo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getJudge_id() {
        return judge_id;
    }

    public void setJudge_id(String judge_id) {
        this.judge_id = judge_id;
    }
}
