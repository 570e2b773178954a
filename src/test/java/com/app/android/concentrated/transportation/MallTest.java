/*
 * Robolectric tests of the mall, points, coupon, invite and about screens, run against the backend
 * that AppTest reaches. Test data is seeded first through call and staff, and then the screens are
 * driven through clicks and drag gestures. The tests read adapter rows with row, open Mine-tab
 * entries with fromMine and page lists with loadMore. Rows fetched through the adapter are checked
 * against the seeded values. Paging is checked three ways: a failed load leaves the list as it
 * was, a later load adds the next page and a pull-to-refresh goes back to the first page.
 */
package com.app.android.concentrated.transportation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.app.android.concentrated.transportation.models.beans.MallBean;
import com.app.android.concentrated.transportation.views.activities.ActivityAbout;
import com.app.android.concentrated.transportation.views.activities.ActivityMain;
import com.app.android.concentrated.transportation.views.activities.ActivityWebView;
import com.app.android.concentrated.transportation.views.activities.account.ActivityLogin;
import com.app.android.concentrated.transportation.views.activities.pack.ActivityPack;
import com.app.android.concentrated.transportation.views.activities.party.ActivityCoupon;
import com.app.android.concentrated.transportation.views.activities.party.ActivityInvite;
import com.app.android.concentrated.transportation.views.activities.party.ActivityMallDetail;
import com.app.android.concentrated.transportation.views.activities.party.ActivityPoint;
import com.app.android.concentrated.transportation.views.fragments.party.CouponChild;
import com.app.android.concentrated.transportation.views.widgets.MyCommonRefreshLayout;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

public class MallTest extends AppTest {

    /** Opens the Mine tab once the profile is loaded, taps the view and starts what it asked for. */
    private static <T extends Activity> T fromMine(int view, Class<T> type) {
        ActivityMain main = main(2);
        TextView code = main.findViewById(R.id.mineCode);
        // A member code containing "CT" in mineCode is the sign that the profile request has
        // finished; the entry is tapped only after that point.
        waitFor(() -> code.getText().toString().contains("CT"));
        main.findViewById(view).performClick();
        // Returns the started activity, built from the intent that the click produced, so callers
        // can go on testing the target screen.
        return next(main, type);
    }

    /** Drags up at the top (nothing), then at the bottom: asks for the next page. */
    private static void loadMore(MyCommonRefreshLayout layout) {
        // The layout must hold a ScrollView child; the loop keeps the last one it finds, and with
        // none the first scrollTo call fails.
        ScrollView scroll = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ScrollView) scroll = (ScrollView) layout.getChildAt(i);
        }
        scroll.scrollTo(0, 0);
        // The content has to be taller than the viewport, otherwise top and bottom are the same
        // position and the first drag would already start a load.
        assertTrue(scroll.canScrollVertically(1));
        dragUp(layout);
        // A drag at the top must not start loading, which ties load-more to the bottom edge only.
        assertFalse(layout.isRefreshing());
        // Scrolling by the full child height is clamped to the largest scroll offset, which puts
        // the view at its bottom.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        dragUp(layout);
        assertTrue(layout.isRefreshing());
        // Waits for the load to end so that counts the caller checks next include its result.
        waitFor(() -> !layout.isRefreshing());
    }

    private static TextView row(AdapterView<?> list, int position, int id) {
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        // Passing a null convertView makes the adapter inflate and bind a fresh row, so any
        // position can be read whether or not it is on screen.
        return adapter.getView(position, null, list).findViewById(id);
    }

    @Test
    public void mallTabListsProductsAndOpensOne() throws Exception {
        ActivityMain main = main(1);
        AdapterView<?> grid = main.findViewById(R.id.mallList);
        // Five products are expected on the first load.
        waitFor(() -> grid.getCount() == 5);
        assertEquals("加厚紙箱（大號）", row(grid, 0, R.id.mallName).getText().toString());
        assertEquals("12.50", row(grid, 0, R.id.mallPrice).getText().toString());
        // The banner widget's first child is the ViewPager; one page with a loaded drawable means
        // the banner data and its image both arrived.
        ViewPager banner = (ViewPager) ((ViewGroup) main.findViewById(R.id.mallBanner)).getChildAt(0);
        waitFor(() -> banner.getChildCount() == 1 && ((ImageView) banner.getChildAt(0)).getDrawable() != null);

        MyCommonRefreshLayout refresh = main.findViewById(R.id.mallRefresh);
        // A refresh, then a load-more that fails, then one that succeeds must all leave the five
        // products in place, so a failed page never clears the list and there is no further page
        // beyond these five.
        pull(refresh);
        offline(() -> loadMore(refresh));
        loadMore(refresh);
        assertEquals(5, grid.getCount());

        // The row view may be null here; the position and id of 1 select the second product.
        grid.performItemClick(null, 1, 1);
        ActivityMallDetail detail = next(main, ActivityMallDetail.class);
        // The detail screen receives the clicked bean's id as MALL_DETAIL_ID.
        assertEquals(((MallBean) grid.getItemAtPosition(1)).getId(), detail.getIntent().getStringExtra("MALL_DETAIL_ID"));
    }

    @Test
    public void mallDetailOrderIsKeptForPacking() throws Exception {
        // Login comes first, so the order placed below is accepted rather than redirected to
        // login.
        loggedIn();
        ActivityMallDetail detail = start(ActivityMallDetail.class, new Intent().putExtra("MALL_DETAIL_ID", "2"));
        TextView name = detail.findViewById(R.id.mallDtlName);
        waitFor(() -> name.getText().length() > 0);
        assertEquals("氣泡膜（50米）", name.getText().toString());
        assertEquals("防震氣泡膜，保護易碎物品", text(detail, R.id.mallDtlSummary));
        assertEquals("58.00", text(detail, R.id.mallDtlPrice));
        ViewPager pictures = (ViewPager) ((ViewGroup) detail.findViewById(R.id.mallDtlPicture)).getChildAt(0);
        assertEquals(2, pictures.getAdapter().getCount());
        AdapterView<?> attrs = detail.findViewById(R.id.mallDtlAttrs);
        assertEquals("規格", row(attrs, 0, R.id.mallDtlAttrKey).getText().toString());
        assertEquals("50厘米×50米", row(attrs, 0, R.id.mallDtlAttrValue).getText().toString());
        ShadowWebView web = shadowOf((android.webkit.WebView) detail.findViewById(R.id.mallDtlDesc));
        // The description is checked through the HTML string handed to loadDataWithBaseURL.
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("寬50厘米，長50米"));

        TextView total = detail.findViewById(R.id.mallDtlTotal);
        TextView qty = detail.findViewById(R.id.mallDtlQty);
        assertEquals("58.00", total.getText().toString());
        // Starting from 1, two adds and one cut leave 2, and the total becomes 2 × 58.00 = 116.00.
        detail.findViewById(R.id.mallDtlAdd).performClick();
        detail.findViewById(R.id.mallDtlAdd).performClick();
        detail.findViewById(R.id.mallDtlCut).performClick();
        assertEquals("2", qty.getText().toString());
        assertEquals("116.00", total.getText().toString());
        // Setting the quantity text directly also recomputes the total, 3 × 58.00 = 174.00, so the
        // total follows edits and not only the buttons.
        qty.setText("3");
        assertEquals("174.00", total.getText().toString());

        detail.findViewById(R.id.mallDtlOrder).performClick();
        // The order is sent only after the prompt's right button is pressed; the success message
        // appears in a warning dialog.
        dialog(R.id.promptRight).performClick();
        assertEquals(app().getString(R.string.mall_detail_order_success), text(dialog(R.id.warningContent)));

        // The pack screen must list the ordered product with the same quantity 3 and total 174.00,
        // which shows that the order was kept.
        ActivityPack pack = start(ActivityPack.class, new Intent());
        AdapterView<?> list = pack.findViewById(R.id.packList);
        waitFor(() -> list.getCount() == 1);
        assertEquals("氣泡膜（50米）", row(list, 0, R.id.packMallName).getText().toString());
        assertEquals("件數：3", row(list, 0, R.id.packMallQty).getText().toString());
        assertEquals("總價：174.00", row(list, 0, R.id.packMallTotal).getText().toString());
    }

    @Test
    public void mallDetailChecksBeforeOrdering() throws Exception {
        // No login here, so ordering must stop with a toast and open ActivityLogin.
        ActivityMallDetail detail = start(ActivityMallDetail.class, new Intent().putExtra("MALL_DETAIL_ID", "1"));
        TextView name = detail.findViewById(R.id.mallDtlName);
        waitFor(() -> name.getText().length() > 0);
        detail.findViewById(R.id.mallDtlOrder).performClick();
        assertEquals(app().getString(R.string.app_no_login), ShadowToast.getTextOfLatestToast());
        next(detail, ActivityLogin.class);

        // Logging in after the screen is open must be noticed on the next order click, without
        // restarting the activity.
        loggedIn();
        // An empty quantity counts as zero, giving a total of 0.00, and ordering then shows the
        // quantity warning instead of sending.
        type(detail, R.id.mallDtlQty, "");
        assertEquals("0.00", text(detail, R.id.mallDtlTotal));
        detail.findViewById(R.id.mallDtlOrder).performClick();
        assertEquals("購買數量需要大於0哦~", text(dialog(R.id.warningContent)));
    }

    @Test
    public void pointsListEarnedAndSpent() throws Exception {
        String name = loggedIn();
        // Fifteen grants of 2 and one deduction of 5 give a sum of 15 × 2 − 5 = 25 across 16
        // records.
        for (int i = 0; i < 15; i++) {
            staff("points?username=" + name + "&type=1&total=2&description=" + encode("簽到獎勵"));
        }
        staff("points?username=" + name + "&type=2&total=5&description=" + encode("兌換禮品"));
        ActivityPoint point = fromMine(R.id.mineIntegral, ActivityPoint.class);
        AdapterView<?> list = point.findViewById(R.id.pointList);
        // The first page holds 15 rows, which leaves the 16th record for the load-more below.
        waitFor(() -> list.getCount() == 15);
        assertEquals("25", text(point, R.id.pointSum));
        // Newest records come first, so row 0 is the deduction added last and row 1 is one of the
        // grants.
        TextView spent = row(list, 0, R.id.points), earned = row(list, 1, R.id.points);
        assertEquals("兌換禮品", row(list, 0, R.id.pointDesc).getText().toString());
        assertEquals("-5", spent.getText().toString());
        // A spent entry is shown with a minus sign in grey, and an earned entry with a plus sign
        // in #FE6D01.
        assertEquals(Color.GRAY, spent.getCurrentTextColor());
        assertEquals("+2", earned.getText().toString());
        assertEquals(Color.parseColor("#FE6D01"), earned.getCurrentTextColor());

        MyCommonRefreshLayout refresh = point.findViewById(R.id.pointRefresh);
        // A failed load-more leaves 15 rows, a successful one adds the 16th, and a pull-to-refresh
        // returns to the first page of 15.
        offline(() -> loadMore(refresh));
        assertEquals(15, list.getCount());
        loadMore(refresh);
        assertEquals(16, list.getCount());
        pull(refresh);
        assertEquals(15, list.getCount());
    }

    @Test
    public void couponsListedByStatus() throws Exception {
        loggedIn();
        // An address and an order for product 1 are created, so the coupon with the given name can
        // be applied and move out of the status-1 list.
        call("address/insert", "token", token(), "name", "Chan", "telephone", "91234567", "address", "HK", "is_default", "1");
        String address = new JSONArray(call("address/getLists", "token", token())).getJSONObject(0).getString("id");
        String order = new JSONObject(call("order/insert", "token", token(), "customer_address_id", address,
                "products", "[{\"id\":\"1\",\"quantity\":\"1\"}]")).getString("code");
        JSONArray unused = new JSONArray(call("coupon/getLists", "token", token(), "status", "1"));
        String used = null;
        for (int i = 0; i < unused.length(); i++) {
            // Picks that coupon's id by its name from the status-1 list.
            if (unused.getJSONObject(i).getString("name").equals("運費立減券")) used = unused.getJSONObject(i).getString("id");
        }
        call("order/useCoupon", "token", token(), "code", order, "customer_coupon_id", used);

        ActivityCoupon coupon = fromMine(R.id.mineCoupon, ActivityCoupon.class);
        TabLayout tabs = coupon.findViewById(R.id.couponTab);
        // The tab labels and their order come from R.array.coupon_type.
        String[] labels = app().getResources().getStringArray(R.array.coupon_type);
        assertEquals(labels.length, tabs.getTabCount());
        List<List<String>> names = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            waitFor(() -> true);
            // The test reads the view of the fragment returned by getItem, so that call must
            // return the page already attached to the pager.
            Fragment page = ((FragmentPagerAdapter) ((ViewPager) coupon.findViewById(R.id.couponPager)).getAdapter()).getItem(i);
            assertTrue(page instanceof CouponChild);
            AdapterView<?> list = page.getView().findViewById(R.id.fragmentList);
            List<String> shown = new ArrayList<>();
            // Rows are read only after the page's loading view is no longer visible, so an empty
            // list means the load finished with no data.
            waitFor(() -> page.getView().findViewById(R.id.basicLoading).getVisibility() != View.VISIBLE);
            for (int j = 0; j < list.getCount(); j++) shown.add(row(list, j, R.id.couponName).getText().toString());
            names.add(shown);
        }
        // The first tab keeps two coupons, without the applied one; the second tab holds only the
        // applied coupon; the third tab is empty.
        assertEquals(2, names.get(0).size());
        assertFalse(names.get(0).toString().contains("運費立減券"));
        assertEquals(List.of("運費立減券，無門檻優惠券"), names.get(1));
        assertEquals(List.of(), names.get(2));

        Fragment first = ((FragmentPagerAdapter) ((ViewPager) coupon.findViewById(R.id.couponPager)).getAdapter()).getItem(0);
        MyCommonRefreshLayout refresh = first.getView().findViewById(R.id.fragmentRefresh);
        // A refresh that fails must still end, and a later drag must start a new refresh.
        offline(() -> dragUp(refresh));
        waitFor(() -> !refresh.isRefreshing());
        dragUp(refresh);
        assertTrue(refresh.isRefreshing());
        waitFor(() -> !refresh.isRefreshing());

        // After recreate, the restored fragment for tab 1 is looked up by the tag
        // FragmentPagerAdapter gives its pages, "android:switcher:" plus the pager id and the
        // position. That restored fragment must load its list again.
        ActivityCoupon recreated = Robolectric.buildActivity(ActivityCoupon.class, new Intent()).setup().recreate().get();
        Fragment usedTab = recreated.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.couponPager + ":1");
        waitFor(() -> usedTab.getView().findViewById(R.id.basicLoading).getVisibility() != View.VISIBLE);
        AdapterView<?> list = usedTab.getView().findViewById(R.id.fragmentList);
        assertEquals(1, list.getCount());
        assertEquals("運費立減券，無門檻優惠券", row(list, 0, R.id.couponName).getText().toString());
    }

    @Test
    public void inviteShowsAndCopiesTheMemberCode() throws Exception {
        loggedIn();
        ActivityInvite invite = fromMine(R.id.mineInvite, ActivityInvite.class);
        String code = new JSONObject(call("member/getUserInfo", "token", token())).getString("code");
        assertTrue(code.startsWith("CT"));
        // replace("", " ") puts a space before, between and after every character, and trim
        // removes the outer ones, so "CT12" is shown as "C T 1 2".
        assertEquals(code.replace("", " ").trim(), text(invite, R.id.inviteCode));
        invite.findViewById(R.id.inviteCopy).performClick();
        // The clipboard gets the raw code, without the spaces shown on screen.
        assertEquals(code, copied());
        assertEquals(app().getString(R.string.invite_copy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpensEachPageAndWebBackWalksHistory() throws Exception {
        loggedIn();
        ActivityAbout about = fromMine(R.id.mineAbout, ActivityAbout.class);
        assertEquals("v 1.0.0", text(about, R.id.aboutVersion));
        // The page rows are the siblings of the check-version row inside its parent.
        ViewGroup rows = (ViewGroup) about.findViewById(R.id.aboutCheckVersion).getParent();
        int[] titles = {R.string.about_policy, R.string.about_protocol, R.string.about_disclaimer,
                R.string.about_title, R.string.about_detail, R.string.about_inform};
        Intent page = null;
        int n = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The check-version row and children that have no click listener are skipped, so only
            // rows that open a page are counted.
            if (row == about.findViewById(R.id.aboutCheckVersion) || !row.hasOnClickListeners()) continue;
            row.performClick();
            page = shadowOf(about).getNextStartedActivity();
            assertEquals(ActivityWebView.class.getName(), page.getComponent().getClassName());
            // Rows must appear in the layout in the same order as titles, since n moves forward
            // once per clickable row.
            assertEquals(app().getString(titles[n++]), page.getStringExtra("PROTOCOL_TITLE"));
            String url = page.getStringExtra("PROTOCOL_URL");
            assertTrue(url, url.startsWith(BACKEND + "/apis/"));
            // Each URL is fetched again by its path relative to BACKEND, and the page must hold an
            // h1 heading.
            assertTrue(http(url.substring(BACKEND.length()), null).contains("<h1>"));
        }
        // Exactly six page rows are expected.
        assertEquals(titles.length, n);

        // page still holds the last row's intent, which is why the title checked is about_inform.
        ActivityWebView web = start(ActivityWebView.class, page);
        assertEquals(app().getString(R.string.about_inform), text(web, R.id.webTitle));
        ShadowWebView view = shadowOf((android.webkit.WebView) web.findViewById(R.id.myWebView));
        assertEquals(page.getStringExtra("PROTOCOL_URL"), view.getLastLoadedUrl());
        // With two entries in the history, the first return press goes back once and leaves the
        // screen open, and the second press closes it.
        view.pushEntryToHistory(page.getStringExtra("PROTOCOL_URL"));
        view.pushEntryToHistory(BACKEND + "/apis/webview_term/info?page=register");
        web.findViewById(R.id.webReturn).performClick();
        assertEquals(1, view.getGoBackInvocations());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.webReturn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void mineEntriesNeedLogin() {
        for (int id : new int[]{R.id.mineIntegral, R.id.mineCoupon, R.id.mineInvite}) {
            // A fresh ActivityMain is opened for each entry, because each click has already
            // started ActivityLogin on the previous one.
            ActivityMain main = main(2);
            main.findViewById(id).performClick();
            assertEquals(app().getString(R.string.app_no_login), ShadowToast.getTextOfLatestToast());
            next(main, ActivityLogin.class);
        }
    }
}
