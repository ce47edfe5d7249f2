/*
 * Handles a home-screen shortcut that wakes one PC through a stored router. onCreate looks up the
 * router by the serial extra and fills MainActivity's static router fields. It then asks
 * NetworkType whether the router is on the LAN. onNetworkTypeFound picks the LAN or WAN address
 * and checks it against a pattern. If the address passes, it builds the wol_apply.cgi helper and
 * asks the user to confirm. The reply lands in onLoadFinish or onLoadFail, and every one of their
 * branches finishes the activity.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import java.util.HashMap;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.NetworkType;

public class RemotepcShortcutActivity extends BaseActivity implements OnLoadFinishListener, NetworkType.Listener {
    public static final int ACT_WOL_WAKEUP = 104;
    protected DBHelper mDBHelper;
    /**
     * Kept open after reading the row and closed only in onDestroy.
     */
    protected Cursor mCursor;
    protected HttpRequestHelper mWolApplyHelper;

    /**
     * Set only when the router row and target MAC are both present; the network callback depends
     * on it.
     */
    protected EFMRouter mDevice;

    DialogInterface.OnClickListener mFinishOnClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    DialogInterface.OnCancelListener mFinishOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent(); // target_mac, serial
        String serial = intent.getStringExtra("serial");
        String targetMac = intent.getStringExtra("target_mac");

        mDBHelper = new DBHelper(getApplicationContext());
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String query = "select * from Routers where serial=?";
        // A missing serial extra becomes the text "null" as the query argument.
        mCursor = db.rawQuery(query, new String[]{String.valueOf(serial)});
        if (mCursor.moveToFirst() && targetMac != null) {
            mDevice = new EFMRouter(mCursor);
            // Overwrites MainActivity's shared static state with this router's name and
            // credentials; the address is filled in later by onNetworkTypeFound.
            MainActivity.m_router = new EFMRouter();
            MainActivity.m_router.name = mDevice.name;
            MainActivity.m_router.username = mDevice.username;
            MainActivity.m_router.pass = mDevice.pass;
            MainActivity.m_current_lan_mac = mDevice.lan_mac;
            MainActivity.m_strTarget_mac = targetMac;
            if (MainActivity.m_sessionMap == null) MainActivity.m_sessionMap = new HashMap<>();
            // The result comes back through onNetworkTypeFound on this activity.
            NetworkType.identifyByMac(this, new String[]{mDevice.lan_mac, mDevice.wl_mac}, mDevice.lan_ip, mDevice, this);
        } else {
            // Reached when no row matched or target_mac was absent; confirming or dismissing the
            // dialog finishes the activity.
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog))
                    .setTitle(R.string.shortcut_invalid_router_title)
                    .setIcon(R.drawable.ic_dialog_confirm)
                    .setMessage(R.string.shortcut_invalid_router)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> finish())
                    .setOnDismissListener(dialog -> finish())
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any wake request still in flight before the database and cursor close.
        if (mWolApplyHelper != null) mWolApplyHelper.cancel();
        if (mDBHelper != null) mDBHelper.close();
        if (mCursor != null) mCursor.close();
    }

    @Override
    public void onLoadFinish(int act, SimpleTable document) {
        String str = document.getFirstValue();
        // The first value is compared ignoring case; any other value, including null, is reported
        // as MAC not found.
        if ("Ok".equalsIgnoreCase(str)) {
            Toast.makeText(RemotepcShortcutActivity.this, R.string.toast_remotepc_on, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(RemotepcShortcutActivity.this, R.string.toast_mac_not_found, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onLoadFail(int act, Exception e) {
        if (e == null) {
            new AlertMsg(this, R.string.captcha_login_communication_fail).show();
            finish();
        } else if (e instanceof CaptchaSessionExpiredException) {
            Intent intent = new Intent(this, CaptchaLoginActivity.class);
            // The activity finishes without waiting for the login result, so the wake request is
            // not resent from here.
            intent.putExtra("from_shortcut", "yes");
            startActivity(intent);
            finish();
        } else {
            new AlertMsg(this, e).toast();
            finish();
        }
    }

    @Override
    public void onNetworkTypeFound(int network) {
        String address;
        // LAN: router is reachable on the local network
        if (network == NetworkType.LAN) {
            address = mDevice.lan_ip;
            if (mDevice.admin_port != null && !mDevice.admin_port.equals("80"))
                address += ":" + mDevice.admin_port;
            MainActivity.g_useHttps = mDevice.useHttps;
        } else {
            // Off the LAN, the DDNS address and remote port are joined by Utils.combineAddr.
            address = Utils.combineAddr(mDevice.ddns_address, mDevice.remote_port);
            MainActivity.g_useHttps = mDevice.useWanHttps;
        }
        MainActivity.m_router.address = address;

        String addrValidRegex = "^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$";
        if (address != null && address.matches(addrValidRegex)) {
            // g_useHttps was set above for the chosen path, so the helper uses the matching
            // scheme.
            mWolApplyHelper = new HttpRequestHelper(this, mDevice.username, mDevice.pass, address, "/cgi-bin/wol_apply.cgi", MainActivity.g_useHttps);
            wakeup(getIntent().getStringExtra("target_mac"));
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog))
                    .setTitle(R.string.external)
                    .setIcon(R.drawable.ic_dialog_confirm)
                    .setMessage(R.string.ddns_address_needed)
                    .setNegativeButton(android.R.string.ok, mFinishOnClick)
                    .setOnCancelListener(mFinishOnCancel)
                    .show();
        }
    }

    protected void wakeup(final String targetMac) {
        // No and cancel finish the activity; Yes keeps it open until the reply reaches
        // onLoadFinish or onLoadFail.
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog))
                .setTitle(R.string.confirm)
                .setIcon(R.drawable.ic_dialog_confirm)
                .setMessage(R.string.wakeup_remotepc)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Sends act=wakeup with the target MAC; ACT_WOL_WAKEUP is passed back to
                        // both load callbacks.
                        mWolApplyHelper.setParams("act", "wakeup", "mac", targetMac);
                        mWolApplyHelper.setExtraParam(targetMac, null);
                        mWolApplyHelper.submit(ACT_WOL_WAKEUP);
                    }
                })
                .setNegativeButton(android.R.string.no, mFinishOnClick)
                .setOnCancelListener(mFinishOnCancel)
                .show();
    }
}
