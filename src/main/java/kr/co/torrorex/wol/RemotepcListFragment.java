/*
 * Shows the list of remote PCs fetched from a host's info.cgi (act=wol_list) and lets the user
 * wake, add, remove or create home-screen shortcuts for them through wol_apply.cgi. Two HTTP
 * helpers built with the same credentials share the work: the info helper loads the table, and its
 * listener fills the ListView and installs the long-click menu; the apply helper sends changes,
 * and its listener shows a toast and then reloads the list. A CaptchaSessionExpiredException from
 * either helper starts CaptchaLoginActivity with the request code as its result code key, and
 * onActivityResult resends that request from nLastSelectedRow or from the saved name and MAC. The
 * fragment arguments must carry "address", "username", "pass" and "name", plus "serial" for
 * shortcuts.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.InvalidObjectException;
import java.util.List;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.Subtitle;

public class RemotepcListFragment extends Fragment {

    protected static final String TAG = "RemotepcList";

    /**
     * Request codes given to submit and handed back to the listeners; they are also reused as
     * activity request codes for the captcha login, so onActivityResult knows which request to
     * repeat.
     */
    public static final int
        ACT_WOL_LIST =   101,
        ACT_WOL_ADD =    102,
        ACT_WOL_REMOVE = 103,
        ACT_WOL_WAKEUP = 104;

    /**
     * Set in onAttach by casting the host context, so attaching to any activity other than
     * MainActivity throws ClassCastException.
     */
    protected MainActivity mActivity;
    protected ListView mListView;
    protected Subtitle mSubtitle;
    /**
     * Column 0 holds the MAC and column 1 the PC name, as the click handlers read them; each list
     * reply replaces the whole table.
     */
    protected SimpleTable mRemotepcList = new SimpleTable();
    /**
     * Set by a row tap and by the long-click menu. After a captcha login, remove and wake-up are
     * rebuilt from this row.
     */
    protected int nLastSelectedRow = -1;
    /**
     * mInfoHelper only reads the list, mWolApplyHelper sends add, remove and wakeup; both are
     * created in onActivityCreated and cancelled in onDestroy.
     */
    protected HttpRequestHelper
        mInfoHelper,
        mWolApplyHelper;
    protected AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Name and refined MAC of the last add request, kept so the same add can be resent after a
     * captcha login.
     */
    protected String
        savePC_Name = "",
        savePC_MAC = "";

    /**
     * Copied from the info helper on every list reply; it picks the menu array and changes what
     * menu positions 2 and 3 do.
     */
    protected boolean isServiceCgi = false;

    /**
     * A tap asks to wake the PC in that row; a row whose MAC does not refine is ignored with no
     * message.
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            String mac = Utils.refineMacAddr(mRemotepcList.getValueAt(position, 0), ":");
            // Stored before the null check so a captcha retry in onActivityResult reads this same
            // row.
            nLastSelectedRow = position;
            if(mac != null)
                wakeUp(mac);
        }
    };

    protected OnLoadFinishListener mInfoFinishListener = new OnLoadFinishListener() {

        @Override
        public void onLoadFinish(int requestCode, SimpleTable result) {

            // Only ACT_WOL_LIST replies arrive here, since only the info helper submits that code.
            switch(requestCode) {

                case ACT_WOL_LIST:

                    isServiceCgi = mInfoHelper.useServiceCgi == 1;

                    // Reinstalled on every list reply and before the result is checked, so the
                    // menu follows the latest service-cgi flag.
                    setLongClickMenus();

                    mSubtitle.reset();
                    // getArguments() must be non-null here; the text joins the "name" argument
                    // with the helper's host.
                    mActivity.setStatusbarText(getArguments().getString("name")
                            + " (" + mInfoHelper.getHost() + ")");
                    mActivity.showStatusbar();

                    // A null result still replaces the old table before the failure path runs.
                    mRemotepcList = result;
                    if(mRemotepcList != null) {

                        mListView.setAdapter(new RemotepcTableAdapter(
                                mActivity, R.layout.listitem_remotepc, R.id.listitem_text1,
                                mRemotepcList));
                    }
                    else
                        onLoadFail(requestCode, new InvalidObjectException("Unable to parse document."));
                    break;
            }
        }

        @Override
        public void onLoadFail(int requestType, Exception e) {

            // An expired captcha session opens the login screen with the same request code; any
            // other failure shows an alert and pops this fragment 500 ms later.
            if (e instanceof CaptchaSessionExpiredException) {
                Intent intent = new Intent(mActivity, CaptchaLoginActivity.class);
                startActivityForResult(intent, requestType);
            } else {
                new AlertMsg(mActivity, R.string.captcha_login_communication_fail).show();
                new Handler().postDelayed(() -> mActivity.getSupportFragmentManager().popBackStack(), 500);
            }
        }
    };

    /**
     * Posted from onActivityResult when the list request's captcha login does not pass, so the
     * screen is left instead of staying empty.
     */
    Runnable popBack = new Runnable() {
        @Override
        public void run() {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    };

    /**
     * The first value of the reply table is a status word compared case-insensitively; any word
     * not matched below shows the MAC-not-found toast.
     */
    protected OnLoadFinishListener mWolApplyFinishListener = new OnLoadFinishListener() {

        @Override
        public void onLoadFinish(int requestCode, SimpleTable result) {

            // An unparsable reply is handled as a failed request.
            if(result == null) {
                onLoadFail(requestCode, new InvalidObjectException("Unable to parse document."));
                return;
            }
            if(requestCode == ACT_WOL_WAKEUP) {

                if ("Ok".equalsIgnoreCase(result.getFirstValue())) {
                    Toast.makeText(mActivity, R.string.toast_remotepc_on, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.toast_mac_not_found, Toast.LENGTH_SHORT).show();
                }
            }
            else if(requestCode == ACT_WOL_ADD) {

                // "Ok" and "Updated" both show the updated toast; "Full" shows the list-full
                // toast.
                if ("Ok".equalsIgnoreCase(result.getFirstValue())) {
                    Toast.makeText(mActivity, R.string.toast_remotepc_updated, Toast.LENGTH_SHORT).show();
                } else if ("Updated".equalsIgnoreCase(result.getFirstValue())) {
                    Toast.makeText(mActivity, R.string.toast_remotepc_updated, Toast.LENGTH_SHORT).show();
                } else if ("Full".equalsIgnoreCase(result.getFirstValue())) {
                    Toast.makeText(mActivity, R.string.toast_remotepc_full, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.toast_mac_not_found, Toast.LENGTH_SHORT).show();
                }
            }
            else if(requestCode == ACT_WOL_REMOVE) {

                if ("Ok".equalsIgnoreCase(result.getFirstValue())) {
                    Toast.makeText(mActivity, R.string.toast_remotepc_removed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.toast_mac_not_found, Toast.LENGTH_SHORT).show();
                }
            }

            // Add and remove change the stored list, so it is fetched again; a wake-up leaves the
            // list as it is and skips the reload.
            if(requestCode != ACT_WOL_WAKEUP)
                mInfoHelper.submit(ACT_WOL_LIST);
        }

        @Override
        public void onLoadFail(int requestType, Exception e) {
            // A null exception shows an alert, an expired captcha opens the login screen, and
            // anything else only toasts; the current list stays on screen in all three cases.
            if (e == null) {
                new AlertMsg(mActivity, R.string.captcha_login_communication_fail).show();
            } else if(e instanceof CaptchaSessionExpiredException) {
                Intent intent = new Intent(mActivity, CaptchaLoginActivity.class);
                startActivityForResult(intent, requestType);
            } else {
                Toast.makeText(mActivity, R.string.toast_disconnected, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        mActivity = (MainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The subtitle and the list come from the same inflated layout, so both fields are set
        // before onActivityCreated uses them.
        View layout = inflater.inflate(R.layout.layout_list_with_subtitle, container, false);
        mSubtitle = new Subtitle(layout.findViewById(R.id.subtitle));
        mListView = (ListView)layout.findViewById(R.id.list);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the first list load; until its reply arrives the subtitle shows the address with
        // a spinning icon.
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        String address = args.getString("address");
        String username = args.getString("username");
        String pass = args.getString("pass");

        mSubtitle.setDefaultText(null, getString(R.string.select_remotepc));
        mSubtitle.setDefaultIcons(0, 0);
        mSubtitle.setText(address, getString(R.string.connecting));
        mSubtitle.setIcons(0, 1);
        mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);

        // Footers are added before any adapter is set, placing them after all data rows.
        addFooters(mListView);
        mListView.setOnItemClickListener(mOnItemClickListener);

        // Both helpers read MainActivity.g_useHttps once here, so a later change to it does not
        // affect this fragment.
        mInfoHelper = new HttpRequestHelper(mInfoFinishListener, username, pass, address, "/cgi-bin/info.cgi", MainActivity.g_useHttps);
        mWolApplyHelper = new HttpRequestHelper(mWolApplyFinishListener, username, pass, address, "/cgi-bin/wol_apply.cgi", MainActivity.g_useHttps);


        // Only the info helper gets this parameter and it is never reset, so later resubmits of
        // ACT_WOL_LIST reuse it.
        mInfoHelper.setParam("act", "wol_list");
        mInfoHelper.submit(ACT_WOL_LIST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover a fragment destroyed before onActivityCreated created the helpers.
        if(mInfoHelper != null)
            mInfoHelper.cancel();
        if(mWolApplyHelper != null)
            mWolApplyHelper.cancel();
        // Removes the status bar text set by the list reply.
        mActivity.clearStatusbar();
        mActivity.hideStatusbar();
    }

    /**
     * Adds two footer rows: the first opens the search fragment with this fragment's arguments,
     * the second opens an empty editor with editing enabled.
     */
    protected void addFooters(ListView listView) {

        RelativeLayout l1 = (RelativeLayout)View.inflate(
                mActivity.getApplicationContext(), R.layout.listitem_add_remotepc_auto, null);
        RelativeLayout l2 = (RelativeLayout)View.inflate(
                mActivity.getApplicationContext(), R.layout.listitem_add_remotepc_manual, null);

        l1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.addFragmentForResponse(RemotepcListFragment.this,
                        R.id.content, RemotepcSearchFragment.class.getName(), "remotepc_search",
                        "remotepc_list", 0, getArguments(), true);
            }
        });
        l2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showEditor(null, null, true);
            }
        });

        // Footers follow the data rows, so positions 0 to n-1 still match table rows for the click
        // handlers.
        listView.addFooterView(l1, null, true);
        listView.addFooterView(l2, null, true);
    }

    /**
     * Only the refined MAC is sent and saved; a null name is rejected together with an invalid
     * MAC.
     */
    protected void addPC(String name, String mac) {

        String refinedMac = Utils.refineMacAddr(mac, ":");
        // A MAC that does not refine to six octets is rejected.
        if(name == null || refinedMac == null) {

            Toast.makeText(mActivity, R.string.toast_invalid_pcname_or_mac, Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved before submitting so a captcha retry can resend this add without the editor.
        savePC_Name = name;
        savePC_MAC = refinedMac;

        mWolApplyHelper.resetParams();
        mWolApplyHelper.setParams("act", "add", "mac", refinedMac, "desc", name);
        mWolApplyHelper.setExtraParam(refinedMac, name);
        mWolApplyHelper.submit(ACT_WOL_ADD);
    }

    /**
     * The wake-up request is sent only when the user confirms; the MAC is captured final for the
     * dialog callback.
     */
    protected void wakeUp(final String targetMac) {

        new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog))
                .setTitle(R.string.confirm)
                .setIcon(R.drawable.ic_dialog_confirm)
                .setMessage(R.string.wakeup_remotepc)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        mWolApplyHelper.resetParams();
                        mWolApplyHelper.setParams("act", "wakeup", "mac", targetMac);
                        mWolApplyHelper.setExtraParam(targetMac, null);
                        mWolApplyHelper.submit(ACT_WOL_WAKEUP);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * Builds an intent to RemotepcShortcutActivity carrying "serial" and "target_mac"; without
     * arguments or a serial it returns silently.
     */
    protected void createShortcut(String pcName, String mac) {

        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(mActivity, RemotepcShortcutActivity.class.getName());

        Bundle args = getArguments();
        if (args == null)
            return;

        String serial = args.getString("serial");
        if (serial == null)
            return;

        // The PC name serves as shortcut id and label; a null or empty name uses the MAC string
        // instead.
        String pcId = pcName;
        if (pcName == null || pcName.isEmpty()) pcId = mac;

        shortcutIntent.putExtra("serial", serial);
        shortcutIntent.putExtra("target_mac", mac);

        // Above N_MR1 (API 26 and later) ShortcutManager is used; older versions send the launcher
        // install broadcast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            ShortcutManager sm = mActivity.getSystemService(ShortcutManager.class);

            // An already pinned shortcut with this id is updated instead of pinned again
            boolean shouldUpdate = false;
            for (ShortcutInfo info: sm.getPinnedShortcuts()) {
                if (info.getId().equals(pcId)) {
                    shouldUpdate = true;
                    break;
                }
            }

            // When pinning is not supported nothing is created and no message is shown.
            if (sm.isRequestPinShortcutSupported()) {

                Drawable pcIconDrawable = ResourcesCompat.getDrawable(
                        mActivity.getResources(), R.drawable.ic_shortcut, null);
                if (pcIconDrawable == null) return;

                // The cast assumes ic_shortcut loads as a BitmapDrawable; any other drawable type
                // throws ClassCastException.
                Bitmap iconBitmap = ((BitmapDrawable)pcIconDrawable).getBitmap();
                if (iconBitmap == null) return;

                final ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(mActivity, pcId)
                        .setShortLabel(pcId).setLongLabel(pcId)
                        .setIcon(Icon.createWithBitmap(iconBitmap))
                        .setIntent(shortcutIntent)
                        .build();
                final Intent pinnedShortcutCallbackIntent =
                        sm.createShortcutResultIntent(pinShortcutInfo);
                // API 31 and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE
                // is set there.
                final PendingIntent successCallback = PendingIntent.getBroadcast(mActivity, /* request code */ 0,
                        pinnedShortcutCallbackIntent,
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_IMMUTABLE : 0);

                // A matching pinned id is updated in place with a toast; otherwise the launcher is
                // asked to pin a new shortcut.
                if (shouldUpdate) {
                    sm.updateShortcuts(List.of(pinShortcutInfo));
                    Toast.makeText(mActivity, R.string.toast_shortcut_updated, Toast.LENGTH_SHORT).show();
                } else
                    sm.requestPinShortcut(pinShortcutInfo, successCallback.getIntentSender());
            }
        } else {

            // The legacy broadcast names the shortcut with the same id and uses the same icon
            // resource.
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, pcId);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(
                            mActivity.getApplicationContext(),
                            R.drawable.ic_shortcut));
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            mActivity.sendBroadcast(intent);
        }
    }

    /**
     * Opens the editor dialog with this fragment as target; null name and MAC mean a new entry,
     * and enableEdit false shows an existing row read-only.
     */
    protected void showEditor(String pcname, String macAddr, boolean enableEdit) {

        DialogFragment df = (DialogFragment) Fragment.instantiate(
                mActivity, RemotepcEditorFragment.class.getName());
        Bundle args = new Bundle();
        args.putString("pcname", pcname);
        args.putString("mac", macAddr);
        args.putBoolean("enable_edit", enableEdit);
        df.setArguments(args);
        df.setTargetFragment(this, 0);
        df.show(getFragmentManager(), "remotepc_editor");
    }

    /**
     * Sends the given MAC unchecked; both callers pass an already refined MAC.
     */
    protected void removePC(String mac) {

        mWolApplyHelper.resetParams();
        mWolApplyHelper.setParams("act", "remove", "mac", mac);
        mWolApplyHelper.setExtraParam(mac, null);
        mWolApplyHelper.submit(ACT_WOL_REMOVE);
    }

    /**
     * The menu is built per long press; a long press on a footer does nothing until the first list
     * reply installs this listener.
     */
    protected void setLongClickMenus() {

        mOnItemLongClickListener = (parent, view, position, id) -> {

            DialogInterface.OnClickListener listener = (dialog, which) -> {

                // Row values are read when a menu item is chosen, from the long-pressed position.
                String pcName = mRemotepcList.getValueAt(position, 1);
                String pcMac = Utils.refineMacAddr(mRemotepcList.getValueAt(position, 0), ":");
                nLastSelectedRow = position;

                if(pcMac == null)
                    return;

                // With the normal menu, 0 wakes, 1 makes a shortcut, 2 opens the read-only editor
                // and 3 removes; with the service cgi, 2 removes directly and 3 is ignored.
                // Example: flag true and which 2 calls removePC.
                switch (which) {
                    case 0:
                        wakeUp(pcMac);
                        break;
                    case 1:
                        createShortcut(pcName, pcMac);
                        break;
                    case 2: {

                        if (isServiceCgi) {

                            removePC(pcMac);
                            break;
                        }

                        showEditor(pcName, pcMac, false);
                        break;
                    }
                    case 3:
                        if(isServiceCgi) break;
                        removePC(pcMac);
                        break;
                }
            };

            int contextItem = R.array.context_items_remotepc;
            if (isServiceCgi)
                contextItem = R.array.context_items_remotepc_service_cgi;

            new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog))
                    .setTitle(R.string.operation)
                    .setIcon(R.drawable.ic_dialog_operation)
                    .setItems(contextItem, listener)
                    .show();
            // Returning true consumes the long press, so the row's click handler does not also
            // start a wake-up.
            return true;
        };
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);
    }

    /**
     * Result code 7 resends the request named by requestCode; any other result only matters for
     * the list, where the screen is left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 7: captcha login passed
        if(resultCode == 7) {

            if(requestCode == ACT_WOL_LIST) {
                // The spinner is restarted and the list request is resubmitted with its kept "act"
                // parameter.
                mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
                mInfoHelper.submit(requestCode);
            }
            else if(requestCode == ACT_WOL_REMOVE) {

                // Remove and wake-up are rebuilt from nLastSelectedRow, so the table must still
                // hold that row after the login.
                String pcName = mRemotepcList.getValueAt(nLastSelectedRow, 1);
                String pcMac = Utils.refineMacAddr(mRemotepcList.getValueAt(nLastSelectedRow, 0), ":");
                if(pcMac != null) {
                    mWolApplyHelper.resetParams();
                    mWolApplyHelper.setParams("act", "remove", "mac", pcMac);
                    mWolApplyHelper.setExtraParam(pcMac, null);
                    mWolApplyHelper.submit(ACT_WOL_REMOVE);
                }
            }
            else if(requestCode == ACT_WOL_WAKEUP) {

                String pcMac = Utils.refineMacAddr(mRemotepcList.getValueAt(nLastSelectedRow, 0), ":");
                if(pcMac != null) {
                    mWolApplyHelper.resetParams();
                    mWolApplyHelper.setParams("act", "wakeup", "mac", pcMac);
                    mWolApplyHelper.setExtraParam(pcMac, null);
                    mWolApplyHelper.submit(ACT_WOL_WAKEUP);
                }
            }
            else if(requestCode == ACT_WOL_ADD) {

                // The add is resent from the saved fields, not from the editor.
                mWolApplyHelper.resetParams();
                mWolApplyHelper.setParams("act", "add", "mac", savePC_MAC, "desc", savePC_Name);
                mWolApplyHelper.setExtraParam(savePC_MAC, savePC_Name);
                mWolApplyHelper.submit(ACT_WOL_ADD);
            }
        } else {
            if(requestCode == ACT_WOL_LIST) {
                // Posting with zero delay runs the pop after onActivityResult has returned.
                new Handler().postDelayed(popBack, 0);
            }
        }
    }
}
