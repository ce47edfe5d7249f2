/*
 * Lists the saved routers from the Routers table, with two footer rows for adding one by Wi-Fi
 * search or by hand. A tap, a long press or a row's right icon stores the row index in
 * NowPosition. connect re-reads that row, picks the LAN or remote address, fills the static args
 * and the MainActivity globals, then starts a port check. On success ConnectRun opens a browser or
 * a fragment, chosen by mwhere. The shared mCursor is replaced after a delete and in
 * notifyDBUpdated, so each callback moves it back to NowPosition before reading.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.wol.cgi.HttpRequestHelper_checkup;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.NetworkType;
import kr.co.torrorex.wol.utils.Subtitle;

public class RouterListFragment extends Fragment {

    /**
     * mwhere holds one of these page keys, and ConnectRun compares against them once the port
     * check has finished.
     */
    protected static final String PAGE_WOL = "wol";
    protected static final String PAGE_BROWSE = "browse";
    protected static final String PAGE_LANINFO = "laninfo";

    /**
     * The data rows come first and the footers follow them, so positions 0 to count-1 in the
     * ListView are the same as cursor positions.
     */
    protected static final String SQL_SELECT_ALL = "select * from Routers order by _id";
    protected static final int ACT_ACCOUNT_CHANGE_POSSIBLE = 1000;
    /**
     * These fields are static, so every instance shares them; connect clears args and refills it,
     * and ConnectRun passes that same Bundle on.
     */
    protected static Bundle args = new Bundle();
    protected static EFMRouter device;

    protected MainActivity mActivity;
    protected Subtitle mSubtitle;

    protected DBHelper mDBHelper;
    protected ListView mListView;
    protected Cursor mCursor;
    protected SimpleCursorAdapter mAdapter;

    /**
     * Holds the address that the port check and ConnectRun use, which always ends with a port once
     * connect has built it.
     */
    protected String mAddressAndPort = "";
    protected String mwhere = "";
    /**
     * The cursor row of the last item that was pressed, kept so dialog callbacks that run later
     * can move the cursor back to it.
     */
    protected int NowPosition = 0;

    protected HttpRequestHelper_checkup mHttpRequestHelper;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means this fragment can only be hosted by MainActivity; any other host throws
        // ClassCastException here.
        mActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_list_with_subtitle, container, false);


        mSubtitle = new Subtitle(root.findViewById(R.id.subtitle));
        mSubtitle.setDefaultText(null, getString(R.string.subtitle_add_router)).reset();
        mListView = (ListView) root.findViewById(R.id.list);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDBHelper = new DBHelper(mActivity.getApplicationContext());

        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        mCursor = db.rawQuery(SQL_SELECT_ALL, null);


        mAdapter = new RouterCursorAdapter(
                mActivity,
                R.layout.listitem_router, mCursor,
                new String[] { "name" },
                new int[] { R.id.listitem_text1 }
        );


        // Gives each saved lan_mac an entry in MainActivity's session map, so connect's lookup by
        // MAC finds one; existing sessions are left alone and missing ones get an empty string.
        if(mCursor != null)
        {
            for(int i=0; i<mCursor.getCount(); i++){
                mCursor.moveToPosition(i);
                int lantempcolIndex = mCursor.getColumnIndex("lan_mac");
                if (lantempcolIndex >= 0){
                    String temp = mCursor.getString(lantempcolIndex);
                    if (MainActivity.m_sessionMap.get(temp) == null) {
                        MainActivity.setSessionMap(temp, "");
                    }
                }
            }
        }

        // Footers are added before setAdapter, as older ListView versions require; they are
        // clickable because the last argument is true.
        addFooters(mListView);
        mListView.setAdapter(mAdapter);
        db.close();

        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemLongClickListener(mOnItemLongClickListener);

        //port refresh
        MainActivity.AdminPortHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Ignores results that arrive while the activity is finishing, so no dialog is
                // shown on a window that is going away.
                if (mActivity.isFinishing() || mActivity.isDestroyed()){
                    return;
                }

                switch (msg.what) {
                    case MainActivity.ADMIN_PORT_SUCCESS: {

                        AlertMsg newAlert = new AlertMsg(mActivity, R.string.port_refresh, R.string.adminPort_refresh);
                        newAlert.show();

                        // Queries the table again so the list shows the rows as they are now.
                        notifyDBUpdated();

                        break;
                    }
                    case MainActivity.ADMIN_PORT_FAILED:
                        new AlertMsg(mActivity, R.string.connection_fail, R.string.captcha_login_communication_fail).show();
                        break;

                    default:
                        break;
                }
            }
        };
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes both the helper and whichever cursor is current, including one that replaced the
        // first after a delete or a refresh.
        if (mDBHelper != null) {
            mDBHelper.close();
        }
        if (mCursor != null) {
            mCursor.close();
        }
    }

    protected void addFooters(ListView listView) {
        View autoItem = View.inflate(mActivity.getApplicationContext(), R.layout.listitem_add_router_auto, null);
        View manualItem = View.inflate(mActivity.getApplicationContext(), R.layout.listitem_add_router_manual, null);

        autoItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Searching is only offered on Wi-Fi; on any other network an alert is shown
                // instead.
                if (NetworkType.isWifi(mActivity)) {
                    mActivity.addFragmentForResponse(
                            RouterListFragment.this,
                            R.id.content,
                            RouterSearchFragment.class.getName(),
                            "router_search","router_list",
                            0);
                } else {
                    new AlertMsg(mActivity, R.string.toast_cannot_search).show();
                }
            }
        });

        manualItem.setOnClickListener(
                new RouterEditorFragment.Opener(mActivity, this).toViewClickListener()
        );

        listView.addFooterView(autoItem, null, true);
        listView.addFooterView(manualItem, null, true);
    }

    /**
     * 리스트 롱클릭으로 메뉴
     */
    protected AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        /**
         * 버튼 클릭 반응
         */
        public DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int pos) {
                // pos indexes R.array.context_items_router, so cases 0 to 4 depend on that array
                // keeping this order.
                switch (pos) {
                    case 0: // 연결
                        connect(PAGE_WOL);
                        break;
                    case 1: // 편집
                        // The adapter may have moved the shared cursor while the menu was open.
                        mCursor.moveToPosition(NowPosition);
                        int columnIndex = mCursor.getColumnIndex("serial");
                        if (columnIndex != -1) {
                            new RouterPropertyFragment.Opener(mActivity,RouterListFragment.this,mCursor.getString(columnIndex)).commit();
                        }
                        break;
                    case 2: // 삭제
                        // colIndex is captured for the confirm callback; a cursor queried again
                        // has the same columns, because it comes from the same SQL.
                        int colIndex = mCursor.getColumnIndex("serial");
                        if (colIndex != -1) {
                            new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog))
                                    .setTitle(R.string.delete)
                                    .setIcon(R.drawable.ic_dialog_delete)
                                    .setMessage(R.string.confirm_delete)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                        // The serial is read from mCursor when the user confirms,
                                        // after putting it back on the pressed row, which a redraw
                                        // may have moved. Every row with that serial is removed.
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                mCursor.moveToPosition(NowPosition);
                                                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                                                db.execSQL("delete from Routers where serial=?", new Object[] { mCursor.getString(colIndex) });
                                                // The new cursor replaces the shared one;
                                                // changeCursor closes the old cursor.
                                                mCursor = db.rawQuery(SQL_SELECT_ALL, null);
                                                mAdapter.changeCursor(mCursor);
                                                db.close();
                                                Toast.makeText(mActivity, R.string.toast_router_removed, Toast.LENGTH_SHORT).show();
                                            } catch (SQLiteException e) {
                                            }
                                        }
                                    }).setNegativeButton(android.R.string.no, null).show();
                        }
                        break;
                    case 3: // 웹접속
                        connect(PAGE_BROWSE);
                        break;
                    case 4: // 시스템정보
                        connect(PAGE_LANINFO);
                        break;
                }
            }
        };

        /**
         * 리스트 항목 처리
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

            // Stored before the dialog opens, because every menu action later reads the row back
            // through NowPosition.
            NowPosition = position;
            // Positions past the last row, such as the footers, fail to move the cursor, so no
            // menu opens and the press is not consumed.
            if (mCursor.moveToPosition(position)) {
                int contextItems;
                contextItems = R.array.context_items_router;

                new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog))
                        .setTitle(R.string.operation)
                        .setIcon(R.drawable.ic_dialog_operation)
                        .setItems(contextItems, onItemClickListener)
                        .show();
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
            return false;
        }
    };

    /**
     * 리스트 클릭
     */
    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            NowPosition = position;
            // Only real data rows move the cursor; a footer position falls past the end, so
            // nothing happens here.
            if (mCursor.moveToPosition(position)) {

                connect(PAGE_WOL);
            }
        }
    };


    /**
     * Runs after the port check started in connect. The result table is not read; only success or
     * failure decides between continuing to ConnectRun and looking for the router's admin port.
     */
    protected OnLoadFinishListener mInfoFinishListener = new OnLoadFinishListener(){
        @Override
        public void onLoadFinish(int reqType, SimpleTable resultTable){

            if (mActivity.isFinishing() || mActivity.isDestroyed()){
                return;
            }
            // Closes the progress dialog that connect showed while the check ran.
            MainActivity.GetPortProgressDialog.dismiss();

            ConnectRun(mAddressAndPort);

        }
        @Override
        public void onLoadFail(int statusCode, Exception exception){
            if (mActivity.isFinishing() || mActivity.isDestroyed()){
                return;
            }

            // Looks for the router on the LAN at another admin port. It dismisses the progress
            // dialog and reports through MainActivity.AdminPortHandler.
            new ModifyAdminPortClass(mActivity, exception);
        }

    };

    protected void connect(String type) {

        // The adapter moves the shared cursor while it binds views, so it is put back on the
        // pressed row first.
        mCursor.moveToPosition(NowPosition);
        // device keeps a copy of this row's values for the network callback that runs later.
        device = new EFMRouter(mCursor);

        mwhere = type;

        NetworkType.identifyByMac(
                mActivity,
                new String[] { device.lan_mac,device.wl_mac },
                device.lan_ip,
                device,
                (localNetwork) -> {
                    String addrPort;
                    // On LAN, the LAN IP and LAN https setting are used. Otherwise the DDNS
                    // address with the remote port and the WAN https setting are used.
                    if (localNetwork == NetworkType.LAN) {
                        // TypeLAN and g_useHttps are global and are read elsewhere, for example by
                        // ConnectRun to choose the URL scheme.
                        MainActivity.TypeLAN = true;
                        MainActivity.g_useHttps = device.useHttps;
                        addrPort = device.lan_ip;
                    } else {
                        MainActivity.TypeLAN = false;
                        MainActivity.g_useHttps = device.useWanHttps;
                        addrPort = Utils.combineAddr(device.ddns_address, device.remote_port);
                    }

                    // set argv
                    args.clear();
                    args.putString("serial",device.serial);
                    args.putString("name",device.name);
                    args.putString("address",addrPort);
                    args.putString("username",device.username);
                    args.putString("pass",device.pass);
                    args.putString("admin_port",device.admin_port);
                    args.putBoolean("useHttps",MainActivity.g_useHttps);

                    MainActivity.m_router.serial = device.serial;
                    MainActivity.m_router.name = device.name;
                    MainActivity.m_router.address = addrPort;
                    MainActivity.m_router.username = device.username;
                    MainActivity.m_router.pass = device.pass;
                    MainActivity.m_router.admin_port = device.admin_port;
                    MainActivity.m_current_lan_mac = device.lan_mac;
                    // Looks up the stored session by LAN MAC; onActivityCreated made sure an entry
                    // exists for each saved router.
                    MainActivity.m_strSessionId = MainActivity.getSessionMap(MainActivity.m_current_lan_mac);

                    // The model comes from the saved name.
                    MainActivity.m_eCosRouter = Utils.isECosModel(device.name);

                    mAddressAndPort = addrPort;
                    if(addrPort.contains(":")==false){
                        mAddressAndPort += ":" + MainActivity.m_router.admin_port;
                    }

                    // The network check can finish after the user has left, so no request or
                    // dialog is started then.
                    if (mActivity.isFinishing() || mActivity.isDestroyed()){
                        return;
                    }

                    if ((addrPort != null) && (addrPort.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))) {

                        //port 점검을 받으러 간다.
                        mHttpRequestHelper = new HttpRequestHelper_checkup(mInfoFinishListener,mAddressAndPort,MainActivity.g_useHttps);
                        // The result comes back through mInfoFinishListener.
                        mHttpRequestHelper.submit(1);

                        // The dialog is kept in a static field so that the success listener and
                        // ModifyAdminPortClass can close it.
                        MainActivity.GetPortProgressDialog = new ProgressDialog(mActivity);
                        MainActivity.GetPortProgressDialog.setMessage(getString(R.string.connecting_test));
                        MainActivity.GetPortProgressDialog.show();

                    } else {

                        // WAN_IP setting
                        new AlertMsg(mActivity, R.string.external, R.string.ddns_address_needed).show();
                    }
                }
        );
    }
    protected void notifyDBUpdated() {
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        mCursor = db.rawQuery(SQL_SELECT_ALL, null);
        // changeCursor closes the previous cursor, and mCursor is updated so that the click
        // handlers read the new one.
        mAdapter.changeCursor(mCursor);
        db.close();
    }

    /**
     * addrPort already includes the port, so the browser URL is the scheme followed by host:port.
     */
    public void ConnectRun(String addrPort){
        if(PAGE_BROWSE.equals(mwhere)) {// 웹접속
            String url = "";
            if (MainActivity.g_useHttps)
                url = "https://" + addrPort;
            else
                url = "http://" + addrPort;

            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(it);
        }
        else if (PAGE_WOL.equals(mwhere)) // WOL
            mActivity.addFragmentForResponse(
                    RouterListFragment.this,
                    R.id.content,
                    RemotepcListFragment.class.getName(),
                    "remotepc_list","router_list",
                    0,args,true);
        else if (PAGE_LANINFO.equals(mwhere))
            mActivity.addFragmentForResponse(
                    RouterListFragment.this,
                    R.id.content,
                    LanInfoFragment.class.getName(),
                    "lan_info","router_list",
                    0,args,true);
    }

    /**
     * Extends the default binding so that each row's right icon opens the same menu as a long
     * press.
     */
    private class RouterCursorAdapter extends SimpleCursorAdapter {

        public RouterCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The position is captured on each bind, because recycled views are bound again with a
            // new row and get a new listener.
            final int position = cursor.getPosition();

            view.findViewById(R.id.listitem_router_layout_icon_right).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passing null for parent and view works because onItemLongClick reads only
                    // the position.
                    mOnItemLongClickListener.onItemLongClick(null, null, position, 0);
                }
            });

            super.bindView(view, context, cursor);
        }
    }
}
