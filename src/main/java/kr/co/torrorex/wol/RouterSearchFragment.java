/*
 * Searches the local network for routers over UPnP, lists the ipTIME ones found, and opens the
 * router editor for the one picked. mStartSearch clears the list and starts a UpnpDiscovery, and
 * mStopSearch ends it seven seconds later. It then shows the result subtitle and adds a no-result
 * or refresh footer, and clicking that footer starts a new search after 500 ms. Results arrive
 * through upnpDeviceAdded and are posted to the UI thread. onDestroyView stops discovery and drops
 * pending runnables.
 */
package kr.co.torrorex.wol;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.Subtitle;
import kr.co.torrorex.wol.utils.UpnpDeviceAdded;
import kr.co.torrorex.wol.utils.UpnpDiscovery;

public class RouterSearchFragment extends Fragment implements UpnpDeviceAdded {

  protected BaseActivity mActivity;
  protected Subtitle mSubtitle;
  protected Handler mHandler = new Handler();

  protected ArrayAdapter<EFMRouter> mAdapter;
  protected ListView mListView;
  protected UpnpDiscovery mUpnpDiscover;
  protected View mNoResultFooter;
  protected View mRefreshFooter;
  protected HttpRequestHelper mHostInfoHelper;
  /**
   * Set in onDestroyView and read by upnpDeviceAdded so results arriving after the view is gone
   * are ignored.
   */
  boolean bIsViewDestroyed = false;

  protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      EFMRouter device = mAdapter.getItem(position);
      openEditorFor(device);
    }
  };

  protected View.OnClickListener mOnClickRefresh = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // Dropping the pending start first means several clicks within 500 ms start only one search.
      mHandler.removeCallbacks(mStartSearch);
      mHandler.postDelayed(mStartSearch, 500);
    }
  };

  protected Runnable mStartSearch = new Runnable() {

    @Override
    public void run() {
      // Each search run adds one footer in mStopSearch, so both are removed first or they would
      // pile up.
      mListView.removeFooterView(mNoResultFooter);
      mListView.removeFooterView(mRefreshFooter);
      mSubtitle.reset();
      mAdapter.clear();

      // Stops any previous discovery so only one runs and its callbacks cease before the new one
      // starts.
      if (mUpnpDiscover != null) {
        mUpnpDiscover.stopDiscovery();
        mUpnpDiscover = null;
      }

      mUpnpDiscover = new UpnpDiscovery();
      mUpnpDiscover.startDiscovery(RouterSearchFragment.this);

      mHandler.removeCallbacks(mStopSearch);
      // Removing the old stop first makes the 7000 ms window count from the latest start.
      mHandler.postDelayed(mStopSearch, 7000);
    }
  };

  protected Runnable mStopSearch = new Runnable() {

    @Override
    public void run() {
      if (mUpnpDiscover != null) {
        mUpnpDiscover.stopDiscovery();
        mUpnpDiscover = null;
      }

      mSubtitle.setText(null, getString(R.string.search_router_result));
      mSubtitle.setIcons(0, 0);
      addFooters(mListView);
      // Setting the adapter again after addFooterView makes the footer show on platform versions
      // that required footers to be added before the adapter.
      mListView.setAdapter(mAdapter);
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    mActivity = (BaseActivity) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.layout_list_with_subtitle, container, false);
    mSubtitle = new Subtitle(view.findViewById(R.id.subtitle));
    mListView = (ListView) view.findViewById(R.id.list);
    bIsViewDestroyed = false;

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    mSubtitle.setDefaultText(null, getString(R.string.searching_router));
    mSubtitle.setDefaultIcons(0, 1).reset();
    mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
    mAdapter = new ArrayAdapter<EFMRouter>(mActivity, R.layout.listitem_router, R.id.listitem_text1);
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(mOnItemClickListener);

    // Both footers are inflated once and reused across every search.
    mNoResultFooter = View.inflate(mActivity.getApplicationContext(), R.layout.listitem_router_no_search_result, null);
    mNoResultFooter.setOnClickListener(mOnClickRefresh);
    mRefreshFooter = View.inflate(mActivity.getApplicationContext(), R.layout.listitem_refresh, null);
    mRefreshFooter.setOnClickListener(mOnClickRefresh);

    // The first search starts 500 ms after setup, through the same runnable the refresh footers
    // use.
    mHandler.postDelayed(mStartSearch, 500);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Set before discovery is stopped; upnpDeviceAdded checks it on entry.
    bIsViewDestroyed = true;

    if (mUpnpDiscover != null) {
      mUpnpDiscover.stopDiscovery();
      mUpnpDiscover = null;
    }

    mHandler.removeCallbacks(mStartSearch);
    mHandler.removeCallbacks(mStopSearch);
  }

  protected void openEditorFor(EFMRouter device) {
    // Passes the found router's name, address, admin port and HTTPS flag to the editor.
    Bundle args = new Bundle();
    args.putString("name", device.name);
    args.putString("address", device.address);
    args.putString("admin_port", device.admin_port);
    args.putBoolean("useHttps", device.useHttps);
    // The eCos flag follows the router picked, not the last device found.
    MainActivity.m_eCosRouter = Utils.isECosModel(device.name);
    // The editor opens over the "router_list" fragment; if that tag is not found, nothing opens.
    RouterListFragment fr = (RouterListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("router_list");

    if (fr != null) {
      new RouterEditorFragment.Opener(mActivity, fr, args).commit();
    }
  }

  /**
   * An empty result gets the no-result footer, otherwise the refresh footer; both restart the
   * search when clicked.
   */
  protected void addFooters(ListView listview) {
    if (mAdapter.isEmpty()) {
      listview.addFooterView(mNoResultFooter, null, true);
    } else {
      listview.addFooterView(mRefreshFooter, null, true);
    }
  }

  // UPnP Callback
  public void upnpDeviceAdded(final String modelName, final String presentationURL) {

      if(bIsViewDestroyed)
          return;

    // The callback can come from the discovery side, so adapter changes are posted to the UI
    // thread.
    mActivity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        try {
          Uri uri = Uri.parse(presentationURL);

          String address = uri.getHost();
          int port = uri.getPort();

          String scheme = uri.getScheme();
          boolean useHttps = scheme != null ? scheme.startsWith("https") : false;

          if (port == -1) port = useHttps ? 443 : 80;

          if (modelName != null) {
            // For example, "ipTIME N104R3" sets the flag. The static flag is rewritten for each
            // result; openEditorFor sets it again for the router picked.
            MainActivity.m_eCosRouter = Utils.isECosModel(modelName);
          }

          // A null modelName throws here, and the empty catch below drops that result, as it does
          // for any other exception in this block.
          if (modelName.contains("ipTIME")) {
            EFMRouter device = new EFMRouter(modelName, address, port, useHttps);

            // getPosition matches by EFMRouter's equals. A repeat result replaces the earlier
            // entry at the same index, so the order stays; a new router is appended.
            int idx = mAdapter.getPosition(device);
            if (idx >= 0) {
              mAdapter.remove(device);
              mAdapter.insert(device, idx);
            } else {
              mAdapter.add(device);
            }
          }
        } catch (Exception e) {
        }
      }
    });
  }
}
