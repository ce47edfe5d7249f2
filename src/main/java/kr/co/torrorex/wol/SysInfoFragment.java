/*
 * Shows a router's system, wireless and internet status as a categorized list, and offers a button
 * that reboots the router. After the view is built, a chain of requests is made through one
 * HttpRequestHelper: sys_info first, then zero, one or two wl_info calls chosen by the reported
 * system type, then net_info. Each step adds rows to the shared mDataList, and the list is bound
 * to the ListView only when net_info succeeds. An expired captcha session opens
 * CaptchaLoginActivity, and onActivityResult resubmits the interrupted request using its request
 * code.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InvalidObjectException;

import kr.co.torrorex.wol.cgi.CategorizedTable;
import kr.co.torrorex.wol.cgi.CategorizedTableAdapter;
import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.Subtitle;

public class SysInfoFragment extends Fragment {

	protected MainActivity mActivity;
	protected Subtitle mSubtitle; 
	protected ListView mListView;
	/**
	 * Rows gathered across the request chain; it is cleared only when sys_info succeeds, so
	 * wireless and internet rows are appended after the system rows.
	 */
	protected CategorizedTable mDataList = new CategorizedTable();
	protected HttpRequestHelper mInfoHelper;
	/**
	 * Holds the sys_info "system_type" value and may become null; later callbacks use it to pick
	 * category titles and the next request.
	 */
	protected String mSystemType = new String();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, or this cast throws ClassCastException.
		mActivity = (MainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.layout_sys_info, container, false);
		View vTmp = v.findViewById(R.id.layout_list_with_subtitle);		
		mSubtitle = new Subtitle(vTmp.findViewById(R.id.subtitle));		
		
		mListView = (ListView)vTmp.findViewById(R.id.list);
		mListView.setDividerHeight(0);
		mListView.setClickable(false);
		
		vTmp = v.findViewById(R.id.btn_restart_router);
		((TextView)vTmp.findViewById(R.id.text)).setText(R.string.btn_text_restart_router);
		vTmp.setOnClickListener(mOnClickRestartRouter);		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle bundle = getArguments();
		// Arguments must be set with these three keys; with no arguments bundle, getArguments()
		// returns null and this line throws.
		String address = bundle.getString("address");
		String username = bundle.getString("username");
		String pass = bundle.getString("pass");
		
		mSubtitle.setText(address, getString(R.string.connecting));
		mSubtitle.setIcons(0, 1);		
		mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
				
		// The restart helper is only built here and submitted later from the confirm dialog or
		// after a captcha login; both helpers are bound to the same address and credentials.
		mRestartHelper = new HttpRequestHelper(mRestartFinishListener, username, pass, address, "/cgi-bin/sys_apply.cgi", MainActivity.g_useHttps);
		mRestartHelper.setParam("act", "reboot");
		
		mInfoHelper = new HttpRequestHelper(mInfoFinishListener, username, pass, address, "/cgi-bin/info.cgi", MainActivity.g_useHttps);
		mInfoHelper.setParam("act", "sys_info");		
		// Starts the chain; every later request is issued from mInfoFinishListener.
		mInfoHelper.submit(ACT_SYS_INFO);		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Both helpers are cancelled so no callback touches views or the activity after the
		// fragment is gone.
		if(mInfoHelper != null)
			mInfoHelper.cancel();
		
		if(mRestartHelper != null)
			mRestartHelper.cancel();
	}
	
	/**
	 * Request types passed to submit() and returned to onLoadFinish; they also double as request
	 * codes for the captcha login activity.
	 */
	protected static final int ACT_NET_INFO = 6;
	protected static final int ACT_SYS_INFO = 7;
	protected static final int ACT_WL_INFO = 8;
	protected static final int ACT_WL_5G_INFO = 9;
	
	protected OnLoadFinishListener mInfoFinishListener = new OnLoadFinishListener() {
		public static final String NAME_NET_INFO = "인터넷 정보";
		public static final String NAME_SYS_INFO = "시스템 요약 정보";
		public static final String NAME_WL_INFO = "무선 설정 상태";
		public static final String NAME_WL_2G_INFO = "무선 설정 상태 (2.4GHz)";
		public static final String NAME_WL_5G_INFO = "무선 설정 상태 (5GHz)";

		@Override
		public void onLoadFinish(int requestType, SimpleTable table) {
			if(requestType == ACT_SYS_INFO) {
				if(table != null) {
					// Clearing here keeps rows from a previous load out of the new list.
					mDataList.clear();
					
					mDataList.addRow("__[Category]", NAME_SYS_INFO);
					
					mSystemType = table.getPairValueByKey("system_type");
					String type = "유선";
					if("wireless".equalsIgnoreCase(mSystemType)) {
						type = "유무선";
					}
					else if("wireless_concurrent".equalsIgnoreCase(mSystemType)) {
						type = "유무선 (2.4/5G)";
					}
					else if("wireless5g".equalsIgnoreCase(mSystemType)) {
						type = "유무선 (5GHz)";
					}					
					mDataList.addRow("공유기 유형", type);
					
					mDataList.addRow("펌웨어 버전", table.getPairValueByKey("firmware_version"));
					
					try {
						// Integer.parseInt throws NumberFormatException for a missing (null) or
						// non-numeric value, which the catch turns into a row with a null value.
						int ticks = Integer.parseInt(table.getPairValueByKey("wan_connection_duration"));
						mDataList.addRow("인터넷 연결 시간", Utils.formatAsNaturalDate(ticks));	
					} catch (NumberFormatException e) {
						mDataList.addRow("인터넷 연결 시간", null);
					}

					try {
						int ticks = Integer.parseInt(table.getPairValueByKey("system_running_duration"));
						mDataList.addRow("시스템 동작 시간", Utils.formatAsNaturalDate(ticks));
					} catch (NumberFormatException e) {
						mDataList.addRow("시스템 동작 시간", null);
					}
					
					mDataList.addRow("DDNS 호스트", table.getPairValueByKey("ddns_hostname"));
					
					boolean remoteManagement = "on".equalsIgnoreCase(table.getPairValueByKey("remote_port_flag"));
					mDataList.addRow("원격 관리포트 사용", remoteManagement ? "사용중 (" + table.getPairValueByKey("remote_port") + ")" : "사용 안 함");
					
					// Only "wire" goes straight to net_info; "wireless_concurrent" and
					// "wireless5g" start with the 5 GHz band, and any other value, including null,
					// asks for band 2.
					if("wire".equalsIgnoreCase(mSystemType)) {
						mInfoHelper.setParam("act", "net_info");					 
						mInfoHelper.submit(ACT_NET_INFO);
					}
					else {
						if("wireless_concurrent".equalsIgnoreCase(mSystemType) || "wireless5g".equalsIgnoreCase(mSystemType)) {
							mInfoHelper.setParam("act", "wl_info");
							mInfoHelper.setParam("band", "5");					 
							mInfoHelper.submit(ACT_WL_5G_INFO);
						}
						else {
							mInfoHelper.setParam("act", "wl_info");
							mInfoHelper.setParam("band", "2");						 
							mInfoHelper.submit(ACT_WL_INFO);
						}
					}
				} 
				else
					onLoadFail(requestType, new InvalidObjectException("Unable to parse document."));
			}
			else if(requestType == ACT_WL_INFO || requestType == ACT_WL_5G_INFO) {
				if(table != null) {
					String category = NAME_WL_INFO;
					// For example, "wireless_concurrent" gets a 5 GHz section first and then a 2.4
					// GHz section, while a plain wireless router's single section uses the
					// unsuffixed title.
					if(requestType == ACT_WL_5G_INFO) {
						category = NAME_WL_5G_INFO;
					}
					else if("wireless_concurrent".equalsIgnoreCase(mSystemType)) {
						category = NAME_WL_2G_INFO;
					}
					
					mDataList.addRow("__[Category]", category);
					
					boolean opMode = "on".equalsIgnoreCase(table.getPairValueByKey("operation"));
					mDataList.addRow("동작 상태", opMode ? "사용중" : "중단됨");

					mDataList.addRow("SSID", table.getPairValueByKey("ssid"));
					
					// A null mode leaves the cell empty; any non-null value not listed falls back
					// to "B,G,N".
					String mode = table.getPairValueByKey("mode");
					String modeDesc = "";
					if(mode != null) {
						if("gb".equalsIgnoreCase(mode)) {
							modeDesc = "G,B";
						} else if("bonly".equalsIgnoreCase(mode)) {
							modeDesc = "B 전용";
						} else if("gonly".equalsIgnoreCase(mode)) {
							modeDesc = "G 전용";
						} else if("nonly".equalsIgnoreCase(mode)) {
							modeDesc = "N 전용";
						} else if("gn".equalsIgnoreCase(mode)) {
							modeDesc = "G,N";
						} else if("an".equalsIgnoreCase(mode)) {
							modeDesc = "5G A,N";
						} else if("bgn".equalsIgnoreCase(mode)) {
							modeDesc = "B,G,N";
						} else if("ac".equalsIgnoreCase(mode)) {
							modeDesc = "AC";
						} else if("aconly".equalsIgnoreCase(mode)) {
							modeDesc = "AC 전용";
						} else
							modeDesc = "B,G,N";
					}
					mDataList.addRow("모드", modeDesc);
					
					String channel = table.getPairValueByKey("channel");
					// A channel string containing "채널 0" is shown as "자동"; other values pass
					// through unchanged.
					mDataList.addRow("채널", channel != null && channel.contains("채널 0") ? "자동" : channel);
					
					String auth = table.getPairValueByKey("auth");
					String authDesc = "";
					if(auth == null) {
						authDesc = "";
					} else {
						if("open".equalsIgnoreCase(auth)) {
							authDesc = "개방모드";
						} else if("key".equalsIgnoreCase(auth)) {
							authDesc = "공유모드";
						} else if("auto".equalsIgnoreCase(auth)) {
							authDesc = "자동모드";
						} else if("wpapsk".equalsIgnoreCase(auth)) {
							authDesc = "WPAPSK";
						} else if("wpa2psk".equalsIgnoreCase(auth)) {
							authDesc = "WPA2PSK";
						} else
							authDesc = "WPAPSK/WPA2PSK";
					}
					mDataList.addRow("인증방법", authDesc);
					
					String encrypt = table.getPairValueByKey("encrypt");
					String encryptDesc = "";
					if(encrypt == null) {
						encryptDesc = "";
					} else {
						if("64web".equalsIgnoreCase(encrypt)) {
							encryptDesc = "WEB64";
						} else if("128web".equalsIgnoreCase(encrypt)) {
							encryptDesc = "WEB128";
						} else if("tkip".equalsIgnoreCase(encrypt)) {
							encryptDesc = "TKIP";
						} else if("aes".equalsIgnoreCase(encrypt)) {
							encryptDesc = "AES";
						} else if("tkipaes".equalsIgnoreCase(encrypt)) {
							encryptDesc = "TKIP/AES";
						} else {
							// Any non-null, unlisted encrypt value is shown as "사용안함".
							encryptDesc = "사용안함";
						}
					}
					mDataList.addRow("암호화방법", encryptDesc);
					
					String macauth = table.getPairValueByKey("macauth");
					// A null value gives an empty cell, and any value other than "accept" or
					// "deny" falls into the last label.
					mDataList.addRow("MAC 주소 인증", macauth == null ? "" : "accept".equalsIgnoreCase(macauth) ? "등록된 주소만 허용" : "deny".equalsIgnoreCase(macauth) ? "등록된 주소만 차단" : "모두 허용");
					
					// Only a concurrent router, after its 5 GHz answer, asks for band 2; "act" is
					// still wl_info, so just the band changes.
					if("wireless_concurrent".equalsIgnoreCase(mSystemType) && requestType == ACT_WL_5G_INFO) {
						mInfoHelper.setParam("band", "2");					 
						mInfoHelper.submit(ACT_WL_INFO);
					} else {
						mInfoHelper.setParam("act", "net_info");					 
						mInfoHelper.submit(ACT_NET_INFO);
					}
				} else {
					// An unparsable wireless reply adds no rows but still moves on to net_info, so
					// the list is still shown.
					mInfoHelper.setParam("act", "net_info");					 
					mInfoHelper.submit(ACT_NET_INFO);
				}
			} 
			else if(requestType == ACT_NET_INFO) {
				// Arriving here ends the chain, so the subtitle stops showing progress whether or
				// not the table parsed.
				mSubtitle.setText(null, "공유기 시스템 정보");
				mSubtitle.setSubIcon(0);
				if(table != null) {
					mDataList.addRow("__[Category]", "인터넷 정보");
					String wanStatus = table.getPairValueByKey("wan_status");
					mDataList.addRow("인터넷 연결 상태", 
							"connected".equalsIgnoreCase(wanStatus) ? "인터넷에 정상적으로 연결됨" : 
							"connecting".equalsIgnoreCase(wanStatus) ? "인터넷 연결 시도중..." : 
							"disconnected".equalsIgnoreCase(wanStatus) ? "관리자에 의해 중지됨" : "WAN 포트 연결 안됨");
					
					String wantype = table.getPairValueByKey("wan_type");					
					mDataList.addRow("인터넷 연결 방식", 
							wantype == null ? "" : 
							"dhcp".equalsIgnoreCase(wantype) ? "동적 IP 연결" : 
							"pppoe".equalsIgnoreCase(wantype) ? "PPPoE 연결" : "고정 IP 방식");		
					
					mDataList.addRow("외부 IP 주소", table.getPairValueByKey("wan_ip"));
					
					mDataList.addRow("WAN MAC", table.getPairValueByKey("wan_mac"));

					//인터넷 정보를 목록 맨 위로 이동
					mDataList.moveCategoryToFirst("인터넷 정보");
					mDataList.moveCategoryToEnd(NAME_WL_5G_INFO);
					mDataList.moveCategoryToEnd(NAME_SYS_INFO);
					
					// The list is only ever bound here, so a failure earlier in the chain leaves
					// it unbound.
					mListView.setAdapter(new CategorizedTableAdapter(mActivity, mDataList));
				} else
					onLoadFail(requestType, new InvalidObjectException("Unable to parse document."));
			}
		}
		
		@Override
		public void onLoadFail(int requestType, Exception e) {
			e.printStackTrace();
			
			mSubtitle.setSubIcon(0);
			
			// The request type is used as the request code, so after a successful login
			// onActivityResult resubmits the same step of the chain.
			if(e instanceof CaptchaSessionExpiredException) {
				Intent intent = new Intent(mActivity, CaptchaLoginActivity.class);
				startActivityForResult(intent, requestType);
			} else {
				new AlertMsg(mActivity, R.string.connection_fail, e, true).show();
			}
		}		
	};
	
	Runnable popBack = new Runnable() {
		@Override
		public void run() {
			// Leaves this screen by popping the activity's back stack.
			mActivity.getSupportFragmentManager().popBackStack();	
		}			
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a result code of 7 resubmits; requestCode tells the reboot (1001) apart from the
		// info types (6 to 9).
		if(resultCode == 7) {
			if(requestCode == ACT_REQUEST_REBOOT) {
				mRestartHelper.submit(0);
			} else {
				mSubtitle.setIcons(0, 1);		
				mSubtitle.startSubIconAnimation(mActivity, R.anim.rotate_clockwise);
				mInfoHelper.submit(requestCode);	
			}			
		} else if(requestCode != ACT_REQUEST_REBOOT && requestCode != ACT_FIRM_UPGRADE_AGAIN) {
			// Posting with zero delay runs the pop after this callback has returned, on the Looper
			// of the current thread.
			new Handler().postDelayed(popBack, 0);
		}
	}
	
	protected HttpRequestHelper mRestartHelper;
	protected static final int ACT_REQUEST_REBOOT = 1001;
	/**
	 * Evaluates to 1003; this fragment never starts an activity with it, so only its exclusion
	 * from the pop-back branch applies here.
	 */
	protected static final int ACT_FIRM_UPGRADE_AGAIN = ACT_REQUEST_REBOOT + 2;
	
	protected OnLoadFinishListener mRestartFinishListener = new OnLoadFinishListener() {
		
		@Override
		public void onLoadFinish(int requestType, SimpleTable table) {			
			// An unparsable reply (null table) is a failed reboot too.
			String str = table != null ? table.getFirstValue() : null;
			// Success is decided only by the first value of the reply matching "Ok" ignoring case.
			if("Ok".equalsIgnoreCase(str)) {				
				new AlertMsg(mActivity, R.string.reboot_ok).show();				
			} else {
				// Every failure goes through onLoadFail, which reacts only to an expired captcha
				// session; other failures are printed and nothing is shown.
				onLoadFail(requestType, new Exception("Reboot Not Executed"));
			}			
		}
		
		@Override
		public void onLoadFail(int requestType, Exception e) {
			e.printStackTrace();
			if(e instanceof CaptchaSessionExpiredException) {
				Intent intent = new Intent(mActivity, CaptchaLoginActivity.class);			
				// ACT_REQUEST_REBOOT lets onActivityResult resubmit the reboot rather than an info
				// request.
				startActivityForResult(intent, ACT_REQUEST_REBOOT);
			} 
		}		
	};

	View.OnClickListener mOnClickRestartRouter = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The size check ignores clicks until sys_info has succeeded at least once, since
			// before that the list is empty.
			if(mDataList.getSize() > 0) {
				new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog)).setTitle(R.string.restart_router)
				.setIcon(R.drawable.ic_dialog_confirm)
				.setMessage(R.string.msg_restart_router)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reboot requests are submitted with type 0, which the restart listener
						// does not inspect.
						mRestartHelper.submit(0);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			}
		}
	};
}
