/*
 * Tests the parcel side of the app against the backend. Parcels are claimed from the home screen
 * with a courier chosen from a letter-indexed list, and the claim form checks its fields. Parcels
 * are listed by status across swipeable tabs, with paging and refresh, and the detail screen
 * cancels and deletes parcels. Server data is created with call, and parcels move to the warehouse
 * state through staff("package/arrive..."). Pager tabs only settle when the main looper is
 * advanced by hand, which swipe and settle do.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.models.adapter.MyFragmentPagerAdapter;
import com.app.android.concentrated.transportation.models.utils.AppUtils;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargo;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoClaim;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoDtl;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityExpressFirm;
import com.app.android.concentrated.transportation.views.widgets.popup.PopupPrompt;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParcelTest extends AppTest {

    @Test
    public void claimParcelFromHome() throws Exception {
        loggedIn();
        ActivityMain main = start(ActivityMain.class, new Intent());
        ((GridView) main.findViewById(R.id.homeFunction)).performItemClick(null, 0, 0);
        ActivityCargoClaim claim = next(main, ActivityCargoClaim.class);
        TextView courier = claim.findViewById(R.id.cargoClaimExpress);
        ((View) courier.getParent()).performClick();
        // The courier row starts the firm picker for a result with request code 40009. Robolectric
        // only records that start, so the test launches the picker from the recorded intent.
        ShadowActivity.IntentForResult pick = shadowOf(claim).getNextStartedActivityForResult();
        assertEquals(40009, pick.requestCode);
        ActivityExpressFirm firms = start(ActivityExpressFirm.class, pick.intent);
        RecyclerView list = firms.findViewById(R.id.expressList);
        // All 12 holders are created and bound by hand to read every name, whether or not the
        // RecyclerView has laid that row out.
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertTrue(assets().getString("FIRM_DATA", "").contains("極兔速遞"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            names.add(text(holder.itemView.findViewById(R.id.expressFirmName)));
        }
        assertEquals(Arrays.asList("DHL", "德邦快遞", "FedEx", "京東物流", "極兔速遞", "申通快遞", "順豐速運", "UPS",
                "圓通速遞", "郵政EMS", "韻達快遞", "中通快遞"), names);
        View bar = firms.findViewById(R.id.expressSideIndex);
        // The side bar is split into 27 equal slots below the status height. A touch at 9.5 slot
        // heights lands in the middle of the tenth slot, which must show J and scroll so item 3 is
        // first.
        float letter = (bar.getHeight() - AppUtils.getStatusHeight()) / 27f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, letter * 9.5f, 0));
        waitFor(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() == 3);
        assertEquals("J", text(firms, R.id.expressIndicator));
        // Clicking a firm finishes the picker with a result, and that result intent is kept so it
        // can be reused for the second claim.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(firms.isFinishing());
        Intent firm = shadowOf(firms).getResultIntent();
        String first = uniqueName("JD"), second = uniqueName("JD");
        shadowOf(claim).receiveResult(pick.intent, shadowOf(firms).getResultCode(), firm);
        assertEquals("京東物流", courier.getText().toString());
        // Claims twice. After the first claim, the left button keeps the screen open with every
        // field cleared. After the second, the right button leads to the parcel list. Because
        // clearing drops the courier, the second round picks it again with the saved result.
        for (String number : new String[]{first, second}) {
            if (number.equals(second)) {
                ((View) courier.getParent()).performClick();
                shadowOf(claim).receiveResult(shadowOf(claim).getNextStartedActivityForResult().intent, 40009, firm);
            }
            // The number is typed with spaces around it. The prompt shows it unchanged, while the
            // server list must hold it without the spaces.
            type(claim, R.id.cargoClaimCode, " " + number + " ");
            type(claim, R.id.cargoClaimType, "衣服");
            tapText(claim, "確認認領");
            PopupPrompt confirm = (PopupPrompt) ShadowDialog.getLatestDialog();
            assertEquals("快遞公司：京東物流\n快遞單號： " + number + " \n物品種類：衣服", text(confirm.findViewById(R.id.promptContent)));
            confirm.findViewById(R.id.promptRight).performClick();
            // Waits for a prompt other than the confirmation, which is the success prompt.
            waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof PopupPrompt);
            assertEquals("包裹認領成功！", text(dialog(R.id.promptContent)));
            assertTrue(call("package/getLists", "token", token(), "status", "1").contains("\"number\":\"" + number + "\""));
            dialog(number.equals(first) ? R.id.promptLeft : R.id.promptRight).performClick();
            if (number.equals(first)) {
                for (int id : new int[]{R.id.cargoClaimCode, R.id.cargoClaimSum, R.id.cargoClaimType, R.id.cargoClaimExpress}) {
                    assertEquals("", text(claim, id));
                }
                assertNull(courier.getTag());
                assertFalse(claim.isFinishing());
            }
        }
        // Several intents may have been started, so the queue is drained, and the last one must
        // open ActivityCargo.
        Intent opened, last = null;
        while ((opened = shadowOf(claim).getNextStartedActivity()) != null) {
            last = opened;
        }
        assertEquals(ActivityCargo.class.getName(), last.getComponent().getClassName());
        assertTrue(claim.isFinishing());
    }

    /**
     * The checks run in order: courier, then number, then goods type. Each shows a toast, no
     * prompt is opened, and the server's status-0 list stays empty.
     */
    @Test
    public void claimChecksBeforeSending() throws Exception {
        loggedIn();
        ActivityCargoClaim claim = start(ActivityCargoClaim.class, new Intent());
        TextView code = claim.findViewById(R.id.cargoClaimCode), type = claim.findViewById(R.id.cargoClaimType);
        code.setText("SF1");
        type.setText("書");
        tapText(claim, "確認認領");
        assertEquals("請選擇快遞公司", ShadowToast.getTextOfLatestToast());
        ((View) claim.findViewById(R.id.cargoClaimExpress).getParent()).performClick();
        shadowOf(claim).receiveResult(shadowOf(claim).getNextStartedActivityForResult().intent, 40009,
                new Intent().putExtra("EXPRESS_NAME", "順豐速運").putExtra("EXPRESS_ID", "1"));
        code.setText("");
        tapText(claim, "確認認領");
        assertEquals("請輸入快遞單號", ShadowToast.getTextOfLatestToast());
        code.setText("SF1");
        type.setText("");
        tapText(claim, "確認認領");
        assertEquals("請輸入物品種類", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("[]", call("package/getLists", "token", token(), "status", "0"));
    }

    @Test
    public void myParcelsByStatus() throws Exception {
        loggedIn();
        String[] numbers = new String[11];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = uniqueName("MP");
            call("package/insert", "token", token(), "number", numbers[i], "express_id", "2", "goods_name", "書");
        }
        staff("package/arrive?number=" + numbers[0]);
        staff("package/arrive?number=" + numbers[1]);
        // A controller is used so the screen can later be recreated and destroyed.
        ActivityController<ActivityCargo> controller = Robolectric.buildActivity(ActivityCargo.class, new Intent()).setup();
        ActivityCargo cargo = controller.get();
        TabLayout tabs = cargo.findViewById(R.id.cargoTab);
        ViewPager pager = cargo.findViewById(R.id.cargoPager);
        MyFragmentPagerAdapter pages = (MyFragmentPagerAdapter) pager.getAdapter();
        assertEquals(3, tabs.getTabCount());
        ListView all = list(pages, 0);
        // The first load shows only 10 of the 11 parcels, and row 0 is the parcel inserted last.
        waitFor(() -> all.getCount() == 10);
        assertEquals(numbers[10] + "中通快遞書未入倉", row(all, 0));
        View page0 = pages.getItem(0).getView();
        all.setSelection(9);
        waitFor(() -> !all.canScrollVertically(1));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) all.getParent();
        // A load-more drag made offline must still end the refreshing state. A second drag made
        // online brings the count to 11.
        offline(() -> dragUp(refresh));
        waitFor(() -> !refresh.isRefreshing());
        dragUp(refresh);
        waitFor(() -> all.getCount() == 11);

        tabs.getTabAt(2).select();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());
        ListView notArrived = list(pages, 2);
        // 9 parcels are not yet in the warehouse: the 11 inserted minus the 2 marked arrived.
        waitFor(() -> notArrived.getCount() == 9);
        swipe(pager, 1);
        assertEquals(1, tabs.getSelectedTabPosition());
        ListView warehouse = list(pages, 1);
        waitFor(() -> warehouse.getCount() == 2);
        // The warehouse tab starts with numbers[1], the later of the two arrivals.
        assertEquals(numbers[1] + "中通快遞書倉庫中", row(warehouse, 0));

        staff("package/arrive?number=" + numbers[2]);
        swipe(pager, 2);
        // After a third parcel arrives, pulling to refresh on tab 2 drops it from 9 to 8 rows.
        pull((SwipeRefreshLayout) notArrived.getParent());
        waitFor(() -> notArrived.getCount() == 8);
        swipe(pager, 0);
        assertEquals(0, tabs.getSelectedTabPosition());
        // Going back to tab 0 must give the same fragment view, still registered with EventBus.
        // Pages off screen are not rebuilt.
        assertSame(page0, pages.getItem(0).getView());
        assertTrue(EventBus.getDefault().isRegistered(pages.getItem(0)));

        controller.recreate();
        // After recreation, page 1 is found by FragmentPagerAdapter's "android:switcher:<pager
        // id>:<position>" tag, and its pack footer must be visible.
        Fragment packing = controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.cargoPager + ":1");
        assertEquals(View.VISIBLE, packing.getView().findViewById(R.id.cargoPackFoot).getVisibility());
        controller.destroy();
    }

    @Test
    public void parcelDetailCancelAndDelete() throws Exception {
        loggedIn();
        String kept = uniqueName("DK"), gone = uniqueName("DG");
        call("package/insert", "token", token(), "number", kept, "express_id", "1", "goods_name", "鞋");
        call("package/insert", "token", token(), "number", gone, "express_id", "1", "goods_name", "茶葉");
        ActivityController<ActivityCargo> controller = Robolectric.buildActivity(ActivityCargo.class, new Intent()).setup();
        ActivityCargo cargo = controller.get();
        ListView all = list((MyFragmentPagerAdapter) ((ViewPager) cargo.findViewById(R.id.cargoPager)).getAdapter(), 0);
        waitFor(() -> all.getCount() == 2);
        all.performItemClick(null, 0, 0);
        ActivityCargoDtl dtl = next(cargo, ActivityCargoDtl.class);
        waitFor(() -> text(dtl, R.id.cargoDtlStatus).equals("未入倉"));
        assertEquals(gone + "順豐速運茶葉", text(dtl, R.id.cargoDtlCode) + text(dtl, R.id.cargoDtlExpress) + text(dtl, R.id.cargoDtlName));
        assertTrue(text(dtl, R.id.cargoDtlInsertDate).length() > 0);
        dtl.findViewById(R.id.cargoDtlCancel).performClick();
        assertEquals("是否取消該包裹？", confirmPrompt());
        waitFor(() -> text(dtl, R.id.cargoDtlStatus).equals("已取消"));
        assertEquals(View.GONE, dtl.findViewById(R.id.cargoDtlCancel).getVisibility());
        // The list row is read again without reopening anything, so the cancel must reach the list
        // while the detail stays open.
        waitFor(() -> row(all, 0).endsWith("已取消"));

        tapText(dtl, "刪除包裹");
        assertEquals("是否刪除該包裹？", confirmPrompt());
        waitFor(dtl::isFinishing);
        assertEquals("刪除成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> all.getCount() == 1);
        // The server's status-0 list now holds only kept.
        assertEquals(1, new JSONArray(call("package/getLists", "token", token(), "status", "0")).length());

        staff("package/arrive?number=" + kept);
        all.performItemClick(null, 0, 0);
        ActivityCargoDtl arrived = next(cargo, ActivityCargoDtl.class);
        waitFor(() -> text(arrived, R.id.cargoDtlStatus).equals("倉庫中"));
        assertEquals(View.GONE, arrived.findViewById(R.id.cargoDtlCancel).getVisibility());
        controller.destroy();
    }

    private static void swipe(ViewPager pager, int page) {
        pager.setCurrentItem(page);
        settle(pager);
    }

    /**
     * Advances the main looper 20 times by 50 ms, one virtual second in all, and calls
     * computeScroll after each step so the pager's scroller reaches its target page.
     */
    private static void settle(ViewPager pager) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    private static ListView list(MyFragmentPagerAdapter pages, int index) {
        // Fragment views are created asynchronously, so the helper waits until the page has one
        // before looking up its list.
        waitFor(() -> pages.getItem(index).getView() != null);
        return pages.getItem(index).getView().findViewById(R.id.fragmentList);
    }

    /**
     * Joins the row's code, courier, goods name and status into one string, for example number +
     * "中通快遞書未入倉".
     */
    private static String row(ListView list, int index) {
        View row = list.getAdapter().getView(index, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[]{R.id.cargoCode, R.id.cargoExpress, R.id.cargoName, R.id.cargoStatus}) {
            texts.append(text(row.findViewById(id)));
        }
        return texts.toString();
    }
}
