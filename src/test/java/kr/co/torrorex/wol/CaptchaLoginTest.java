/*
 * Tests the captcha login path. A saved router with login type 3 makes MainActivity start
 * CaptchaLoginActivity for a result. The test captures that request, builds the captcha activity
 * from the captured intent, types the router's current code and hands the result back to
 * MainActivity through receiveResult. It also checks that refresh and failed attempts fetch new
 * images, that a session ended by the router leads to a fresh captcha request before a wake, and
 * that the shortcut activity goes through the same login.
 */
package kr.co.torrorex.wol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import router.RouterStandIn;

public class CaptchaLoginTest extends AppTest {

    /**
     * Typing is only meaningful once the image has a drawable and the login button is enabled, so
     * both are waited for.
     */
    private CaptchaLoginActivity open(Intent intent) throws InterruptedException {
        CaptchaLoginActivity login = Robolectric.buildActivity(CaptchaLoginActivity.class, intent).setup().get();
        waitFor("the captcha image", () -> ((ImageView) login.findViewById(R.id.captcha_refresh_image)).getDrawable() != null
                && login.findViewById(R.id.edit_router_btn_basic_info).isEnabled());
        return login;
    }

    private ShadowActivity.IntentForResult captchaRequested() throws InterruptedException {
        // Peeking leaves the request in place while polling; the get on the next line removes it,
        // so a later call sees only a new request.
        waitFor("the captcha screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptchaLoginActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    private static void logIn(CaptchaLoginActivity login, String code) {
        ((EditText) login.findViewById(R.id.edit_captcha_code)).setText(code);
        login.findViewById(R.id.edit_router_btn_basic_info).performClick();
    }

    /** Logs in with the stand-in's code and hands the result back, as the host does. */
    private void logInAndReturn(ShadowActivity.IntentForResult request) throws InterruptedException {
        CaptchaLoginActivity login = open(request.intent);
        logIn(login, router.captchaCode);
        waitFor("the login", login::isFinishing);
        // The login is expected to finish with result code 7, and that code is passed on to
        // MainActivity unchanged.
        assertEquals(7, shadowOf(login).getResultCode());
        // Delivers the result to MainActivity as Android would when the captcha activity returns;
        // Robolectric does not pass it between the two separately built activities on its own.
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
    }

    private void waitForPcList() throws InterruptedException {
        // Three rows means the one PC plus the two footer rows that other tests tap to search and
        // to add.
        waitFor("the PC list", () -> list("remotepc_list") != null && list("remotepc_list").getAdapter() != null
                && list("remotepc_list").getAdapter().getCount() == 3);
    }

    @Test
    public void oldCgiCaptchaRouterLogsInAgainWhenItsSessionEnds() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.OLD_CGI, 3);
        list("router_list").performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult request = captchaRequested();
        CaptchaLoginActivity login = open(request.intent);
        // The captcha screen is filled in from the saved row: name, admin account and password.
        assertEquals("home", ((EditText) login.findViewById(R.id.edit_router_name)).getText().toString());
        assertEquals(router.adminId, ((EditText) login.findViewById(R.id.edit_router_username)).getText().toString());
        assertEquals(router.adminPw, ((EditText) login.findViewById(R.id.edit_router_pass)).getText().toString());

        // The current file name is kept so the wait below can tell when the router has served a
        // different image.
        String file = router.captchaFile;
        login.findViewById(R.id.captcha_refresh_btn).performClick();
        waitFor("a new image", () -> !router.captchaFile.equals(file) && login.findViewById(R.id.edit_router_btn_basic_info).isEnabled());

        String shown = router.captchaFile;
        // Picks a code that cannot match: "1111" if the current code is "0000", otherwise "0000".
        logIn(login, router.captchaCode.equals("0000") ? "1111" : "0000");
        waitForDialog(login.getString(R.string.captcha_login_fail));
        // A failed login must fetch a fresh image and re-enable the button before the correct code
        // is tried.
        waitFor("another image", () -> !router.captchaFile.equals(shown) && login.findViewById(R.id.edit_router_btn_basic_info).isEnabled());

        logIn(login, router.captchaCode);
        waitFor("the login", login::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitForPcList();

        // Once the router ends its sessions, a tap and confirm on the PC must raise a new captcha
        // request before the magic packet is sent.
        router.endSessions();
        list("remotepc_list").performItemClick(null, 0, 0);
        clickPositive(latestDialog());
        logInAndReturn(captchaRequested());
        assertEquals("00:11:22:33:44:55", magicPacketMac());

        router.endSessions();
        // The long-press menu's first entry must take the same re-login path as a plain tap.
        longPressMenu(list("remotepc_list"), 0, 0);
        clickPositive(latestDialog());
        logInAndReturn(captchaRequested());
        assertEquals("00:11:22:33:44:55", magicPacketMac());
    }

    @Test
    public void serviceCaptchaRouterLogsIn() throws Exception {
        startWithSavedRouter(RouterStandIn.Kind.SERVICE, 3);
        list("router_list").performItemClick(null, 0, 0);
        logInAndReturn(captchaRequested());
        waitForPcList();
        assertEquals("desk [00:11:22:33:44:55]", rowText(list("remotepc_list"), 0));
    }

    @Test
    public void shortcutWakesThePcAfterTheLogin() throws Exception {
        router(RouterStandIn.Kind.OLD_CGI, 3);
        long serial = saveRouter("home", Integer.toString(router.port()), "", "");
        start();
        // The serial is passed as a string extra together with the target MAC, as a home-screen
        // shortcut intent would carry them.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("serial", Long.toString(serial)).putExtra("target_mac", "00:11:22:33:44:55");
        Activity shortcut = Robolectric.buildActivity(RemotepcShortcutActivity.class, intent).setup().get();
        waitForDialog(activity.getString(R.string.wakeup_remotepc));
        clickPositive(latestDialog());
        // The shortcut starts the captcha screen with a plain startActivity, marked with
        // from_shortcut "yes", rather than MainActivity's request for a result.
        waitFor("the captcha screen", () -> shadowOf(shortcut).peekNextStartedActivity() != null);
        Intent captcha = shadowOf(shortcut).getNextStartedActivity();
        assertEquals("yes", captcha.getStringExtra("from_shortcut"));
        CaptchaLoginActivity login = open(captcha);
        logIn(login, router.captchaCode);
        // The wake toast and the magic packet come from the login alone; no result is handed back
        // by the test.
        waitForToast(activity.getString(R.string.toast_remotepc_on));
        assertEquals("00:11:22:33:44:55", magicPacketMac());
        waitFor("the captcha screen to close", login::isFinishing);
    }
}
