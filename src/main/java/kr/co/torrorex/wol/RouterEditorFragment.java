/*
 * Walks the user through adding a router. The flow is a form of stacked sections, checked against
 * the router's CGI endpoints, and ends by saving one row to the local Routers table. A manual open
 * first asks for LAN or WAN; an open with discovered data starts on a read-only LAN form and
 * checks the firmware and login type. Applying the basic section sends sys_info and then net_info
 * through mInfoHelper to info.cgi, with a status-only get_ddns_status in parallel. The DDNS and
 * remote-port sections use mSysApplyHelper against sys_apply.cgi, either directly or through
 * ApplyDdnsAndRemoteCaptchaFragment for login types 4 to 6. mTempDevice holds input under test,
 * mDevice holds what the router accepted, and the mApplying* flags make listeners drop responses
 * for requests the user cancelled.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.cgi.exceptions.NeedCaptchaCode;
import kr.co.torrorex.wol.cgi.exceptions.OldFirmwareException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.HttpConfig;
import kr.co.torrorex.wol.utils.NetworkType;
import kr.co.torrorex.wol.utils.Subtitle;

import org.apache.http.auth.AuthenticationException;

public class RouterEditorFragment extends Fragment implements BaseActivity.OnBackPressedListener {

	/**
	 * Request codes passed to HttpRequestHelper.submit and handed back as responseCode, which is
	 * how each listener tells which request finished. mSysApplyFinishListener receives
	 * ACT_SET_DDNS, ACT_GET_DDNS_STATUS, ACT_JUST_GET_DDNS_STATUS and ACT_SET_REMOTE_PORT, and
	 * mInfoFinishListener receives ACT_SYS_INFO and ACT_NET_INFO, so the codes within each group
	 * must stay distinct.
	 */
	public static final int ACT_CHECK_FIRM_LOGIN_TYPE = 31;
	public static final int ACT_SYS_INFO = 4;
	public static final int ACT_NET_INFO = 5;
	public static final int ACT_SET_DDNS = -11;

	public static final int ACT_CAPTCHA_IMAGE = -1;
	public static final int ACT_SET_REMOTE_PORT = -21;
	public static final int ACT_GET_DDNS_STATUS = 2;
	public static final int ACT_JUST_GET_DDNS_STATUS = 3;
	
	/**
	 * Delays before mGetDdnsStatus is posted again while the router answers Registering: 2000 ms
	 * when added over LAN, 5000 ms over WAN.
	 */
	protected static final int DDNS_STATUS_REFRESH_INTERVAL_LAN = 2000;// 2초
	protected static final int DDNS_STATUS_REFRESH_INTERVAL_WAN = 5000;// 5초

	/**
	 * Sentinel layoutIndex for the add*Layout methods: -1 appends with addView(v) instead of
	 * inserting at a child index.
	 */
	private static final int AT_LAST = -1;
	/**
	 * mOnClickSave compares the clicked view with this null constant, so calling
	 * onClick(FLAG_NO_DUPLICATE_CHECK) skips the duplicate lan_mac query; a real button click
	 * passes a non-null view and gets the check.
	 */
	private static final View FLAG_NO_DUPLICATE_CHECK = null;

	// for header
	protected Subtitle mSubtitle;
	// for progressable scrollview
	protected ScrollView mScrollView;
	// for save
	protected View mLayoutSave;
	/**
	 * The save bar and button are shown, hidden and given a background only through updateSaveBtn.
	 */
	protected Button mBtnSave;
	// for save
	private boolean mbDdns_register_OK = false;
	
	// for http request and db
	private EFMRouter mDevice = new EFMRouter();
	/**
	 * mDevice holds only values the router has confirmed, and it is what mSaveAndExit writes.
	 * mTempDevice holds form input being validated or sent, and is copied into mDevice field by
	 * field after a success response.
	 */
	private EFMRouter mTempDevice = new EFMRouter();
	/**
	 * Opened per operation: the duplicate-name check, the duplicate-MAC check and the final insert
	 * each open the writable database and close it again.
	 */
	protected DBHelper mDBHelper;
	/**
	 * mInfoHelper queries /cgi-bin/info.cgi (sys_info, net_info) and mSysApplyHelper sends to
	 * /cgi-bin/sys_apply.cgi (DDNS, status, remote port); both are built in onActivityCreated, and
	 * the protocol radio group updates them.
	 */
	protected HttpRequestHelper mInfoHelper;
	protected HttpRequestHelper mSysApplyHelper;
	/**
	 * Set in onAttach by casting the context, so the hosting activity has to be a BaseActivity.
	 */
	protected BaseActivity mActivity;

	// progressing basic info
	protected ImageView mProgressBasicInfo;
	/**
	 * One infinitely repeating rotation shared by the basic, DDNS and port progress images.
	 */
	private Animation mRotateAnimation;
	/**
	 * Runs the mGetDdnsStatus poll on the main thread; pending posts are removed on cancel, on
	 * each status response and in onDestroy.
	 */
	private Handler mHandler = new Handler();
	// for basic info widgets
	protected LinearLayout mLayout;
	protected EditText mEditName;
	protected EditText mEditAddress;
	protected EditText mEditPort;
	protected EditText mEditUsername;
	protected EditText mEditPass;
	protected ImageView mIndicatorName;
	protected ImageView mIndicatorAddress;
	protected ImageView mIndicatorPort;
	protected ImageView mIndicatorUsername;
	protected ImageView mIndicatorPass;
	protected Button mBtnBasicInfo;
	protected Button mBtnBasicInfoCancel;
	/**
	 * True once the WAN type is chosen; it picks the WAN basic layout, fixes the admin port to 80
	 * and limits DDNS and port editing.
	 */
	protected boolean mExternal;
	/**
	 * Read from the "manual" argument that Opener always writes.
	 */
	protected boolean mManual;
	/**
	 * Child index of the basic info section in mLayout: 1 in manual mode, where child 0 is the
	 * LAN/WAN selector, and 0 otherwise. DDNS sits at mLayoutOffset + 1 and the port section at
	 * mLayoutOffset + 2.
	 */
	protected int mLayoutOffset;
	/**
	 * True only in WAN mode when the address field is a plain dotted IPv4 address with no port; it
	 * allows DDNS registration and port editing that WAN mode otherwise refuses.
	 */
	private boolean mUsingWanIp = false;
	/**
	 * True while a sys_info/net_info chain is in flight; mInfoFinishListener drops responses when
	 * it is false, which is how a cancel discards a late reply.
	 */
	private boolean mApplyingBasicInfo = false;
	
	// for ddns widgets
	protected TextView mTextWanIp;
	protected EditText mEditDdnsAddress;
	protected EditText mEditDdnsEmail;
	protected TextView mTextDdnsStatus;
	protected ImageView mBtnDdnsStatusRefresh;
	protected ImageView mIndicatorDdnsAddress;
	protected ImageView mIndicatorDdnsEmail;
	// progressing ddns info
	protected ImageView mProgressDdnsInfo;
	// for ddns info widgets
	protected Button mBtnDdnsInfo;
	protected Button mBtnDdnsInfoCancel;
	/**
	 * True from a set_ddns submit until a final status; it also covers the polling phase, so a
	 * cancel makes later status replies be ignored.
	 */
	private boolean mApplyingDdnsInfo = false;

	// for port info widgets
	protected EditText mEditRemotePort;
	protected ImageView mIndicatorRemotePort;
	// progressing port info
	protected ImageView mProgressPortInfo;
	// for port info widgets
	protected Button mBtnPortInfo;
	protected Button mBtnPortInfoCancel;
	/**
	 * Recomputed on every updateSaveBtn call and true only for the btn_save_all image. When false,
	 * save asks for confirmation, and the port cancel button stays hidden after an apply.
	 */
	private boolean mSaveAllEnabled = false;
	/**
	 * True while set_remote_port is in flight; ACT_SET_REMOTE_PORT responses are dropped when it
	 * is false.
	 */
	private boolean mApplyingPortInfo = false;

	/**
	 * The captcha widgets live inside the basic info layout and are rebound each time
	 * addBasicInfoLayout inflates a new one.
	 */
	protected EditText m_captcha_edit;
	protected View captcha_container;
	protected Button m_captcha_img_refresh_btn;
	protected ImageView m_captcha_img_view;
	/**
	 * Set when an info response, success or failure, has been handled, and cleared on every basic
	 * info button click; mOnClickBasicInfoCancel does nothing while it is set.
	 */
	protected boolean already_processed = false;
	
	protected RadioGroup protocolRadioGroup;
	protected RadioButton httpsButton;
	/**
	 * Initial value comes from the "useHttps" argument, and the protocol radio group changes it.
	 * It picks the scheme for every helper created later and for the admin page URL.
	 */
	protected boolean useHttps;
	/**
	 * True when the router reports its remote port as already enabled. The port section is then
	 * shown read-only and the full save is enabled at once.
	 */
	protected boolean remote_port_flag;
	
	/**
	 * -1 means not yet determined. It is copied from MainActivity.m_nLogonType, with type 1 turned
	 * into 6 when m_bAuth_not_set is set. Types 4, 5 and 6 send the DDNS and port changes through
	 * the captcha dialog, and types 3 and 4 show the captcha area on the basic form.
	 */
	protected int nConfirmedLoginType = -1;
	
	// for captcha//Remote EDIT PORT
	protected HttpRequestHelper reloadCaptchaImg = null;
	/**
	 * Kept as fields so onDestroy can cancel them; reloadCaptchaImg is replaced by a new helper on
	 * every image request.
	 */
	protected HttpRequestHelper checkFirmAndLoginType = null;

	 /**
	  * Admin port widgets exist only in the LAN basic layout; the WAN layout leaves them from any
	  * earlier LAN layout or null.
	  */
	 protected EditText EditText_AdminPort;
	 protected ToggleButton ToggleButton_AdminPort;
	 protected Drawable EditText_Enable;
	 protected Drawable EditText_Disable;
	 protected LinearLayout LinearLayout_AdminPort;
	 
	 /**
	  * Handles ACT_CHECK_FIRM_LOGIN_TYPE, which is sent only when the editor opens with discovered
	  * data. The form stays INVISIBLE until this finishes; then the subtitle spinner stops and the
	  * login type decides whether the captcha area and the preset admin username appear.
	  */
	 protected OnLoadFinishListener mCheckFirmAndLoginTypeListener = new OnLoadFinishListener() {
		 @Override
		 public void onLoadFinish(int responseCode, SimpleTable data) {
			 mSubtitle.clearSubIconAnimation();
			 mSubtitle.setDefaultIcons(R.drawable.ic_add_router_small, 0);
			 mSubtitle.setDefaultText(null, getString(R.string.add_router)).reset(); // add router 로 수정
			 mLayout.setVisibility(View.VISIBLE);
			 if(MainActivity.m_eCosRouter == true){
				 MainActivity.m_nLogonType = 1;
			 }
			 // Versions are compared as doubles, so "9.50" and "9.5" count as equal; a version
			 // string that does not parse as a number throws NumberFormatException here. An eCos
			 // router skips the block, because its logon type was just forced to 1.
			 if((Double.parseDouble(MainActivity.m_Firmware_version) >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) && (MainActivity.m_eCosRouter == false)) {
				 nConfirmedLoginType = MainActivity.m_nLogonType;
				 
				if (nConfirmedLoginType == 1 && MainActivity.m_bAuth_not_set) {
					nConfirmedLoginType = 6;
				}
				 // Types 3 and 4 need a captcha to log in, so the captcha area is revealed and the
				 // first image is requested. Type 4 also presets the username and clears the
				 // password with a hint.
				 if((nConfirmedLoginType == 3) || (nConfirmedLoginType == 4)){

					 captcha_container.setVisibility(View.VISIBLE);
					 if(nConfirmedLoginType == 4){
						 mEditUsername.setText("admin");
						 mEditPass.setText("");
						 mEditPass.setHint("초기암호:admin(변경필요)");
					 }
					 retrieveCaptchaImage();
				 }
				 else if(nConfirmedLoginType == 5 || (nConfirmedLoginType == 6 && !MainActivity.m_bAuth_not_set) ){
					 mEditUsername.setText("admin");
					 mEditPass.setText("");
					 mEditPass.setHint("초기암호:admin(변경필요)");
				 }
			 }
			 mLayout.invalidate();
		 }
		 @Override
		 public void onLoadFail(int responseCode, Exception e) {
			 if(e instanceof OldFirmwareException){
				 alert(R.string.firmUpgrade_needed);
			 }
			 else alert(R.string.captcha_login_communication_fail);
			 mActivity.backPressWithoutInterruption();
		 }
	 };

	/**
	 * Completes retrieveCaptchaImage: both callbacks re-enable the widgets it disabled and stop
	 * the spinner. The image comes through the static MainActivity.m_Bitmap, which is cleared once
	 * shown so the same bitmap is not reused for a later request.
	 */
	protected OnLoadFinishListener mInfoCaptchaImgListener = new OnLoadFinishListener() {
		/** OnLoadFinishListener implementations.
		 */
		@Override
		public void onLoadFinish(int responseCode, SimpleTable data) {
			m_captcha_img_view.setImageBitmap(MainActivity.m_Bitmap);
			MainActivity.m_Bitmap = null;
			mEditName.setEnabled(true);
			mEditAddress.setEnabled(true);
			if(mEditPort != null) {
				mEditPort.setEnabled(true);
			}
			mEditUsername.setEnabled(true);
			mEditPass.setEnabled(true);
			if(m_captcha_edit != null) {
				m_captcha_edit.setEnabled(true);
			}
			if(m_captcha_img_refresh_btn != null) {
				m_captcha_img_refresh_btn.setEnabled(true);
			}
			if(mBtnBasicInfo != null) {
				mBtnBasicInfo.setEnabled(true);
			}

			mProgressBasicInfo.clearAnimation();
			mProgressBasicInfo.setVisibility(View.GONE);
		}
		
		@Override
		public void onLoadFail(int responseCode, Exception e) {
			mEditName.setEnabled(true);
			mEditAddress.setEnabled(true);
			if(mEditPort != null) {
				mEditPort.setEnabled(true);
			}
			mEditUsername.setEnabled(true);
			mEditPass.setEnabled(true);
			if(m_captcha_edit != null) {
				m_captcha_edit.setEnabled(true);
			}
			if(m_captcha_img_refresh_btn != null) {
				m_captcha_img_refresh_btn.setEnabled(true);
			}
			if(mBtnBasicInfo != null) {
				mBtnBasicInfo.setEnabled(true);
			}
			// On failure, the previous captcha image is removed so an old code cannot be read off
			// the screen.
			m_captcha_img_view.setImageBitmap(null);
			m_captcha_img_view.invalidate();

			mProgressBasicInfo.clearAnimation();
			mProgressBasicInfo.setVisibility(View.GONE);

			alert(R.string.router_captcha_image_get_failed);
		}
	};

	/**
	 * When the captcha field is tapped before the DDNS section exists (loaded is false), the
	 * scroll view is scrolled 500 ms later to the field's on-screen y, pos[1], so the field moves
	 * into view. Returning false lets the EditText still take focus and open the keyboard.
	 */
	View.OnTouchListener mCaptchaClickAction = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v == m_captcha_edit) {
				if (MotionEvent.ACTION_UP == event.getAction()) {
					if (!loaded) {
						mScrollView.postDelayed(new Runnable() {
							@Override
							public void run() {
								int[] pos = new int[2];
								m_captcha_edit.getLocationOnScreen(pos);
								mScrollView.smoothScrollTo(0, pos[1]);
							}
						}, 500);
					}
				}
			}
			return false;
		}
	};

	/**
	 * Set by addDdnsInfoLayout; from then on, taps on the captcha field no longer trigger the
	 * delayed scroll.
	 */
	protected boolean loaded = false;
	
	/**
	 * Writes mDevice as one new Routers row, with the current time in milliseconds as serial and
	 * the booleans stored as 1 or 0. It then binds the current session id to the router's LAN MAC.
	 * Only when a target RouterListFragment exists does it refresh that list and pop back through
	 * the "router_list" entry; otherwise the editor stays open. Any exception shows the save
	 * error, and the database is closed in finally.
	 */
	private Runnable mSaveAndExit = new Runnable() {
		@Override
		public void run() {
			SQLiteDatabase db = null;
			try {
				db = mDBHelper.getWritableDatabase();
				// insert router
				ContentValues values = new ContentValues();
				values.put("serial", System.currentTimeMillis());
				values.put("name", mDevice.name);
				values.put("lan_mac", mDevice.lan_mac);
				values.put("lan_ip", mDevice.lan_ip);
				values.put("lan_mask", mDevice.lan_mask);
				values.put("wl_mac", mDevice.wl_mac);
				values.put("ddns_address", mDevice.ddns_address);
				values.put("remote_port", mDevice.remote_port);
				values.put("username", mDevice.username);
				values.put("pass", mDevice.pass);
				values.put("system_type", mDevice.system_type);
				values.put("firmware_version", mDevice.firmware_version);

				/** 관리자 포트 설정 */
				values.put("admin_port", mDevice.admin_port);
				values.put("useHttps", (mDevice.useHttps ? 1 : 0));
				values.put("useWanHttps", (mDevice.useWanHttps ? 1 : 0));
				
				db.insert("Routers", null, values);
				
				// Registers MainActivity.m_strSessionId, cleared in onCreateView and filled during
				// the login requests, under this router's LAN MAC.
				MainActivity.setSessionMap(mDevice.lan_mac, MainActivity.m_strSessionId);

				Toast.makeText(mActivity, R.string.toast_saved, Toast.LENGTH_SHORT).show();
				
				RouterListFragment fragment = (RouterListFragment) getTargetFragment();
				if (fragment != null) {
					fragment.notifyDBUpdated();
					mActivity.getSupportFragmentManager().popBackStack("router_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				
			} catch (Exception e) {
				alert(R.string.exception_save_router);
				e.printStackTrace();
			} finally {
				if (db != null)
					db.close();
			}
		}
	};

	/**
	 * Drives the basic info chain. ACT_SYS_INFO copies the accepted form values and the remote
	 * access settings into mDevice, then starts net_info and a status-only DDNS check.
	 * ACT_NET_INFO stores the LAN and WAN data and rebuilds the sections that follow the basic
	 * one.
	 */
	protected OnLoadFinishListener mInfoFinishListener = new OnLoadFinishListener() {
		@Override
		public void onLoadFinish(int responseCode, SimpleTable data) {
			// Marked before the mApplyingBasicInfo check, so a reply that arrives after a cancel
			// still disables the cancel button until the next apply click.
			already_processed = true;
			if (!mApplyingBasicInfo)
				return;
			/** 1. SYS_INFO 종료 처리 
			 */
			if (responseCode == ACT_SYS_INFO) {
				// Clears the login-session mark set in onActivityCreated; onLoadFail reads it
				// through getMarkLoginSession to choose between revealing the captcha and
				// reporting a captcha failure.
				mInfoHelper.unMarkLoginSession();
				// Set Cos Type
				 if(MainActivity.m_eCosRouter== true){
					 MainActivity.m_nLogonType = 1;
				 }
				 // Manual mode has no firmware check beforehand, so the login type is fixed here
				 // on the first successful sys_info, and only while it is still -1.
				 if(mManual == true) {
					 if((Double.parseDouble(MainActivity.m_Firmware_version) >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) && (MainActivity.m_eCosRouter == false) &&
							 (nConfirmedLoginType == -1)) {
						 nConfirmedLoginType = MainActivity.m_nLogonType;
						if (nConfirmedLoginType == 1 && MainActivity.m_bAuth_not_set) {
							nConfirmedLoginType = 6;
						}
					 }
				 }

				// Cacheing
				mDevice.name = mTempDevice.name;
				// The form values become part of mDevice only now, after the router has accepted
				// them.
				mDevice.address = mTempDevice.address;
				mDevice.username = mTempDevice.username;
				mDevice.pass = mTempDevice.pass;
				mDevice.ddns_address = data.getPairValueByKey("ddns_hostname");
				remote_port_flag = false;
				mDevice.remote_port = null;
				
				// DDNS counts as registered when sys_info returned a non-empty ddns_hostname; only
				// then is a remote port taken from httpConfig.
				boolean bddns_register_OK = (mDevice.ddns_address != null && !mDevice.ddns_address.isEmpty());

				// 1. DDNS 등록안된경우(IP사용) : 외부착신 포트 사용 무시
				if(mInfoHelper.httpConfig != null && mInfoHelper.httpConfig.bFilled==true) {
					// Manual WAN means the user reached the router by address and port. The
					// protocol follows the router mode; in BOTH mode, WAN HTTPS is chosen when the
					// typed port equals remote_https (for example, a typed 8443 with remote_https
					// 8443 gives useWanHttps true).
					if(mManual && mExternal){//IP
						// In manual WAN mode remote_port holds the port field text (845). Left
						// empty, the address is reached at the admin port ("80" on WAN).
						int nPort = Integer.parseInt(mTempDevice.remote_port.isEmpty() ? mTempDevice.admin_port : mTempDevice.remote_port);
						switch(mInfoHelper.httpConfig.mode)
						{
						case "HTTP":
							mDevice.useHttps = false;
							mDevice.useWanHttps = false;
							break;
						case "HTTPS":
							mDevice.useHttps = true;
							mDevice.useWanHttps = true;
							break;
						case "BOTH":
							mDevice.useHttps = false;
							if(nPort == mInfoHelper.httpConfig.remote_https)
								mDevice.useWanHttps = true;
							else
								mDevice.useWanHttps = false;
							break;
						}
					}
					else {// DDNS, MAC
						// DDNS or discovered MAC access: a remote port is taken only when DDNS is
						// registered, and remote_port_flag reflects whether the router already
						// enables remote access for the active protocol.
						switch(mInfoHelper.httpConfig.mode)
						{
						case "HTTP":
							remote_port_flag = bddns_register_OK ? mInfoHelper.httpConfig.remote_http_enabled : false;
							mDevice.useHttps = false;
							mDevice.useWanHttps = false;
							if(bddns_register_OK == true) {
								mDevice.remote_port = Integer.toString(mInfoHelper.httpConfig.remote_http);
							}
							break;
						case "HTTPS":
							remote_port_flag = bddns_register_OK ? mInfoHelper.httpConfig.remote_https_enabled : false;
							mDevice.useHttps = true;
							mDevice.useWanHttps = true;
							if(bddns_register_OK == true) {
								mDevice.remote_port = Integer.toString(mInfoHelper.httpConfig.remote_https);
							}
							break;
						case "BOTH":
							mDevice.useHttps = false;
							// In BOTH mode, WAN HTTPS is used only when remote HTTPS is on and
							// remote HTTP is off; with both on, HTTP wins for the port too.
							mDevice.useWanHttps = (!mInfoHelper.httpConfig.remote_http_enabled) && mInfoHelper.httpConfig.remote_https_enabled;
							if(bddns_register_OK == true) {
								remote_port_flag =  mInfoHelper.httpConfig.remote_http_enabled || mInfoHelper.httpConfig.remote_https_enabled;
								if(mInfoHelper.httpConfig.remote_http_enabled == true)
									mDevice.remote_port = Integer.toString(mInfoHelper.httpConfig.remote_http);
								else if(mInfoHelper.httpConfig.remote_https_enabled == true)
									mDevice.remote_port = Integer.toString(mInfoHelper.httpConfig.remote_https);
								else {
									// With neither remote protocol enabled, the HTTP port is taken
									// and remote_http_enabled is set on the shared config.
									// remote_port_flag stays false, so the port section still
									// opens for editing.
									mInfoHelper.httpConfig.remote_http_enabled = true;
									mDevice.remote_port = Integer.toString(mInfoHelper.httpConfig.remote_http);
								}
							}
							break;
						}
					}
				} else {
					// httpConfig 정보가 없는 경우
					mDevice.useHttps = false;
					mDevice.useWanHttps = false;
					// Without httpConfig, the flag is on only for the text "on" in any case; any
					// other value, or a missing key, gives false.
					remote_port_flag = "on".equalsIgnoreCase(data.getPairValueByKey("remote_port_flag"));
					mDevice.remote_port = data.getPairValueByKey("remote_port");
				}
				
				mDevice.firmware_version = data.getPairValueByKey("firmware_version");

				// 2. next request sys_info -> net_info
				mInfoHelper.setParam("act", "net_info");
				mInfoHelper.submit(ACT_NET_INFO);
				// 3. next request sys_apply -> get_ddns_status
				mSysApplyHelper.setHost(mDevice.address);
				mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
				mSysApplyHelper.resetParams();
				mSysApplyHelper.setParams("act", "get_ddns_status", "hostname",
						mDevice.ddns_address);
				mSysApplyHelper.setExtraParam(mDevice.ddns_address, null);

				mSysApplyHelper.submit(ACT_JUST_GET_DDNS_STATUS);

			} 
			/** 2. GET_NET_INFO 종료 처리 
			 */
			else if (responseCode == ACT_NET_INFO) {
				// No cancel button: the chain has finished, and the sections rebuilt below hold
				// the new state.
				resetBasicInfoButtons(false);
				/** Device에 공유기 데이터를 저장한다. **/
				mDevice.lan_ip = data.getPairValueByKey("lan_ip");
				mDevice.lan_mask = data.getPairValueByKey("lan_mask");
				mDevice.lan_mac = data.getPairValueByKey("lan_mac");
				mDevice.wan_ip = data.getPairValueByKey("wan_ip");
				// A missing wan_ip is stored as the localized disconnected text. commitSave's IPv4
				// check then rejects it, so it is never saved as a DDNS address.
				if (mDevice.wan_ip == null) {
					mDevice.wan_ip = getString(R.string.wan_disconnected);
				}

				/** GUI를 재구성한다. **/
				// free all layouts except basic_info layout
				while (mLayout.getChildCount() != mLayoutOffset + 1)
					mLayout.removeViewAt(mLayoutOffset + 1);

				// Hides save until a later step decides which save variant applies.
				updateSaveBtn(0);

				if (mExternal) {
					// WAN MODE 에서는 net_info가 처리 되면 DDNS정보를 출력한다.
					if( mManual == true ) {
						mDevice.ddns_address = mEditAddress.getText().toString();
						mDevice.remote_port = mTempDevice.remote_port;
						updateSaveBtn(R.drawable.btn_save_all);
						return;
					} else {
						mLayout.removeViewAt(mLayoutOffset);
						addBasicInfoLayout(false, AT_LAST);
						disableBasicInfo();
						//LAN IP 출력
						mEditAddress.setText(mDevice.lan_ip);
						if (mDevice.remote_port == null || mDevice.remote_port.isEmpty())// 외부착신 포트 필요없음
							mDevice.remote_port = "";
					}
				}

				// Display ddns_address.
				if (mDevice.ddns_address == null || mDevice.ddns_address.isEmpty()) {
					if (mExternal) {
						// In wan mode
						if (mUsingWanIp) {
							// Allow registering ddns address.
							addDdnsInfoLayout(true, AT_LAST);
						} else {
							onLoadFail(responseCode, new Exception("Invalid DDNS"));
						}
					} else {
						// In lan mode
						// Allow registering ddns address.
						addDdnsInfoLayout(true, AT_LAST);
					}
				} else {
					addDdnsInfoLayout(false, AT_LAST);
					disableDdnsInfo();
					// Allow remote port setting.
					addPortInfoLayout(AT_LAST);
					// When remote access is already enabled on the router, nothing is left to
					// apply, so the port section is locked and focus moves to the full save
					// button.
					if( remote_port_flag == true) {
						disablePortInfo();
						updateSaveBtn(R.drawable.btn_save_all);
						fullScrollDown();
						mBtnSave.requestFocus();
					}
				}
				// The parallel status check has already reported a good registration, so the DDNS
				// apply/edit button is hidden.
				if(mbDdns_register_OK == true) {
					mBtnDdnsInfo.setVisibility(View.GONE);
				}
			}
		}
		
		@Override
		public void onLoadFail(int responseCode, Exception e) {
			// Failures of a cancelled chain are dropped; otherwise the form is unlocked and the
			// apply button comes back, with cancel shown only if later sections exist.
			if (!mApplyingBasicInfo)
				return;
			already_processed = true;
			enableBasicInfo();
			resetBasicInfoButtons(true);
			// Captcha session expired: manual mode fixes the login type as in the success path.
			// The first expiry on the login-marked request reveals the captcha area without an
			// error; later ones report a failed captcha and clear the typed code. Either way a
			// fresh image is fetched.
			if (e instanceof CaptchaSessionExpiredException) {
				if(mManual == true) {
					if((Double.parseDouble(MainActivity.m_Firmware_version) >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) && (MainActivity.m_eCosRouter == false) &&
							(nConfirmedLoginType == -1)) {
						nConfirmedLoginType = MainActivity.m_nLogonType;
						if (nConfirmedLoginType == 1 && MainActivity.m_bAuth_not_set) {
							nConfirmedLoginType = 6;
						}
					}
				}

				if(mInfoHelper.getMarkLoginSession() == true && captcha_container.getVisibility() != View.VISIBLE) {
					captcha_container.setVisibility(View.VISIBLE);
					if(MainActivity.m_nLogonType == 4 ){
						mEditUsername.setText("admin");
						mEditPass.setText("");
						mEditPass.setHint("초기암호:admin(변경필요)");
					}
				} else {
					AlertMsg am_dlg = new AlertMsg(mActivity, R.string.captcha_login_fail); // 캡챠 로그인 실패
					am_dlg.show();
					if(m_captcha_edit != null) { 
						m_captcha_edit.setText("");
					}
				}

				retrieveCaptchaImage();
				return;
			}

			// Wrong credentials: when the login type uses a preset admin account (global type 5 or
			// 6), the username is refilled and the password cleared. The credential alert still
			// follows through alert(e).
			if(e instanceof AuthenticationException){
				if(MainActivity.m_eCosRouter == true){
					MainActivity.m_nLogonType = 1;
				}
				if((Double.parseDouble(MainActivity.m_Firmware_version) >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) && (MainActivity.m_eCosRouter == false)) {
					if(mManual == true) {
						if(nConfirmedLoginType == -1) {
							nConfirmedLoginType = MainActivity.m_nLogonType;
							if(nConfirmedLoginType == 0 && MainActivity.m_eCosRouter) nConfirmedLoginType = 1;
							if (nConfirmedLoginType == 1 && MainActivity.m_bAuth_not_set) {
								nConfirmedLoginType = 6;
							}
						}
					}
						
					if(MainActivity.m_nLogonType == 5 || (MainActivity.m_nLogonType == 6) ){
						mEditUsername.setText("admin");
						mEditPass.setText("");
						mEditPass.setHint("초기암호:admin(변경필요)");
					}
				}

			}

			alert(e);
		}

		/** widget functions
		 */
		private void resetBasicInfoButtons(boolean showCancel) {
			mApplyingBasicInfo = false;
			mProgressBasicInfo.clearAnimation();
			mProgressBasicInfo.setVisibility(View.GONE);
			mBtnBasicInfo.setVisibility(View.VISIBLE);
			if (mLayout.getChildCount() > mLayoutOffset + 1 && showCancel) {//
				mBtnBasicInfoCancel.setVisibility(View.VISIBLE);
				mBtnBasicInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
			} else
				mBtnBasicInfoCancel.setVisibility(View.GONE);
		}
	};
	/**
	 * Handles every sys_apply.cgi response. A successful set_ddns starts get_ddns_status polling,
	 * which repeats until Ok, Fail or an unknown status. The status-only check just refreshes the
	 * text, and set_remote_port completes the port step.
	 */
	protected OnLoadFinishListener mSysApplyFinishListener = new OnLoadFinishListener() {
		@Override
		public void onLoadFinish(int responseCode, SimpleTable data) {
			// 1. remove ddns info layout
			// 2. add ddns info layout as read-only	
			// 3. add port info layout
			if (responseCode == ACT_SET_DDNS) {// 1. disable + progressing DDNS info widgets
				if (!mApplyingDdnsInfo)
					return;
				// "Ok" commits the new DDNS name to mDevice and starts the first status poll at
				// once with post; mApplyingDdnsInfo stays true through the polling.
				if ("Ok".equalsIgnoreCase(data.getFirstValue())) {
					mDevice.ddns_address = new String(mTempDevice.ddns_address);
					mHandler.post(mGetDdnsStatus);
				}
				else if (nConfirmedLoginType == 4 || nConfirmedLoginType == 5 || nConfirmedLoginType == 6) {
					alert(R.string.wrong_captcha_code);
					enableDdnsInfo();
					resetDdnsInfoButtons(true);
				}
				else {
					onLoadFail(responseCode, new Exception("Set DDNS Fail"));
				}
			} 
			else if(responseCode == ACT_JUST_GET_DDNS_STATUS) {
				// Status text is cell (0,1) of the response; the router's "No Host Name defined"
				// is replaced by the localized registration failure text.
				mDevice.ddns_status = data.getValueAt(0, 1);
				if ("No Host Name defined".equalsIgnoreCase(mDevice.ddns_status)) {
					mDevice.ddns_status = getString(R.string.register_fail);
                }
				
				if ("Ok".equalsIgnoreCase(data.getFirstValue())) {
					mbDdns_register_OK = true;
				}
				else {
					mbDdns_register_OK = false;
				}

				if (mTextDdnsStatus != null) {
					mTextDdnsStatus.setText(mDevice.ddns_status);
				}
				// 상태 조회가 끝났으므로 새로고침 버튼을 다시 표시한다.
				if (mBtnDdnsStatusRefresh != null) {
					mBtnDdnsStatusRefresh.setVisibility(View.VISIBLE);
				}
			} 
			else if (responseCode == ACT_GET_DDNS_STATUS) {
				// Any poll still queued is removed first, so no more than one poll is pending
				// after the Registering branch posts again.
				mHandler.removeCallbacks(mGetDdnsStatus);
				if (!mApplyingDdnsInfo)
					return;
				mDevice.ddns_status = data.getValueAt(0, 1);
				if ("No Host Name defined".equalsIgnoreCase(mDevice.ddns_status)) {
					mDevice.ddns_status = getString(R.string.register_fail);
                }
				
				if ("Ok".equalsIgnoreCase(data.getFirstValue())) {// success
					resetDdnsInfoButtons(false);
					mLayout.removeViewAt(mLayoutOffset + 1);
					addDdnsInfoLayout(false, mLayoutOffset + 1);
					disableDdnsInfo();
					// Allow remote port setting.
					if (mLayout.getChildCount() <= mLayoutOffset + 2) {
						addPortInfoLayout(AT_LAST);
						// A remote port already known from sys_info means nothing is left to
						// apply, so the port section is locked and the full save is offered.
						if( (mDevice.remote_port != null) && (mDevice.remote_port.length() > 0) ){
							disablePortInfo();
							updateSaveBtn(R.drawable.btn_save_all);
							fullScrollDown();
							mBtnSave.requestFocus();
						}
					}
				} else if ("Registering".equalsIgnoreCase(data.getFirstValue())) {// registering 
					// 1. 2 or 5 seconds later, trigger get_ddns_status check action
					if (mExternal) {// wan mode
						mHandler.postDelayed(mGetDdnsStatus, DDNS_STATUS_REFRESH_INTERVAL_WAN);
					} else {// lan mode
						mHandler.postDelayed(mGetDdnsStatus, DDNS_STATUS_REFRESH_INTERVAL_LAN);
					} 
				} else if ("Fail".equalsIgnoreCase(data.getFirstValue())) {
					enableDdnsInfo();
					resetDdnsInfoButtons(true);
					AlertMsg am_dlg = new AlertMsg(mActivity, R.string.ddns_register_fail);
					am_dlg.show();
				} else {// failed : 실패처리 , 결국 앞으로 넘어갈 수 없음//
					onLoadFail(responseCode, new Exception("Get DDNS Status Fail"));
				}
				
				if (mTextDdnsStatus != null) {
					mTextDdnsStatus.setText(mDevice.ddns_status);
				}
			} else if (responseCode == ACT_SET_REMOTE_PORT) {// 2. disable + progressing port info widgets

				if (!mApplyingPortInfo)
					return;

				// On success the confirmed port moves from mTempDevice to mDevice and the full
				// save is enabled. A failure is left to onLoadFail while the apply is still marked.
				if ("Ok".equalsIgnoreCase(data.getFirstValue())) {
					resetPortInfoButtons(false);
					mDevice.remote_port = new String(mTempDevice.remote_port);
					updateSaveBtn(R.drawable.btn_save_all);
					fullScrollDown();
					mBtnSave.requestFocus();
				}
				else if (nConfirmedLoginType == 4 || nConfirmedLoginType == 5 || nConfirmedLoginType == 6) {
					alert(R.string.wrong_captcha_code);
					enablePortInfo();
					resetPortInfoButtons(true);
	            }
				else {
					onLoadFail(responseCode, new Exception("Set Remote Port Fail"));
				}
			} 
		}
		
		// Resets the progress UI for the request that failed. Failures of the status-only check
		// and of cancelled applies return without any alert.
		@Override
		public void onLoadFail(int responseCode, Exception e) {
			// reset progressing UI.
			if (responseCode == ACT_SET_DDNS) {// 1. disable + progressing DDNS info widgets
				if (!mApplyingDdnsInfo)
					return;
				enableDdnsInfo();
				resetDdnsInfoButtons(true);
			} 
			else if(responseCode == ACT_JUST_GET_DDNS_STATUS) {
				return;
			} 
			else if (responseCode == ACT_GET_DDNS_STATUS) {// 1. disable + progressing DDNS info/port info widgets
				if (!mApplyingDdnsInfo)
					return;
				enableDdnsInfo();
				resetDdnsInfoButtons(true);
			} else if(responseCode == ACT_SET_REMOTE_PORT) {// 2. disable + progressing port info widgets
				if (!mApplyingPortInfo)
					return;
				enablePortInfo();
				resetPortInfoButtons(true);
			} 

			//** error handling
			if (e instanceof NeedCaptchaCode) {
				AlertMsg am_dlg = new AlertMsg(mActivity, "관리자 암호 미설정", "암호가 설정되어 있지 않음");
				am_dlg.show();
			} else {
				alert(e);
			}
		}

		/** widget functions
		 */
		private void resetDdnsInfoButtons(boolean showCancel) {// ddns buttons
			mApplyingDdnsInfo = false;
			if(mProgressDdnsInfo != null) {
				mProgressDdnsInfo.clearAnimation();
				mProgressDdnsInfo.setVisibility(View.GONE);				
				}
			if(mBtnDdnsInfo != null) {
				mBtnDdnsInfo.setVisibility(View.VISIBLE);
			}
			if (mLayout.getChildCount() > mLayoutOffset + 2 && showCancel) {
				if(mBtnDdnsInfoCancel != null) {
					mBtnDdnsInfoCancel.setVisibility(View.VISIBLE);
				}
				if(mBtnDdnsInfoCancel != null) {
					mBtnDdnsInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
			} 
			else {
				if(mBtnDdnsInfoCancel != null) {
					mBtnDdnsInfoCancel.setVisibility(View.GONE);
				}
			}
		}
		// After a port result, the cancel button is shown only when showCancel is true and the
		// full save was already enabled.
		private void resetPortInfoButtons(boolean showCancel) { // port buttons
			mApplyingPortInfo = false;
			if(mProgressPortInfo != null) {
				mProgressPortInfo.clearAnimation();
				mProgressPortInfo.setVisibility(View.GONE);				
			}
			if(mBtnPortInfo != null) {
				mBtnPortInfo.setVisibility(View.VISIBLE);
			}			
			if (mSaveAllEnabled && showCancel) {
				if(mBtnPortInfoCancel != null) {
					mBtnPortInfoCancel.setVisibility(View.VISIBLE);
				}
				if(mBtnPortInfoCancel != null) {
					mBtnPortInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
			} else {
				if(mBtnPortInfoCancel != null) {
					mBtnPortInfoCancel.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/** get_ddns_status is repeated */
	private Runnable mGetDdnsStatus = new Runnable() {
		@Override
		public void run() {
			mSysApplyHelper.setHost(mDevice.address);
			mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
			mSysApplyHelper.resetParams();
			mSysApplyHelper.setParams("act", "get_ddns_status", "hostname", mDevice.ddns_address);
			mSysApplyHelper.setExtraParam(mDevice.ddns_address, null);
			mSysApplyHelper.submit(ACT_GET_DDNS_STATUS);
		}

	};
	
	/** click listeners
	 */
	protected View.OnClickListener mOnClickBasicInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 실행시 키보드 소프트
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
			boolean isApply = mEditName.isEnabled();
			already_processed = false;
			if (isApply == false) {
				if(mExternal == true) {
					mLayout.removeViewAt(mLayoutOffset);
					addBasicInfoLayout(true, mLayoutOffset);
					mBtnBasicInfoCancel.setVisibility(View.VISIBLE);
					mBtnBasicInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
				else {
					enableBasicInfo();
					mBtnBasicInfoCancel.setVisibility(View.VISIBLE);
					mBtnBasicInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
			} else {
				// check duplicate names.
				mTempDevice.name = mEditName.getText().toString();
				// build address with port
				String portString = "";
				if (mEditPort != null && mEditPort.length() != 0) {
					portString = ":" + mEditPort.getText().toString();
				}
				mTempDevice.address = mEditAddress.getText().toString() + portString;
				mTempDevice.username = mEditUsername.getText().toString();
				mTempDevice.pass = mEditPass.getText().toString();
				// 포트 설정
				if(mManual == true && mExternal == true) {
					/* Ip로 접속했을경우 포트 포워딩 포트를 입력 Device에 저장 */
					mTempDevice.remote_port = mEditPort.getText().toString();
				}
				
				/** 관리자 포트 설정 */
				if(mExternal == false) {
					mTempDevice.admin_port = EditText_AdminPort.getText().toString();
				} else {
					mTempDevice.admin_port = "80";
				}

				// The typed captcha code is stored globally only while the captcha field is
				// visible.
				if ((m_captcha_edit != null) && (m_captcha_edit.getVisibility() == View.VISIBLE)) {
					MainActivity.m_captcha_code = m_captcha_edit.getText().toString();
				}
					
				// Checks for a duplicate name before any format check, by exact match on the name
				// column.
				SQLiteDatabase localdb = mDBHelper.getWritableDatabase();
				Cursor cursor = localdb.rawQuery("select * from Routers where name=?", new String[] { mTempDevice.name });
				boolean isDuplicate = cursor.moveToNext();
				cursor.close();
				localdb.close();
				if (isDuplicate) {
					alert(R.string.duplicate_name);
					return;
				}
				// Names must be 1 to 40 characters from Java's ASCII \w plus the listed symbols
				// and space. For example, "Home Router" passes, while an empty name or one with
				// non-ASCII letters fails.
				if (!mTempDevice.name.matches("^[\\w\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,40}$")) {
					alert(R.string.invalid_router_name);
					updateIndicators();
					return;
				}
				String hostname = Utils.hostPart(mTempDevice.address);
				if ( hostname == null || !hostname.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$")) {
					alert(R.string.invalid_address);
					updateIndicators();
					return;
				}
				mTempDevice.admin_port = mTempDevice.admin_port.trim();
				// Only the digit count is checked after trimming. For example, " 8080 " becomes
				// "8080" and passes, "99999" passes as well, and an empty field fails.
				if (!mTempDevice.admin_port.matches("^(\\d){1,5}$")) {
					alert(R.string.invalid_port);					
					updateIndicators();
					return;
				}
				
				// Published through MainActivity.m_router, whose admin_port is used when the DDNS
				// and port dialogs build the router's web admin URL.
				MainActivity.m_router.admin_port = mTempDevice.admin_port;
				mDevice.admin_port = MainActivity.m_router.admin_port;

				// 기본 설정의 공유기 주소를 WAN으로 설정하는 경우에 대한 확인
				mUsingWanIp = false;
				// Only a bare IPv4 address in WAN mode counts; a hostname, or an address with a
				// port, leaves mUsingWanIp false.
				if(mExternal) {
					if (mEditAddress.getText().toString().matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")) {
						mUsingWanIp = true;
					}
				}
				
				mInfoHelper.setHost(mTempDevice.address);
				mInfoHelper.setAuthority(mTempDevice.username, mTempDevice.pass);
				mInfoHelper.setParam("act", "sys_info");
				// A new HttpConfig for each attempt keeps the remote access settings from an
				// earlier attempt out of this response's handling.
				mInfoHelper.httpConfig = new HttpConfig();
				mInfoHelper.submit(ACT_SYS_INFO);

				// 버튼 초기화 및 폼들 disabling 진행중인 상태를 표현한다.
				disableBasicInfo();
				mApplyingBasicInfo = true;
				mProgressBasicInfo.setVisibility(View.VISIBLE);
				mProgressBasicInfo.startAnimation(mRotateAnimation);
				mBtnBasicInfo.setVisibility(View.GONE);

				// 버튼 취소 버튼 활성화
				mBtnBasicInfoCancel.setVisibility(View.VISIBLE);
				mBtnBasicInfoCancel.setBackgroundResource(R.drawable.btn_cancel_green);
			}
		}
	};
	/**
	 * After a response has been handled this does nothing. While the chain is in flight, it clears
	 * mApplyingBasicInfo so the reply is dropped and unlocks the form. Otherwise it discards the
	 * edits and restores the fields from mDevice, with LAN mode showing the router's LAN IP once
	 * it is known.
	 */
	protected View.OnClickListener mOnClickBasicInfoCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(already_processed) return;
			if (mApplyingBasicInfo) {
				mApplyingBasicInfo = false;
				mProgressBasicInfo.clearAnimation();
				mProgressBasicInfo.setVisibility(View.GONE);
				mBtnBasicInfo.setVisibility(View.VISIBLE);
				if (mLayout.getChildCount() > mLayoutOffset + 1) {//
					mBtnBasicInfoCancel.setVisibility(View.VISIBLE);
					mBtnBasicInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				} else
					mBtnBasicInfoCancel.setVisibility(View.GONE);
				enableBasicInfo();
			} else {
				mBtnBasicInfoCancel.setVisibility(View.GONE);
				disableBasicInfo();
				mEditName.setText(mDevice.name);
				if(mExternal || mDevice.lan_ip == null) {
					mEditAddress.setText(Utils.hostPart(mDevice.address));
					if (mEditPort != null) {
						mEditPort.setText(Utils.portPart(mDevice.address));
					}	
				} else {
					mEditAddress.setText(mDevice.lan_ip);
				}
				mEditUsername.setText(mDevice.username);
				mEditPass.setText(mDevice.pass);
			}
		}
	};
	/**
	 * Toggles the DDNS section between editing and applying, based on whether the DDNS address
	 * field is enabled. Editing replaces the section at mLayoutOffset + 1 with the registration
	 * layout; WAN mode reached by hostname refuses.
	 */
	protected View.OnClickListener mOnClickDdnsInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 실행시 키보드 소프트
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
			boolean isApply = mEditDdnsAddress.isEnabled();
			if (!isApply) {
				if (mExternal && (!mUsingWanIp)) {// Not allowed in wan mode
					alert(R.string.external_edit_ddns_not_allowed);
				} else {
					mDevice.ddns_address = mEditDdnsAddress.getText().toString();
					// go apply ddns info layout
					mLayout.removeViewAt(mLayoutOffset + 1);
					addDdnsInfoLayout(true, mLayoutOffset + 1);
					mBtnDdnsInfoCancel.setVisibility(View.VISIBLE);
					mBtnDdnsInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
			} else {
				// For the captcha login types on a router with useServiceCgi 1, nothing is sent.
				// The user is offered the router's web admin page instead, and the editor closes
				// after the browser is opened.
				if( (MainActivity.m_nLogonType == 4 || MainActivity.m_nLogonType == 5 || MainActivity.m_nLogonType == 6) && mSysApplyHelper.useServiceCgi == 1){
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
							android.R.style.Theme_Holo_Dialog))
							.setTitle(R.string.security_notification_title).setIcon(R.drawable.ic_dialog_confirm)
							.setMessage("DDNS 등록를 위해 먼저 관리자 계정 설정이 필요합니다. 공유기 웹 관리자 페이지로 이동하여 관리자 계정을 설정하시겠습니까?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String strUrl;
									if(useHttps) strUrl = "https://";
									else strUrl = "http://";

									if(!mDevice.address.contains(":")) strUrl += mDevice.address + ":" + MainActivity.m_router.admin_port;
									else strUrl += mDevice.address;
									try
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
										startActivity(intent);
									}
									catch (Exception e)	{ }
									mActivity.backPressWithoutInterruption();
								}
							}).setNegativeButton(android.R.string.no, null).show();
				}
				else {
					mTempDevice.ddns_address = mEditDdnsAddress.getText().toString();
					String email = (mEditDdnsEmail == null) ? "" : mEditDdnsEmail.getText().toString();
					// Only names with one label before the iptime.org or dyndns.org suffix pass,
					// for example "myhome.iptime.org"; the field's text is used exactly as typed.
					if (!mTempDevice.ddns_address.matches("^[a-zA-Z0-9\\-]+((.iptime.org)|(.dyndns.org))$")) {
						alert(R.string.invalid_ddns_address);
						updateIndicators();
						return;
					}
					// The e-mail is required: a layout with no e-mail field gives "", which fails
					// here and stops the apply.
					if (!email.matches("^[A-Za-z0-9\\._%\\-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z0-9]{2,4}$")) {
						alert(R.string.invalid_email);
						updateIndicators();
						return;
					}
					// Captcha login types hand the request to ApplyDdnsAndRemoteCaptchaFragment in
					// mode 0, with this fragment as target; setDDNS_via_captcha is the public
					// method that sends the captcha version of this request.
					if ( nConfirmedLoginType == 4  || nConfirmedLoginType == 5 || nConfirmedLoginType == 6) {
						DialogFragment applyDdnsFragment = (DialogFragment) Fragment.instantiate(mActivity,
								ApplyDdnsAndRemoteCaptchaFragment.class.getName());
						Bundle args = new Bundle();
						
						// Sends to the stored address when it passes the host pattern as a whole,
						// port included, and otherwise falls back to the LAN IP from net_info.
						if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
							args.putString("address", mDevice.address);
						else
							args.putString("address", mDevice.lan_ip);
						args.putInt( "mode", 0);
						args.putString("username", mDevice.username);
						args.putString("password", mDevice.pass);
						args.putBoolean("useHttps", useHttps);
						applyDdnsFragment.setArguments(args);
						applyDdnsFragment.setTargetFragment(RouterEditorFragment.this, 0);
						applyDdnsFragment.show(getFragmentManager(), "apply_ddns");
					}
					else {
						if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
							mSysApplyHelper.setHost(mDevice.address);
						else
							mSysApplyHelper.setHost(mDevice.lan_ip);
						mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
						mSysApplyHelper.setParams("act", "set_ddns", "hostname", mTempDevice.ddns_address, "ddns_account", email,
								"ddns_password", "12345");
						mSysApplyHelper.setExtraParam(mTempDevice.ddns_address, email);
						mSysApplyHelper.submit(ACT_SET_DDNS);
						
						// 1. disable + progressing DDNS info widgets
						disableDdnsInfo();
						mApplyingDdnsInfo = true;
						mProgressDdnsInfo.setVisibility(View.VISIBLE);
						mProgressDdnsInfo.startAnimation(mRotateAnimation);
						mBtnDdnsInfo.setVisibility(View.GONE);
						mBtnDdnsInfoCancel.setVisibility(View.VISIBLE);
						mBtnDdnsInfoCancel.setBackgroundResource(R.drawable.btn_cancel_green);
					}
				}
			}
		}
	};
	/**
	 * While DDNS is in flight, this clears the flag and removes any queued poll, so the later
	 * status replies are ignored, and reopens the fields. Otherwise it restores the confirmed DDNS
	 * name and locks the section.
	 */
	protected View.OnClickListener mOnClickDdnsInfoCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mApplyingDdnsInfo) {// 1. disable + progressing DDNS info widgets
				mApplyingDdnsInfo = false;
				if(mProgressDdnsInfo != null) {
					mProgressDdnsInfo.clearAnimation();
				}
				if(mProgressDdnsInfo != null) {
					mProgressDdnsInfo.setVisibility(View.GONE);
				}
				if(mBtnDdnsInfo != null) {
					mBtnDdnsInfo.setVisibility(View.VISIBLE);
				}
				if (mLayout.getChildCount() > mLayoutOffset + 2) {
					if(mBtnDdnsInfoCancel != null) {
						mBtnDdnsInfoCancel.setVisibility(View.VISIBLE);
					}
					if(mBtnDdnsInfoCancel != null) {
						mBtnDdnsInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
					}
				} else {
					if(mBtnDdnsInfoCancel != null) {
						mBtnDdnsInfoCancel.setVisibility(View.GONE);
					}

				}
				mHandler.removeCallbacks(mGetDdnsStatus);
				enableDdnsInfo();
			} else {
				if(mBtnDdnsInfoCancel != null) {
					mBtnDdnsInfoCancel.setVisibility(View.GONE);
				}
				disableDdnsInfo();
				if(mEditDdnsAddress != null) {
					mEditDdnsAddress.setText(mDevice.ddns_address);
				}
			}
		}
	};
	/**
	 * Toggles the port section like the DDNS one: WAN by hostname may not edit it, and captcha
	 * login types on a useServiceCgi 1 router are sent to the web admin page instead.
	 */
	protected View.OnClickListener mOnClickPortInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 실행시 키보드 소프트
			InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditPass.getWindowToken(), 0);
			boolean isApply = mEditRemotePort.isEnabled();
			if (!isApply) {
				if (mExternal && (!mUsingWanIp)) {// Not allowed in wan mode
					alert(R.string.external_edit_port_not_allowed);
				} else {
					enablePortInfo();
					mBtnPortInfoCancel.setVisibility(View.VISIBLE);
					mBtnPortInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
				}
			} else {
				/** Port를 적용하기 이전에 먼저 로그인 방식을 체크한다 */
				if( (MainActivity.m_nLogonType == 4 || MainActivity.m_nLogonType == 5 || MainActivity.m_nLogonType == 6) && mSysApplyHelper.useServiceCgi == 1){
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
							android.R.style.Theme_Holo_Dialog))
							.setTitle(R.string.security_notification_title).setIcon(R.drawable.ic_dialog_confirm)
							.setMessage("원격 접속 포트 설정을 위해 먼저 관리자 계정 설정이 필요합니다. 공유기 웹 관리자 페이지로 이동하여 관리자 계정을 설정하시겠습니까?")
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String strUrl;
									if(useHttps) strUrl = "https://";
									else strUrl = "http://";

									if(!mDevice.address.contains(":")) strUrl += mDevice.address + ":" + MainActivity.m_router.admin_port;
									else strUrl += mDevice.address;
									try
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
										startActivity(intent);
									}
									catch (Exception e)	{ }
									mActivity.backPressWithoutInterruption();
								}
							}).setNegativeButton(android.R.string.no, null).show();
				}
				else {
					mTempDevice.remote_port = mEditRemotePort.getText().toString();
					// Ports must be 1 to 5 digits. For example, "8080" passes, and "" or "80a"
					// fails.
					if (!mTempDevice.remote_port.matches("^(\\d){1,5}$")) {
						alert(R.string.invalid_port);
						updateIndicators();
						return;
					}
					// 관리자 암호가 설정된 상태인지를 체크 
					if (nConfirmedLoginType == 4 || nConfirmedLoginType == 5 || nConfirmedLoginType == 6) {
						DialogFragment applyDdnsFragment = (DialogFragment) Fragment.instantiate(mActivity,
								ApplyDdnsAndRemoteCaptchaFragment.class.getName());
						Bundle args = new Bundle();

						if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
							args.putString("address", mDevice.address);
						else
							args.putString("address", mDevice.lan_ip);
						args.putInt( "mode", 1);
						args.putString("username", mDevice.username);
						args.putString("password", mDevice.pass);
						args.putBoolean("useHttps", useHttps);
						applyDdnsFragment.setArguments(args);
						applyDdnsFragment.setTargetFragment(RouterEditorFragment.this, 0);
						applyDdnsFragment.show(getFragmentManager(), "apply_ddns");
					}
					else {
						if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
							mSysApplyHelper.setHost(mDevice.address);
						else
							mSysApplyHelper.setHost(mDevice.lan_ip);
						mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
						mSysApplyHelper.setParams("act", "set_remote_port", "remote_port", mTempDevice.remote_port);
						mSysApplyHelper.setExtraParam(mTempDevice.remote_port, null);
						// Passes the HttpConfig captured by sys_info to mSysApplyHelper, together
						// with the current protocol choice.
						mSysApplyHelper.httpConfig = mInfoHelper.httpConfig;
						mSysApplyHelper.setHttpProtocol(useHttps);
						mSysApplyHelper.submit(ACT_SET_REMOTE_PORT);

						// 2. disable + progressing port info widgets
						disablePortInfo();
						mApplyingPortInfo = true;
						mProgressPortInfo.setVisibility(View.VISIBLE);
						mProgressPortInfo.startAnimation(mRotateAnimation);
						mBtnPortInfo.setVisibility(View.GONE);
						mBtnPortInfoCancel.setVisibility(View.VISIBLE);
						mBtnPortInfoCancel.setBackgroundResource(R.drawable.btn_cancel_green);
					}
				}
			}
		}
	};
	/**
	 * While the port apply is in flight, this clears the flag so the reply is ignored and reopens
	 * the field; otherwise it restores the confirmed port and locks the section.
	 */
	protected View.OnClickListener mOnClickPortInfoCancel = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mApplyingPortInfo) {// 2. disable + progressing port info widgets
				mApplyingPortInfo = false;
				if(mProgressPortInfo != null) {
					mProgressPortInfo.clearAnimation();
				}
				
				if(mProgressPortInfo != null) {
					mProgressPortInfo.setVisibility(View.GONE);
				}
				if(mBtnPortInfo != null) {
					mBtnPortInfo.setVisibility(View.VISIBLE);
				}				
				if (mSaveAllEnabled) {
					if(mBtnPortInfoCancel != null) {
						mBtnPortInfoCancel.setVisibility(View.VISIBLE);
					}					
					if(mBtnPortInfoCancel != null) {
						mBtnPortInfoCancel.setBackgroundResource(R.drawable.btn_cancel);
					}
				} else {
					if(mBtnPortInfoCancel != null) {
						mBtnPortInfoCancel.setVisibility(View.GONE);
					}					
				}
				enablePortInfo();
			} else {
				if(mBtnPortInfoCancel != null) {
					mBtnPortInfoCancel.setVisibility(View.GONE);
				}
				
				disablePortInfo();				
				if(mEditRemotePort != null) {
					mEditRemotePort.setText(mDevice.remote_port);
				}				
			}
		}
	};
	/**
	 * Save first looks for a stored router with the same LAN MAC. If one exists, a confirmation's
	 * yes calls this listener again with FLAG_NO_DUPLICATE_CHECK to skip the lookup. Without the
	 * full save, the user confirms saving with partial data before commitSave.
	 */
	protected View.OnClickListener mOnClickSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v != FLAG_NO_DUPLICATE_CHECK) {// check duplicate mac address
				SQLiteDatabase localdb = mDBHelper.getWritableDatabase();
				// String.valueOf turns a null lan_mac into the text "null"; commitSave rejects a
				// null MAC later anyway.
				Cursor cursor = localdb.rawQuery("select * from Routers where lan_mac=?", new String[] { String.valueOf(mDevice.lan_mac) });
				if (cursor.moveToNext()) {
					AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
							android.R.style.Theme_Holo_Dialog))
							.setTitle(R.string.confirm).setIcon(R.drawable.ic_dialog_confirm)
							.setMessage(R.string.add_router_duplicate_mac)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mOnClickSave.onClick(FLAG_NO_DUPLICATE_CHECK);
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
					cursor.close();
					localdb.close();
					return;
				}
				cursor.close();
				localdb.close();
			}
			if (!mSaveAllEnabled) {
				AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
						android.R.style.Theme_Holo_Dialog))
						.setTitle(R.string.lacking_info).setIcon(R.drawable.ic_dialog_confirm)
						.setMessage(R.string.msg_lacking_info)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								commitSave();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			} else
				commitSave();
		}
	};

	/** OnTextChangedCallback for indicators
	 */
	protected TextWatcher mInputWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			updateIndicators();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};

	/**
	 * Keeps the activity for dialogs, toasts, system services and navigation; the cast throws
	 * ClassCastException for any other host.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (BaseActivity) context;
	}

	/**
	 * Besides binding the header, scroll view, container and save bar, this clears the login type,
	 * protocol and remote flag, plus the static current LAN MAC and session id, so no earlier
	 * editor's session is carried over.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_edit_router, container, false);
		mSubtitle = new Subtitle(v.findViewById(R.id.subtitle));
		mSubtitle.setDefaultIcons(R.drawable.ic_add_router_small, 0);
		mSubtitle.setDefaultText(null, getString(R.string.add_router)).reset(); // add router 로 수정
		mScrollView = (ScrollView) v.findViewById(R.id.edit_router_scroll_view);
		mLayout = (LinearLayout) v.findViewById(R.id.edit_router_layout);
		mLayoutSave = v.findViewById(R.id.edit_router_layout_save);
		mBtnSave = (Button) mLayoutSave.findViewById(R.id.edit_router_btn_save);
		nConfirmedLoginType= -1;
		useHttps = false;
		remote_port_flag = false;
		MainActivity.m_current_lan_mac = "";
		MainActivity.m_strSessionId = "";
		return v;
	}

	/**
	 * Arguments must be present, since getArguments is read without a null check; Opener always
	 * supplies a bundle. A missing admin_port defaults to "80".
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		EditText_Disable= getResources().getDrawable(R.drawable.textfield_disabled);
		EditText_Enable = getResources().getDrawable(R.drawable.textfield_default);

		mDBHelper = new DBHelper(mActivity);
		
		mRotateAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_clockwise);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);

		Bundle args = getArguments();
		mDevice.name = args.getString("name");
		mDevice.address = args.getString("address");		
		mDevice.admin_port = args.getString("admin_port");
		useHttps = args.getBoolean("useHttps");
		if(mDevice.admin_port  == null) {
			mDevice.admin_port  = "80";
		}
		
		// Both helpers exist before any layout is added, because the protocol radio listener in
		// the basic layout calls setHttpProtocol on both.
		mInfoHelper = new HttpRequestHelper(mInfoFinishListener, "get", useHttps);
		mInfoHelper.setPath("/cgi-bin/info.cgi");
		// Marks the info requests as a login session; onLoadFail's captcha handling reads this
		// mark, and sys_info success clears it.
		mInfoHelper.markIsLoginSession();

		
		mSysApplyHelper = new HttpRequestHelper(mSysApplyFinishListener, "get", useHttps);
		mSysApplyHelper.setPath("/cgi-bin/sys_apply.cgi");
		
		MainActivity.m_router.admin_port = mDevice.admin_port;
		mManual = args.getBoolean("manual");
		// Manual mode puts the LAN/WAN selector at child 0 and waits for a choice. Discovered mode
		// shows a read-only LAN form, kept invisible, and starts the firmware and login type check
		// with a spinning subtitle icon.
		if (mManual) {// select lan or wan type
			mLayoutOffset = 1;
			addSelectTypeLayout();
		} else {// info from lan broadcast
			mLayoutOffset = 0;
			mExternal = false;
			addBasicInfoLayout(false, AT_LAST);
			mSubtitle.setDefaultIcons(R.drawable.ic_add_router_small, 1).reset();
			mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
			mLayout.setVisibility(View.INVISIBLE);
			
			// The address is rebuilt from the fields that addBasicInfoLayout just filled from the
			// arguments, and only its host part is sent to the check.
			String portString = "";
			if (mEditPort != null && mEditPort.length() != 0) {
				portString = ":" + mEditPort.getText().toString();
			}
			mTempDevice.address = mEditAddress.getText().toString() + portString;
			
			String hostname = Utils.hostPart(mTempDevice.address);
					
			//config check fimware login type(basic / captcha) 
			checkFirmAndLoginType = new HttpRequestHelper(mCheckFirmAndLoginTypeListener, "get", useHttps);
			checkFirmAndLoginType.setHost(hostname);
			checkFirmAndLoginType.submit(ACT_CHECK_FIRM_LOGIN_TYPE);
		}
	}

	/**
	 * Cancels every helper this fragment may have started, including the captcha and firmware
	 * check helpers, and removes any queued status poll.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mInfoHelper != null)
			mInfoHelper.cancel();
		if (mSysApplyHelper != null)
			mSysApplyHelper.cancel();
		if (reloadCaptchaImg != null) {
			 reloadCaptchaImg.cancel();   
	        }
		if (checkFirmAndLoginType != null) {
			checkFirmAndLoginType.cancel();   
	        }
		if (mHandler != null)
			mHandler.removeCallbacks(mGetDdnsStatus);
	}

	/**
	 * A discovered router, which has an address from the arguments, asks before the editor is
	 * left; a manual add, with no address yet, leaves at once.
	 */
	@Override
	public void onBackPressed(final BaseActivity activity) {
		if (mDevice.address != null) {
			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
					android.R.style.Theme_Holo_Dialog))
					.setTitle(R.string.confirm).setIcon(R.drawable.ic_dialog_confirm)
					.setMessage(R.string.exit_add_router)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.backPressWithoutInterruption();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			activity.backPressWithoutInterruption();
		}
	}

	/** layout functions
	 */
	protected void addSelectTypeLayout() {
		
		final View v = View.inflate(mActivity, R.layout.layout_edit_router_select_type, null);
		final RadioButton btnLan = (RadioButton) v.findViewById(R.id.edit_router_type_lan);
		final RadioButton btnWan = (RadioButton) v.findViewById(R.id.edit_router_type_wan);

		final View guide = v.findViewById(R.id.content);

		btnWan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLayout.getChildCount() == mLayoutOffset || !mExternal) {// clear
																		// all
																		// layout
																		// widgets
					mExternal = true;
					nConfirmedLoginType = -1;
					btnLan.setChecked(false);
					guide.setVisibility(View.GONE);

					mApplyingBasicInfo = false;
					mApplyingDdnsInfo = false;
					mApplyingPortInfo = false;
					while (mLayout.getChildCount() != 1) {
						mLayout.removeViewAt(1);
					} 

					updateSaveBtn(0);
					addBasicInfoLayout(mExternal, AT_LAST);
				}
			}
		});
		btnLan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LAN adds are allowed only over Wi-Fi; otherwise the choice is undone and an
				// alert explains why.
				if (!NetworkType.isWifi(mActivity)) {// only select LAN layout if
													// using WiFi
					alert(R.string.add_router_lan_only);
					btnLan.setChecked(false);
				} else {// clear all layout widgets
					if (mLayout.getChildCount() == mLayoutOffset || mExternal) {
						mExternal = false;
						nConfirmedLoginType = -1;

						btnWan.setChecked(false);
						guide.setVisibility(View.GONE);
						mApplyingBasicInfo = false;
						mApplyingDdnsInfo = false;
						mApplyingPortInfo = false;
						while (mLayout.getChildCount() != 1) {
							mLayout.removeViewAt(1);
						}
						updateSaveBtn(0);
						addBasicInfoLayout(mExternal, AT_LAST);

					}
				}
			}
		});

		mLayout.addView(v);
	}

	/**
	 * Checks the host, then requests a new captcha image with a new helper. The form and the
	 * refresh button stay disabled until mInfoCaptchaImgListener re-enables them.
	 */
	protected void retrieveCaptchaImage() {
		// First, determine which address to use.
		String portString = "";
		if (mEditPort != null && mEditPort.length() != 0) {
			portString = ":" + mEditPort.getText().toString();
		}
		mTempDevice.address = mEditAddress.getText().toString() + portString;
		
		String hostname = Utils.hostPart(mTempDevice.address);		
		if ( hostname == null || !hostname.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$")) {
			alert(R.string.invalid_address);
			updateIndicators();
			return;
		}

		reloadCaptchaImg = new HttpRequestHelper(mInfoCaptchaImgListener, "get", useHttps);
		reloadCaptchaImg.setHost(mTempDevice.address);
		reloadCaptchaImg.submitForImageOrLogin(ACT_CAPTCHA_IMAGE);

		mEditName.setEnabled(false);
		mEditAddress.setEnabled(false);
		if(mEditPort != null) {
			mEditPort.setEnabled(false);
		}
		mEditUsername.setEnabled(false);
		mEditPass.setEnabled(false);
		if(m_captcha_edit != null) {
			m_captcha_edit.setEnabled(false);
		}
		if(m_captcha_img_refresh_btn != null) {
			m_captcha_img_refresh_btn.setEnabled(false);
		}
		if(mBtnBasicInfo != null) {
			mBtnBasicInfo.setEnabled(false);
		}

		mProgressBasicInfo.setVisibility(View.VISIBLE);
		mProgressBasicInfo.startAnimation(mRotateAnimation);					

	}

	/**
	 * Inflates the WAN or LAN basic layout and rebinds every basic-info and captcha field to the
	 * new view, so references to an earlier layout are replaced. The fields are filled from
	 * mDevice. The LAN layout adds the admin port row: in manual mode it defaults to 443 or 80 by
	 * protocol, and a toggle unlocks it.
	 */
	protected void addBasicInfoLayout(boolean isWan, int layoutIndex) {
		/** add widgets and set them up
		 */
		View v;
		if (isWan) {// no editable address
			v = View.inflate(mActivity, R.layout.layout_edit_router_basic_info_wan, null);
		} else {// editable address
			v = View.inflate(mActivity, R.layout.layout_edit_router_basic_info_lan, null);

			/** 관리자 포트 설정 */
			LinearLayout_AdminPort = (LinearLayout)v.findViewById(R.id.LinearLayout_AdminPort);
			ToggleButton_AdminPort = (ToggleButton)v.findViewById(R.id.ToggleButton_AdminPort);
			EditText_AdminPort = (EditText)v.findViewById(R.id.EditText_AdminPort);
			EditText_AdminPort.setText(String.valueOf(MainActivity.m_router.admin_port));
			LinearLayout_AdminPort.setVisibility(View.VISIBLE);
			SetEditText_DefultPort(false);
			if(mManual)	{
				EditText_AdminPort.setText(useHttps ? "443" : "80");				
				ToggleButton_AdminPort.setVisibility(View.VISIBLE);
			} else {
				ToggleButton_AdminPort.setEnabled(true);
				ToggleButton_AdminPort.setVisibility(View.GONE);
			}			 
			// Checked keeps the default port locked and refilled; unchecked unlocks the field and
			// empties it for typing.
			ToggleButton_AdminPort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						SetEditText_DefultPort(false);
						EditText_AdminPort.setText(useHttps ? "443" : "80");
					}
					else{
						SetEditText_DefultPort(true);
						EditText_AdminPort.setText("");
						EditText_AdminPort.requestFocus();
					}
				}
			});			
		}

		mEditName = (EditText) v.findViewById(R.id.edit_router_name);
		mEditAddress = (EditText) v.findViewById(R.id.edit_router_address);
		mEditPort = (EditText) v.findViewById(R.id.edit_router_remote_port);
		mEditUsername = (EditText) v.findViewById(R.id.edit_router_username);
		mEditPass = (EditText) v.findViewById(R.id.edit_router_pass);

		mIndicatorName = (ImageView) v.findViewById(R.id.edit_router_indicator_name);
		mIndicatorAddress = (ImageView) v.findViewById(R.id.edit_router_indicator_address);
		mIndicatorPort = (ImageView) v.findViewById(R.id.edit_router_indicator_remote_port);
		mIndicatorUsername = (ImageView) v.findViewById(R.id.edit_router_indicator_username);
		mIndicatorPass = (ImageView) v.findViewById(R.id.edit_router_indicator_pass);

		mProgressBasicInfo = (ImageView) v.findViewById(R.id.edit_router_progressing_basic_info);
		mBtnBasicInfo = (Button) v.findViewById(R.id.edit_router_btn_basic_info);
		mBtnBasicInfoCancel = (Button) v.findViewById(R.id.edit_router_btn_basic_info_cancel);

		protocolRadioGroup = (RadioGroup) v.findViewById(R.id.protocolRadioGroup);
		httpsButton = (RadioButton) v.findViewById(R.id.radioHttps);
		// Only HTTPS is preset here; with useHttps false the layout's own default radio choice
		// applies.
		if(useHttps) {	// 기본값을 HTTPS 접속으로 변경
			httpsButton.setChecked(true);
		}
	
		// Switching protocol updates both helpers; in manual mode a locked admin port field is
		// reset to the new default, 443 for HTTPS or 80 for HTTP.
		protocolRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				useHttps = (checkedId == R.id.radioHttps);
				mInfoHelper.setHttpProtocol(useHttps);
				mSysApplyHelper.setHttpProtocol(useHttps);
				
				// 관리자 Port 기본값 변경, useHTTPS 값 변경.	
				if(mManual) {
					if(EditText_AdminPort != null && EditText_AdminPort.isEnabled() == false){
						EditText_AdminPort.setText(useHttps ? "443" : "80");
					}
				}
			}
		});

		captcha_container = v.findViewById(R.id.captcha_ui_include);
		m_captcha_edit = (EditText) captcha_container.findViewById(R.id.edit_captcha_code);
		m_captcha_edit.setOnTouchListener(mCaptchaClickAction);
		m_captcha_img_refresh_btn = (Button) captcha_container.findViewById(R.id.captcha_refresh_btn);
		m_captcha_img_view = (ImageView) captcha_container.findViewById(R.id.captcha_refresh_image);		
		m_captcha_img_refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveCaptchaImage();
			}
		});
		
		// With AT_LAST the section is appended; otherwise it is inserted at the given index, which
		// click handlers use to replace a section in place.
		if (layoutIndex == AT_LAST) {
			mLayout.addView(v);
		} else {
			mLayout.addView(v, layoutIndex);
		}
		// The type label follows mExternal, not isWan.
		TextView type = (TextView) v.findViewById(R.id.edit_router_type);
		if (mExternal)
			type.setText(R.string.router_type_wan);
		else
			type.setText(R.string.router_type_lan);

		// fill references values
		mEditName.setText(mDevice.name);
		if (Utils.hostPart(mDevice.address) != null)
			mEditAddress.setText(Utils.hostPart(mDevice.address));
		if (mEditPort != null) {
			mEditPort.setText(Utils.portPart(mDevice.address));
		}
		mEditUsername.setText(mDevice.username);
		mEditPass.setText(mDevice.pass);

		// set indicator listeners
		mEditName.addTextChangedListener(mInputWatcher);
		mEditAddress.addTextChangedListener(mInputWatcher);
		if (mEditPort != null) {
			mEditPort.addTextChangedListener(mInputWatcher);
			}
		mEditUsername.addTextChangedListener(mInputWatcher);
		mEditPass.addTextChangedListener(mInputWatcher);
		updateIndicators();

		// set apply button
		mBtnBasicInfo.setOnClickListener(mOnClickBasicInfo);
		mBtnBasicInfo.setVisibility(View.VISIBLE);
		// set cancel button

		mBtnBasicInfoCancel.setOnClickListener(mOnClickBasicInfoCancel);
	}
	
	/**
	 * Locks the basic section and turns its button into "edit". In LAN mode the admin port is
	 * locked too; the toggle stays visible but disabled when manual and is hidden otherwise.
	 */
	protected void disableBasicInfo() {
		mEditName.setEnabled(false);
		mEditAddress.setEnabled(false);
		if(mEditPort != null) {
			mEditPort.setEnabled(false);
		}
		mEditUsername.setEnabled(false);
		mEditPass.setEnabled(false);
		if (m_captcha_edit != null) {
			m_captcha_edit.setEnabled(false);
		}
		if (m_captcha_img_refresh_btn != null) {
			m_captcha_img_refresh_btn.setEnabled(false);
		}
		if (mBtnBasicInfo != null) {
			mBtnBasicInfo.setVisibility(View.VISIBLE);
			mBtnBasicInfo.setBackgroundResource(R.drawable.btn_basic_info_edit);
		}
		if (mExternal == false) {
			/** 관리자 포트 설정 */
			SetEditText_DefultPort(false);
			if(mManual) {
				ToggleButton_AdminPort.setVisibility(View.VISIBLE);
				ToggleButton_AdminPort.setEnabled(false);
			} else {
				ToggleButton_AdminPort.setVisibility(View.GONE);
				ToggleButton_AdminPort.setEnabled(false);
			}
		}
	}
	/**
	 * Unlocks the basic section and turns its button into "apply". In LAN manual mode the admin
	 * port field is editable only when its toggle is unchecked; outside manual mode it stays
	 * locked.
	 */
	protected void enableBasicInfo() {
		mEditName.setEnabled(true);
		mEditAddress.setEnabled(true);
		if(mEditPort != null) {
			mEditPort.setEnabled(true);			
		}
		mEditUsername.setEnabled(true);
		mEditPass.setEnabled(true);
		if (m_captcha_edit != null) {
			m_captcha_edit.setEnabled(true);
		}
		if (m_captcha_img_refresh_btn != null) {
			m_captcha_img_refresh_btn.setEnabled(true);
		}
		if (mBtnBasicInfo != null) {
			mBtnBasicInfo.setVisibility(View.VISIBLE);
			mBtnBasicInfo.setBackgroundResource(R.drawable.btn_basic_info_apply);
		}

		if (mExternal == false) {
			if (mManual == true) {
				if(ToggleButton_AdminPort.isChecked()) {
					SetEditText_DefultPort(false);
				} else {
					SetEditText_DefultPort(true);
				}				
				ToggleButton_AdminPort.setVisibility(View.VISIBLE);
				ToggleButton_AdminPort.setEnabled(true);
			} else {
				SetEditText_DefultPort(false);				
				ToggleButton_AdminPort.setVisibility(View.GONE);
				ToggleButton_AdminPort.setEnabled(false);
			}
		}
	}

	/**
	 * isRegister picks the editable registration layout or the read-only info layout. The section
	 * is bound, filled from mDevice and wired to the shared DDNS listeners. Fields that the chosen
	 * layout lacks, such as e-mail, come back null and are skipped later.
	 */
	protected void addDdnsInfoLayout(boolean isRegister, int layoutIndex) {
		View v;
		if (isRegister) {// add register layout
			v = View.inflate(mActivity, R.layout.layout_edit_router_ddns_register, null);
		} else {// add info layout
			v = View.inflate(mActivity, R.layout.layout_edit_router_ddns_info, null);
		}
		// generate widgets
		loaded = true;
		
		mTextWanIp = (TextView) v.findViewById(R.id.edit_router_wan_ip);
		mEditDdnsAddress = (EditText) v.findViewById(R.id.edit_router_ddns_address);
		mEditDdnsEmail = (EditText) v.findViewById(R.id.edit_router_ddns_email);
		mTextDdnsStatus = (TextView) v.findViewById(R.id.edit_router_ddns_status);
		mBtnDdnsStatusRefresh = (ImageView) v.findViewById(R.id.edit_router_btn_ddns_status_refresh);

		mIndicatorDdnsAddress = (ImageView) v.findViewById(R.id.edit_router_indicator_ddns_address);
		mIndicatorDdnsEmail = (ImageView) v.findViewById(R.id.edit_router_indicator_ddns_email);

		mProgressDdnsInfo = (ImageView) v.findViewById(R.id.edit_router_progressing_ddns_info);
		mBtnDdnsInfo = (Button) v.findViewById(R.id.edit_router_btn_ddns_info);
		mBtnDdnsInfoCancel = (Button) v.findViewById(R.id.edit_router_btn_ddns_info_cancel);
		// add layout to mLayout
		if (layoutIndex == AT_LAST) {
			mLayout.addView(v);
		} else {
			mLayout.addView(v, layoutIndex);
		}

		// fill references values
		mTextWanIp.setText(mDevice.wan_ip);
		mEditDdnsAddress.setText(mDevice.ddns_address);
		mTextDdnsStatus.setText(mDevice.ddns_status);
		// Refresh sends a status-only query, but only when the stored address passes the host
		// pattern. The button is hidden until the ACT_JUST_GET_DDNS_STATUS success handler shows
		// it again.
		mBtnDdnsStatusRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mDevice.address != null && mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$") ) {
					mSysApplyHelper.setHost(mDevice.address);
					mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
					mSysApplyHelper.resetParams();
					mSysApplyHelper.setParams("act", "get_ddns_status", "hostname", mDevice.ddns_address);
					mSysApplyHelper.setExtraParam(mDevice.ddns_address, null);

					mSysApplyHelper.submit(ACT_JUST_GET_DDNS_STATUS);
					if (mBtnDdnsStatusRefresh != null) {
						mBtnDdnsStatusRefresh.setVisibility(View.INVISIBLE);
					}
				}
			}
		});

		// set indicators
		mEditDdnsAddress.addTextChangedListener(mInputWatcher);
		if (mEditDdnsEmail != null) {
			mEditDdnsEmail.addTextChangedListener(mInputWatcher);
		}
		updateIndicators();
		// set apply button
		mBtnDdnsInfo.setOnClickListener(mOnClickDdnsInfo);
		mBtnDdnsInfo.setVisibility(View.VISIBLE);
		// set cancel button
		mBtnDdnsInfoCancel.setOnClickListener(mOnClickDdnsInfoCancel);
		// update save button
		if (mDevice.ddns_address == null)
			updateSaveBtn(R.drawable.btn_save_without_ddns);
		// last update
		fullScrollDown();
		mEditDdnsAddress.requestFocus();
	}

	/**
	 * Null checks are needed because these widgets exist only after addDdnsInfoLayout has run.
	 */
	protected void disableDdnsInfo() {
		if(mEditDdnsAddress != null) {
			mEditDdnsAddress.setEnabled(false);
		}
		
		if(mEditDdnsEmail != null) {
			mEditDdnsEmail.setEnabled(false);
		}
		if(mBtnDdnsInfo != null) {
			mBtnDdnsInfo.setVisibility(View.VISIBLE);
			mBtnDdnsInfo.setBackgroundResource(R.drawable.btn_ddns_info_edit);
		}
	}
	
	protected void enableDdnsInfo() {
		if(mEditDdnsAddress != null) {
			mEditDdnsAddress.setEnabled(true);
			mEditDdnsAddress.requestFocus();
		}
		
		if(mEditDdnsEmail != null) {
			mEditDdnsEmail.setEnabled(true);
		}
		if(mBtnDdnsInfo != null) {
			mBtnDdnsInfo.setVisibility(View.VISIBLE);
			mBtnDdnsInfo.setBackgroundResource(R.drawable.btn_ddns_info_apply);
		}
	}
	
	/**
	 * Builds the remote port section from mDevice.remote_port. The save button becomes "save
	 * without port" unless a port is known and remote_port_flag is set; callers that find the port
	 * already active then lock the section and offer the full save.
	 */
	protected void addPortInfoLayout(int layoutIndex) {
		/** add layout to mLayout
		 */
		View v = View.inflate(mActivity, R.layout.layout_edit_router_port_info, null);
		/** create widgets
		 */
		mEditRemotePort = (EditText) v.findViewById(R.id.edit_router_remote_port);
		mIndicatorRemotePort = (ImageView) v.findViewById(R.id.edit_router_indicator_remote_port);
		mProgressPortInfo = (ImageView) v.findViewById(R.id.edit_router_progressing_port_info);
		mBtnPortInfo = (Button) v.findViewById(R.id.edit_router_btn_port_info);
		mBtnPortInfoCancel = (Button) v.findViewById(R.id.edit_router_btn_port_info_cancel);
		/** add layout to mLayout
		 */
		if (layoutIndex == AT_LAST) {
			mLayout.addView(v);
		} else {
			mLayout.addView(v, layoutIndex);
		}
		/** fill references values
		 */
		mEditRemotePort.setText(mDevice.remote_port);
		/** set indicators
		 */
		mEditRemotePort.addTextChangedListener(mInputWatcher);
		updateIndicators();
		/** set apply button
		 */
		mBtnPortInfo.setOnClickListener(mOnClickPortInfo);
		mBtnPortInfo.setVisibility(View.VISIBLE);
		/** set cancel button
		 */
		 mBtnPortInfoCancel.setOnClickListener(mOnClickPortInfoCancel);
		/**  update save button
		 */
		 if (mDevice.remote_port == null || !remote_port_flag) {
			updateSaveBtn(R.drawable.btn_save_without_port);
		}
		 /** move focus to mEditRemotePort */
		 fullScrollDown();
		mEditRemotePort.requestFocus();
	}

	/**
	 * Null checks are needed because the port widgets exist only after addPortInfoLayout has run.
	 */
	protected void disablePortInfo() {
		/** remote port info 부분이 disable 되기 위해 state 를 변경한다.  */
		if(mEditRemotePort != null) {
			mEditRemotePort.setEnabled(false);
		}
		if(mBtnPortInfo != null) {
			mBtnPortInfo.setVisibility(View.VISIBLE);
			mBtnPortInfo.setBackgroundResource(R.drawable.btn_port_info_edit);
		}
	}
	
	protected void enablePortInfo() {
		/** remote port info 부분이 enable 되기 위해 state 를 변경한다.  */
		if(mEditRemotePort != null) {
			mEditRemotePort.setEnabled(true);
			mEditRemotePort.requestFocus();
		}
		if(mBtnPortInfo != null) {
			mBtnPortInfo.setVisibility(View.VISIBLE);
			mBtnPortInfo.setBackgroundResource(R.drawable.btn_port_info_apply);
		}
	}
	
	/**
	 * Field i is checked against patterns[i] and marks indicators[i] as ok or not. Fields or
	 * indicators not yet inflated are null and skipped. For example, the remote port field in the
	 * basic layout accepts 0 to 5 digits, so it shows ok while empty, while an empty name fails
	 * the 1 to 40 character rule.
	 */
	protected void updateIndicators() {
		EditText ets[] = { mEditName, mEditAddress, mEditPort, mEditUsername, mEditPass, mEditDdnsAddress, mEditDdnsEmail, mEditRemotePort };
		ImageView indicators[] = { mIndicatorName, mIndicatorAddress, mIndicatorPort, mIndicatorUsername, mIndicatorPass,
				mIndicatorDdnsAddress, mIndicatorDdnsEmail, mIndicatorRemotePort };
		String patterns[] = { "^[\\w\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,40}$",
				"^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$",
				"^(\\d){0,5}$", "^[a-zA-Z0-9\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{0,20}$", "^[a-zA-Z0-9\\W\\(\\)\\_]{0,32}$",
				"^[a-zA-Z0-9\\-]+((.iptime.org)|(.dyndns.org))$",
				"^[A-Za-z0-9\\._%\\-]+@[A-Za-z0-9\\.\\-]+\\.[A-Za-z0-9]{2,4}$", "^(\\d){1,5}$",
				"^[a-zA-Z0-9\\W\\(\\)\\_]{1,32}$" };
		for (int i = 0; i < ets.length; i++) {
			if (ets[i] == null || indicators[i] == null)
				continue;
			if (ets[i].getText().toString().matches(patterns[i])) {
				indicators[i].setImageResource(R.drawable.ic_indicator_ok);
			} else {
				indicators[i].setImageResource(R.drawable.ic_indicator);
			}
		}
	}
	/**
	 * Passing 0 hides the save bar. Any other drawable shows it with that image and mOnClickSave,
	 * and only btn_save_all sets mSaveAllEnabled.
	 */
	protected void updateSaveBtn(int res) {
		mSaveAllEnabled = false;
		if (res != 0) {
			mLayoutSave.setVisibility(View.VISIBLE);
			mBtnSave.setBackgroundResource(res);
			mBtnSave.setOnClickListener(mOnClickSave);
			if (res == R.drawable.btn_save_all) {
				mSaveAllEnabled = true;
			}
		} else {
			mLayoutSave.setVisibility(View.GONE);
		}
	}
	/**
	 * 스크롤을 맨 아래로 이동
	 */
	protected void fullScrollDown() {
		mScrollView.post(new Runnable() {
			public void run() {
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/** functions
	 */
	protected void commitSave() {
		try {
			if (mDevice.lan_mac == null)
				throw new NullPointerException("Unexpected null values");
			// it is acceptable
			if (mDevice.remote_port == null) 
				mDevice.remote_port = "";
			// ddns_address invalid check
			if (mDevice.ddns_address == null || mDevice.ddns_address.isEmpty()) {
				if ( mExternal && mDevice.wan_ip != null &&	mDevice.wan_ip.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$") && !mDevice.wan_ip.equals("0.0.0.0") ) {
					mDevice.ddns_address = new String(mDevice.wan_ip);
				}
				else {
					mDevice.ddns_address = "";					
				}
			}
			else if (!mDevice.ddns_address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$")) {
				AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,
						android.R.style.Theme_Holo_Dialog))
						.setTitle(R.string.confirm).setIcon(R.drawable.ic_dialog_confirm)
						.setMessage(R.string.add_router_invalid_ddns)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mDevice.ddns_address = "";
								mSaveAndExit.run();
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
				return;
			}

			mSaveAndExit.run();
		} catch (NullPointerException e) {
			alert(R.string.exception_save_router);
			e.printStackTrace();
			return;
		}
	}
	/**
	 * A null exception shows the communication failure text, OldFirmwareException shows nothing,
	 * AuthenticationException shows the short credential message, and any other exception is shown
	 * through AlertMsg's exception constructor.
	 */
	protected void alert(Exception e) {
		if (e == null) {
			AlertMsg am_dlg = new AlertMsg(mActivity, R.string.captcha_login_communication_fail);
			am_dlg.show();
			return;
		}
		if (e instanceof OldFirmwareException) {
			// ignored
		} else if (e instanceof AuthenticationException) {
			AlertMsg am_dlg = new AlertMsg(mActivity, R.string.msg_invalid_credential_simple);
			am_dlg.show();
		}
		else {
			AlertMsg am_dlg = new AlertMsg(mActivity, e);
			am_dlg.show();
		}
	}
	protected void alert(int resId) {
		alert(resId, null);
	}
	/**
	 * With a non-null extra, the string is formatted with extra as its single argument; both forms
	 * are shown under the confirm title.
	 */
	protected void alert(int resId, String extra) {
		String text;
		if (extra == null)
			text = getString(resId);
		else
			text = getString(resId, extra);
		AlertMsg am_dlg = new AlertMsg(mActivity, getString(R.string.confirm), text);
		am_dlg.show();
		return;
	}

	/**
	 * Captcha version of the DDNS apply: sends set_ddns_remoteport with the stored captcha code
	 * and captcha file. It is submitted as ACT_SET_DDNS, so the reply goes through the same Ok,
	 * wrong-captcha or failure handling and status polling as the direct request.
	 */
	public void setDDNS_via_captcha() {
		mSysApplyHelper.resetParams();
		mTempDevice.ddns_address = mEditDdnsAddress.getText().toString();
		String email = (mEditDdnsEmail == null) ? "" : mEditDdnsEmail.getText().toString();
		
		if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
			mSysApplyHelper.setHost(mDevice.address);
		else
			mSysApplyHelper.setHost(mDevice.lan_ip);
		mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
		mSysApplyHelper.setParams("act", "set_ddns_remoteport", "hostname", mTempDevice.ddns_address, "ddns_account", email,
				"ddns_password", "12345", "captcha_code", MainActivity.m_captcha_code, "captcha_file", MainActivity.m_captcha_image_file );
		mSysApplyHelper.submit(ACT_SET_DDNS);
		
		// 1. disable + progressing DDNS info widgets
		disableDdnsInfo();
		mApplyingDdnsInfo = true;
		mProgressDdnsInfo.setVisibility(View.VISIBLE);
		mProgressDdnsInfo.startAnimation(mRotateAnimation);
		mBtnDdnsInfo.setVisibility(View.GONE);
		mBtnDdnsInfoCancel.setVisibility(View.VISIBLE);
		mBtnDdnsInfoCancel.setBackgroundResource(R.drawable.btn_cancel_green);
	}
	/**
	 * Captcha version of the port apply: sends set_ddns_remoteport with remote_flag 1 and the
	 * stored captcha data, under ACT_SET_REMOTE_PORT, so the reply is handled like a direct
	 * set_remote_port.
	 */
	public void setRemotePort_via_captcha() {
		mSysApplyHelper.resetParams();
		mTempDevice.remote_port = mEditRemotePort.getText().toString();
		
		if (mDevice.address.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$"))
			mSysApplyHelper.setHost(mDevice.address);
		else
			mSysApplyHelper.setHost(mDevice.lan_ip);
		mSysApplyHelper.setAuthority(mDevice.username, mDevice.pass);
		mSysApplyHelper.setParams("act", "set_ddns_remoteport", "remote_flag", "1", "remote_port", mTempDevice.remote_port,
				"captcha_code", MainActivity.m_captcha_code, "captcha_file", MainActivity.m_captcha_image_file );
		mSysApplyHelper.httpConfig = mInfoHelper.httpConfig;
		mSysApplyHelper.setHttpProtocol(useHttps);
		mSysApplyHelper.submit(ACT_SET_REMOTE_PORT);

		// 2. disable + progressing port info widgets
		disablePortInfo();
		mApplyingPortInfo = true;
		mProgressPortInfo.setVisibility(View.VISIBLE);
		mProgressPortInfo.startAnimation(mRotateAnimation);
		mBtnPortInfo.setVisibility(View.GONE);
		mBtnPortInfoCancel.setVisibility(View.VISIBLE);
		mBtnPortInfoCancel.setBackgroundResource(R.drawable.btn_cancel_green);
	}

	/**
	 * true unlocks the admin port field with the normal background, and false locks it with the
	 * disabled background; it dereferences EditText_AdminPort, which only the LAN basic layout
	 * binds.
	 */
	public void SetEditText_DefultPort(boolean bSet) {
		if(bSet)	{
			EditText_AdminPort.setBackgroundDrawable( EditText_Enable);			
			EditText_AdminPort.setEnabled(true);
		} else {
			EditText_AdminPort.setBackgroundDrawable( EditText_Disable);
			EditText_AdminPort.setEnabled(false);
		}
	}

	/**
	 * Opens this editor for a target fragment, usually the router list. The two-argument
	 * constructor is the manual add, and the three-argument one passes discovered router values
	 * such as name, address, admin_port and useHttps.
	 */
	public static class Opener {
		protected final BaseActivity activity;
		protected final Fragment target;
		protected Bundle args;
		protected boolean manual;
		public Opener(BaseActivity activity, Fragment target) {
			// The delegated constructor sets manual to false, so it is set to true only after that
			// call returns.
			this(activity, target, null);
			manual = true;
		}
		public Opener(BaseActivity activity, Fragment target, Bundle args) {
			this.activity = activity;
			this.target = target;
			this.args = args;
			this.manual = false;
		}
		/**
		 * Always writes "manual" into the arguments, creating the bundle when none was given, and
		 * adds the editor under the tag "router_editor" with the target's tag; nothing happens
		 * when the activity or target is null.
		 */
		public void commit() {
			if (args == null) {
				args = new Bundle();
			}
			args.putBoolean("manual", manual);
			if (activity != null && target != null) {
				activity.addFragmentForResponse(target, R.id.content, RouterEditorFragment.class.getName(), "router_editor", target.getTag(),
						0, args, true);
			}
		}
		/**
		 * Wraps commit so a dialog button or a view click can open the editor directly.
		 */
		public DialogInterface.OnClickListener toClickListener() {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					commit();
				}
			};
		}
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
