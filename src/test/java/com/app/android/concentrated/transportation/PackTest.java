/*
 * Runs the packing and shipping flow end to end under Robolectric against a live backend: the
 * address book, picking parcels and locally stored mall items, filling in and submitting the
 * confirm screen, and the check each form makes before sending. Test data comes from two places.
 * Parcels and addresses are created on the server through call and staff. Mall items are written
 * straight into the local SQLite store. Each newly started screen is taken with next(...), and
 * screens started for a result go through answer and then reply, which hands the result back. tap
 * finds buttons by the handler name in their layout's android:onClick, so renaming such a handler
 * breaks these tests.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.models.beans.AddressBean;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.models.utils.sqlite.SQLiteUtils;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.activities.address.ActivityAddress;
import com.app.android.concentrated.transportation.views.activities.address.ActivityAddressAppend;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargo;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityDeliveryWay;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPack;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPackConfirm;
import com.app.android.concentrated.transportation.views.activities.party.ActivityOrderDetail;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupSuccess;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PackTest extends AppTest {

    /**
     * Saves two addresses, the first as default, then edits the second and moves the default flag
     * to it. It then deletes the first. Each step waits for the list adapter to show the server's
     * answer before asserting.
     */
    @Test
    public void addressBookAddsEditsSetsDefaultAndDeletes() throws Exception {
        loggedIn();
        ActivityMain main = main(2);
        main.findViewById(R.id.mineAddress).performClick();
        ActivityAddress book = next(main, ActivityAddress.class);
        ListView list = book.findViewById(R.id.addressList);
        waitFor(() -> loaded(book));
        save(book, "陳大文", "91234567", "九龍彌敦道1號", true);
        // A count of 1 proves the first save reached the list. The second save must then bring it
        // to 2, so rows stay in insert order.
        waitFor(() -> list.getAdapter().getCount() == 1);
        toasted(R.string.address_append_success);
        save(book, "李小明", "92345678", "沙田大圍道2號", false);
        waitFor(() -> list.getAdapter().getCount() == 2);

        row(list, 1).findViewById(R.id.addressEdit).performClick();
        ActivityAddressAppend form = next(book, ActivityAddressAppend.class);
        assertEquals("李小明", text(form, R.id.addressAppendName));
        assertEquals("92345678", text(form, R.id.addressAppendPhone));
        type(form, R.id.addressAppendAddress, "沙田大圍道3號A&B座");
        tap(form, "appendSave");
        waitFor(() -> "沙田大圍道3號A&B座".equals(address(list, 1).getAddress()));
        toasted(R.string.address_edit_success);

        // Setting row 1 as default must clear the flag on row 0. The wait is on row 0 losing it,
        // and the two sign checks then show that only one address is marked.
        row(list, 1).findViewById(R.id.addressDefault).performClick();
        waitFor(() -> !address(list, 0).isIs_default());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.addressDefaultSign).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.addressDefaultSign).getVisibility());

        // After the prompt is accepted, only the second address is left, now at position 0.
        row(list, 0).findViewById(R.id.addressDelete).performClick();
        assertEquals("是否移除該地址？", confirmPrompt());
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("李小明", address(list, 0).getName());
        toasted(R.string.address_delete_success);
    }

    /**
     * Builds four rows from two warehouse parcels and two local mall items. Picking rows 0 and 3
     * gives 2 of 4, and pick-all gives 4 of 4. Deleting row 3 leaves 3 of 3, with one row left in
     * SQLite. The same selection is then made on the cargo screen's packing tab, and both screens
     * must send the same confirm intent.
     */
    @Test
    public void packSelectsParcelsAndMallItems() throws Exception {
        String token = member();
        // both is the PACK_SELECT_IDS value the confirm intent must carry, with the second parcel
        // listed before the first.
        String first = parcel(token), second = parcel(token), both = new JSONArray().put(second).put(first).toString();
        storeMall("3", "2");
        storeMall("1", "1");
        ActivityMain main = start(ActivityMain.class, new Intent());
        pick(main.findViewById(R.id.homeFunction), 1);
        ActivityPack pack = next(main, ActivityPack.class);
        ListView list = pack.findViewById(R.id.packList);
        waitFor(() -> list.getAdapter().getCount() == 4);
        View state = pack.findViewById(R.id.packPickState);
        assertEquals("已選：0  共：4", text(state));
        pick(list, 0);
        pick(list, 3);
        assertEquals("已選：2  共：4", text(state));
        tap(pack, "packPickAll");
        assertEquals("已選：4  共：4", text(state));

        // The pack row reuses the id addressDelete for its remove button. opensConfirm later
        // expects only product 1, so the row removed here held product 3.
        row(list, 3).findViewById(R.id.addressDelete).performClick();
        assertEquals("是否移除該商品？", confirmPrompt());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(1, stored());
        // The removed row was selected, so the picked count and the total both drop: 4/4 becomes
        // 3/3.
        assertEquals("已選：3  共：3", text(state));

        tap(pack, "packNext");
        opensConfirm(pack, both);

        ActivityCargo cargo = start(ActivityCargo.class, new Intent());
        ((TabLayout) cargo.findViewById(R.id.cargoTab)).getTabAt(1).select();
        // The packing tab's fragment view is read from the pager adapter. Picking row 0 gives 1 of
        // 3, and the footer click selects all rows.
        View child = ((FragmentPagerAdapter) ((ViewPager) cargo.findViewById(R.id.cargoPager)).getAdapter()).getItem(1).getView();
        ListView childList = child.findViewById(R.id.fragmentList);
        waitFor(() -> childList.getAdapter().getCount() == 3);
        pick(childList, 0);
        assertEquals("已選：1  共：3", text(child.findViewById(R.id.cargoPackState)));
        child.findViewById(R.id.cargoPackFoot).performClick();
        assertEquals("已選：3  共：3", text(child.findViewById(R.id.cargoPackState)));
        child.findViewById(R.id.cargoPackNext).performClick();
        opensConfirm(cargo, both);
    }

    /**
     * Orders one parcel plus one mall item. The default address is preloaded, another address is
     * chosen, then a delivery way, a site condition and tomorrow's date. After online payment,
     * install service and a remark are set, the order is submitted. The test then checks the
     * summary prompt, the success popup, the emptied local store, the order on the server and the
     * parcel's new status.
     */
    @Test
    public void confirmSubmitsShippingOrder() throws Exception {
        String token = member();
        String parcel = parcel(token);
        storeMall("2", "1");
        address(token, "王美玲", "1");
        address(token, "張志強", "0");
        ActivityPack pack = start(ActivityPack.class, new Intent());
        // Two rows here means the one parcel plus the one stored mall item.
        waitFor(() -> count(pack, R.id.packList) == 2);
        tap(pack, "packPickAll");
        tap(pack, "packNext");
        ActivityPackConfirm confirm = next(pack, ActivityPackConfirm.class);
        // The confirm screen preloads the address marked default, which is 王美玲 (is_default "1").
        waitFor(() -> "王美玲".equals(text(confirm, R.id.confirmAddressName)));

        ActivityAddress book = answer(confirm, "packConfirmAddress", ActivityAddress.class);
        waitFor(() -> count(book, R.id.addressList) == 2);
        pick(book.findViewById(R.id.addressList), 1);
        reply(confirm, book);
        assertEquals("張志強", text(confirm, R.id.confirmAddressName));

        // The two pick lists end differently. After rows 0 and 2 the delivery way shows one name,
        // while after rows 0 and 1 the site condition joins both picks with a slash.
        ActivityDeliveryWay way = answer(confirm, "packConfirmDeliveryWay", ActivityDeliveryWay.class);
        waitFor(() -> count(way, R.id.refreshList) == 3);
        pick(way.findViewById(R.id.refreshList), 0);
        pick(way.findViewById(R.id.refreshList), 2);
        way.findViewById(R.id.refreshConfirm).performClick();
        reply(confirm, way);
        assertEquals("順豐轉寄", text(confirm, R.id.confirmDeliveryWay));

        ActivityDeliveryWay site = answer(confirm, "packConfirmCondition", ActivityDeliveryWay.class);
        waitFor(() -> count(site, R.id.refreshList) == 3);
        pick(site.findViewById(R.id.refreshList), 0);
        pick(site.findViewById(R.id.refreshList), 1);
        site.findViewById(R.id.refreshConfirm).performClick();
        reply(confirm, site);
        assertEquals("有電梯/無電梯（需搬樓梯）", text(confirm, R.id.confirmCondition));

        // Confirming the date picker without changing it must give tomorrow, compared by the first
        // ten characters of AppUtils.getTomorrow().
        tap(confirm, "packConfirmDeliveryDate");
        dialog(R.id.pickerDateConfirm).performClick();
        String date = AppUtils.getTomorrow().substring(0, 10);
        assertEquals(date, text(confirm, R.id.confirmDeliveryDate));

        // Offline payment starts checked, and tapping online unchecks it, so the two boxes act as
        // a single choice.
        CheckBox outLine = confirm.findViewById(R.id.payOutLine), onLine = confirm.findViewById(R.id.payOnLine);
        assertTrue(outLine.isChecked() && !onLine.isChecked());
        tap(confirm, "packConfirmPayOnLine");
        assertTrue(onLine.isChecked() && !outLine.isChecked());
        tap(confirm, "packConfirmInstallService");
        type(confirm, R.id.confirmRemark, "小心輕放");
        tap(confirm, "packConfirm");
        // The prompt lists every chosen field. The phone and street come from the fixed values in
        // the address helper.
        assertEquals("收貨地址：張志強 94567890 旺角亞皆老街5號\n配送方式：順豐轉寄\n現場環境：有電梯/無電梯（需搬樓梯）\n配送日期："
                + date + "\n支付方式：轉賬\n需要安裝服務：是\n訂單備註：小心輕放", confirmPrompt());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PopupSuccess);
        // Submitting finishes the pack screen that started the confirm screen and empties the
        // local mall store, taking stored() from 1 to 0.
        assertTrue(pack.isFinishing());
        assertEquals(0, stored());

        dialog(R.id.successCheckUp).performClick();
        ActivityOrderDetail detail = next(confirm, ActivityOrderDetail.class);
        JSONObject order = new JSONObject(call("order/getInfo", "token", token, "code", detail.getIntent().getStringExtra("ORDER_CODE")));
        // One product is expected, the mall item, while the parcel's status on the server moves to
        // 3.
        assertEquals("張志強 轉賬 是 1", order.getJSONObject("receive").getString("name") + " " + order.getString("payment_text") + " "
                + order.getString("install_text") + " " + order.getJSONArray("products").length());
        assertEquals(3, new JSONObject(call("package/getInfo", "token", token, "id", parcel)).getInt("status"));
    }

    /**
     * Checks each required field in turn. On the address form, name, phone and address each show
     * their own toast and keep the form open. On the pack screen, an empty list and an unselected
     * list show different toasts, and nothing is started. On the confirm screen, address, delivery
     * way and date are required in that order, and no confirmation prompt appears while one is
     * missing.
     */
    @Test
    public void formsCheckBeforeSending() throws Exception {
        ActivityAddressAppend form = start(ActivityAddressAppend.class, new Intent());
        tap(form, "appendSave");
        toasted(R.string.address_append_name_enter);
        type(form, R.id.addressAppendName, "陳大文");
        tap(form, "appendSave");
        toasted(R.string.address_append_phone_enter);
        type(form, R.id.addressAppendPhone, "91234567");
        tap(form, "appendSave");
        toasted(R.string.address_append_hk_address_enter);
        assertFalse(form.isFinishing());

        String token = member();
        ActivityPack empty = start(ActivityPack.class, new Intent());
        waitFor(() -> loaded(empty));
        tap(empty, "packNext");
        toasted(R.string.pack_confirm_no_list);
        storeMall("4", "1");
        ActivityPack pack = start(ActivityPack.class, new Intent());
        waitFor(() -> loaded(pack));
        tap(pack, "packNext");
        toasted(R.string.pack_confirm_at_least);
        assertEquals(null, shadowOf(pack).getNextStartedActivity());

        // The extras are built by hand in the same JSON form the pack screen sends, so the confirm
        // screen can start without it.
        Intent order = new Intent().putExtra("PACK_SELECT_IDS", "[]").putExtra("MALL_SELECT_IDS", "[{\"id\":\"4\",\"quantity\":\"1\"}]");
        ActivityPackConfirm noAddress = start(ActivityPackConfirm.class, order);
        tap(noAddress, "packConfirm");
        toasted(R.string.pack_confirm_select_address);
        address(token, "王美玲", "1");
        ActivityPackConfirm confirm = start(ActivityPackConfirm.class, order);
        // Waits for the name view's tag rather than its text. The test treats a set tag as the
        // sign that the default address has loaded.
        waitFor(() -> confirm.findViewById(R.id.confirmAddressName).getTag() != null);
        tap(confirm, "packConfirm");
        toasted(R.string.pack_confirm_select_delivery);
        ActivityDeliveryWay way = answer(confirm, "packConfirmDeliveryWay", ActivityDeliveryWay.class);
        waitFor(() -> loaded(way));
        // Confirming with nothing picked must show a toast and keep the way screen open rather
        // than return an empty result.
        way.findViewById(R.id.refreshConfirm).performClick();
        toasted(R.string.pack_confirm_pick_at_least_one);
        assertFalse(way.isFinishing());
        pick(way.findViewById(R.id.refreshList), 0);
        way.findViewById(R.id.refreshConfirm).performClick();
        reply(confirm, way);
        tap(confirm, "packConfirm");
        toasted(R.string.pack_confirm_select_date);
        assertFalse(ShadowDialog.getLatestDialog() instanceof PopupPrompt);
    }

    /**
     * Adds one address through the book's append form. The wait for the form to finish makes sure
     * the next save or check starts after the server reply.
     */
    private static void save(ActivityAddress book, String name, String phone, String address, boolean isDefault) {
        tap(book, "addressAppend");
        ActivityAddressAppend form = next(book, ActivityAddressAppend.class);
        type(form, R.id.addressAppendName, name);
        type(form, R.id.addressAppendPhone, phone);
        type(form, R.id.addressAppendAddress, address);
        ((CheckBox) form.findViewById(R.id.addressDefault)).setChecked(isDefault);
        tap(form, "appendSave");
        waitFor(form::isFinishing);
    }

    /** The confirm screen was asked for with these parcels and the one mall item left (product 1 × 1). */
    private static void opensConfirm(Activity from, String parcels) {
        Intent confirm = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityPackConfirm.class.getName(), confirm.getComponent().getClassName());
        assertEquals(parcels, confirm.getStringExtra("PACK_SELECT_IDS"));
        // MALL_SELECT_IDS is a JSON array of id/quantity objects with string values.
        assertEquals("[{\"id\":\"1\",\"quantity\":\"1\"}]", confirm.getStringExtra("MALL_SELECT_IDS"));
    }

    /** Taps the view whose android:onClick names this handler. */
    private static void tap(Activity activity, String handler) {
        // Searches the whole window from the decor view, so buttons inside nested layouts are
        // found too.
        View view = find(activity.getWindow().getDecorView(), handler);
        assertNotNull(handler, view);
        view.performClick();
        waitFor(() -> true);
    }

    /**
     * Depth-first search in pre-order that returns the first match or null. A view matches when
     * its listener is the framework's DeclaredOnClickListener, which an XML android:onClick
     * installs, and the listener's private mMethodName, read by reflection, equals handler.
     */
    private static View find(View view, String handler) {
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                && handler.equals(ReflectionHelpers.getField(listener, "mMethodName"))) {
            return view;
        }
        // The instanceof check sits in the loop condition, so leaf views skip the loop and fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), handler);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the view that asks for a result and starts the screen it asked for. */
    private static <T extends Activity> T answer(Activity from, String handler, Class<T> type) {
        tap(from, handler);
        return next(from, type);
    }

    /** Hands the finished screen's result back to the one that asked for it. */
    private static void reply(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // The finished screen's own intent serves as the request intent, together with its
        // recorded result code and data. This needs the from screen to have been started by to for
        // a result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        waitFor(() -> true);
    }

    private static void pick(AdapterView<?> list, int position) {
        // Passes the position as the item id as well, together with a freshly built row view.
        list.performItemClick(row(list, position), position, position);
        waitFor(() -> true);
    }

    /**
     * Builds a new row from the adapter without a recycled view, so it reflects the adapter's data
     * at the time of the call, even for rows that are not laid out.
     */
    private static View row(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static AddressBean address(ListView list, int position) {
        return (AddressBean) list.getAdapter().getItem(position);
    }

    /**
     * A screen counts as loaded once its basicLoading view is no longer visible.
     */
    private static boolean loaded(Activity activity) {
        return activity.findViewById(R.id.basicLoading).getVisibility() != View.VISIBLE;
    }

    private static int count(Activity activity, int id) {
        return ((ListView) activity.findViewById(id)).getAdapter().getCount();
    }

    /**
     * Compares only the latest toast, so a check must follow the action that should have raised
     * it.
     */
    private static void toasted(int id) {
        assertEquals(app().getString(id), ShadowToast.getTextOfLatestToast());
    }

    /** Logs a fresh member in; returns its token. */
    private static String member() throws Exception {
        loggedIn();
        return token();
    }

    /** A parcel claimed by the member and arrived in the warehouse; returns its id. */
    private static String parcel(String token) throws Exception {
        String number = uniqueName("SF");
        call("package/insert", "token", token, "number", number, "express_id", "1", "goods_name", "衣服");
        staff("package/arrive?number=" + number);
        return new JSONArray(call("package/getLists", "token", token, "page", "1", "status", "2", "limit", "100")).getJSONObject(0).getString("id");
    }

    /**
     * Every address shares one phone and street, which the submit prompt in
     * confirmSubmitsShippingOrder expects.
     */
    private static void address(String token, String name, String isDefault) throws Exception {
        call("address/insert", "token", token, "name", name, "telephone", "94567890", "address", "旺角亞皆老街5號", "is_default", isDefault);
    }

    /** A mall item stored as ActivityMallDetail.saveConfirm stores it. */
    private static void storeMall(String id, String quantity) throws Exception {
        // SQLiteUtils is closed by try-with-resources. mall_pack_id gets a nanoTime suffix so each
        // stored row is distinct even when the product id repeats.
        try (SQLiteUtils db = new SQLiteUtils(app())) {
            db.insertData(new JSONObject().put("id", id).put("mall_pack_id", id + "_" + System.nanoTime())
                    .put("name", "商品" + id).put("quantity", quantity).put("total", "25.00").put("insert_date", "2024-05-01 10:00:00")
                    .put("image", "").put("cargo", false).toString());
        }
    }

    /**
     * The row count the tests compare after a delete or a submitted order.
     */
    private static int stored() {
        try (SQLiteUtils db = new SQLiteUtils(app())) {
            return db.queryData("").size();
        }
    }
}
