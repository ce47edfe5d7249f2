/*
 * Tests the LAN station search reached from the PC list. After connecting, the second-to-last
 * footer row opens the "remotepc_search" list, filled from the stations the router reports.
 * Tapping a station opens the PC editor pre-filled with its name and MAC; saving returns to the PC
 * list with the new PC added. The list always has one extra row, which shows the no-result text
 * when nothing is found, and tapping it searches again.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;

import router.RouterStandIn;

public class RemotepcSearchTest extends AppTest {

    private ListView search() throws InterruptedException {
        ListView pcs = connect();
        // The row just above the add footer opens the search.
        clickRow(pcs, pcs.getAdapter().getCount() - 2);
        waitFor("the LAN search", () -> list("remotepc_search") != null && list("remotepc_search").getAdapter() != null);
        return list("remotepc_search");
    }

    private void findAndAdd(RouterStandIn.Kind kind, int loginType) throws Exception {
        // Removes the default desk entry, so desk comes only from the search.
        router(kind, loginType).pcs.clear();
        // Each station is an IP, a MAC, a link kind and a name.
        router.stations.add(new String[] {"127.0.0.101", "00:11:22:33:44:01", "wired", "desk"});
        router.stations.add(new String[] {"127.0.0.102", "00:11:22:33:44:02", "wireless", "laptop"});
        router.stations.add(new String[] {"127.0.0.103", "00:11:22:33:44:03", "wired", "android-5a"});
        router.stations.add(new String[] {"127.0.0.104", "00:11:22:33:44:04", "wired", ""});
        // A PC that is not among the stations, so the list afterwards holds "old" and the added
        // desk.
        router.pcs.put("00:11:22:33:44:99", "old");
        saveRouter("home", Integer.toString(router.port()), "", "");
        start();
        ListView found = search();
        // Only two of the four stations are shown (desk and the unnamed one), plus the extra row;
        // laptop and android-5a are expected to be left out.
        assertEquals(3, found.getAdapter().getCount());
        assertEquals("desk [00:11:22:33:44:01]", rowText(found, 0));
        // A station with an empty name is shown by its IP instead.
        assertEquals("127.0.0.104 [00:11:22:33:44:04]", rowText(found, 1));

        found.performItemClick(null, 0, 0);
        waitFor("the PC editor", () -> fragment("remotepc_editor") != null);
        AlertDialog editor = (AlertDialog) ((DialogFragment) fragment("remotepc_editor")).getDialog();
        assertEquals("desk", ((EditText) editor.findViewById(R.id.add_remotepc_name)).getText().toString());
        assertEquals("00:11:22:33:44:01", ((EditText) editor.findViewById(R.id.add_remotepc_mac)).getText().toString());
        clickPositive(editor);
        waitFor("the PC list with the new PC", () -> fragment("remotepc_search") == null
                && list("remotepc_list").getAdapter().getCount() == 4);
        assertEquals("desk [00:11:22:33:44:01]", rowText(list("remotepc_list"), 1));
    }

    @Test
    public void oldCgiRouterStationsAreFoundAndOneAdded() throws Exception {
        findAndAdd(RouterStandIn.Kind.OLD_CGI, 1);
    }

    @Test
    public void serviceRouterStationsAreFoundAndOneAdded() throws Exception {
        findAndAdd(RouterStandIn.Kind.SERVICE, 2);
    }

    @Test
    public void noStationShowsTheNoResultRowWhichSearchesAgain() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        ListView found = search();
        // With no stations, the only row is the no-result row.
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(activity.getString(R.string.no_remotepc_found), rowText(found, 0));
        router.stations.add(new String[] {"127.0.0.101", "00:11:22:33:44:01", "wired", "desk"});
        clickRow(found, 0);
        // Tapping that row searches again, and now shows the one station plus the extra row.
        waitFor("the station", () -> found.getAdapter().getCount() == 2);
        assertEquals("desk [00:11:22:33:44:01]", rowText(found, 0));
    }
}
