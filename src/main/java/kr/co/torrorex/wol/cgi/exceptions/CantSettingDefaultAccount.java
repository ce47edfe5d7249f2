/*
 * Checked exception with an optional message; AlertMsg maps it to its generic err_unknown_fail
 * text.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class CantSettingDefaultAccount extends Exception {
	private static final long serialVersionUID = 1L;

	public CantSettingDefaultAccount() {
		super();
	}
	public CantSettingDefaultAccount(String s) {
		super(s);
	}
}
