/*
 * Shows the router's LAN details in a list, built from two calls to info.cgi made through one
 * HttpRequestHelper. onActivityCreated sends act=net_info, and its reply fills mDataList with
 * address, mask, MAC and DHCP rows. The same helper is then switched to act=node_list and
 * resubmitted; that reply appends one row per node and attaches the adapter. If either call fails
 * with an expired captcha session, CaptchaLoginActivity is started with the action as its request
 * code, and a result of 7 resubmits the helper as it stands. Any other failure or result pops the
 * fragment off the back stack.
 */
package kr.co.torrorex.wol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.InvalidObjectException;
import java.util.Locale;

import kr.co.torrorex.wol.cgi.CategorizedTable;
import kr.co.torrorex.wol.cgi.CategorizedTableAdapter;
import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.Subtitle;

public class LanInfoFragment extends Fragment {

    /**
     * Set in onAttach; the cast requires the host activity to be a MainActivity.
     */
    protected MainActivity mActivity;

    protected Subtitle mSubtitle;
    protected ListView mListView;
    /**
     * Cleared only on the net_info reply, so the node rows always follow the network rows.
     */
    protected CategorizedTable mDataList = new CategorizedTable();
    protected boolean isServiceCgi = false;

    protected HttpRequestHelper mInfoHelper;

    protected static final int ACT_NODE_LIST = 0;
    protected static final int ACT_NET_INFO = 5;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root;
        root = inflater.inflate(R.layout.layout_list_with_subtitle, container, false);
        mSubtitle = new Subtitle(root.findViewById(R.id.subtitle));
        mListView = (ListView) root.findViewById(R.id.list);
        mListView.setDividerHeight(0);
        mListView.setClickable(false);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The arguments must be non-null and must supply "address", "username" and "pass".
        Bundle args = this.getArguments();
        String router_address = args.getString("address");
        String username = args.getString("username");
        String password = args.getString("pass");

        mSubtitle.setText(router_address, getString(R.string.connecting));
        mSubtitle.setIcons(0, 1);
        mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);

        mInfoHelper = new HttpRequestHelper(mInfoFinishListener, username, password, router_address, "/cgi-bin/info.cgi", MainActivity.g_useHttps);
        mInfoHelper.setParam("act", "net_info");
        mInfoHelper.setExtraParam("LanInfoFragment", null);
        mInfoHelper.submit(ACT_NET_INFO);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mInfoHelper != null)
            mInfoHelper.cancel();
    }

    protected OnLoadFinishListener mInfoFinishListener = new OnLoadFinishListener() {
        public void onLoadFinish(int action, SimpleTable table) {
            if(action == ACT_NET_INFO) {
                isServiceCgi = (mInfoHelper.useServiceCgi == 1);
                if(table == null) {
                    onLoadFail(action, new InvalidObjectException("Unable to parse document."));
                } else {
                    mDataList.clear();
                    mDataList.addRow("__[Category]", "내부 네트워크 정보");
                    mDataList.addRow("내부 IP주소", table.getPairValueByKey("lan_ip"));
                    mDataList.addRow("서브넷 마스크", table.getPairValueByKey("lan_mask"));
                    mDataList.addRow("MAC 주소", table.getPairValueByKey("lan_mac"));

                    // The start~end range row is added only when dhcpd_operation is "on", ignoring
                    // case.
                    boolean dhcpOn = "on".equalsIgnoreCase( table.getPairValueByKey("dhcpd_operation") );
                    mDataList.addRow("동적 IP 할당", dhcpOn ? "실행중" : "중단됨");
                    if( dhcpOn ) {
                        mDataList.addRow("동적 IP 할당 범위", table.getPairValueByKey("dhcpd_start_ip") + "~" + table.getPairValueByKey("dhcpd_end_ip"));
                    }
                    // Reusing the helper keeps its host and credentials and changes only the act
                    // param, which is also what a resubmit after re-login sends.
                    mInfoHelper.setParam("act", "node_list");
                    mInfoHelper.submit(ACT_NODE_LIST);
                }
            }
            else if( action == ACT_NODE_LIST) {
                mSubtitle.setText(null, "공유기 내부네트워크 정보");
                mSubtitle.setSubIcon(0); //nullify the rotating icon.

                if(table == null) {
                    onLoadFail(action, new InvalidObjectException("Unable to parse document."));
                } else {
                    int col0_index = 0;
                    mDataList.addRow("__[Category]", "사용중인 IP 주소");
                    for(int i=0; i<table.getSize(); i++) {
                        String item[] = { String.format(Locale.getDefault(), "%d. %s%s", i+1, table.getValueAt(i, col0_index),
                                                        table.getValueAt(i, 3) == null ? "":" ("+table.getValueAt(i, 3)+")"), table.getValueAt(i, 1) };
                        mDataList.addRow(item);
                    }
                    mListView.setAdapter(new CategorizedTableAdapter(mActivity, mDataList));
                }
            }
        }

        // Stops the spinning subtitle icon. An expired captcha hands off to the re-login screen
        // and skips the alert.
        public void onLoadFail(int action, Exception ex) {
            mSubtitle.setSubIcon(0);
            boolean reLoginFlow = false;

            if( ex instanceof CaptchaSessionExpiredException ) {
                reLoginFlow = true;
                Intent captchaIntent = new Intent(mActivity, CaptchaLoginActivity.class);
                startActivityForResult(captchaIntent, action);      //goto captcha login dialog.
            }
            if( !reLoginFlow) {
                new AlertMsg(mActivity, R.string.captcha_login_communication_fail).show();
                new Handler().postDelayed(()->mActivity.getSupportFragmentManager().popBackStack(),500);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is the action that failed, so a result of 7 resubmits that same action with
        // the helper's current params; for example, a failed node_list is retried as node_list.
        if(resultCode == 7) {
            mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
            mInfoHelper.submit(requestCode);
        } else {
            new Handler().postDelayed(popBack,0);
        }
    }
    Runnable popBack = new Runnable() {
        @Override
        public void run() {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    };



}
