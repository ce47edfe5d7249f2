/*
 * Finds UPnP internet gateway routers on the local network and reports those whose model name
 * contains MODEL_NAME_WORD. startDiscovery starts MainDiscoverThread, which multicasts an SSDP
 * M-SEARCH and, for up to 10 seconds, queues the first response from each sender address in a
 * synchronized FIFO. The first response starts three ConnectionXML_Detail_Info workers. They take
 * responses from that queue, follow the LOCATION URL to the device description XML, pull three
 * tags out of it and call the UpnpDeviceAdded delegate from their own thread. stopDiscovery ends
 * the threads by setting a flag, closing the socket and disconnecting the connection.
 */
package kr.co.torrorex.wol.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class UpnpDiscovery {

    /**
     * FIFO of raw SSDP responses shared by the discover thread and the workers; touch it only
     * through setGetRouterInfo.
     */
    private ArrayList<String> discovered_router;
    private boolean m_bCancel_Discover = false;
    private MainDiscoverThread mainDiscoverThread = null;
    /**
     * Three worker slots. The discover thread fills and starts any null slot, and stopDiscovery
     * clears the slots of the threads it stops.
     */
    private ConnectionXML_Detail_Info [] m_thread_array = null;
    private UpnpDeviceAdded mDelegate = null;

    static final int PORT = 1900;
    private static final String DiscoverString  =
            "M-SEARCH * HTTP/1.1\r\n" +
                    "Host: 239.255.255.250:1900\r\n" +
                    "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n" +
                    "Man: \"ssdp:discover\"\r\n" +
                    "MX: 3\r\n" +
                    "\r\n";
    // The SSDP group; the setting kr.co.torrorex.wol.ssdp_address points discovery elsewhere.
    private static final String MULTICAST_IP = System.getProperty("kr.co.torrorex.wol.ssdp_address", "239.255.255.250");

    static final String MODEL_DESC = "<modelDescription>";
    static final String MODEL_NAME = "<modelName>";
    /** The word a router's model name must contain to be reported. */
    public static final String MODEL_NAME_WORD = "ipTIME";
    static final String PRESENTATION_URL = "<presentationURL>";
    /**
     * Only threads that are still alive are signalled and their references dropped. Workers have
     * no other exit, so without this call they keep polling every 300 ms.
     */
    public void stopDiscovery() {

        m_bCancel_Discover = true;
        if(mainDiscoverThread != null) {
            if (mainDiscoverThread.isAlive()) {
                mainDiscoverThread.setStop();
                mainDiscoverThread = null;
            }
        }
        if(null !=  m_thread_array) {
            for (int i=0;i<m_thread_array.length;i++) {
                if(null != m_thread_array[i]) {
                    if (m_thread_array[i].isAlive()) {
                        m_thread_array[i].setStop();
                        m_thread_array[i] = null;
                    }
                }
            }
        }
    }
    /**
     * Each call replaces the queue, the worker array and the delegate, then starts a new discover
     * thread. Threads from an earlier run are not stopped here.
     */
    public void startDiscovery(UpnpDeviceAdded delegate) {

        m_bCancel_Discover = false;
        mDelegate = delegate;
        discovered_router = new ArrayList<String>();

        m_thread_array = new ConnectionXML_Detail_Info[3];
        mainDiscoverThread = new MainDiscoverThread();
        mainDiscoverThread.start();
    }

    /**
     * Synchronized on the instance, so the single producer and the three consumers never
     * interleave list updates. nCmd 0 appends sInfo and returns null. nCmd 1 removes and returns
     * the oldest entry, or null when the list is empty. Other values do nothing and return null.
     */
    private synchronized  String setGetRouterInfo(int nCmd, String sInfo) {
        //Send Router Response Info to thread
        //nCmd Default(0:Send, 1:Get)

        if(discovered_router == null) discovered_router = new ArrayList<String>();

        if(nCmd == 0) {
            discovered_router.add(sInfo);
        }else if(nCmd == 1) {
            if (discovered_router.size() > 0) {
                String result  = discovered_router.get(0);
                discovered_router.remove(0);
                return result;
            }
        }
        return null;
    }

    private class MainDiscoverThread extends Thread {

        private boolean m_bCancel = false;
        DatagramSocket socket = null;
        /**
         * Closing the socket makes a blocked receive throw, so the loop sees m_bCancel promptly
         * instead of waiting for the timeout.
         */
        public void setStop() {

            m_bCancel = true;
            if(null != socket) {
                try {
                    socket.close();
                    socket = null;
                } catch (Exception e) { }
            }
        }
        public void run() {

            int nLen = 0;
            byte [] buf = null;

            byte [] responseBuf     = null;
            DatagramPacket  packet  = null;
            DatagramPacket  receive = null;

            long startTime = 0;

            String sRouterInfo = null;
            HashMap<String, String> map  = new HashMap<String, String>();

            try {
                buf = new byte[5001];
                responseBuf = new byte[5001];

                socket = new DatagramSocket();
                // On timeout, receive throws an exception that the inner catch swallows, so the 10
                // second deadline and the cancel flag are rechecked every 2 seconds.
                socket.setSoTimeout(2000);

                try {
                    byte [] data    = DiscoverString.getBytes("UTF-8");
                    nLen = data.length;
                    System.arraycopy(data, 0, buf, 0, nLen);

                    InetAddress group   = Inet4Address.getByName(UpnpDiscovery.MULTICAST_IP);

                    packet = new DatagramPacket(buf, nLen, group, UpnpDiscovery.PORT);
                    socket.send(packet); // 소켓을 이용하여 패킷을 보냄.

                    receive = new DatagramPacket(responseBuf, responseBuf.length - 1);

                } catch(Exception e) {
                    // If the request cannot be built or sent, the thread ends without reporting
                    // anything.
                    return;
                }

                startTime = System.currentTimeMillis();
                while((System.currentTimeMillis() - startTime) < (10 * 1000) ) {
                    try {

                        if(m_bCancel) break;
                        socket.receive(receive); // 패킷을 받음.

                        String key = receive.getAddress().getHostAddress();
                        if(!map.containsKey(key)) {

                            sRouterInfo = new String(receive.getData(), 0, receive.getLength(), "UTF-8");
                            map.put(key, sRouterInfo);
                            setGetRouterInfo(0, sRouterInfo);
                            // Fills every empty slot, so all three workers start on the first new
                            // response. Later responses find the slots taken and rely on the
                            // workers already running.
                            for(int i=0;i<m_thread_array.length;i++) {
                                if(m_thread_array[i] == null) {
                                    m_thread_array[i] = new ConnectionXML_Detail_Info();
                                    m_thread_array[i].start();
                                }
                            }
                        }

                        // The search is repeated after each received datagram, duplicate or not; a
                        // receive timeout skips this send.
                        socket.send(packet);
                    } catch (Exception e) {}
                }

            } catch (Exception e) { }

        }//End run
    }

    private class ConnectionXML_Detail_Info extends Thread {

        private boolean m_bCancel = false;
        HttpURLConnection con = null;
        void setStop() {
            m_bCancel = true;
            if(null != con) {
                try {
                    con.disconnect();
                } catch (Exception e) { }
            }
        }

        public void run() {

            StringBuffer sbText = new StringBuffer();
            InputStream inputStream     = null;
            InputStreamReader isrdr     = null;
            BufferedReader bufReader    = null;

            String sURL         = null;
            String sRouterInfo  = null;

            while(!m_bCancel) {
                //Start get Router Info(응답이 옴)
                sURL = null;
                sRouterInfo = setGetRouterInfo(1, null);

                if(sRouterInfo != null) {

                    // Only responses mentioning InternetGatewayDevice are followed. The header
                    // match is case-sensitive, so a line starting "Location:" is not recognised.
                    if(sRouterInfo.contains("InternetGatewayDevice")) {
                        String[] lines = sRouterInfo.split("\\n");
                        if(lines != null && lines.length > 0) {
                            for (int i = 0; i < lines.length; i++) {
                                if (lines[i].startsWith("LOCATION:")) {
                                    // LOCATION:  http://192.168.0.1:32882/wpcap.xml
                                    // split("\\s+") - 하나 이상의 공백 문자 또는 공백 문자열
                                    String[] tmp = lines[i].split("\\s+");
                                    // The URL is the second whitespace-separated field. A header
                                    // with no space after the colon yields one field and is
                                    // skipped. The \r left over from splitting CRLF lines on \n is
                                    // removed.
                                    if (tmp != null && tmp.length >= 2) {
                                        sURL = tmp[1].replace("\r", "");
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (sURL != null) {
                    try {
                        // sbText is reused across iterations, so it is cleared for each new URL.
                        sbText.setLength(0);
                        con = (HttpURLConnection) new URL(sURL).openConnection();

                        con.setConnectTimeout(5000);
                        con.setReadTimeout(5000);
                        con.setUseCaches(false);
                        con.setDoInput(true);
                        con.setRequestProperty("Connection", "close");
                        con.setRequestMethod("GET");

                        // A non-200 reply is read from the error stream instead. If there is no
                        // error stream, building the reader throws, and the outer catch drops this
                        // response.
                        if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            //success
                            inputStream = con.getInputStream();
                            isrdr = new InputStreamReader(inputStream);
                        } else {
                            // error
                            inputStream = con.getErrorStream();
                            isrdr = new InputStreamReader(inputStream);
                        }
                        bufReader = new BufferedReader(isrdr);

                        int nLen;
                        char [] buf = new char[10240];
                        // Reads in chunks of up to 10239 chars until the end of the stream.
                        while ((nLen = bufReader.read(buf, 0, buf.length - 1)) > 0) {
                            sbText.append(buf, 0, nLen);
                        }

                        bufReader.close();

                        if (sbText.length() > 0) {

                            String sText = sbText.toString();
                            int  nStart = -1;
                            int  nEnd   = -1;

                            String sModelDesc   = null;
                            String sModelName   = null;
                            String sPresentationURL  = null;

                            try {
                                // Each value is the text between an opening tag and the next "</"
                                // after it; for example, "<modelName>AB-1</modelName>" gives
                                // "AB-1". A missing tag leaves that value null.
                                nStart = sText.indexOf(MODEL_DESC, 0);
                                if(nStart != -1) {
                                    nEnd = sText.indexOf("</", nStart);
                                }

                                if(nStart != -1 && nEnd != -1) {
                                    if(nEnd > nStart) {
                                        sModelDesc = sText.substring(nStart + MODEL_DESC.length(), nEnd);
                                    }
                                }

                                nStart = sText.indexOf(MODEL_NAME, 0);
                                if(nStart != -1) {
                                    nEnd = sText.indexOf("</", nStart);
                                }

                                if(nStart != -1 && nEnd != -1) {
                                    if(nEnd > nStart) {
                                        sModelName = sText.substring(nStart + MODEL_NAME.length(), nEnd);
                                    }
                                }

                                nStart = sText.indexOf(PRESENTATION_URL, 0);
                                if(nStart != -1) {
                                    nEnd = sText.indexOf("</", nStart);
                                }

                                if(nStart != -1 && nEnd != -1) {
                                    if(nEnd > nStart) {
                                        sPresentationURL = sText.substring(nStart + PRESENTATION_URL.length(), nEnd);
                                    }
                                }

                                // All three tags must be present and the model name must contain
                                // MODEL_NAME_WORD. The delegate runs on this worker thread, so any
                                // UI work inside it must be posted to the main thread.
                                if(sModelDesc != null && sModelName != null && sPresentationURL != null) {
                                    if (sModelName.contains(MODEL_NAME_WORD))  {

                                        if(!m_bCancel && mDelegate != null) {
                                            mDelegate.upnpDeviceAdded(sModelName, sPresentationURL);
                                        }
                                    }
                                }
                            } catch (Exception e) { }
                        }
                    } catch (Exception e) { }
                    finally {

                        // Disconnecting in finally releases the connection on every outcome, and
                        // clearing con keeps setStop from disconnecting a finished one.
                        if (con != null) {
                            try {
                                con.disconnect();
                                con = null;
                            } catch (Exception e) { }
                        }
                    }
                } else {
                    // nothing queued yet, wait before polling again
                    try {
                        Thread.sleep(300);
                    } catch(Exception e) {
                    }
                }
            }//End while
        }//End run
    }//End ConnectionXML_Detail_Info
}//End UpnpDiscovery
