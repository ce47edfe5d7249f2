/*
 * Works out whether a device is on the same local network, reachable only over the internet, or
 * whether the phone has neither Wi-Fi nor mobile data, and reports LAN, WAN or UNKNOWN through a
 * Listener. identifyByMac drives the decision. On Wi-Fi it first looks for one of the device's MAC
 * addresses in the kernel ARP table at /proc/net/arp. If none is found, it falls back to a check
 * that depends on the Android version and may finish on a background thread. The ARP helpers
 * reopen and parse that file on every call, and they normalise the given MACs with refineMacAddr
 * before comparing.
 */
package kr.co.torrorex.wol.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import kr.co.torrorex.wol.R;
import kr.co.torrorex.wol.Utils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkType {

    public interface Listener {
        void onNetworkTypeFound(int type);
    }

    public static final int UNKNOWN = 0;
    public static final int LAN     = 1;
    public static final int WAN     = 2;

    /**
     * True only when the active network has the Wi-Fi transport. With no active network the
     * capabilities are null, and that case, like any exception, gives false.
     */
    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
            if(capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Any exception thrown by either lookup is swallowed and gives false instead of propagating.
     */
    public static boolean isMobile(Context context) {
        try {
            if(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()
            || ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnectedOrConnecting()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }


    /**
     * Every path ends in exactly one callback; the background branches return first and deliver it
     * later. On API 29 and later, the context must be able to host a ProgressDialog. On older
     * versions, the calling thread needs a Looper, because a Handler is created on it.
     */
    public static void identifyByMac(final Context context, final String[] macs, final String ip, final EFMRouter device, Listener foundListener) {
        if(NetworkType.isWifi(context)) {
            // check arp cache
            printArpCache();
            // A MAC already in the ARP table means the device has answered on this Wi-Fi segment,
            // so no probing is needed.
            if (findFromArpCache(macs)) {
                foundListener.onNetworkTypeFound(LAN);
                return;
            }

            // android version after 9.0 : check my connected router
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if(!Utils.bNeedCheckLan(context, ip)) {
                    foundListener.onNetworkTypeFound(WAN);
                    return;
                }

                ProgressDialog progress = new ProgressDialog(context);
                progress.setMessage(context.getString(R.string.connecting_test));
                progress.setCancelable(false);
                progress.show();
                final Thread tcpThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // No network test happens here. A device with both a DDNS address and a
                        // remote port set counts as WAN, and anything else counts as LAN, so an
                        // empty remote_port gives LAN even when a DDNS address exists.
                        final int networkLocation = (device.ddns_address != null && !device.ddns_address.isEmpty() && device.remote_port != null && !device.remote_port.isEmpty()) ? WAN : LAN;
                        // Posting to the main looper dismisses the dialog and runs the listener on
                        // the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                progress.dismiss();
                                foundListener.onNetworkTypeFound(networkLocation);
                            }
                        });
                    }
                });
                tcpThread.start();

                return;
            }

            // older android versions : contact the router, then check the arp cache again
            if(ip != null) {
                final Handler callbackHandler = new Handler();
                final Thread ipPingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final HttpClient client = new DefaultHttpClient();
                        client.getParams().setParameter("http.connection.timeout", 500);
                        client.getParams().setParameter("http.socket.timeout", 500);

                        try {
                            // The reply is ignored; the request only makes the phone contact ip,
                            // which resolves its hardware address and can add it to the ARP table.
                            // The 500 ms timeouts keep an unreachable address from stalling the
                            // check, and failures are only logged.
                            client.execute(new HttpGet("http://" + ip + "/version"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if(findFromArpCache(macs)) {
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    foundListener.onNetworkTypeFound(LAN);
                                }
                            });
                        } else {
                            callbackHandler.post(new Runnable() {
                                public void run() {
                                    foundListener.onNetworkTypeFound(WAN);
                                }
                            });
                        }
                    }
                });
                ipPingThread.start();

                return;
            }
        } else if(!NetworkType.isMobile(context)){
            foundListener.onNetworkTypeFound(UNKNOWN);
            return;
        }
        // Reached on mobile data, and on Wi-Fi below API 29 when no MAC matched and ip is null.
        foundListener.onNetworkTypeFound(WAN);
    }

    /**
     * Debug logging of the table only; read errors are just printed.
     */
    private static void printArpCache() {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if (splitted == null || splitted.length < 4) {
                    continue;
                }

                Log.v("ARP", splitted[0]
                        + " " + splitted[1]
                        + " " + splitted[2]
                        + " " + splitted[3] + " ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After splitting on runs of spaces, index 3 of a data line is the hardware address, and the
     * header line never matches. The first entry equal, ignoring case, to a normalised MAC returns
     * true. Entries that refineMacAddr rejects become null and never match, and a read failure or
     * a null macs gives false.
     */
    private static boolean findFromArpCache(String[] macs) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;

            while ((line = br.readLine()) != null) {
                String[] splitted = line.split(" +");

                if (splitted == null || splitted.length < 4) {
                    continue;
                }

                String mac = splitted[3];
                for (int i=0, max=macs.length; i<max; i++) {
                    if (mac.equalsIgnoreCase(refineMacAddr(macs[i], ":"))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Drops every non-hex character, uppercases the rest and returns null unless exactly 12 digits
     * remain. For example, "aa-bb-cc-11-22-33" with ":" gives "AA:BB:CC:11:22:33", while an
     * 11-digit input gives null. A null sperater joins the pairs with nothing.
     */
    private static String refineMacAddr(String macAddr, String sperater) {
        if (macAddr == null) {
            return null;
        }
        if (sperater == null) {
            sperater = "";
        }

        StringBuilder formatMac = new StringBuilder();

        for (int i=0, max=macAddr.length(); i<max; i++) {
            if (macAddr.substring(i, i+1).matches("^[0-9A-Fa-f]{1}$")) {
                formatMac.append(macAddr.substring(i, i+1).toUpperCase());
            }
        }

        if (formatMac.length() != 12) {
            return null;
        }

        return formatMac.substring(0,2)+sperater+formatMac.substring(2,4)+sperater
                + formatMac.substring(4,6)+sperater+formatMac.substring(6,8)+sperater
                + formatMac.substring(8,10)+sperater+formatMac.substring(10,12);
    }
}
