/*
 * Checked exception with an optional message; AlertMsg shows it with the
 * captcha_need_setting_account string.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class CantSettingRemotePort extends Exception {
	private static final long serialVersionUID = 1L;

	public CantSettingRemotePort() {
		super();
	}
	public CantSettingRemotePort(String s) {
		super(s);
	}
}
