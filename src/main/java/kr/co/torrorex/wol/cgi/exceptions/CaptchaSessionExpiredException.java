/*
 * Checked exception with an optional message; AlertMsg does not map it, so it shows
 * err_unknown_fail.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class CaptchaSessionExpiredException extends Exception {
	private static final long serialVersionUID = 1L;

	public CaptchaSessionExpiredException() {
		super();
	}
	public CaptchaSessionExpiredException(String s) {
		super(s);
	}
}
