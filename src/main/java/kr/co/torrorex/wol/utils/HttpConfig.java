/*
 * Plain holder for remote HTTP and HTTPS settings; bFilled stays false and both ports stay -1
 * until code assigns them.
 */
package kr.co.torrorex.wol.utils;

public class HttpConfig {
	public boolean bFilled;
	public String mode;
	public boolean remote_http_enabled;
	public boolean remote_https_enabled;
	public int remote_http;
	public int remote_https;

	public HttpConfig() {
		bFilled = false;
		mode = "";
		remote_http_enabled = false;
		remote_https_enabled = false;
		remote_http = -1;
		remote_https = -1;
	}
}
