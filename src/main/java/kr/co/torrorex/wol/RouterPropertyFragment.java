/*
 * Shows a router stored in the Routers table, looked up by the "serial" argument, with every field
 * read-only, and lets the user rename it. onCreateView finds the views, and onActivityCreated
 * loads the row into mDevice, fills the fields and asks NetworkType to label the router LAN or WAN
 * by its MAC addresses. The save button works as a toggle. In save mode it checks the name for
 * duplicates and allowed characters, writes it with saveToDB and tells the target
 * RouterListFragment to refresh. Opener builds the "serial" argument and either starts
 * RouterPropertyActivity or adds this fragment over a target.
 */
package kr.co.torrorex.wol;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.NetworkType;
import kr.co.torrorex.wol.utils.Subtitle;

public class RouterPropertyFragment extends Fragment {

  protected static final int DUPLICATE_NAME = 1;
  protected static final int INVALID_NAME = 2;
  protected static final int INVALID_ADDRESS = 3;
  protected static final int INVALID_PORT = 4;
  protected static final int INVALID_USERNAME_OR_PASS = 5;
  protected static final int EXCEPTION_SAVING = 10;

  protected DBHelper mDBHelper;
  protected BaseActivity mActivity;
  /**
   * Replaced in onActivityCreated by the row found by serial; it keeps this default value when no
   * serial argument was given.
   */
  protected EFMRouter mDevice = new EFMRouter();

  protected Subtitle mSubtitle;
  protected EditText mEditName;
  protected TextView mTextRouterType;
  protected EditText mTextAddress;
  protected EditText mTextUsername;
  protected EditText mTextPass;
  protected EditText mTextDdnsAddress;
  protected EditText mTextRemotePort;
  protected TextView mTextMacAddress;
  protected Button mBtnSave;
  protected LinearLayout mLayout;
  protected ImageView mIndicatorName;
  protected LinearLayout protocolRadioLayout;

  /**
   * The mode is read from whether the name field is enabled. Enabled means the user is editing, so
   * a click validates and saves. Disabled means a click unlocks the field and swaps the button to
   * its save image.
   */
  protected View.OnClickListener mOnClickSave = new View.OnClickListener() {
    @Override
    public void onClick(View button) {

      if(mEditName.isEnabled()) {
        // Closes the keyboard before any check runs, so it is hidden whether or not the save goes
        // through.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditName.getWindowToken(), 0);

        // 디바이스 이름 중복 체크
        mDevice.name = mEditName.getText().toString();

        // A row with this name counts as a duplicate unless its serial equals mDevice.serial,
        // which is the case of saving a router under its own unchanged name. When mDevice.serial
        // is null, any match is a duplicate.
        boolean bDuplicate = false;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // moveToNext on a fresh cursor lands on the first row, so only the first match is
        // compared.
        Cursor c = db.rawQuery("select * from Routers where name=?", new String[]{mDevice.name});
        if (c.moveToNext()) {
          String s = "";
          int iSerial = c.getColumnIndex("serial");
          if (iSerial >= 0) s = c.getString(iSerial);
          if (mDevice.serial == null || !mDevice.serial.equals(s)) {
            bDuplicate = true;
          }
        }
        c.close();
        // Closed before the alert or the save, because saveToDB opens its own connection.
        db.close();

        if (bDuplicate) {
          new AlertMsg(mActivity, R.string.duplicate_name).show();
          return;
        }

        // 특수 문자 체크
        if(!mDevice.name.matches("^[\\w\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,40}$")) {
          new AlertMsg(mActivity, R.string.invalid_router_name).show();
          updateIndicators();
          return;
        }

        // 디비에 저장
        saveToDB();

        // 리스트 업데이트
        try {
          // A target that is not a RouterListFragment throws ClassCastException, which is caught
          // below and shown as a save error after saveToDB has already run.
          RouterListFragment fr = (RouterListFragment) getTargetFragment();
          if(fr != null) {
            fr.notifyDBUpdated();
          }
        } catch(ClassCastException e) {
          e.printStackTrace();
          new AlertMsg(mActivity, R.string.exception_save_router).show();
        }

        // Returns to read-only mode; this is reached only after both checks pass.
        mEditName.setEnabled(false);
        mBtnSave.setBackgroundResource(R.drawable.btn_edit_name);
      } else {
        mEditName.setEnabled(true);
        mBtnSave.setBackgroundResource(R.drawable.btn_save_name);
      }
    }

  };

  /**
   * 입력창 텍스트 리스너
   */
  protected TextWatcher mInputWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      updateIndicators();
    }
  };

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must be a BaseActivity, or this cast throws during attach.
    mActivity = (BaseActivity) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Only finds and configures views here; the data is filled in by onActivityCreated, which runs
    // after this.
    View view = inflater.inflate(R.layout.layout_router_property, container, false);

    mSubtitle = new Subtitle(view.findViewById(R.id.subtitle));
    mSubtitle.setDefaultIcons(R.drawable.ic_property_router_small, 0);
    mSubtitle.setDefaultText(null, getString(R.string.router_property));
    mSubtitle.reset();

    mLayout = (LinearLayout) view.findViewById(R.id.edit_router_layout);

    LinearLayout basicInfo = (LinearLayout) view.findViewById(R.id.edit_router_layout_basic_info);
    mTextRouterType = (TextView) basicInfo.findViewById(R.id.edit_router_type);
    mEditName = (EditText) basicInfo.findViewById(R.id.edit_router_name);
    mTextAddress = (EditText) basicInfo.findViewById(R.id.edit_router_address);
    mTextUsername = (EditText) basicInfo.findViewById(R.id.edit_router_username);
    mTextPass = (EditText) basicInfo.findViewById(R.id.edit_router_pass);

    // Only the name can change, so it alone keeps a live indicator, and the others are hidden.
    mIndicatorName = (ImageView) basicInfo.findViewById(R.id.edit_router_indicator_name);
    ((ImageView) basicInfo.findViewById(R.id.edit_router_indicator_address)).setVisibility(View.INVISIBLE);
    ((ImageView) basicInfo.findViewById(R.id.edit_router_indicator_username)).setVisibility(View.INVISIBLE);
    ((ImageView) basicInfo.findViewById(R.id.edit_router_indicator_pass)).setVisibility(View.INVISIBLE);
    protocolRadioLayout = (LinearLayout) basicInfo.findViewById(R.id.protocolRadioLayout);

    LinearLayout ddnsAndPort = (LinearLayout) view.findViewById(R.id.edit_router_layout_ddns_and_port);
    mTextDdnsAddress = (EditText) ddnsAndPort.findViewById(R.id.edit_router_ddns_address);
    mTextRemotePort = (EditText) ddnsAndPort.findViewById(R.id.edit_router_remote_port);
    ((ImageView) ddnsAndPort.findViewById(R.id.edit_router_indicator_ddns_address)).setVisibility(View.INVISIBLE);
    ((ImageView) ddnsAndPort.findViewById(R.id.edit_router_indicator_remote_port)).setVisibility(View.INVISIBLE);

    LinearLayout macInfo = (LinearLayout) view.findViewById(R.id.edit_router_layout_mac);
    mTextMacAddress = (TextView) macInfo.findViewById(R.id.edit_router_mac);
    ((ImageView) macInfo.findViewById(R.id.edit_router_indicator_mac)).setVisibility(View.INVISIBLE);

    LinearLayout saveLayout = (LinearLayout) view.findViewById(R.id.edit_router_layout_save);
    mBtnSave = (Button) saveLayout.findViewById(R.id.edit_router_btn_save);
    // Starts with the edit image to match the name field that onActivityCreated disables.
    mBtnSave.setBackgroundResource(R.drawable.btn_edit_name);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The save handler depends on this helper, and it is attached only below, after the helper
    // exists.
    mDBHelper = new DBHelper(mActivity);

    Bundle extras = getArguments();
    // Without a serial the method returns here: no field is filled and the save button gets no
    // listener.
    String s = extras.getString("serial");
    if(s == null) return;

    SQLiteDatabase db = mDBHelper.getWritableDatabase();
    Cursor c = db.rawQuery("select * from Routers where serial=?", new String[]{s});
    c.moveToFirst();
    mDevice = new EFMRouter(c);
    c.close();
    db.close();

    // Edit Text 에 모델 정보 자동 업데이트
    mEditName.setText(mDevice.name);
    mEditName.setEnabled(false);
    // Added after setText, so filling in the stored name does not call updateIndicators.
    mEditName.addTextChangedListener(mInputWatcher);

    mTextAddress.setText(mDevice.lan_ip);
    mTextAddress.setEnabled(false);

    mTextUsername.setText(mDevice.username);
    mTextUsername.setEnabled(false);

    mTextPass.setText(mDevice.pass);
    mTextPass.setEnabled(false);

    mTextDdnsAddress.setText(mDevice.ddns_address);
    mTextDdnsAddress.setEnabled(false);

    mTextRemotePort.setText(mDevice.remote_port);
    mTextRemotePort.setEnabled(false);

    mTextMacAddress.setText(mDevice.lan_mac);
    mTextMacAddress.setEnabled(false);

    // Attached only once a row has been loaded, so the button does nothing in the no-serial case.
    mBtnSave.setOnClickListener(mOnClickSave);

    // 프로토콜 선택 옵션 숨김
    protocolRadioLayout.setVisibility(View.GONE);

    // MAC 주소 비교를 통한 LAN / WAN 모드 식별을 요청
    NetworkType.identifyByMac(mActivity, new String[]{mDevice.lan_mac, mDevice.wl_mac}, mDevice.lan_ip, mDevice, new NetworkType.Listener() {
      @Override
      public void onNetworkTypeFound(int type) {
        // Any type other than LAN is shown as WAN.
        if(type == NetworkType.LAN) {
          mTextRouterType.setText(R.string.router_type_lan);
        } else {
          mTextRouterType.setText(R.string.router_type_wan);
        }
      }
    });

  }

  protected void updateIndicators() {
    // Guards against calls made before onCreateView has found the views.
    if(mEditName == null || mIndicatorName == null) return;

    // 특수 문자 체크
    if(!mEditName.getText().toString().matches("^[\\w\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,40}$")) {
      mIndicatorName.setImageResource(R.drawable.ic_indicator);
    } else {
      mIndicatorName.setImageResource(R.drawable.ic_indicator_ok);
    }
  }

  /**
   * Updates only the name column of the row keyed by mDevice.serial. The toast shows whenever
   * execSQL does not throw.
   */
  protected void saveToDB() {

    SQLiteDatabase db = null;
    try {
      db = mDBHelper.getWritableDatabase();
      db.execSQL("update Routers set name=? where serial=?", new Object[]{mDevice.name, mDevice.serial});
      Toast.makeText(mActivity, R.string.toast_saved, Toast.LENGTH_SHORT).show();
    } catch (SQLiteException e) {
      e.printStackTrace();
      new AlertMsg(mActivity, R.string.exception_save_router).show();
    } finally {
      // Runs on success and failure; db stays null if getWritableDatabase itself threw.
      if (db != null) db.close();
    }

  }

  /**
   * Packs the router serial into an argument bundle; commit decides how the property screen is
   * shown.
   */
  public static class Opener {

    protected final BaseActivity activity;
    protected final Fragment target;
    protected Bundle args;

    public Opener(BaseActivity activity, Fragment fragment, String serial) {
      args = new Bundle();
      this.activity = activity;
      target = fragment;
      args.putString("serial", serial);
    }

    /**
     * With no activity nothing happens. With no target, RouterPropertyActivity starts with the
     * bundle as extras. Otherwise this fragment is added into R.id.content under the tag
     * "router_property", linked to the target.
     */
    public void commit() {
      if (activity == null) return;
      if (target == null) {
        Intent intent = new Intent(activity, RouterPropertyActivity.class);
        intent.putExtras(args);
        activity.startActivity(intent);
      } else {
        activity.addFragmentForResponse(target, R.id.content, RouterPropertyFragment.class.getName(), "router_property", target.getTag(), 0, args, true);
      }
    }

    /**
     * Defers commit until the dialog button is clicked, so one Opener can be built ahead of time.
     */
    public DialogInterface.OnClickListener toClickListener() {
      return new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          commit();
        }
      };
    }

    /**
     * Same as toClickListener, but for an ordinary view click.
     */
    public View.OnClickListener toViewClickListener() {
      return new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          commit();
        }
      };
    }
  }
}
