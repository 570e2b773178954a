/*
 * End-to-end tests of the order list, order detail, coupon, receipt and timeline screens, run
 * against the backend. order() seeds an address and a parcel that staff marks as arrived. It then
 * creates an order for that parcel plus two of product 1, which detail shows as goods 25.00,
 * freight 20.00 and a total of 45.00. Staff calls move an order through accept and ship before its
 * detail screen is opened. detail waits until the trade-info view's tag changes, and texts
 * flattens the visible text of a view tree so whole sections can be matched at once.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.app.android.concentrated.transportation.views.activities.ActivityOrders;
import com.app.android.concentrated.transportation.views.activities.ActivityWatcher;
import com.app.android.concentrated.transportation.views.activities.party.ActivityOrderDetail;
import com.app.android.concentrated.transportation.views.activities.party.ActivityOrderRec;
import com.app.android.concentrated.transportation.views.activities.party.ActivityReceipt;
import com.app.android.concentrated.transportation.views.activities.party.ActivityUseCoupon;
import com.app.android.concentrated.transportation.views.fragments.query.QueryOne;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class OrderTest extends AppTest {

    /** An order as the pack screen makes it: one parcel from the warehouse and two boxes, paid by transfer. */
    private static String order() throws Exception {
        // uniqueName gives each parcel its own number, so several orders can be created in one
        // test.
        String t = token(), number = uniqueName("SF");
        call("address/insert", "token", t, "name", "陳大文", "telephone", "91234567", "address", "九龍彌敦道1號", "is_default", "1");
        String address = new JSONArray(call("address/getLists", "token", t)).getJSONObject(0).getString("id");
        call("package/insert", "token", t, "number", number, "express_id", "1", "goods_name", "冬衣");
        // The parcel is listed under status 2 only after staff has marked it arrived, and its id
        // is then taken from that list.
        staff("package/arrive?number=" + number);
        String parcel = new JSONArray(call("package/getLists", "token", t, "page", "1", "status", "2", "limit", "100")).getJSONObject(0).getString("id");
        // Returns the code of the new order; the two units of product 1 are where the goods amount
        // of 25.00 comes from.
        return new JSONObject(call("order/insert", "token", t, "packages", "[\"" + parcel + "\"]",
                "products", "[{\"id\":\"1\",\"quantity\":\"2\"}]", "customer_address_id", address,
                "estimate_receive_date", "2030-01-02", "deliveries", "[{\"id\":\"1\",\"name\":\"送貨上門\"}]",
                "environments", "", "remarks", "", "payment", "2", "is_install_serve", "0")).getString("code");
    }

    private static ActivityController<ActivityOrderDetail> detail(Intent intent) {
        ActivityController<ActivityOrderDetail> c = Robolectric.buildActivity(ActivityOrderDetail.class, intent).setup();
        // The wait ends once the tag is anything other than the string "null", which the test
        // takes as the sign that the detail has loaded.
        waitFor(() -> !"null".equals(c.get().findViewById(R.id.orderDtlTradeInfo).getTag()));
        // Returning the controller lets tests pause and resume the screen so that it reloads after
        // changes.
        return c;
    }

    private static ActivityController<ActivityOrderDetail> detail(String code) {
        return detail(new Intent().putExtra("ORDER_CODE", code));
    }

    private static String texts(View v) {
        // A TextView yields its text followed by "|", whether it is visible or not, so sections
        // read as "運費|20.00|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        // Only visible ViewGroups are descended into, so text inside hidden sections is left out;
        // any other kind of view adds nothing.
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static boolean shown(Activity a, int id) {
        // isShown is true only when the view and every one of its ancestors are visible.
        return a.findViewById(id).isShown();
    }

    private static ListView orderList(Activity orders) {
        ListView list = orders.findViewById(R.id.queryOrderList);
        // Waits until at least one row has been laid out, since callers read child views right
        // away.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void myOrdersListRefreshLoadMoreOpenAndCopy() throws Exception {
        loggedIn();
        // Eleven orders exist before the screen opens, but only ten are listed, so one page holds
        // ten.
        String oldest = order();
        for (int i = 0; i < 10; i++) order();
        ActivityOrders orders = start(ActivityOrders.class, new Intent());
        ListView list = orderList(orders);
        assertEquals(10, list.getCount());
        // An order created after the list loaded appears only after pull-to-refresh, and it goes
        // at the top because newest orders come first.
        String newest = order();
        MyCommonRefreshLayout refresh = orders.findViewById(R.id.queryOrderRefresh);
        pull(refresh);
        waitFor(() -> texts(list.getChildAt(0)).contains(newest));
        list.setSelection(9);
        waitFor(() -> !list.canScrollVertically(1));
        // A failed load-more adds nothing; the next successful one brings the total to 12, and the
        // oldest order ends up in the last row.
        offline(() -> dragUp(refresh));
        waitFor(() -> !refresh.isRefreshing());
        dragUp(refresh);
        waitFor(() -> list.getCount() == 12);
        list.setSelection(11);
        waitFor(() -> texts(list.getChildAt(list.getChildCount() - 1)).contains(oldest));

        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        // The copy button in the top row puts that order's code, the newest, on the clipboard.
        list.getChildAt(0).findViewById(R.id.queryOrderCopy).performClick();
        assertEquals(newest, copied());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the row opens the detail screen with the order code as ORDER_CODE.
        assertEquals(newest, next(orders, ActivityOrderDetail.class).getIntent().getStringExtra("ORDER_CODE"));
    }

    @Test
    public void recreatedOrdersScreenKeepsOneList() throws Exception {
        loggedIn();
        ActivityOrders orders = Robolectric.buildActivity(ActivityOrders.class, new Intent()).setup().recreate().get();
        // Recreating the activity must leave exactly one QueryOne, so the restored fragment is not
        // joined by a second one.
        assertEquals(1, orders.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof QueryOne).count());
    }

    @Test
    public void orderDetailShowsOrderButtonsAndTimeline() throws Exception {
        loggedIn();
        String code = order();
        // Once staff has accepted the order, the timeline has two entries, newest first.
        staff("order/accept?code=" + code);
        ActivityOrderDetail d = detail(code).get();
        assertEquals("待確認", text(d, R.id.orderDtlStatus));
        assertTrue(text(d, R.id.orderDtlInsertDate).startsWith("創建時間："));
        assertTrue(text(d, R.id.orderDtlInfoDesc).contains("倉庫已接單"));
        assertEquals("陳大文 91234567 九龍彌敦道1號", text(d, R.id.orderDtlAddressName) + " " + text(d, R.id.orderDtlAddressPhone) + " " + text(d, R.id.orderDtlAddressDtl));
        String goods = texts(d.findViewById(R.id.orderDtlGoodsPack));
        assertTrue(goods, goods.contains("順豐速運") && goods.contains("冬衣") && goods.contains("加厚紙箱（大號）") && goods.contains("小計：25.00"));
        assertTrue(texts(d.findViewById(R.id.orderDtlInfo)).contains(code + "|配送方式|送貨上門|"));
        // The total is freight 20.00 plus goods 25.00, which gives 45.00.
        assertTrue(texts(d.findViewById(R.id.orderDtlTradeInfo)).contains("運費|20.00|商品|25.00|合計|45.00|"));
        // Before shipping, voucher upload, coupon use and cancel are offered, and confirm-receipt
        // is not.
        assertTrue(shown(d, R.id.orderDtlVoucher) && shown(d, R.id.orderDtlUseCoupon) && shown(d, R.id.orderDtlCancel));
        assertFalse(shown(d, R.id.orderDtlConfirm));

        d.findViewById(R.id.orderDtlRec).performClick();
        ActivityOrderRec rec = next(d, ActivityOrderRec.class);
        ListView timeline = rec.findViewById(R.id.expressDetail);
        waitFor(() -> timeline.getChildCount() == 2);
        assertTrue(texts(timeline.getChildAt(0)).contains("倉庫已接單") && texts(timeline.getChildAt(1)).contains("訂單已提交"));
    }

    @Test
    public void cancelOrderRefreshesList() throws Exception {
        loggedIn();
        order();
        ActivityOrders orders = start(ActivityOrders.class, new Intent());
        ListView list = orderList(orders);
        // Before acceptance, the order shows the pending-acceptance status in the list.
        assertTrue(texts(list.getChildAt(0)).contains("待接單"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityOrderDetail d = detail(shadowOf(orders).getNextStartedActivity()).get();
        d.findViewById(R.id.orderDtlCancel).performClick();
        confirmPrompt();
        waitFor(() -> app().getString(R.string.order_detail_cancel_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "已取消".equals(text(d, R.id.orderDtlStatus)));
        assertFalse(shown(d, R.id.orderDtlDeal));
        // The list row, in the activity still alive underneath, must change to the cancelled
        // status with no user action on that screen.
        waitFor(() -> texts(list.getChildAt(0)).contains("已取消"));
    }

    @Test
    public void confirmReceiptOnceShipped() throws Exception {
        loggedIn();
        String code = order();
        staff("order/accept?code=" + code);
        // After accept and ship, only confirm-receipt is offered; cancel, coupon and voucher are
        // hidden.
        staff("order/ship?code=" + code);
        ActivityOrderDetail d = detail(code).get();
        assertEquals("待收貨", text(d, R.id.orderDtlStatus));
        assertTrue(shown(d, R.id.orderDtlConfirm));
        assertFalse(shown(d, R.id.orderDtlCancel) || shown(d, R.id.orderDtlUseCoupon) || shown(d, R.id.orderDtlVoucher));
        d.findViewById(R.id.orderDtlConfirm).performClick();
        confirmPrompt();
        waitFor(() -> "已完成".equals(text(d, R.id.orderDtlStatus)));
        assertEquals(app().getString(R.string.order_detail_confirm_receive_success), ShadowToast.getTextOfLatestToast());
        // Once the order is complete, the section holding the action buttons is hidden.
        assertFalse(shown(d, R.id.orderDtlDeal));
    }

    @Test
    public void useCouponLowersTotal() throws Exception {
        loggedIn();
        ActivityController<ActivityOrderDetail> c = detail(order());
        c.get().findViewById(R.id.orderDtlUseCoupon).performClick();
        ActivityUseCoupon coupons = next(c.get(), ActivityUseCoupon.class);
        ListView list = coupons.findViewById(R.id.refreshList);
        // Three coupons are offered for this order; the first one takes 5.00 off.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list.getChildAt(0)).contains("5元優惠券|運費立減券，無門檻優惠券"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        confirmPrompt();
        waitFor(coupons::isFinishing);
        assertEquals(app().getString(R.string.order_detail_use_coupon_success), ShadowToast.getTextOfLatestToast());
        // Pausing and resuming reloads the detail, giving 45.00 − 5.00 = 40.00 and hiding the
        // coupon button, so a coupon can be applied only once.
        c.pause().resume();
        waitFor(() -> texts(c.get().findViewById(R.id.orderDtlTradeInfo)).contains("優惠券|-5.00|合計|40.00|"));
        assertFalse(shown(c.get(), R.id.orderDtlUseCoupon));
    }

    @Test
    public void uploadTransferReceiptThenViewIt() throws Exception {
        loggedIn();
        ActivityController<ActivityOrderDetail> c = detail(order());
        c.get().findViewById(R.id.orderDtlVoucher).performClick();
        ActivityReceipt receipt = next(c.get(), ActivityReceipt.class);
        grantStorage();
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File gone = new File(receipt.getCacheDir(), "gone.jpg");
        // The file is picked and then deleted before submit, so the upload fails and the warning
        // text is shown.
        Files.write(gone.toPath(), bytes);
        pickImage(receipt, gone);
        assertTrue(gone.delete());
        receipt.findViewById(R.id.receiptSubmit).performClick();
        assertEquals("图片上传失败，请重试", text(dialog(R.id.warningContent)));

        File image = new File(receipt.getCacheDir(), "transfer.jpg");
        Files.write(image.toPath(), bytes);
        pickImage(receipt, image);
        receipt.findViewById(R.id.receiptSubmit).performClick();
        // With a file that exists, the submit finishes the screen and shows the success toast.
        waitFor(receipt::isFinishing);
        assertEquals(app().getString(R.string.receipt_success), ShadowToast.getTextOfLatestToast());

        c.pause().resume();
        // After a reload, the trade info holds a view tagged "voucher" that opens the uploaded
        // image in ActivityWatcher.
        waitFor(() -> c.get().findViewById(R.id.orderDtlTradeInfo).findViewWithTag("voucher") != null);
        c.get().findViewById(R.id.orderDtlTradeInfo).findViewWithTag("voucher").performClick();
        ActivityWatcher watcher = next(c.get(), ActivityWatcher.class);
        String url = watcher.getIntent().getStringArrayExtra("photos")[0];
        assertTrue(url, url.startsWith(BACKEND + "/files/"));
        try (InputStream in = new URL(url).openStream()) {
            // The uploaded file is fetched from its URL under /files/ and must match the written
            // bytes exactly.
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    private static void pickImage(ActivityReceipt receipt, File image) {
        receipt.findViewById(R.id.receiptImage).performClick();
        dialog(R.id.pickerLocal).performClick();
        // The picker must be launched with ACTION_PICK; the test then answers that request with
        // the file's Uri as if it had been chosen.
        ShadowActivity.IntentForResult pick = shadowOf(receipt).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(receipt).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void checksBeforeSending() throws Exception {
        loggedIn();
        ActivityController<ActivityOrderDetail> c = detail(order());
        c.get().findViewById(R.id.orderDtlUseCoupon).performClick();
        ActivityUseCoupon coupons = next(c.get(), ActivityUseCoupon.class);
        ListView list = coupons.findViewById(R.id.refreshList);
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list.getChildAt(1)).contains("新人滿減券"));
        // The coupon at position 1 needs a minimum of 100.00, while this order totals 45.00, so a
        // warning is shown instead of applying it.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("您選擇的優惠券需要滿100.00才能使用哦，當前訂單總金額為45.00，不滿足使用條件哦~", text(dialog(R.id.warningContent)));

        c.get().findViewById(R.id.orderDtlVoucher).performClick();
        ActivityReceipt receipt = next(c.get(), ActivityReceipt.class);
        grantStorage();
        receipt.findViewById(R.id.receiptImage).performClick();
        dialog(R.id.pickerLocal).performClick();
        // A cancelled pick leaves no image, so submit only shows a toast and the screen stays
        // open.
        shadowOf(receipt).receiveResult(shadowOf(receipt).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        receipt.findViewById(R.id.receiptSubmit).performClick();
        assertEquals(app().getString(R.string.receipt_upload_enter), ShadowToast.getTextOfLatestToast());
        assertFalse(receipt.isFinishing());
    }
}
