/*
 * Checked exception with an optional message; AlertMsg reports it through err_unknown_fail by
 * class name.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class NeedCaptchaCode extends Exception {
	private static final long serialVersionUID = 1L;

	public NeedCaptchaCode() {
		super();
	}
	public NeedCaptchaCode(String s) {
		super(s);
	}
}
