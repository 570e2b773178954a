/*
 * Static helpers for an Android app: number and money formatting, date parsing and formatting,
 * string cleanup, building request URLs and JSON, status-bar styling, and labels for status codes.
 * Several methods read a global Application context through xUtils' x.app() instead of taking a
 * Context. The number helpers chain together: formatMoney, formatProfitLoss and
 * formatProfitLossRatio screen input with isValidStr and isNumeric before parsing, and
 * formatLargeNum scales a value and passes it to formatNumber and then formatDigits. The date
 * helpers share the static SimpleDateFormat fields, and isFastDoubleClick keeps its timing in one
 * static field shared by all callers.
 */
package com.app.android.concentrated.transportation.models.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.views.services.TokenGetterService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONObject;
import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class AppUtils {

    /**
     * Time in milliseconds of the last click that isFastDoubleClick let through; it starts at 0,
     * so the very first call is never treated as a double click.
     */
    private static long lastClickTime;

    /**
     * Used by formatNumber(double) and by any outside caller, with the default locale's symbols:
     * 2.71828 formats as 2.718.
     */
    public static DecimalFormat O_OOO = new DecimalFormat("#0.000");// 3位小数点的double数值
    private static DecimalFormat decimal2Format = new DecimalFormat("#0.00");// 2位小数点的double数值
    /**
     * These date formats are static and shared by every date helper below; Locale.CHINA keeps
     * their output independent of the device locale.
     */
    public static SimpleDateFormat yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static SimpleDateFormat yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static SimpleDateFormat yyyy_MM_dd_HH_mm_ss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Used by the profit/loss formatters: grouping separators and exactly three decimals, so under
     * an English-style default locale 1234.5 becomes 1,234.500.
     */
    private static final DecimalFormat moneyFormat = new DecimalFormat("#,##0.000");// 3位小数点的字符串数值

    /**
     * All three overloads write at info level under one tag with a "Log= " prefix, so they can be
     * filtered together in logcat.
     */
    public static void Log(String msg) {
        Log.i("Rowan", "Log= " + msg);
    }

    public static void Log(boolean b) {
        Log.i("Rowan", "Log= " + b);
    }

    public static void Log(float f) {
        Log.i("Rowan", "Log= " + f);
    }

    // 字符串衔接拼接
    public static String mosaicString(String start, String end) {
        // Java string concatenation turns a null on either side into the text null.
        return start + end;
    }

    // 获取当前的日期时间，yyyy-MM-dd HH:mm
    public static String getToday() {
        return yyyy_MM_dd_HH_mm.format(new Date());
    }

    // 获取当前时间两年后
    public static String getTwoYearsLaterToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, 2);
        return yyyy_MM_dd_HH_mm.format(calendar.getTime());
    }

    // 减法操作
    public static double subNumber(String number1, String number2) {
        // BigDecimal reads the decimal text exactly, so "0.3" minus "0.1" gives 0.2 rather than
        // the 0.19999999999999998 of double subtraction; only the final result is converted to
        // double. Non-numeric text throws NumberFormatException.
        BigDecimal b1 = new BigDecimal(number1);
        BigDecimal b2 = new BigDecimal(number2);
        return b1.subtract(b2).doubleValue();
    }

    // sp转px
    public static int sp2px(float spValue) {
        // Multiplies by scaledDensity, which includes the user's font-size setting, and adds 0.5
        // so that the int cast rounds to nearest: 15sp at scaledDensity 1.5 gives 22.5 + 0.5 = 23.
        final float fontScale = x.app().getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    // sha-1加密算法
    public static String Encrypt(String strSrc) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            // Hashes the input's bytes in the platform default charset with SHA-1 and returns 40
            // lowercase hex characters, or an empty string if SHA-1 is unavailable; a null input
            // throws NullPointerException.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(strSrc.getBytes());
            // to HexString
            for (byte bt : md.digest()) {
                // Masking with 0xFF stops negative bytes from sign-extending, and the zero padding
                // keeps each byte at two digits: byte 0x0A gives "a", which is written as "0a".
                String tmp = (Integer.toHexString(bt & 0xFF));
                if (tmp.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(tmp);
            }
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
        return stringBuilder.toString();
    }

    // 获取正常请求完整URL链接, http的get请求
    public static String gainReqURL(Map<String, Object> data) {
        // Builds a GET URL on AssetString.REQ_URL in the map's iteration order; only values are
        // URL-encoded as UTF-8 (spaces become +), keys are appended as given, and null values
        // become the text null. {page=1, q=a b} gives REQ_URL?page=1&q=a+b, while an empty map
        // gives REQ_URL followed by a bare question mark. Any exception is printed and null is
        // returned.
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                query.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8")).append("&");
            }
            if (query.length() > 0) {
                // Drops the trailing & left by the loop; this is skipped when the map was empty.
                query.delete(query.length() - 1, query.length());
            }
            return AssetString.REQ_URL + "?" + query.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lets the window draw behind a transparent status bar, then lays a white view of status-bar
     * height over that area, using the same steps as setCustomColor with a fixed color. Call it
     * after the content view is set, because it reads the first child of the content view; each
     * call adds one more bar view to the decor.
     */
    public static void setColor(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Translucent flags must be off for setStatusBarColor to apply, and the layout flags let
        // content extend under the status and navigation bars.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Required for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View statusBarView = createStatusView(activity, ContextCompat.getColor(x.app(), R.color.colorWhite));
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(statusBarView);
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
        // fitsSystemWindows pads the root below the status bar, so the content does not sit under
        // the added bar view.
        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    /**
     * Same sequence as setColor, but the bar color comes from the given color resource id,
     * resolved through ContextCompat.
     */
    public static void setCustomColor(Activity activity, int color_id) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View statusBarView = createStatusView(activity, ContextCompat.getColor(x.app(), color_id));
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(statusBarView);
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) contentView.getChildAt(0);
        rootView.setFitsSystemWindows(true);
        rootView.setClipToPadding(true);
    }

    // 生成一个和状态栏大小相同的矩形条
    private static View createStatusView(Activity activity, int color) {
        // 获得状态栏高度
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // The height comes from the framework dimen status_bar_height, looked up by name;
        // getStatusHeight uses the same lookup.
        int statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        // 绘制一个和状态栏一样高的矩形
        View statusBarView = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
        statusBarView.setLayoutParams(layoutParams);
        statusBarView.setBackgroundColor(color);
        return statusBarView;
    }

    // 检测网络连接情况,是否有网络可用
    public static boolean checkNetworkAvailable() {
        ConnectivityManager manger = (ConnectivityManager) x.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manger != null) {
            NetworkInfo info = manger.getActiveNetworkInfo();
            // True only when an active network exists, reports itself connected and is in the
            // CONNECTED state; a missing ConnectivityManager also gives false.
            return info != null && (info.isConnected()) && (info.getState() == NetworkInfo.State.CONNECTED);
        }
        return false;
    }

    // 返回Json格式化数据
    public static String getJsonInfo(Map<String, Object> data) {
        JSONObject jsonObject = null;
        try {
            // Copies each map entry into a JSONObject and returns its compact text; if put throws,
            // for example on a NaN or infinite double, the error is printed and null is returned.
            jsonObject = new JSONObject();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 文案
    public static String getDesc(String type, double price) {
        // A price of exactly 0 gives the no-threshold coupon text; otherwise the threshold is
        // shown with two decimals, so type "A" with price 100 gives "A，满100.00可使用".
        if (price == 0) {
            return type + "，無門檻優惠券";
        }
        return type + "，满" + formatMoney(price) + "可使用";
    }

    // 获取明天的日期时间，yyyy-MM-dd HH:mm
    public static String getTomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        return yyyy_MM_dd_HH_mm.format(calendar.getTime());
    }

    // 检查字符串是否有效
    public static boolean isValidStr(String str) {
        // Rejects null, empty text, the literal text null and a double dash; "- -" with a space,
        // the placeholder that formatMoney returns, is still accepted.
        return !TextUtils.isEmpty(str) && !TextUtils.equals("null", str) && !TextUtils.equals("--", str);
    }

    // 获取当前时间，yyyy-MM-dd HH:mm:ss
    public static String currentTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return yyyy_MM_dd_HH_mm_ss.format(calendar.getTime());
    }

    // 移除字符串所有空格，回车，换行符
    public static String removeAllSpace(String str) {
        String resultStr = "";
        // \\s already covers space, tab, CR and LF; empty input skips the regex, and null input
        // throws NullPointerException at isEmpty.
        if (!str.isEmpty()) {
            Pattern pattern = Pattern.compile("\\r|\\n|\\t|\\s");
            Matcher matcher = pattern.matcher(str);
            resultStr = matcher.replaceAll("");
        }
        // Question marks are also stripped, after the whitespace.
        resultStr = resultStr.replace("?", "");
        return resultStr;
    }

    public static String removeAllSymbol(String str) {
        // The character class removes the listed ASCII punctuation, full-width punctuation and
        // spaces, then the result is trimmed; letters, digits, hyphens and underscores are kept,
        // so "a-b_c! (1)" gives "a-b_c1".
        String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]" +
                ".<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    // 校验输入数字判断
    public static boolean isNumeric(String input) {
        if (TextUtils.isEmpty(input)) {         // 非空字串校验
            return false;
        }
        if (TextUtils.equals("null", input)) {  // 非空校验
            return false;
        }
        // Whole-string match of an optional minus, at least one digit, an optional dot and more
        // digits: it accepts "-3.5", "12." and "007", and rejects ".5", "+1", "1e3" and any
        // surrounding whitespace.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]*");
        Matcher isNum = pattern.matcher(input);
        return isNum.matches();
    }

    // 返回一个【0-9999】的随机数
    public static int genNonceStr() {
        Random random = new Random();
        // nextInt(10000) gives 0 through 9999 inclusive, returned as an int, so no leading zeros
        // are kept.
        return random.nextInt(10000);
    }

    // 获取状态栏高度
    public static int getStatusHeight() {
        int resourceId = x.app().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return x.app().getResources().getDimensionPixelSize(resourceId);
    }

    // 返回含状态栏高度的整体工具条高度
    public static int getFitToolBarHeight() {
        // Status bar height plus 50dp, converted to pixels with xUtils' DensityUtil.
        return getStatusHeight() + DensityUtil.dip2px(50f);
    }

    // 是否快速双击
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A click less than 250 ms after the last accepted click counts as a double click; a zero
        // or negative gap, as from a clock that went backwards, is treated as a normal click.
        if (0 < timeD && timeD < 250) {
            return true;
        }
        // Only accepted clicks move the reference, so during rapid tapping each gap is measured
        // from the last accepted tap: after a tap accepted at 1000 ms, a tap at 1200 ms is
        // rejected and one at 1300 ms is accepted.
        lastClickTime = time;
        return false;
    }

    // 获取应用的版本名称
    public static String getVerName(Context context) {
        String verName = "";
        try {
            // Reads versionName for the app's own package; if the package is not found, the error
            // is printed and an empty string is returned.
            verName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    // 数值转换两位小数点输出
    public static String formatMoney(String value) {
        String price;
        if (!isValidStr(value)) {
            return "- -";
        }
        if (!isNumeric(value)) {
            return "- -";
        }
        double money = Double.parseDouble(value);
        // The zero check makes both 0 and -0 print as 0.00, since DecimalFormat would render
        // negative zero with a minus sign; other values use two decimals, so "3.14159" gives
        // "3.14".
        if (money == 0) {
            price = "0.00";
        } else {
            price = decimal2Format.format(money);
        }
        return price;
    }

    // 数值转换两位小数点输出
    public static String formatMoney(double value) {
        String price;
        // Same zero handling as the String overload, without the validity checks.
        if (value == 0) {
            price = "0.00";
        } else {
            price = decimal2Format.format(value);
        }
        return price;
    }

    // 加工超大数字，不足万的数值返回 "- -"
    public static String formatLargeNum(String val) {
        try {
            double num = Double.parseDouble(val);
            // Above one hundred million the value is divided down and suffixed 亿, and above ten
            // thousand it is suffixed 万; each scaled value goes through formatNumber, so
            // "250000000" gives "2.50亿" and "15000" gives "1.50万" under an English-style locale.
            // Values up to and including 10000, unparsable text and null fall through to "- -".
            if (num > 100000000) {
                return formatNumber(String.valueOf(num / 100000000)) + "亿";
            }
            if (num > 10000) {
                return formatNumber(String.valueOf(num / 10000)) + "万";
            }
        } catch (Exception ignored) {
        }
        return "- -";
    }

    // 数值转换保留三位小数点double值
    public static double formatNumber(double val) {
        // Rounds by formatting to three decimals and parsing back, so 2.71828 becomes 2.718.
        return Double.parseDouble(O_OOO.format(val));
    }

    // 数字前后字符过滤
    public static String formatNumber(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        if (!isNumeric(value)) {
            return value;
        }
        // Only numeric text reaches formatDigits; empty or non-numeric input, including null, is
        // returned unchanged.
        return formatDigits(value);
    }

    // 千位符
    private static String formatDigits(String value) {
        if (AppUtils.isNumeric(value)) {
            // Default-locale NumberFormat: grouping on, at least two decimals and by default at
            // most three, so "1234.5678" becomes "1,234.568" in an English locale.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMinimumFractionDigits(2);
            value = nf.format(Double.parseDouble(value));
        }
        return value;
    }

    // 计算振幅
    public static String calculateAmplitude(String high, String low, String yesterday) {
        if (!isNumeric(high)) {
            return "0";
        }
        if (!isNumeric(low)) {
            return "0";
        }
        if (!isNumeric(yesterday)) {
            return "0";
        }
        double high_price = Double.parseDouble(high);
        double low_price = Double.parseDouble(low);
        double yesterday_price = Double.parseDouble(yesterday);
        // Amplitude is the day's range as a percentage of the previous close: high 11, low 9 and
        // previous 10 give 20.00%. Any non-numeric argument has already returned "0".
        double amplitudeRate = ((high_price - low_price) / yesterday_price) * 100;
        return decimal2Format.format(amplitudeRate) + "%";
    }

    // 数值转换千位符和两位小数点输出
    public static String formatDigits(double value) {
        // Same rules as the String formatDigits, applied directly to a double.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        return nf.format(value);
    }

    // 去除股票代码后缀
    public static String filterSymbol(String symbol) {
        // Checks market tags in the order HK, US, SZ, SH and removes only the first one found,
        // wherever it appears; US codes also lose a caret, so "AAPL US" gives "AAPL" and "^DJI US"
        // gives "DJI". Text with no tag comes back unchanged.
        if (symbol.contains("HK")) {
            symbol = symbol.replace("HK", "").trim();
        } else if (symbol.contains("US")) {
            symbol = symbol.replace("US", "").trim();
            if (symbol.contains("^")) {
                symbol = symbol.replace("^", "").trim();
            }
        } else if (symbol.contains("SZ")) {
            symbol = symbol.replace("SZ", "").trim();
        } else if (symbol.contains("SH")) {
            symbol = symbol.replace("SH", "").trim();
        }
        return symbol;
    }

    // 过滤股票代码所属市场
    public static String filterMarket(String symbol) {
        // Uses the same tag order as filterSymbol, so a symbol containing both HK and US reports
        // HK; without any tag, the input itself is returned.
        if (symbol.contains("HK")) {
            symbol = "HK";
        } else if (symbol.contains("US")) {
            symbol = "US";
        } else if (symbol.contains("SZ")) {
            symbol = "SZ";
        } else if (symbol.contains("SH")) {
            symbol = "SH";
        }
        return symbol;
    }

    // 判断当前时间是否处于指定时间段之间
    public static boolean isPeriodTime(String start, String end, boolean range) {
        try {
            if (TextUtils.isEmpty(start)) {
                return false;
            }
            if (TextUtils.isEmpty(end)) {
                return false;
            }
            // 当前时间
            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            // 目标时间
            Calendar startCal = Calendar.getInstance();
            // With range set, both bounds carry hour and minute; otherwise they are date-only and
            // parse as midnight, so a date-only end excludes the whole end day.
            startCal.setTime(Objects.requireNonNull(range ? yyyy_MM_dd_HH_mm.parse(start) : yyyy_MM_dd.parse(start)));
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(Objects.requireNonNull(range ? yyyy_MM_dd_HH_mm.parse(end) : yyyy_MM_dd.parse(end)));
            // Both comparisons are strict, so a time exactly on a bound counts as outside.
            return current.after(startCal) && current.before(endCal);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    // 数值转换三位小数点的千位符输出
    public static String formatProfitLoss(String value) {
        String result = "- -";
        if (!isValidStr(value)) {
            // Invalid or non-numeric input is returned as given rather than as the "- -"
            // placeholder; zero prints as "0.000" and positives get a leading plus, so "1234.5"
            // gives "+1,234.500" under an English-style locale.
            return value;
        }
        if (!isNumeric(value)) {
            return value;
        }
        double money = Double.parseDouble(value);
        if (money == 0) {
            result = "0.000";
        } else if (money > 0) {
            result = "+" + moneyFormat.format(money);
        } else {
            result = moneyFormat.format(money);
        }
        return result;
    }

    // 处理盈亏比率
    public static String formatProfitLossRatio(String value) {
        String result = "- -";
        if (!isValidStr(value)) {
            return value;
        }
        // Values containing three dashes are passed through before any cleanup.
        if (value.contains("---")) {
            return value;
        }
        // Strips plus signs and both ASCII and full-width percent signs so the number can be
        // checked: "+12.3456%" becomes 12.3456 and is rendered "+12.346%".
        value = eliminateSymbol(value);
        if (!isNumeric(value)) {
            return value;
        }
        double money = Double.parseDouble(value);
        if (money == 0) {
            result = "0.000%";
        } else if (money > 0) {
            result = "+" + moneyFormat.format(money) + "%";
        } else {
            result = moneyFormat.format(money) + "%";
        }
        return result;
    }

    // 过滤符号
    private static String eliminateSymbol(String value) {
        if (value.contains("+")) {
            value = value.replace("+", "");
        }
        if (value.contains("%")) {
            value = value.replace("%", "");
        }
        if (value.contains("％")) {
            value = value.replace("％", "");
        }
        return value;
    }

    // 处理空值情况
    public static String dealEmptyStr(String value) {
        // Unlike isValidStr, a double dash is kept; only null, empty text and the literal text
        // null become "- -".
        if (TextUtils.isEmpty(value)) {
            return "- -";
        }
        if (TextUtils.equals("null", value)) {
            return "- -";
        }
        return value;
    }

    //格式化JSON文件
    public static String toJson(Object object){
        GsonBuilder builder = new GsonBuilder();
        // Pretty printing produces multi-line, indented JSON.
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        return gson.toJson(object);
    }

    // 启动前台服务
    public static void startTokenService() {
        Intent intent = new Intent(x.app(), TokenGetterService.class);
        // From Android O onward, a background app must use startForegroundService, and the service
        // then has to call startForeground within the system's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            x.app().startForegroundService(intent);
        } else {
            x.app().startService(intent);
        }
    }

    // 获取所选取的时间与当前时间的时间差
    public static int daysBetween(String endDate) {
        long day;
        try {
            Calendar calBegin = Calendar.getInstance();
            // Formatting today and parsing it back drops the time of day, so both calendars sit at
            // midnight and the difference is in whole days.
            calBegin.setTime(Objects.requireNonNull(yyyy_MM_dd.parse(yyyy_MM_dd.format(new Date()))));
            long time1 = calBegin.getTimeInMillis();
            Calendar calEnd = Calendar.getInstance();
            calEnd.setTime(Objects.requireNonNull(yyyy_MM_dd.parse(endDate)));
            long time2 = calEnd.getTimeInMillis();
            // Integer division by one day's milliseconds truncates toward zero, and the +1 counts
            // both ends: an end date of today gives 1, tomorrow gives 2 and yesterday gives 0.
            // Unparsable text returns 1.
            day = Integer.parseInt(String.valueOf((time2 - time1) / (1000 * 3600 * 24)));
            return (int) day + 1;
        } catch (ParseException e) {
            e.printStackTrace();
            return 1;
        }
    }

    // 内容信息拷贝到粘贴板
    public static void clipboard(String content) {
        ClipboardManager cmb = (ClipboardManager) x.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the primary clip with plain text under a fixed label.
        ClipData clipData = ClipData.newPlainText("Label", content);
        cmb.setPrimaryClip(clipData);
    }

    // 获取剩余天数
    public static SpannableString getRemainTime(String endTime) {
        try {
            // 截止时间
            Calendar endCal = Calendar.getInstance();
            endCal.setTime(Objects.requireNonNull(yyyy_MM_dd_HH_mm.parse(endTime)));
            long endTimeDuration = endCal.getTimeInMillis();
            // 当前时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            long currentTimeDuration = calendar.getTimeInMillis();
            // Whole hours remaining, truncated; the day count is hours divided by 24, plus one
            // when more than 12 hours are left over, so 60 hours show 2 days and 61 hours show 3.
            long temp = (endTimeDuration - currentTimeDuration) / (1000 * 3600);
            // 余下的小时数超过12小时时多算一天
            String value;
            if (temp % 24 > 12) {
                value = " " + (temp / 24 + 1) + " ";
            } else {
                value = " " + temp / 24 + " ";
            }
            // Shows the end date without its time, a run of spaces, then the remaining-days label
            // with the number padded by spaces.
            String display = AppUtils.yyyy_MM_dd.format(endCal.getTime()) + "          剩余" + value + "天";
            SpannableString spannableString = new SpannableString(display);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(x.app(), R.color.colorTheme));
            // The span colors the padded number with the theme color; indexOf finds it because the
            // date part contains no spaces.
            spannableString.setSpan(foregroundColorSpan, display.indexOf(value)
                    , display.indexOf(value) + value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        } catch (ParseException e) {
            e.printStackTrace();
            // If endTime does not match yyyy-MM-dd HH:mm, it is shown as plain, uncolored text.
            return new SpannableString(endTime);
        }
    }

    // 将时间转换为日期："yyyy-MM-dd HH:mm:ss" to "yyyy-MM-dd"
    public static String dateTimeToDate(String time) {
        Date date;
        try {
            // Parses yyyy-MM-dd HH:mm:ss and keeps only the date; text that fails to parse is
            // returned unchanged.
            date = yyyy_MM_dd_HH_mm_ss.parse(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            return simpleDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    // 将时间转换为具体时间："yyyy-MM-dd HH:mm:ss" to "HH:mm"
    public static String dateTimeToTime(String time) {
        Date date;
        try {
            // Same parse as dateTimeToDate but keeps only hour and minute; text that fails to
            // parse is returned unchanged.
            date = yyyy_MM_dd_HH_mm_ss.parse(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            return simpleDateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
    }

    // 获取字符串首个字符
    public static String getFirstStr(String text) {
        // Text of length 0 or 1 is returned as is; longer text gives its first char.
        return text.length() > 1 ? text.substring(0, 1) : text;
    }

    // 获取字符串的首个拼音字母
    public static String getPinYinFirstLetter(String text) {
        StringBuilder pinyin = new StringBuilder();
        char c = text.charAt(0);
        // Only the first char is looked at, so empty text throws StringIndexOutOfBoundsException;
        // pinyin4j returns null for a char it has no reading for, and then the char itself is
        // returned, while a char with several readings uses the first listed one.
        String[] pinyinStringArray = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyinStringArray != null) {
            pinyin.append(pinyinStringArray[0].charAt(0));
        } else {
            pinyin.append(c);
        }
        return pinyin.toString();
    }

    public static void checkClient(String client) {
    }

    // 获取货物状态名称
    public static String getCargoStatus(int cargoStatus) {
        String status = "";
        // Codes outside 1 to 4 give an empty string.
        switch (cargoStatus) {
            case 1:
                status = "未入倉";
                break;
            case 2:
                status = "倉庫中";
                break;
            case 3:
                status = "已使用";
                break;
            case 4:
                status = "已取消";
                break;
        }
        return status;
    }

    // 获取优惠券状态
    public static String getCouponStatus(int couponStatus) {
        String status = "";
        switch (couponStatus) {
            case 1:
                status = "未使用";
                break;
            case 2:
                status = "已使用";
                break;
            // Every code other than 1 and 2, including 0 and negatives, maps to expired.
            default:
                status = "已過期";
                break;
        }
        return status;
    }

    // 获取订单状态名称
    public static String getOrderStatus(int orderStatus) {
        String status = "";
        // Codes outside 1 to 5 give an empty string.
        switch (orderStatus) {
            case 1:
                status = "待接單";
                break;
            case 2:
                status = "待收貨";
                break;
            case 3:
                status = "待確認";
                break;
            case 4:
                status = "已完成";
                break;
            case 5:
                status = "已取消";
                break;
        }
        return status;
    }
}
