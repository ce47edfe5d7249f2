/*
 * Searches the router for network nodes and shows the filtered list, so the user can pick one and
 * hand its name and MAC to the target fragment's editor. onActivityCreated sends a node_list
 * request to info.cgi through mInfoHelper. The reply arrives in onLoadFinish, which filters the
 * rows, adds a footer and sets the adapter. If the captcha session has expired, onLoadFail opens
 * the captcha login screen and onActivityResult resends the request. The footers and the refresh
 * listener rerun the same request on the same helper.
 */
package kr.co.torrorex.wol;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.InvalidObjectException;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.Subtitle;

public class RemotepcSearchFragment extends Fragment implements OnLoadFinishListener {
    public static final int ACT_NODE_LIST = 0;
    /**
     * Set in onAttach and used later as the context for inflation, dialogs and the fragment
     * manager.
     */
    protected FragmentActivity mActivity;
    protected ListView mListView;
    protected Subtitle mSubtitle;
    protected HttpRequestHelper mInfoHelper;
    protected View mNoResultFooter;
    protected View mRefreshFooter;
    /**
     * Null until the first load finishes; after that it holds the filtered rows that addFooters
     * and the item click listener both read.
     */
    protected SimpleTable mSearchResult;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes the host is a FragmentActivity; any other host throws ClassCastException here.
        mActivity = (FragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list_with_subtitle, container, false);
        mSubtitle = new Subtitle(view.findViewById(R.id.subtitle));
        mListView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The creator must supply these argument keys; getArguments returning null would throw on
        // this line.
        String address = args.getString("address");
        String username = args.getString("username");
        String pass = args.getString("pass");
        mSubtitle.setText(null, getString(R.string.searching_remotepc));
        mSubtitle.setIcons(0, 1);
        mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
        mListView.setOnItemClickListener(mOnItemClickListener);
        // Both footers are inflated once and reused, so each reload removes and re-adds the same
        // view instances.
        mNoResultFooter = View.inflate(mActivity, R.layout.listitem_remotepc_no_search_result, null);
        mNoResultFooter.setOnClickListener(mOnClickRefresh);
        mRefreshFooter = View.inflate(mActivity, R.layout.listitem_refresh, null);
        mRefreshFooter.setOnClickListener(mOnClickRefresh);

        // One helper serves the first load and every reload, and onDestroy cancels it.
        mInfoHelper = new HttpRequestHelper(this, username, pass, address, "/cgi-bin/info.cgi", MainActivity.g_useHttps);
        mInfoHelper.setParam("act", "node_list");
        // The act comes back in onLoadFinish/onLoadFail and is reused as the captcha request code.
        mInfoHelper.submit(ACT_NODE_LIST);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mInfoHelper != null) mInfoHelper.cancel();
    }

    /**
     * Used when captcha login did not report success; posting it lets the back stack pop on a
     * later main-looper pass, after onActivityResult has returned.
     */
    Runnable popBack = new Runnable() {
        @Override
        public void run() {
            mActivity.getSupportFragmentManager().popBackStack();
        }
    };

    @Override
    public void onLoadFinish(int act, SimpleTable table) {
        mSubtitle.setText(null, getString(R.string.search_remotepc_result));
        mSubtitle.setSubIcon(0);
        // Takes the parsed result from the helper rather than from the table argument.
        mSearchResult = mInfoHelper.getResult();
        if (mSearchResult != null) {
            refineEntries(mSearchResult);

            // The footer goes on before the adapter is set, and which footer depends on the row
            // count left after filtering.
            addFooters(mListView);
            mListView.setAdapter(new LaninfoTableAdapter(mActivity, R.layout.listitem_search_remotepc, R.id.listitem_text1, mSearchResult));
        } else {
            // An unparsable reply goes through the same alert path as a connection failure.
            onLoadFail(act, new InvalidObjectException("Unable to parse document."));
        }
    }

    @Override
    public void onLoadFail(int act, Exception e) {
        if (e == null) new AlertMsg(mActivity, R.string.captcha_login_communication_fail).show();
        else if (e instanceof CaptchaSessionExpiredException) {
            Intent intent = new Intent(mActivity, CaptchaLoginActivity.class);
            // The act is used as the request code, so onActivityResult can resubmit exactly the
            // request that failed.
            startActivityForResult(intent, act);
        } else new AlertMsg(mActivity, R.string.connection_fail, e, true).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result code 7: captcha login succeeded
        if (resultCode == 7) {
            // load data
            mListView.removeFooterView(mNoResultFooter);
            mListView.removeFooterView(mRefreshFooter);
            mSubtitle.setText(null, getString(R.string.searching_remotepc));
            mSubtitle.setSubIcon(R.drawable.ic_progressing);
            // requestCode is the act passed to startActivityForResult, here ACT_NODE_LIST.
            mInfoHelper.submit(requestCode);
        } else new Handler().postDelayed(popBack, 0);
    }

    // keeps only wired nodes that are not phones (nodes without a name are kept too)
    protected void refineEntries(SimpleTable list) {
        // Column 2 holds the type and column 3 the name. With rows [wired "desk", wireless "x",
        // wired "android1"], i=0 is kept, i=1 is removed and stepped back, and the shifted
        // "android1" row at i=1 is removed too.
        for (int i = 0; i < list.getSize(); i++) {
            String name = list.getValueAt(i, 3);
            String type = list.getValueAt(i, 2);
            if ("wired".equalsIgnoreCase(type)) {
                try {
                    // The name test is case-sensitive while the type test is not. A null name
                    // throws here and the row is kept.
                    if (!name.contains("android") && !name.contains("iPhone")) {
                        continue;
                    }
                } catch (NullPointerException e) {
                    continue;
                }
            }
            try {
                list.removeRow(i);
            } catch (NullPointerException e) {
            }
            // removeRow shifts later rows down one place, so the index must step back. This step
            // runs even when removeRow threw.
            i--;
        }
    }

    protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions match table rows because the footer comes after them. Column 3 is used as
            // the name and column 1 as the MAC.
            String pcName = mSearchResult.getValueAt(position, 3);
            String mac = mSearchResult.getValueAt(position, 1);

            if (mac != null) {
                // The target fragment must be a RemotepcListFragment or the cast throws; without a
                // target, the click does nothing.
                RemotepcListFragment f = (RemotepcListFragment) getTargetFragment();
                if (f != null) {
                    f.showEditor(pcName, mac, true);
                }
            }
        }
    };

    protected void addFooters(ListView listView) {
        // Zero rows after filtering shows the no-result footer; otherwise the refresh footer is
        // shown.
        if (mSearchResult.getSize() <= 0) {
            listView.addFooterView(mNoResultFooter, null, true);
        } else {
            listView.addFooterView(mRefreshFooter, null, true);
        }
    }

    protected View.OnClickListener mOnClickRefresh = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // load data
            mListView.removeFooterView(mNoResultFooter);
            // Only one footer is attached at a time; removeFooterView simply returns false for the
            // absent one.
            mListView.removeFooterView(mRefreshFooter);
            mSubtitle.setText(null, getString(R.string.searching_remotepc));
            mSubtitle.setSubIcon(R.drawable.ic_progressing);
            // Always resends the node list request, whichever footer was clicked.
            mInfoHelper.submit(ACT_NODE_LIST);
        }
    };
}
