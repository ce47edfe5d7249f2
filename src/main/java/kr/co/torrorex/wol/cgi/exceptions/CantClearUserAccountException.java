/*
 * Checked exception with an optional message; AlertMsg has no branch for it, so it shows
 * err_unknown_fail.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class CantClearUserAccountException extends Exception {
	private static final long serialVersionUID = 1L;

	public CantClearUserAccountException() {
		super();
	}
	public CantClearUserAccountException(String s) {
		super(s);
	}
}
