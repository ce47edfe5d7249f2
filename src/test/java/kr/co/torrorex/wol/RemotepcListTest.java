/*
 * Tests the remote-PC list shown after connecting to a saved router. For both router kinds,
 * connectWakeAddRemove covers listing, waking with a magic packet, adding through the editor
 * dialog and removing through the long-press menu. The remaining tests cover reaching the router
 * through a DDNS address and remote port, the editor's validation alerts, toasts for a full router
 * and an unknown MAC, read-only details, an unreachable router, and an address that is neither a
 * host name nor an IP while off Wi-Fi.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import router.RouterStandIn;

public class RemotepcListTest extends AppTest {

    /**
     * The editor is a DialogFragment tagged "remotepc_editor"; its dialog only exists once the
     * fragment has been shown, so both are waited for.
     */
    private AlertDialog editor() throws InterruptedException {
        waitFor("the PC editor", () -> fragment("remotepc_editor") != null
                && ((DialogFragment) fragment("remotepc_editor")).getDialog() != null);
        return (AlertDialog) ((DialogFragment) fragment("remotepc_editor")).getDialog();
    }

    private void typeInEditor(String name, String mac) throws InterruptedException {
        AlertDialog editor = editor();
        ((EditText) editor.findViewById(R.id.add_remotepc_name)).setText(name);
        ((EditText) editor.findViewById(R.id.add_remotepc_mac)).setText(mac);
        clickPositive(editor);
    }

    private void openAddEditor(ListView pcs) {
        // The last row is the footer that opens the add editor.
        clickRow(pcs, pcs.getAdapter().getCount() - 1);
    }

    private void connectWakeAddRemove(RouterStandIn.Kind kind, int loginType, int removeItem) throws Exception {
        startWithSavedRouter(kind, loginType);
        ListView pcs = connect();

        assertEquals("desk [00:11:22:33:44:55]", rowText(pcs, 0));
        // The status bar shows the saved name followed by the address the router reports.
        assertEquals("home (" + router.address() + ")",
                ((TextView) activity.findViewById(R.id.statusbar_text)).getText().toString());

        pcs.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.wakeup_remotepc), message(latestDialog()));
        clickPositive(latestDialog());
        waitForToast(activity.getString(R.string.toast_remotepc_on));
        assertEquals("00:11:22:33:44:55", magicPacketMac());

        openAddEditor(pcs);
        // The MAC is typed lowercase with dashes; the assertion two lines below expects it back
        // uppercase with colons.
        typeInEditor("office", "66-77-88-99-aa-bb");
        // Subtracting the two footer rows leaves the PC count, which must reach 2: desk and
        // office.
        waitFor("the new PC in the list", () -> pcs.getAdapter().getCount() - 2 == 2);
        assertEquals("office [66:77:88:99:AA:BB]", rowText(pcs, 1));

        // The caller passes the index of the remove entry, which is 3 for the OLD_CGI router and 2
        // for the SERVICE router.
        longPressMenu(pcs, 0, removeItem);
        waitFor("the PC removed", () -> pcs.getAdapter().getCount() - 2 == 1);
        assertEquals("office [66:77:88:99:AA:BB]", rowText(pcs, 0));
        // Checks the router's own table, not just the list, so the removal must have reached the
        // router.
        assertFalse(router.pcs.containsKey("00:11:22:33:44:55"));
    }

    @Test
    public void oldCgiRouterListsWakesAddsAndRemovesPcs() throws Exception {
        connectWakeAddRemove(RouterStandIn.Kind.OLD_CGI, 1, 3);
    }

    @Test
    public void serviceRouterListsWakesAddsAndRemovesPcs() throws Exception {
        connectWakeAddRemove(RouterStandIn.Kind.SERVICE, 2, 2);
    }

    @Test
    public void routerWithDdnsAndRemotePortIsReachedOverWan() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        // The LAN-side admin port is "1", and only the DDNS address plus remote port lead to the
        // router's real port, so a loaded list shows the WAN pair was used.
        saveRouter("home", "1", "127.0.0.1", Integer.toString(router.port()));
        start();
        assertEquals("desk [00:11:22:33:44:55]", rowText(connect(), 0));
        assertEquals("home (" + router.address() + ")",
                ((TextView) activity.findViewById(R.id.statusbar_text)).getText().toString());
    }

    @Test
    public void editorRejectsBadNameBadMacAndListedMacThenReopens() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        ListView pcs = connect();
        // Each case gives a name, a MAC and the expected alert. The third case is desk's MAC
        // written with dashes, so the duplicate check must see past the format.
        String[][] cases = {
                {"bad/name", "66:77:88:99:AA:BB", activity.getString(R.string.msg_invalid_pcname)},
                {"office", "66:77:88:99:AA", activity.getString(R.string.msg_invalid_mac)},
                {"office", "00-11-22-33-44-55", activity.getString(R.string.msg_duplicate_mac)},
        };
        for (String[] c : cases) {
            openAddEditor(pcs);
            typeInEditor(c[0], c[1]);
            AlertDialog alert = latestDialog();
            assertEquals(c[2], message(alert));
            // Confirming the alert reopens the editor with the typed MAC kept; it is dismissed
            // before the next case.
            clickPositive(alert);
            AlertDialog reopened = editor();
            assertEquals(c[1], ((EditText) reopened.findViewById(R.id.add_remotepc_mac)).getText().toString());
            reopened.dismiss();
        }
        // The router still has only desk, so no rejected entry reached it.
        assertEquals(1, router.pcs.size());
    }

    @Test
    public void fullRouterAndUnknownMacAreToasted() throws Exception {
        // With a limit of 1 and desk already stored, the router has no room for another PC.
        router(RouterStandIn.Kind.OLD_CGI, 1).pcLimit = 1;
        saveRouter("home", Integer.toString(router.port()), "", "");
        start();
        ListView pcs = connect();
        openAddEditor(pcs);
        typeInEditor("office", "66:77:88:99:AA:BB");
        waitForToast(activity.getString(R.string.toast_remotepc_full));

        // Emptying the router's table makes the wake request for desk fail to find its MAC.
        router.pcs.clear();
        pcs.performItemClick(null, 0, 0);
        clickPositive(latestDialog());
        waitForToast(activity.getString(R.string.toast_mac_not_found));
    }

    @Test
    public void detailsOpenTheEditorReadOnly() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        // The menu entry at index 2 opens the details for this router kind.
        longPressMenu(connect(), 0, 2);
        AlertDialog editor = editor();
        assertEquals("desk", ((EditText) editor.findViewById(R.id.add_remotepc_name)).getText().toString());
        // In the details view the MAC field is disabled, while the name is still shown.
        assertFalse(editor.findViewById(R.id.add_remotepc_mac).isEnabled());
    }

    @Test
    public void unreachableRouterAlerts() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        // The port is kept and the router stopped, so the saved row points at a port with no
        // listener.
        int port = router.port();
        router.stop();
        saveRouter("home", Integer.toString(port), "", "");
        start();
        list("router_list").performItemClick(null, 0, 0);
        waitForDialog(activity.getString(R.string.captcha_login_communication_fail));
        // On the failed connection the app stays on the router list and never opens the PC list.
        assertEquals(null, fragment("remotepc_list"));
    }

    @Test
    public void addressThatIsNoHostNameOrIpAsksForDdns() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        // "my router" contains a space, and being off Wi-Fi means the app must use the DDNS
        // address, which it cannot.
        saveRouter("home", Integer.toString(router.port()), "my router", "8080");
        setWifi(false);
        start();
        list("router_list").performItemClick(null, 0, 0);
        waitForDialog(activity.getString(R.string.ddns_address_needed));
        assertNotNull(fragment("router_list"));
        assertTrue(fragment("remotepc_list") == null);
    }
}
