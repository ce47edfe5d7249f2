/*
 * Covers adding a router through search. The RouterStandIn server answers SSDP, and the editor is
 * then filled from the found address and port and saved. Further tests show the captcha fields,
 * the no-result row that searches again, the need for WiFi, and how a saved router whose admin
 * port has changed is found again. The search screen is reached through the first of the two
 * footer rows of the router list, and found routers are listed above the search list's own footer
 * views.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.UpnpDiscovery;
import router.RouterStandIn;

public class RouterSearchTest extends AppTest {

    /**
     * count - 2 is the first of the two footer rows, the search row, whatever number of routers is
     * saved.
     */
    private ListView search() throws InterruptedException {
        clickRow(list("router_list"), list("router_list").getAdapter().getCount() - 2);
        waitFor("the search screen", () -> list("router_search") != null);
        return list("router_search");
    }

    private View editor() {
        return fragment("router_editor").getView();
    }

    private void waitForFound(ListView found) throws InterruptedException {
        waitFor("the router found", () -> found.getAdapter().getCount() > found.getFooterViewsCount()
                && rowText(found, 0).equals(RouterStandIn.MODEL_NAME + " (127.0.0.1)"));
    }

    /** Searches, waits for the stand-in to be listed and taps it. */
    private void openFoundRouter() throws InterruptedException {
        ListView found = search();
        waitForFound(found);
        found.performItemClick(null, 0, 0);
    }

    private static String savedAdminPort() {
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
                Cursor c = db.getReadableDatabase().rawQuery("select admin_port from Routers", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void searchFindsTheRouterAndItIsAdded() throws Exception {
        // SSDP is started before the app so that the first search already gets an answer.
        router(RouterStandIn.Kind.OLD_CGI, 1).startSsdp();
        start();
        openFoundRouter();
        // The editor is waited for until its layout is visible; address and port must then be the
        // values found by search, not typed in.
        waitFor("the editor", () -> fragment("router_editor") != null && editor().findViewById(R.id.edit_router_layout).getVisibility() == View.VISIBLE);
        assertEquals("127.0.0.1", ((EditText) editor().findViewById(R.id.edit_router_address)).getText().toString());
        assertEquals(Integer.toString(router.port()), ((EditText) editor().findViewById(R.id.EditText_AdminPort)).getText().toString());

        ((EditText) editor().findViewById(R.id.edit_router_name)).setText("home");
        ((EditText) editor().findViewById(R.id.edit_router_username)).setText(router.adminId);
        ((EditText) editor().findViewById(R.id.edit_router_pass)).setText(router.adminPw);
        // The basic info button has to be pressed before saving; the test then waits for the DDNS
        // email field to exist.
        editor().findViewById(R.id.edit_router_btn_basic_info).performClick();
        waitFor("the DDNS section", () -> editor().findViewById(R.id.edit_router_ddns_email) != null);
        editor().findViewById(R.id.edit_router_btn_save).performClick();
        // Saving asks for confirmation, and the editor fragment is gone once the router has been
        // stored.
        clickPositive(latestDialog());
        waitFor("the router list", () -> fragment("router_editor") == null);
        assertEquals("home", rowText(list("router_list"), 0));
        assertEquals(Integer.toString(router.port()), savedAdminPort());
    }

    @Test
    public void captchaRouterShowsTheCaptchaFieldsWhenAnECosRouterIsFoundAfterIt() throws Exception {
        // Login type 3 is the session login with captcha.
        router(RouterStandIn.Kind.OLD_CGI, 3).startSsdp();
        start();
        ListView found = search();
        waitForFound(found);
        ((RouterSearchFragment) fragment("router_search")).upnpDeviceAdded(UpnpDiscovery.MODEL_NAME_WORD + " mini", "http://127.0.0.2/");
        waitFor("the second router", () -> found.getAdapter().getCount() - found.getFooterViewsCount() == 2);
        found.performItemClick(null, 0, 0);
        waitFor("the captcha image", () -> fragment("router_editor") != null
                && editor().findViewById(R.id.captcha_ui_include).getVisibility() == View.VISIBLE
                && ((ImageView) editor().findViewById(R.id.captcha_refresh_image)).getDrawable() != null);
    }

    @Test
    public void noRouterShowsTheNoResultRowWhichSearchesAgain() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        start();
        ListView found = search();
        // With no SSDP answer, the list holds a single footer row, the no-result row.
        waitFor("the no-result row", () -> found.getAdapter().getCount() == 1 && found.getFooterViewsCount() == 1);
        assertEquals(activity.getString(R.string.no_router_found), rowText(found, 0));
        // SSDP is started only now, so the search run by tapping the no-result row is the one that
        // finds the router.
        router.startSsdp();
        clickRow(found, 0);
        waitForFound(found);
    }

    @Test
    public void searchOpensWithNoScreenToReturnTo() throws Exception {
        start();
        // Opens the search fragment directly, so there is no earlier screen to return to, and it
        // still has to show its list.
        activity.addFragmentForResponse(RouterSearchFragment.class.getName(), "router_search");
        waitFor("the search screen", () -> list("router_search") != null);
    }

    @Test
    public void searchNeedsWifi() throws Exception {
        setWifi(false);
        start();
        // With no routers saved, row 0 is the search row; with WiFi off, the app answers with a
        // dialog instead of searching.
        clickRow(list("router_list"), 0);
        assertEquals(activity.getString(R.string.toast_cannot_search), message(latestDialog()));
    }

    @Test
    public void changedAdminPortIsFoundSavedAndUsed() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1).startSsdp();
        int oldPort;
        // Port 0 lets the system pick a free port, and the socket is closed again at once. Nothing
        // in this test listens on the port that is then saved.
        try (ServerSocket s = new ServerSocket(0)) {
            oldPort = s.getLocalPort();
        }
        saveRouter("home", Integer.toString(oldPort), "", "");
        start();
        // Tapping the router fails on the old port. The app is expected to search, find the same
        // router at its real port and store that port by the time the adminPort_refresh dialog is
        // shown.
        list("router_list").performItemClick(null, 0, 0);
        waitForDialog(activity.getString(R.string.adminPort_refresh));
        assertEquals(Integer.toString(router.port()), savedAdminPort());
        latestDialog().dismiss();
        // The PC list is then read through the corrected port; its first row shows the PC name
        // with its MAC in brackets.
        assertEquals("desk [00:11:22:33:44:55]", rowText(connect(), 0));
    }
}
