/*
 * Checked exception that always takes a message; AlertMsg shows err_unknown_firmware for it.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class UnknownFirmwareException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnknownFirmwareException(String s) {
		super(s);
	}
}
