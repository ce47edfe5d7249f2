/*
 * Tests the router editor, tagged "router_editor", opened from the last row of the router list and
 * set to LAN or WAN. The editor works in stages. Applying the basic info logs into the router and
 * reveals the DDNS section, applying DDNS reveals the remote-port section, and then the save
 * button appears. Each stage's validation alerts are checked right after the click. savedRow reads
 * back what was written to the Routers table, or null if nothing was.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import kr.co.torrorex.wol.utils.DBHelper;
import router.RouterStandIn;

public class RouterEditorTest extends AppTest {

    private View editor() {
        // Throws if the editor fragment is not open, because there is no fragment to ask for a
        // view.
        return fragment("router_editor").getView();
    }

    private void click(int id) {
        editor().findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted, so the next check sees
        // its effect.
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((TextView) editor().findViewById(id)).setText(text);
    }

    private void openManual(boolean lan) {
        ShadowLooper.idleMainLooper();
        clickRow(list("router_list"), list("router_list").getAdapter().getCount() - 1);
        click(lan ? R.id.edit_router_type_lan : R.id.edit_router_type_wan);
    }

    private void fillLan(String name, String password) {
        type(R.id.edit_router_name, name);
        type(R.id.edit_router_address, "127.0.0.1");
        // The toggle enables the admin-port field before a port is typed into it.
        click(R.id.ToggleButton_AdminPort);
        type(R.id.EditText_AdminPort, Integer.toString(router.port()));
        type(R.id.edit_router_username, router.adminId);
        type(R.id.edit_router_pass, password);
    }

    private void applyBasicInfo() throws InterruptedException {
        click(R.id.edit_router_btn_basic_info);
        // The DDNS email field exists only after the basic info has been accepted by the router.
        waitFor("the DDNS section", () -> editor().findViewById(R.id.edit_router_ddns_email) != null);
    }

    private void save() throws InterruptedException {
        waitFor("the save button", () -> editor().findViewById(R.id.edit_router_layout_save).getVisibility() == View.VISIBLE);
        click(R.id.edit_router_btn_save);
    }

    private static String[] savedRow() {
        // Reads the columns in a fixed order and only the first row; integer columns come back as
        // text, e.g. useHttps 0 becomes "0".
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
             Cursor c = db.getReadableDatabase().rawQuery(
                "select name, lan_ip, lan_mac, admin_port, ddns_address, remote_port, useHttps from Routers", null)) {
            if (!c.moveToFirst()) return null;
            String[] row = new String[7];
            for (int i = 0; i < 7; i++) row[i] = c.getString(i);
            return row;
        }
    }

    @Test
    public void addLanRouterWithDdnsAndRemotePort() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        start();
        openManual(true);
        fillLan("home", router.adminPw);
        applyBasicInfo();

        type(R.id.edit_router_ddns_address, "home.example.com");
        type(R.id.edit_router_ddns_email, "me@example.com");
        click(R.id.edit_router_btn_ddns_info);
        // No wait is needed, because these format checks alert at once without contacting the
        // router.
        assertEquals(activity.getString(R.string.invalid_ddns_address), message(latestDialog()));
        type(R.id.edit_router_ddns_address, "myhome.dyndns.org");
        type(R.id.edit_router_ddns_email, "nobody");
        click(R.id.edit_router_btn_ddns_info);
        assertEquals(activity.getString(R.string.invalid_email), message(latestDialog()));
        type(R.id.edit_router_ddns_email, "me@example.com");
        click(R.id.edit_router_btn_ddns_info);
        waitFor("the port section", () -> editor().findViewById(R.id.edit_router_btn_port_info) != null);
        // The router itself recorded the host and account, showing the DDNS step reached it.
        assertEquals("myhome.dyndns.org", router.ddnsHost);
        assertEquals("me@example.com", router.ddnsAccount);

        type(R.id.edit_router_remote_port, "88a");
        click(R.id.edit_router_btn_port_info);
        assertEquals(activity.getString(R.string.invalid_port), message(latestDialog()));
        // Port "0" passes the format check but fails at the router, producing the generic error
        // with "Exception" as its argument; the field stays enabled so another port can be tried.
        type(R.id.edit_router_remote_port, "0");
        click(R.id.edit_router_btn_port_info);
        waitForDialog(activity.getString(R.string.err_unknown_fail, "Exception"));
        assertTrue(editor().findViewById(R.id.edit_router_remote_port).isEnabled());
        type(R.id.edit_router_remote_port, "8888");
        click(R.id.edit_router_btn_port_info);
        // Done only when the router has turned remote access on and the progress indicator for
        // this section is gone.
        waitFor("the remote port set", () -> router.remoteOn
                && editor().findViewById(R.id.edit_router_progressing_port_info).getVisibility() == View.GONE);
        save();
        waitForToast(activity.getString(R.string.toast_saved));

        assertEquals("home", rowText(list("router_list"), 0));
        String[] row = savedRow();
        // Expected row: name, LAN IP, LAN MAC, admin port, DDNS host, remote port 8888, HTTPS 0.
        assertEquals("home|127.0.0.1|" + router.lanMac + "|" + router.port() + "|myhome.dyndns.org|8888|0", String.join("|", row));
        assertNull(fragment("router_editor"));
    }

    @Test
    public void addWanServiceRouterByIpAndPort() throws Exception {
        router(RouterStandIn.Kind.SERVICE, 2);
        start();
        openManual(false);
        type(R.id.edit_router_name, "office");
        type(R.id.edit_router_address, "127.0.0.1");
        type(R.id.edit_router_remote_port, Integer.toString(router.port()));
        type(R.id.edit_router_username, router.adminId);
        type(R.id.edit_router_pass, router.adminPw);
        click(R.id.edit_router_btn_basic_info);
        save();
        waitForToast(activity.getString(R.string.toast_saved));
        assertEquals("office", rowText(list("router_list"), 0));
        // For a WAN router the typed address lands in both lan_ip and ddns_address, the admin port
        // is "80" and the remote port is the router's real port.
        assertEquals("office|127.0.0.1|" + router.lanMac + "|80|127.0.0.1|" + router.port() + "|0", String.join("|", savedRow()));
    }

    @Test
    public void wrongPasswordAlerts() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        start();
        openManual(true);
        fillLan("home", "wrong");
        click(R.id.edit_router_btn_basic_info);
        waitForDialog(activity.getString(R.string.msg_invalid_credential_simple));
    }

    @Test
    public void basicInfoRulesAlert() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 1);
        openManual(true);
        // "home" already exists from startWithSavedRouter, 300 is out of range for an IPv4 octet,
        // and "80a" is not a number.
        String[][] cases = {
                {"home", "127.0.0.1", "80", activity.getString(R.string.duplicate_name)},
                {"bad/name", "127.0.0.1", "80", activity.getString(R.string.invalid_router_name)},
                {"office", "300.1.2.3", "80", activity.getString(R.string.invalid_address)},
                {"office", "127.0.0.1", "80a", activity.getString(R.string.invalid_port)},
        };
        // Clicked once before the loop, since each click flips the toggle.
        click(R.id.ToggleButton_AdminPort);
        for (String[] c : cases) {
            type(R.id.edit_router_name, c[0]);
            type(R.id.edit_router_address, c[1]);
            type(R.id.EditText_AdminPort, c[2]);
            click(R.id.edit_router_btn_basic_info);
            assertEquals(c[3], message(latestDialog()));
        }
    }

    @Test
    public void lanNeedsWifi() throws Exception {
        setWifi(false);
        start();
        openManual(true);
        // Choosing LAN without Wi-Fi alerts at once and never shows the editor's fields.
        assertEquals(activity.getString(R.string.add_router_lan_only), message(latestDialog()));
        assertNull(editor().findViewById(R.id.edit_router_name));
    }

    @Test
    public void savingBeforeDdnsAndPortAsksFirst() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        start();
        openManual(true);
        fillLan("home", router.adminPw);
        applyBasicInfo();
        save();
        // Saving without the DDNS and port steps asks first; nothing is written until the question
        // is confirmed.
        assertEquals(activity.getString(R.string.msg_lacking_info), message(latestDialog()));
        assertNull(savedRow());
        clickPositive(latestDialog());
        // After confirming, the DDNS address and remote port are stored as empty strings, hence
        // the "|||" run.
        assertEquals("home|127.0.0.1|" + router.lanMac + "|" + router.port() + "|||0", String.join("|", savedRow()));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 1);
        start();
        openManual(true);
        fillLan("home", router.adminPw);
        applyBasicInfo();
        activity.onBackPressed();
        // Back press asks before leaving; the editor stays open until confirmed, and nothing is
        // saved.
        assertEquals(activity.getString(R.string.exit_add_router), message(latestDialog()));
        assertNotNull(fragment("router_editor"));
        clickPositive(latestDialog());
        assertNull(fragment("router_editor"));
        assertNull(savedRow());
    }

    @Test
    public void factoryAccountRouterTakesTheCaptchaForDdns() throws Exception {
        // With login type 4, the first apply shows a captcha inside the editor, and the password
        // is typed again along with the code before applying once more.
        router(RouterStandIn.Kind.OLD_CGI, 4);
        start();
        openManual(true);
        fillLan("home", router.adminPw);
        click(R.id.edit_router_btn_basic_info);
        waitFor("the captcha image", () -> editor().findViewById(R.id.captcha_ui_include).getVisibility() == View.VISIBLE
                && ((android.widget.ImageView) editor().findViewById(R.id.captcha_refresh_image)).getDrawable() != null);
        type(R.id.edit_router_pass, router.adminPw);
        type(R.id.edit_captcha_code, router.captchaCode);
        applyBasicInfo();

        type(R.id.edit_router_ddns_address, "myhome.iptime.org");
        type(R.id.edit_router_ddns_email, "me@example.com");
        click(R.id.edit_router_btn_ddns_info);
        // The DDNS step opens its own "apply_ddns" dialog with a separate captcha, so it is waited
        // for until its image has loaded.
        waitFor("the captcha dialog", () -> fragment("apply_ddns") != null
                && ((DialogFragment) fragment("apply_ddns")).getDialog() != null
                && ((android.widget.ImageView) ((DialogFragment) fragment("apply_ddns")).getDialog()
                .findViewById(R.id.captcha_refresh_image)).getDrawable() != null);
        android.app.Dialog dialog = ((DialogFragment) fragment("apply_ddns")).getDialog();
        // The code is read before it is typed, so the check below compares against the code shown
        // at that moment.
        String code = router.captchaCode;
        ((EditText) dialog.findViewById(R.id.captcha_code)).setText(code);
        dialog.findViewById(R.id.btn_ok).performClick();
        waitFor("the DDNS name set", () -> "myhome.iptime.org".equals(router.ddnsHost));
        assertEquals(code, router.lastCaptchaTyped);
    }

    @Test
    public void httpsChoiceReachesARouterOverTls() throws Exception {
        router = new RouterStandIn(RouterStandIn.Kind.SERVICE, true, 2, "admin", "secret1");
        // HTTPS mode is set on the router before the app starts.
        router.httpMode = "HTTPS";
        start();
        openManual(true);
        click(R.id.radioHttps);
        // Choosing HTTPS fills in 443; fillLan then replaces it with the router's real port.
        assertEquals("443", ((EditText) editor().findViewById(R.id.EditText_AdminPort)).getText().toString());
        fillLan("home", router.adminPw);
        applyBasicInfo();
        save();
        // Confirms the question about the skipped DDNS and port steps, which lets the save go
        // through.
        clickPositive(latestDialog());
        String[] row = savedRow();
        assertNotNull(row);
        // useHttps is stored as 1, and the admin port is the one typed, not 443.
        assertEquals("1", row[6]);
        assertTrue(row[3].equals(Integer.toString(router.port())));
    }
}
