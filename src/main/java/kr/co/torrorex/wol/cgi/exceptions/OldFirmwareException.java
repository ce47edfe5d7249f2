/*
 * Checked exception with an optional message; AlertMsg shows it as err_firmware_version.
 */
package kr.co.torrorex.wol.cgi.exceptions;

public class OldFirmwareException extends Exception {
	private static final long serialVersionUID = 1L;

	public OldFirmwareException() {
		super();
	}
	public OldFirmwareException(String s) {
		super(s);
	}
}
