package com.app.android.concentrated.transportation.models.beans;

/**
 * A name and id pair (delivery ways, site conditions, product attributes with their value, home tiles with their icon).
 */
public class NameIdBean {

    private String name;
    private String id;
    private String value;
    private int icon;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
