package com.app.android.concentrated.transportation.views.widgets.sort;

import com.app.android.concentrated.transportation.models.beans.ExpressFirmBean;

import java.util.Comparator;

/**
 * Orders express firms by section letter (A-Z, then "#"), then by name.
 */
public class ExpressFirmComparator implements Comparator<ExpressFirmBean> {

    /**
     * Section letter of a firm: its pinyin initial upper-cased when it is A-Z, otherwise "#".
     * Used by the adapter, the section decoration and the sort.
     */
    public static String getSection(ExpressFirmBean bean) {
        String pinyin = bean.getPinyin();
        if (pinyin != null && pinyin.length() > 0) {
            char c = Character.toUpperCase(pinyin.charAt(0));
            if (c >= 'A' && c <= 'Z') {
                return String.valueOf(c);
            }
        }
        return "#";
    }

    @Override
    public int compare(ExpressFirmBean o1, ExpressFirmBean o2) {
        String s1 = getSection(o1);
        String s2 = getSection(o2);
        if (!s1.equals(s2)) {
            // "#" goes last
            if ("#".equals(s1)) return 1;
            if ("#".equals(s2)) return -1;
            return s1.compareTo(s2);
        }
        return o1.getName().compareTo(o2.getName());
    }
}
