/*
 * Covers home-screen shortcuts that wake a PC. A shortcut is pinned from the PC list's long-press
 * menu, and pinning it again updates it instead of adding a second one. The shortcut's intent is
 * then launched in RemotepcShortcutActivity, and confirming the dialog sends the magic packet. A
 * shortcut that names a router serial with no saved router gets its own dialog, and the activity
 * finishes in both cases.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import router.RouterStandIn;

public class ShortcutTest extends AppTest {

    @Test
    public void shortcutFromThePcListWakesThePc() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        ListView pcs = connect();
        // Menu entry 1 of row 0 pins a shortcut whose id is the PC name.
        longPressMenu(pcs, 0, 1);
        ShortcutManager sm = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, sm.getPinnedShortcuts().size());
        ShortcutInfo shortcut = sm.getPinnedShortcuts().get(0);
        assertEquals("desk", shortcut.getId());

        // Pinning the same PC again must keep one pinned shortcut and show the updated toast.
        longPressMenu(pcs, 0, 1);
        waitForToast(activity.getString(R.string.toast_shortcut_updated));
        assertEquals(1, sm.getPinnedShortcuts().size());

        Intent intent = shortcut.getIntent();
        // The activity is started from the pinned shortcut's own intent, so the extras that the
        // list put into it are what get tested.
        ActivityController<RemotepcShortcutActivity> shortcutActivity =
                Robolectric.buildActivity(RemotepcShortcutActivity.class, intent).setup();
        waitForDialog(activity.getString(R.string.wakeup_remotepc));
        clickPositive(latestDialog());
        waitForToast(activity.getString(R.string.toast_remotepc_on));
        // magicPacketMac reports the MAC carried by the packet that was received, which must be
        // the pinned PC's MAC.
        assertEquals("00:11:22:33:44:55", magicPacketMac());
        assertTrue(shortcutActivity.get().isFinishing());
    }

    @Test
    public void shortcutOfARouterNoLongerSavedSaysSo() throws Exception {
        // No router is saved in this test, so serial "12345" matches nothing.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serial", "12345").putExtra("target_mac", "00:11:22:33:44:55");
        RemotepcShortcutActivity shortcutActivity = Robolectric.buildActivity(RemotepcShortcutActivity.class, intent).setup().get();
        waitForDialog(shortcutActivity.getString(R.string.shortcut_invalid_router));
        clickPositive(latestDialog());
        assertTrue(shortcutActivity.isFinishing());
    }
}
