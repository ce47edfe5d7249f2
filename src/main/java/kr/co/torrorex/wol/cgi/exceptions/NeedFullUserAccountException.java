/*
 * Checked exception with an optional message; AlertMsg has no branch for it and falls back to
 * err_unknown_fail.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class NeedFullUserAccountException extends Exception {
	private static final long serialVersionUID = 1L;

	public NeedFullUserAccountException() {
		super();
	}
	public NeedFullUserAccountException(String s) {
		super(s);
	}
}
