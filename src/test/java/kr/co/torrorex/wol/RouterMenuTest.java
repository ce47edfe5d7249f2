/*
 * Drives the long-press menu of a saved router row against a local RouterStandIn server: the
 * property page for renaming, deleting, opening the web page and the LAN information list, plus
 * the row's arrow button. Each test saves routers that point at the server's port, starts the app,
 * then picks a menu entry by index. In that dialog, index 0 is the first of five entries, 1 opens
 * the property page, 2 deletes, 3 opens the web page and 4 shows system info.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kr.co.torrorex.wol.utils.DBHelper;
import router.RouterStandIn;

public class RouterMenuTest extends AppTest {

    /**
     * This always acts on row 0 of the router list, which is "home" in the tests that save both
     * routers.
     */
    private void menu(int item) {
        longPressMenu(list("router_list"), 0, item);
    }

    /**
     * Reads the name in the first row the query returns, or null when the Routers table is empty.
     * Tests call it when only one router is saved or when the checked router comes first.
     */
    private static String savedName() {
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
                Cursor c = db.getReadableDatabase().rawQuery("select name from Routers", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Save is clicked once before the name is typed and once after. The main looper is then idled
     * so that any dialog raised by the second click exists before the caller reads latestDialog.
     */
    private EditText renameTo(String name) {
        View page = fragment("router_property").getView();
        Button save = page.findViewById(R.id.edit_router_btn_save);
        save.performClick();
        EditText edit = page.findViewById(R.id.edit_router_name);
        edit.setText(name);
        save.performClick();
        ShadowLooper.idleMainLooper();
        return edit;
    }

    /**
     * Both routers use the same port on a login type 1 server, so either one can be reached.
     * "home" is saved first and ends up in row 0.
     */
    private void startWithHomeAndOffice() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        saveRouter("home", Integer.toString(router.port()), "", "");
        saveRouter("office", Integer.toString(router.port()), "", "");
        start();
    }

    @Test
    public void renameShowsTheNewNameAndRejectsDuplicateOrInvalidNames() throws Exception {
        startWithHomeAndOffice();
        menu(1);
        View page = fragment("router_property").getView();
        // The page shows the router's address and the lanMac the server reports, so the values
        // come from the router and not only from the database.
        assertEquals("127.0.0.1", ((EditText) page.findViewById(R.id.edit_router_address)).getText().toString());
        assertEquals(router.lanMac, ((android.widget.TextView) page.findViewById(R.id.edit_router_mac)).getText().toString());

        // A duplicate name and a name with a slash each raise their own dialog, and the stored
        // name stays "home".
        renameTo("office");
        assertEquals(activity.getString(R.string.duplicate_name), message(latestDialog()));
        renameTo("bad/name");
        assertEquals(activity.getString(R.string.invalid_router_name), message(latestDialog()));
        assertEquals("home", savedName());

        // Spaces and parentheses are accepted, and the new name reaches both the database and the
        // list row.
        renameTo("My Router(2)");
        assertEquals("My Router(2)", savedName());
        assertEquals("My Router(2)", rowText(list("router_list"), 0));
    }

    @Test
    public void deleteRemovesThePressedRouterAndToasts() throws Exception {
        startWithHomeAndOffice();
        menu(2);
        // Before the delete is confirmed, the list still shows both routers.
        assertEquals("office", rowText(list("router_list"), 1));
        clickPositive(latestDialog());
        waitForToast(activity.getString(R.string.toast_router_removed));
        assertEquals("office", savedName());
        // Three rows are the one remaining router plus the two footer rows.
        assertEquals(3, list("router_list").getAdapter().getCount());
    }

    @Test
    public void webAccessOpensTheRoutersPage() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        menu(3);
        // Starting the browser happens later, so the test polls until an activity start has been
        // recorded.
        waitFor("the web page", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://" + router.address(), view.getDataString());
    }

    /**
     * Adds two LAN stations, one named "desk" and one with an empty name, then opens system info
     * and compares every row as "text1|text2".
     */
    private void systemInfo(RouterStandIn.Kind kind, int loginType) throws Exception {
        router(kind, loginType);
        router.stations.add(new String[] {"127.0.0.101", "00:11:22:33:44:55", "wired", "desk"});
        router.stations.add(new String[] {"127.0.0.102", "66:77:88:99:AA:BB", "wireless", ""});
        saveRouter("home", Integer.toString(router.port()), "", "");
        start();
        menu(4);
        waitFor("the LAN info", () -> list("lan_info") != null && list("lan_info").getAdapter() != null);
        ListView info = list("lan_info");
        // Header rows end in "|" because they have no second text. The mask and the DHCP range
        // come from the server's lanMask, dhcpStart and dhcpEnd. The stations are numbered in the
        // server's list order, and only the named one shows its name in brackets.
        String[] expected = {
                "내부 네트워크 정보|", "내부 IP주소|127.0.0.1", "서브넷 마스크|255.0.0.0", "MAC 주소|" + router.lanMac,
                "동적 IP 할당|실행중", "동적 IP 할당 범위|127.0.0.100~127.0.0.199", "사용중인 IP 주소|",
                "1. 127.0.0.101 (desk)|00:11:22:33:44:55", "2. 127.0.0.102|66:77:88:99:AA:BB"};
        assertEquals(expected.length, info.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) {
            View row = info.getAdapter().getView(i, null, info);
            // Rows without a listitem_text2 view give null here, which is compared as an empty
            // second text.
            View second = row.findViewById(R.id.listitem_text2);
            assertEquals(expected[i], ((android.widget.TextView) row.findViewById(R.id.listitem_text1)).getText()
                    + "|" + (second == null ? "" : ((android.widget.TextView) second).getText()));
        }
    }

    @Test
    public void systemInfoListsTheLanOfAnOldCgiRouter() throws Exception {
        // Login type 1 is Basic authentication on the old CGI server.
        systemInfo(RouterStandIn.Kind.OLD_CGI, 1);
    }

    @Test
    public void systemInfoListsTheLanOfAServiceRouter() throws Exception {
        // Login type 2 is a session login on the service server, so the same rows must come out of
        // the JSON answers.
        systemInfo(RouterStandIn.Kind.SERVICE, 2);
    }

    @Test
    public void rowArrowOpensTheMenu() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        ListView routers = list("router_list");
        View row = routers.getAdapter().getView(0, null, routers);
        // Tapping the arrow icon has to open the same five-entry menu as a long press.
        row.findViewById(R.id.listitem_router_layout_icon_right).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        assertEquals("연결", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
    }
}
