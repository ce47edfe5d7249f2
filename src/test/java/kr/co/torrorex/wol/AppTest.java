/*
 * Base class for Robolectric tests that drive MainActivity against a RouterStandIn. Before each
 * test it binds a loopback UDP socket, records its port in the router as the Wake-on-LAN port, and
 * reports the device as being on Wi-Fi. A test then calls router() (or sets the field itself),
 * optionally saveRouter(), and then start(), in that order, because saveRouter reads the router's
 * fields. Every helper that waits goes through waitFor, which alternately runs the main looper and
 * sleeps so that background work can finish. The remaining helpers find fragments by tag, tap rows
 * and dialog buttons, and check toasts and magic packets.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import kr.co.torrorex.wol.utils.DBHelper;
import router.RouterStandIn;

/** What the app's tests share: the host's network state, a saved router, waiting for the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Null until router() runs or a test assigns it, which is why tearDown checks it before
     * stopping.
     */
    protected RouterStandIn router;
    /**
     * Receives the magic packets the app sends, because router() sets router.wolPort to this
     * socket's port.
     */
    protected DatagramSocket wol;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        // Set before any activity starts, so code that reads this property at startup sees the
        // loopback address.
        System.setProperty("kr.co.torrorex.wol.ssdp_address", "127.0.0.1");
        // Port 0 lets the operating system pick a free port, so tests never fight over a fixed
        // one.
        wol = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // With a 5 second timeout, magicPacketMac fails with a SocketTimeoutException instead of
        // hanging when no packet arrives.
        wol.setSoTimeout(5000);
        // Each test begins on Wi-Fi; a test that needs mobile data calls setWifi(false) before
        // start().
        setWifi(true);
    }

    @After
    public void tearDownRouter() {
        if (router != null) router.stop();
        wol.close();
    }

    /**
     * Builds the router over plain HTTP with the fixed admin account, pre-loaded with one PC,
     * "desk" at 00:11:22:33:44:55, which most list assertions expect.
     */
    protected RouterStandIn router(RouterStandIn.Kind kind, int loginType) throws Exception {
        router = new RouterStandIn(kind, false, loginType, "admin", "secret1");
        router.wolPort = wol.getLocalPort();
        router.pcs.put("00:11:22:33:44:55", "desk");
        return router;
    }

    /** On Wi-Fi the phone is at 127.0.0.5, in the stand-in's subnet; off it, on mobile data. */
    protected static void setWifi(boolean wifi) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Only one transport type is added, so the network is either Wi-Fi or cellular, never
        // both.
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The Wi-Fi address is set in both cases; only the transport type tells the two states
        // apart.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.5"));
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** A Routers row as the editor saves it, for the stand-in at its LAN address. */
    protected long saveRouter(String name, String adminPort, String ddns, String remotePort) {
        ContentValues values = new ContentValues();
        // The serial comes from the clock and is returned so a test can address this row later, as
        // the shortcut test does.
        long serial = System.nanoTime();
        values.put("serial", serial);
        values.put("name", name);
        values.put("lan_mac", router.lanMac);
        values.put("lan_ip", router.lanIp);
        values.put("lan_mask", router.lanMask);
        values.put("ddns_address", ddns);
        values.put("remote_port", remotePort);
        values.put("username", router.adminId);
        values.put("pass", router.adminPw);
        values.put("system_type", "T5");
        values.put("firmware_version", "9.52");
        values.put("admin_port", adminPort);
        // HTTPS is stored as 1 or 0 and follows the router's own setting; WAN HTTPS is always 0.
        values.put("useHttps", router.https ? 1 : 0);
        values.put("useWanHttps", 0);
        // The row is written straight to the app's database, bypassing the editor, and the helper
        // is closed once the insert is done.
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication())) {
            db.getWritableDatabase().insert("Routers", null, values);
        }
        return serial;
    }

    /** A stand-in saved as the router "home" at its LAN address, then the app started. */
    protected void startWithSavedRouter(RouterStandIn.Kind kind, int loginType) throws Exception {
        router(kind, loginType);
        // The admin port is the router's real port; the DDNS address and remote port are left as
        // empty strings.
        saveRouter("home", Integer.toString(router.port()), "", "");
        start();
    }

    protected MainActivity start() {
        // setupActivity takes the activity through create, start and resume; idling then runs
        // whatever those steps posted to the main thread.
        activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Polls for up to 15 seconds. Each pass advances the main looper by 20 ms and checks the
     * condition, then sleeps 20 ms of real time so threads off the main looper can make progress.
     */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // On timeout the failure message includes the text of the latest alert, if it has one,
        // which often shows why the app stopped.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        fail("timed out waiting for " + what + (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null
                ? "; the screen says " + message(d) : ""));
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected ListView list(String tag) {
        Fragment f = fragment(tag);
        // Returns null while the fragment is missing or its view is not yet created, so the
        // lambdas passed to waitFor can poll without a NullPointerException.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(R.id.list);
    }

    /** Taps a footer row, which has its own click listener. */
    protected static void clickRow(ListView list, int position) {
        // A fresh row is built with a null convertView. performClick returns true only when the
        // row has its own listener; otherwise the tap goes through the list's item click with id
        // equal to position.
        View row = list.getAdapter().getView(position, null, list);
        if (!row.performClick()) list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a row and picks an item of the menu that opens. */
    protected static void longPressMenu(ListView list, int position, int item) {
        // The long-click listener is called directly with a null view, and the menu entry is then
        // chosen by its index in the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    protected static String rowText(ListView list, int position) {
        // Builds a new row view just to read its first text field, so it works even for rows that
        // are not on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listitem_text1)).getText().toString();
    }

    /** Connects to the first saved router and waits for its PC list. */
    protected ListView connect() throws InterruptedException {
        // Taps the first saved router; the null view is passed straight through to the list's
        // listener.
        list("router_list").performItemClick(null, 0, 0);
        // Done once the list has more rows than footers. With one PC and two footer rows, for
        // example, 3 > 2 holds.
        waitFor("the PC list", () -> list("remotepc_list") != null && list("remotepc_list").getAdapter() != null
                && list("remotepc_list").getAdapter().getCount() > list("remotepc_list").getFooterViewsCount());
        return list("remotepc_list");
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(Dialog dialog) {
        // The dialog must have a message; callers such as waitForDialog check for null before
        // calling this.
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    protected static void waitForDialog(String text) throws InterruptedException {
        waitFor("a dialog saying " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // isShowing is also required, so an older dismissed dialog with the same text does not
            // count.
            return d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
                    && message(d).equals(text);
        });
    }

    protected static void waitForToast(String text) throws InterruptedException {
        // Only the most recent toast is compared, so an earlier toast with the same text is no
        // longer seen once a newer one appears.
        waitFor("a toast saying " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static void clickPositive(Dialog dialog) {
        // The assertion fails if the positive button has no click listener attached.
        assertTrue(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
    }

    /** The next Wake-on-LAN magic packet that reaches this host, as a MAC address. */
    protected String magicPacketMac() throws Exception {
        // 200 bytes is enough for a magic packet, which is 102 bytes: six 0xFF bytes followed by
        // 16 copies of the 6-byte MAC.
        DatagramPacket p = new DatagramPacket(new byte[200], 200);
        wol.receive(p);
        byte[] b = p.getData();
        for (int i = 0; i < 6; i++) assertTrue((b[i] & 0xFF) == 0xFF);
        StringBuilder mac = new StringBuilder();
        // Bytes 6 to 11 hold the MAC, written as uppercase hex pairs joined by colons, e.g.
        // 00:11:22:33:44:55.
        for (int i = 6; i < 12; i++) mac.append(i > 6 ? ":" : "").append(String.format("%02X", b[i]));
        // Each later byte must match its place in the first copy: i=12 is checked against b[6],
        // and i=101 against b[6 + 95 % 6] = b[11].
        for (int i = 12; i < 102; i++) assertTrue(b[i] == b[6 + (i - 6) % 6]);
        return mac.toString();
    }
}
