/*
 * Static helpers for a client that talks to a router's web interface. They format durations,
 * convert IPv4 addresses between dotted text and a long, normalise MAC address text, and split or
 * join host:port strings. They also test whether a host shares the device's Wi-Fi address prefix
 * and send one HTTP query to the router. In queryToRouter, the mode and authType constants choose
 * the request method, the credentials header and how a 200 reply becomes the return code. A
 * session-mode login appends the reply to the caller's StringBuilder, and later calls pass that
 * same builder back to be sent as a cookie.
 */
package kr.co.torrorex.wol;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteOrder;

public class Utils {
	/**
	 * Values for queryToRouter's authType. With BASIC, the sessionCookie text goes in a Basic
	 * Authorization header. With SESSION, it goes in the efm_session_id cookie, and a login is
	 * sent as a POST.
	 */
	final static int AUTH_TYPE_BASIC = 0;
	final static int AUTH_TYPE_SESSION = 1;

	/**
	 * Values for queryToRouter's mode; each one picks how a 200 reply body is turned into the
	 * return code.
	 */
	final static int MODE_QUERY_AUTH_TYPE = 0;
	final static int MODE_QUERY_LOGIN = 1;
	final static int MODE_QUERY_NET_INFO = 2;
	final static int MODE_QUERY_LAN_CHECK = 3;

	/**
	 * Appends day, hour, minute and second parts with Korean unit suffixes, each only when the
	 * total is strictly above that unit. For example, 3725 gives 1 hour, 2 minutes, 5 seconds and
	 * no day part. A value of exactly 60 shows only "0초", because 60 > 60 is false. Zero or
	 * negative input gives an empty string.
	 */
	public static String formatAsNaturalDate(int time_sec) {
		StringBuilder sb = new StringBuilder();
		if (time_sec > 60*60*24) sb.append((time_sec / (60*60*24)) + "일 ");
		if (time_sec > 60*60) sb.append(((time_sec % (60*60*24)) / (60*60)) + "시간 ");
		if (time_sec > 60) sb.append(((time_sec % (60*60)) / 60) + "분 ");
		if (time_sec > 0) sb.append((time_sec % 60) + "초");
		return sb.toString();
	}

	/**
	 * The model is the name lowercased, without "iptime" and trimmed; for example, "ipTIME N104T "
	 * gives "n104t", an eCos router.
	 */
	public static boolean isECosModel(String modelName) {
		// modelName must be non-null; the comparisons already run on lowercased text, so ignoring
		// case changes nothing.
		String model = modelName.toLowerCase().replace("iptime", "").trim();
		return model.equalsIgnoreCase("n5r1") || model.equalsIgnoreCase("n104t") || model.equalsIgnoreCase("n104r3")
				|| model.equalsIgnoreCase("wre1") || model.equalsIgnoreCase("mini");
	}

	public static String ipToString(long longIp) {
		return 
        ((longIp     ) & 0xFF) + "." + 
        ((longIp >> 8) & 0xFF) + "." + 
        ((longIp >> 16) & 0xFF) + "." + 
        ((longIp >> 24) & 0xFF);
	}

	public static long ipToLong(String addr) {
	    String[] addrArray = addr.split("\\.");
        long num = 0;
        for (int i=0;i<addrArray.length;i++) {
            num += ((Integer.parseInt(addrArray[i]) % 256 * Math.pow(256,i)));
        }
        return num;
	}

	/**
	 * Keeps only hex digits, uppercased, and silently drops every other character. The result
	 * needs exactly 12 digits, which are then joined in pairs with sep: "aa:bb:cc:dd:ee:ff" with
	 * "-" gives "AA-BB-CC-DD-EE-FF". Any other digit count, or null input, returns null.
	 */
	public static String refineMacAddr(String macAddr, String sep) {
		if (macAddr == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int ind = 0; ind < macAddr.length(); ind++) {
			if (macAddr.substring(ind, ind + 1).matches("^[0-9A-Fa-f]{1}$")) {
				sb.append(macAddr.substring(ind, ind + 1).toUpperCase());
			}
		}
		if (sb.length() == 12) {
			return sb.substring(0,2) + sep + sb.substring(2,4) + sep + sb.substring(4,6) + sep + sb.substring(6,8) + sep + sb.substring(8,10) + sep + sb.substring(10,12);
		}
		return null;
	}

	/**
	 * Gives six two-digit strings, or null when refineMacAddr rejects the input.
	 */
	public static String[] splitMacAddr(String macAddr) {
		String str = refineMacAddr(macAddr, "-");
		if (str != null) {
			return str.split("-", 6);
		}
		return null;
	}

	// host ex) "192.168.0.1", "192.168.0.1:8080"
	public static String hostPart(String host) {
        if (host != null && host.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$")) {
            String[] addr_port = host.split(":");
            if (addr_port.length > 0) return addr_port[0];
        }
        return null;
	}

	// host ex) "192.168.0.1", "192.168.0.1:8080"
	public static String portPart(String host) {
        // Uses the same pattern as hostPart. "host:" with nothing after the colon returns null,
        // because split drops the trailing empty string.
        if (host != null && host.matches("^[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,4}(:\\d{0,5})?|(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(:\\d{0,5})?$")) {
            String[] addr_port = host.split(":");
            if (addr_port.length > 1) return addr_port[1];
        }
        return null;
	}

	public static String combineAddr(String addr, String port) {
        return combineAddr(addr, port, null);
	}

	public static String combineAddr(String addr, String port, String path) {
        if (addr != null) {
            if (port != null) {
                if (path != null) {
                    return addr + ":" + port + "/" + path;
                } else return addr + ":" + port;
            } else return addr;
        } else return null;
	}

    public static boolean bNeedCheckLan(Context context, String host) {
        boolean res = false;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The int from getConnectionInfo holds the first octet in its lowest byte. On
            // little-endian devices the bytes are reversed so that BigInteger's big-endian byte
            // array starts with the first octet.
            int ipAddress = manager.getConnectionInfo().getIpAddress();
            InetAddress addr = Inet4Address.getByAddress(
                        BigInteger.valueOf(ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ?
                                Integer.reverseBytes(ipAddress) : ipAddress).toByteArray());
            String myAddress = addr.getHostAddress();

            if (myAddress != null && host != null) {
                String[] mySegmentedAddress = myAddress.split("\\.");
                String[] segmentedAddress = host.split("\\.");
                // Both addresses need at least four dotted parts, so a host name with fewer dots
                // is never counted as LAN.
                if (mySegmentedAddress.length > 3 && segmentedAddress.length > 3) {
                    boolean bLanCategory = (mySegmentedAddress[0].equals(segmentedAddress[0])
                            && mySegmentedAddress[1].equals(segmentedAddress[1])
                            && mySegmentedAddress[2].equals(segmentedAddress[2]));

                    if (bLanCategory) res = true;
                }
            }
        } catch (Exception e) {}

        return res;
    }

	/**
	 * Returns -1 on any failure or on a status other than 200. For a 200 reply the result depends
	 * on mode. AUTH_TYPE returns the body parsed as an int. LOGIN returns 0. NET_INFO returns 0
	 * when the lan_mac line matches mac. LAN_CHECK returns 0 when the body contains "true" and 1
	 * when it contains only "false". query is appended to host with nothing in between.
	 */
	public static int queryToRouter(int mode, int authType, String host, String query, String mac, StringBuilder sessionCookie) {
        String httpUrl = "http://" + host + query;
        HttpURLConnection urlConn = null;
        BufferedReader bufReader = null;
        StringBuffer sbResult = null;
        int queryRetCode = -1;
        // Each read fills at most 1499 chars of this 1500-char buffer.
        char[] buf = new char[1500];
        boolean bPost = false;

        try {
            // Only a session-type login is a POST, and the mac argument is its request body.
            if (mode == MODE_QUERY_LOGIN && authType == AUTH_TYPE_SESSION) {
                bPost = true;
            }
            URL url = new URL(httpUrl);
            urlConn = (HttpURLConnection)url.openConnection();
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(3000);
            urlConn.setUseCaches(false);
            urlConn.setDoInput(true);
            urlConn.setRequestMethod((bPost)? "POST" : "GET");
            urlConn.setRequestProperty("Referer", httpUrl);

            // An empty or null builder sends no credentials; in BASIC mode its text is used as the
            // already-encoded credential.
            if (sessionCookie != null && sessionCookie.length() > 0) {
                if (authType == AUTH_TYPE_BASIC) {
                    urlConn.setRequestProperty("Authorization", "Basic " + sessionCookie);
                } else {
                    urlConn.setRequestProperty("Cookie", "efm_session_id=" + sessionCookie);
                }
            }

            // setDoOutput must be called before getOutputStream. The body has to be written before
            // getResponseCode, which sends the request.
            if (bPost && mac != null) {
                urlConn.setDoOutput(true);
                OutputStream os = urlConn.getOutputStream();
                os.write(mac.getBytes("utf-8"));
                os.flush();
                os.close();
            }

            queryRetCode = urlConn.getResponseCode();
            // A non-200 body is read from the error stream, but only a 200 reply is decoded below.
            bufReader= new BufferedReader((queryRetCode == 200)? new InputStreamReader(urlConn.getInputStream()) : new InputStreamReader(urlConn.getErrorStream()));
            sbResult = new StringBuffer();

            try {
                int readRet = 0;
                while ((readRet = bufReader.read(buf, 0, 1499)) > 0) {
                    sbResult.append(buf, 0, readRet);
                }
                bufReader.close();
            } catch (Exception e) {
                // a body cut short is not taken as the whole reply
                sbResult = null;
                urlConn.disconnect();
            }

        } catch (Exception e) {
            sbResult = null;
            if (urlConn != null) urlConn.disconnect();
        }

        // This part runs outside the try. A session login therefore needs a non-null
        // sessionCookie, and NET_INFO needs a non-null mac, or the call throws.
        if (sbResult != null && queryRetCode == 200) {
            String s = sbResult.toString().trim();
            if (mode == MODE_QUERY_AUTH_TYPE) {
                // A body that is not a number falls through to -1.
                try { return Integer.parseInt(s); } catch (Exception e) {}
            } else if (mode == MODE_QUERY_LOGIN) {
                if (authType == AUTH_TYPE_SESSION) {
                    sessionCookie.append(s);
                }
                return 0;
            } else if (mode == MODE_QUERY_NET_INFO) {
				// Takes the text between "lan_mac=" (8 chars long) and the next newline. Since the
				// body was trimmed, a lan_mac on the last line has no newline after it and is not
				// found. The match ignores case, but separators must be identical.
				int ind = s.indexOf("lan_mac=");
				if (ind != -1) {
					int ind_end = s.indexOf("\n", ind+1);
					if (ind_end != -1) {
						String sServerMacAddr = s.substring(ind+8, ind_end);
						if (mac.equalsIgnoreCase(sServerMacAddr)) {
							return 0;
						}
					}
				}
            } else if (mode == MODE_QUERY_LAN_CHECK) {
				// Uses the untrimmed body; a body containing both words counts as true.
				String result = sbResult.toString();
				if (result.contains("true")) {
					return 0;
				} else if (result.contains("false")) {
					return 1;
				}
            }
        }
        return -1;
	}
}
