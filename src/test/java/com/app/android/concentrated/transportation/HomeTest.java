/*
 * Drives the main screen's home tab and the screens it opens: the function tiles and entries, the
 * warehouse address with its copy buttons, notices with the unread badge, the guide pages, the
 * customer service link and order tracking. Some tests check only which activity a tap asks for;
 * others start that activity with next and read its views once waitFor sees the server's reply.
 * Login state, the system info and unread records live in preferences and local storage that the
 * tests edit directly, so the order of steps within a test matters.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.models.utils.sqlite.unread.UnReadSQLite;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.activities.ActivityMessage;
import com.app.android.concentrated.transportation.views.activities.ActivityOrders;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.address.ActivityCTAddress;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargo;
import com.app.android.concentrated.transportation.views.activities.cargo.ActivityCargoClaim;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPack;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityTracking;
import com.app.android.concentrated.transportation.views.activities.party.ActivityGuide;
import com.app.android.concentrated.transportation.views.activities.party.ActivityLinkService;
import com.app.android.concentrated.transportation.views.activities.party.ActivityMessageDtl;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.app.android.concentrated.transportation.views.widgets.navigation.MyNavigationLayout;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class HomeTest extends AppTest {

    /**
     * This is the link that the app is expected to build from the phone number that
     * base/getSystemInfo returns.
     */
    private static final String WHATS_APP = "https://api.whatsapp.com/send?phone=85291234567";

    /** The main screen on its home tab, once base/getSystemInfo has answered. */
    private static ActivityMain home() {
        // AppAssets holds WHATS_APP_PHONE only once the system info has answered, so screens
        // opened after this can read it.
        ActivityMain main = start(ActivityMain.class, null);
        waitFor(() -> assets().getString("WHATS_APP_PHONE", null) != null);
        return main;
    }

    /**
     * Checks only the intent that was recorded and does not start the screen; if the tap started
     * nothing, the call on null throws instead of failing an assertion.
     */
    private static void opens(Activity from, Runnable tap, Class<?> type) {
        tap.run();
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    private static void tile(ActivityMain main, int position) {
        GridView tiles = main.findViewById(R.id.homeFunction);
        // Passes the child at the position, with the position also used as the id, as a real tap
        // on a laid-out grid would.
        tiles.performItemClick(tiles.getChildAt(position), position, position);
    }

    @Test
    public void tilesAndEntriesOpenTheirScreens() throws Exception {
        ActivityMain main = start(ActivityMain.class, null);
        // Each test runs in a fresh sandbox, so the app starts logged out here.
        assertEquals(3, ((GridView) main.findViewById(R.id.homeFunction)).getCount());
        // While logged out, the first two tiles and the cargo and orders entries lead to login,
        // while the other entries open without an account.
        opens(main, () -> tile(main, 0), ActivityLogin.class);
        opens(main, () -> tile(main, 1), ActivityLogin.class);
        opens(main, () -> tile(main, 2), ActivityTracking.class);
        opens(main, () -> main.findViewById(R.id.homeCargo).performClick(), ActivityLogin.class);
        opens(main, () -> main.findViewById(R.id.homeOrders).performClick(), ActivityLogin.class);
        opens(main, () -> main.findViewById(R.id.homeAddress).performClick(), ActivityCTAddress.class);
        opens(main, () -> main.findViewById(R.id.homeMessage).performClick(), ActivityMessage.class);
        opens(main, () -> main.findViewById(R.id.homeGuide).performClick(), ActivityGuide.class);
        opens(main, () -> main.findViewById(R.id.homeService).performClick(), ActivityLinkService.class);
        // Logs in on the same main screen, so the taps below show that the login check is made
        // when each entry is tapped, not when the screen is created.
        loggedIn();
        opens(main, () -> tile(main, 0), ActivityCargoClaim.class);
        opens(main, () -> tile(main, 1), ActivityPack.class);
        opens(main, () -> main.findViewById(R.id.homeCargo).performClick(), ActivityCargo.class);
        opens(main, () -> main.findViewById(R.id.homeOrders).performClick(), ActivityOrders.class);
    }

    @Test
    public void warehouseAddressShowsAndCopiesEachField() {
        ActivityMain main = home();
        main.findViewById(R.id.homeAddress).performClick();
        ActivityCTAddress address = next(main, ActivityCTAddress.class);
        // The sixth value is what the copy-all button copies: the five fields separated by spaces,
        // except that region and address are joined without one.
        String[] values = {"集運中心倉", "0755-2345 6789", "廣東省深圳市寶安區", "福永街道集運路88號3號倉", "518103",
                "集運中心倉 0755-2345 6789 廣東省深圳市寶安區福永街道集運路88號3號倉 518103"};
        int[] fields = {R.id.ctAddressName, R.id.ctAddressPhone, R.id.ctRegion, R.id.ctAddress, R.id.ctAddressPostCode};
        for (int i = 0; i < fields.length; i++) assertEquals(values[i], text(address, fields[i]));
        ArrayList<View> buttons = new ArrayList<>();
        address.getWindow().getDecorView().findViewsWithText(buttons, "複製", View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText returns the buttons in view tree order, which must match the order of
        // values, so the i-th button copies values[i].
        assertEquals(6, buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).performClick();
            assertEquals(values[i], copied());
        }
    }

    @Test
    public void noticesListDetailAndUnreadCount() throws Exception {
        ActivityMain main = home();
        TextView noRead = main.findViewById(R.id.homeNoRead);
        // The server holds three notices, all unread for a new install.
        waitFor(() -> "3".contentEquals(noRead.getText()) && noRead.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.homeMessage).performClick();
        ActivityMessage message = next(main, ActivityMessage.class);
        ListView list = message.findViewById(R.id.refreshList);
        MyCommonRefreshLayout refresh = message.findViewById(R.id.refreshView);
        waitFor(() -> list.getAdapter().getCount() == 3);
        pull(refresh);
        // Scrolls to the bottom so that the upward drag counts as load more.
        list.scrollListBy(10000);
        // With no network, load more has to stop the spinner without requesting anything.
        offline(() -> dragUp(refresh));
        waitFor(() -> !refresh.isRefreshing());
        dragUp(refresh);
        // Back online, the same drag starts a request; the count staying at 3 shows that no
        // further page exists.
        assertEquals(true, refresh.isRefreshing());
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(list.getChildAt(0), 0, 0);
        ActivityMessageDtl detail = next(message, ActivityMessageDtl.class);
        // The detail reads its content from the server, so the test waits for the title to arrive.
        waitFor(() -> text(detail, R.id.messageDtlTitle).equals("春節集運安排"));
        assertEquals("2026-01-05", text(detail, R.id.messageDtlDate));

        // Posting this action string on EventBus makes the home tab recount; reading the notice
        // above brings the stored count to 0 and hides the badge.
        EventBus.getDefault().post("com.app.android.concentrated.transportation.ACTION_HOME_NO_READ_MESSAGE_RECEIVE");
        waitFor(() -> assets().getInt("NO_READ_SUM", -1) == 0 && noRead.getVisibility() == View.GONE);

        try (UnReadSQLite records = new UnReadSQLite(app())) {
            // Clearing the local read records makes all three notices unread again.
            records.deleteData();
        }
        MyNavigationLayout navigation = main.findViewById(R.id.mainNavigation);
        // Leaving the home tab and returning to it triggers the recount, which brings the badge
        // back to 3.
        navigation.getChildAt(2).performClick();
        navigation.getChildAt(0).performClick();
        waitFor(() -> "3".contentEquals(noRead.getText()) && noRead.getVisibility() == View.VISIBLE);
    }

    @Test
    public void guidePagesAndCustomerService() {
        ActivityMain main = home();
        main.findViewById(R.id.homeGuide).performClick();
        ActivityGuide guide = next(main, ActivityGuide.class);
        ViewPager pager = guide.findViewById(R.id.guidePager);
        // The pager has 22 pages. Right moves forward one page at a time and is hidden on page 21;
        // left then moves back from 20 to 0 and is hidden on the first page.
        assertEquals(22, pager.getAdapter().getCount());
        for (int i = 1; i < 22; i++) {
            guide.findViewById(R.id.guideRight).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.GONE, guide.findViewById(R.id.guideRight).getVisibility());
        for (int i = 20; i >= 0; i--) {
            guide.findViewById(R.id.guideLeft).performClick();
            assertEquals(i, pager.getCurrentItem());
        }
        assertEquals(View.GONE, guide.findViewById(R.id.guideLeft).getVisibility());
        guide.findViewById(R.id.guideService).performClick();
        Intent whatsApp = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, whatsApp.getAction());
        assertEquals(WHATS_APP, whatsApp.getDataString());
    }

    @Test
    public void customerServiceLinksTheSystemNumber() {
        ActivityMain main = home();
        // Removing the stored number forces ActivityLinkService to fetch the system info again
        // before it can build the link.
        assets().edit().remove("WHATS_APP_PHONE").commit();
        main.findViewById(R.id.homeService).performClick();
        ActivityLinkService service = next(main, ActivityLinkService.class);
        waitFor(() -> assets().getString("WHATS_APP_PHONE", null) != null);
        service.findViewById(R.id.linkServiceWhatsApp).performClick();
        assertEquals(WHATS_APP, shadowOf(service).getNextStartedActivity().getDataString());
    }

    @Test
    public void trackingShowsTheOrderRecords() throws Exception {
        loggedIn();
        String token = token();
        String number = uniqueName("SF");
        // Builds a tracked order through the API: an address, a package that staff mark as
        // arrived, then an order on that package and address. Since the member is new, index 0 is
        // the only package and the only address.
        call("address/insert", "token", token, "name", "陳大文", "telephone", "91234567", "address", "九龍彌敦道1號");
        call("package/insert", "token", token, "number", number, "express_id", "1", "goods_name", "書");
        staff("package/arrive?number=" + number);
        String code = new JSONObject(call("order/insert", "token", token,
                "packages", "[\"" + new JSONArray(call("package/getLists", "token", token)).getJSONObject(0).getString("id") + "\"]",
                "customer_address_id", new JSONArray(call("address/getLists", "token", token)).getJSONObject(0).getString("id"))).getString("code");

        ActivityMain main = start(ActivityMain.class, null);
        tile(main, 2);
        ActivityTracking tracking = next(main, ActivityTracking.class);
        tracking.findViewById(R.id.trackingSearch).performClick();
        // Searching with an empty code shows a prompt toast and sends no request.
        assertEquals(app().getString(R.string.tracking_search_enter), ShadowToast.getTextOfLatestToast());

        type(tracking, R.id.trackingCode, code);
        tracking.findViewById(R.id.trackingSearch).performClick();
        // The result panel becomes visible only after the tracking reply arrives.
        waitFor(() -> tracking.findViewById(R.id.trackingCan).getVisibility() == View.VISIBLE);
        assertEquals("訂單狀態：待接單", text(tracking, R.id.trackOrderStatus));
        assertEquals("件數：1", text(tracking, R.id.trackSum));
        ListView records = tracking.findViewById(R.id.trackInfoList);
        assertEquals(1, records.getAdapter().getCount());
        // The row is built straight from the adapter so that the check does not depend on the list
        // having laid out its children.
        assertEquals("訂單已提交，等待倉庫接單", text(records.getAdapter().getView(0, null, records).findViewById(R.id.trackInfo)));
    }
}
