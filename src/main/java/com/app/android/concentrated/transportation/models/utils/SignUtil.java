/*
 * Builds the common signed parameters for API requests. A timestamp, a random string and a secret
 * key are sorted by name, joined as name=value pairs and hashed with MD5 into an uppercase hex
 * sign. The key takes part in the hash but is removed before the map is returned. app_market is
 * added only after signing, so it is sent but not covered by the sign.
 */
package com.app.android.concentrated.transportation.models.utils;

import android.text.TextUtils;

import com.app.android.concentrated.transportation.R;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * 接口签名
 */

public class SignUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static Map<String,Object> getRequestParams(){
        Map<String,Object> queryParaMap=new HashMap<>();
        queryParaMap.put("timestamp", (System.currentTimeMillis() / 1000) + "");
        // nextInt(900000) gives 0 to 899999, so randstr is always six digits, from 100000 to
        // 999999.
        queryParaMap.put("randstr",(100000 + RANDOM.nextInt(900000))+"");
        queryParaMap.put("key", x.app().getResources().getString(R.string.app_key));
        // Signing happens before app_market is put in and before key is removed; reordering these
        // lines changes which fields the sign covers.
        queryParaMap.put("sign", formatQueryParaMap(queryParaMap,false));
        queryParaMap.put("app_market", "1");
        queryParaMap.remove("key");
        return queryParaMap;
    }

    /**
     * 按字段名排序拼接参数，并返回其MD5值
     */

    private static String formatQueryParaMap(Map<String, Object> paraMap, boolean urlencode) {
        String buff = "";
        try {
            List<Map.Entry<String, Object>> infoIds = new ArrayList<Map.Entry<String, Object>>(paraMap.entrySet());
            // 对所有传入的参数按照字段名从小到大排序
            Collections.sort(infoIds, (o1, o2) -> (o1.getKey()).toString().compareTo(o2.getKey().toString()));

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < infoIds.size(); i++) {
                Map.Entry<String, Object> item = infoIds.get(i);
                // Entries with a null or empty name are left out of the signed string.
                if (item.getKey() != null && !"".equals(item.getKey())) {
                    String key = item.getKey();
                    String val = (String) item.getValue();
                    if (urlencode) {
                        // URLEncoder writes spaces as +, which is swapped for %20;
                        // getRequestParams passes false, so values are hashed unencoded.
                        val = URLEncoder.encode(val, "UTF-8").replace("+", "%20");
                    }
                    sb.append(key).append("=").append(val).append("&");
                }
            }
            buff = sb.toString();
            if (!TextUtils.isEmpty(buff)) {
                // Drops the trailing &, giving for example
                // "key=a&randstr=123456&timestamp=1700000000".
                buff = buff.substring(0, buff.length() - 1);
            }
        } catch (Exception e) {
            // Any failure, including a non-String value hitting the cast, surfaces as an unchecked
            // exception carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
        return MD5(buff.getBytes());
    }

    public static String MD5(byte[] source) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(source);
            byte[] bytes = messageDigest.digest();
            StringBuilder hex = new StringBuilder(32);
            for (byte item : bytes) {
                // Masking with 255 maps a signed byte to 0 to 255, and values under 16 get a
                // leading 0, so each byte gives two hex digits; for example, 10 becomes 0A, and 16
                // bytes give 32 characters.
                int val = item & 255;
                if (val < 16) {
                    hex.append('0');
                }
                hex.append(Integer.toString(val, 16).toLowerCase());
            }
            return hex.toString().toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Without an MD5 provider the unhashed input is returned as text.
            return new String(source);
        }
    }
}
