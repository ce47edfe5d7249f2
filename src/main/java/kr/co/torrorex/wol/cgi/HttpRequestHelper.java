/*
 * Runs router admin requests on a background thread and reports the outcome to an
 * OnLoadFinishListener on the main thread. Callers set host, path, query parameters, credentials
 * and extra parameters, then call submit or submitForImageOrLogin. AsyncLoader.run probes the host
 * with a checkup call and takes one of two paths. The form-based path uses DefaultHttpClient to
 * read the firmware version, login type and auth status, then sends the prepared request and turns
 * the reply into a SimpleTable. The JSON path uses callService against service.cgi to log in or
 * refresh a session, then dispatches on the request code. Both paths share static MainActivity
 * fields (logon type, session id, captcha file and bitmap, firmware version) and this helper's
 * result and extra-parameter fields.
 */
package kr.co.torrorex.wol.cgi;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.co.torrorex.wol.MainActivity;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.cgi.exceptions.OldFirmwareException;
import kr.co.torrorex.wol.cgi.exceptions.UnknownFirmwareException;
import kr.co.torrorex.wol.utils.HttpConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRequestHelper {
	/**
	 * Milliseconds. Through mTimeout it becomes both the connect and the socket timeout of every
	 * DefaultHttpClient built here; callService uses its own fixed 10000 ms instead.
	 */
	public final static int DEFAULT_TIMEOUT = 8000;
    /**
     * Compared with the number read from /version. A reported version lower by at least 1e-5
     * raises OldFirmwareException: "8.29" gives 8.295 - 8.29 = 0.005 and is rejected, while
     * "8.295" gives 0 and passes.
     */
    public final static double REQUIRED_FIRMWARE_VER = 8.295;

    /**
     * One thread per submit call. It holds the request and request code it was built with, and
     * posts its single outcome, success or failure, to the main looper.
     */
    protected class AsyncLoader extends Thread {
        /**
         * Starts as euc-kr and switches to utf-8 only when the hostinfo reply's Content-type names
         * utf-8. It then encodes the query of the main request and decodes its table.
         */
        private String charsetEncoding = "euc-kr";
        private final HttpRequestBase request;
        /**
         * Other codes handled specially: -2 logs in with the entered captcha code, 31 stops once
         * login type and auth state are known, and 0 asks SimpleTableFactory for delimiters.
         */
        private final int requestCode;      // -1: to get captcha image and code.
        private final Handler uiHandler;


        public AsyncLoader(final HttpRequestBase request, final int requestCode) {
            // Bound to the main looper, so listener callbacks run on the UI thread whichever
            // thread built the loader.
            uiHandler = new Handler(Looper.getMainLooper());
            this.request = request;
            this.requestCode = requestCode;
        }

        @Override
        public void run() {

            // routers answering checkup with 401/404 are served through service.cgi
            int checkupResult = callService("checkup", null, -1, null);
            // callService returns -1 only when the connection or read threw, so no path can be
            // chosen and the listener gets a failure with a null exception.
            if (checkupResult == -1) {loadFailed(null); return;}
            // A 401 or 404 selects service.cgi and any other status selects the old cgi path. Over
            // HTTPS, callService rewrites a 200 checkup into 404, so an HTTPS host answering 200
            // also lands on service.cgi.
            useServiceCgi = (checkupResult == 401) || (checkupResult == 404) ? 1 : 0;
            if (useServiceCgi != 0) callServiceCgi();
            else callApacheHttpClient();
        }

        /**
         * Old cgi path: reads /version, then hostinfo.cgi for the logon type, optionally probes
         * info.cgi for auth, handles the captcha and login request codes, then sends the caller's
         * request with a cookie or basic credentials. A 502 reply on a session type triggers one
         * relogin and retry. Every exit goes through finish or loadFailed.
         */
        void callApacheHttpClient() {
            // Reset before probing so a step skipped below cannot leave a value from an earlier
            // run.
            MainActivity.m_nLogonType = -1;
            MainActivity.m_bAuth_not_set = false;
            DefaultHttpClient dhc = new DefaultHttpClient();
            dhc.getParams().setParameter("http.connection.timeout", mTimeout);
            dhc.getParams().setParameter("http.socket.timeout", mTimeout);
            HttpResponse response = null;
            // Stays -1.0 when mCheckFirmware is false, and both minimum-version comparisons below
            // then see -1.0.
            double dbVersion = -1.0;
            try {
                /* Firmware Version을 얻기 위함 */
                List<NameValuePair> nep = new ArrayList<NameValuePair>();
                // act=auth is the query for hostinfo.cgi below.
                nep.add(new BasicNameValuePair("act", "auth"));
                if (mCheckFirmware) {
                    // access version first
                    URI uri = URI.create( new StringBuilder("http://").append(mHost)
                            .append("/version").toString());
                    HttpRequestBase hrb = new HttpGet(uri);
                    hrb.addHeader("Referer", String.format("http://%s", mHost));
                    response = dhc.execute(hrb);

                    // findFirmwareVer throws UnknownFirmwareException unless the body is exactly
                    // one numeric line, so a 200 with a malformed body also ends in loadFailed.
                    if (response.getStatusLine().getStatusCode() == 200)
                    {
                        MainActivity.m_Firmware_version = findFirmwareVer(response.getEntity().getContent());
                    } else {
                        // A non-200 reply surfaces as NoHttpResponseException carrying the reason
                        // phrase, caught below and passed to loadFailed.
                        throw new NoHttpResponseException(response.getStatusLine().getReasonPhrase());
                    }
                    // set proper settings to deal with present firmware

                    dbVersion = Double.parseDouble(MainActivity.m_Firmware_version);
                    if( (REQUIRED_FIRMWARE_VER - Double.valueOf(MainActivity.m_Firmware_version)) >= 1e-5){
                        throw new OldFirmwareException(MainActivity.m_Firmware_version);
                    }
                }
                // Consumes the /version body so the same client's connection can be reused for the
                // next execute.
                if (response != null) {
                    response.getEntity().consumeContent();
                }

                /* 로그인 방식 조회 */
                int nRet = -1;
                if (dbVersion >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) {
                    URI uri = URI.create(new StringBuilder("http://").append(mHost)
                            .append("/login/hostinfo.cgi?").append(URLEncodedUtils.format(nep, "euc-kr")).toString());
                    HttpRequestBase hrb = new HttpGet(uri);
                    hrb.addHeader("Referer", String.format("http://%s", mHost));
                    response = dhc.execute(hrb);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        nRet = -1;
                    } else {
                        // Only the first Content-type header is examined; the loop stops there
                        // whether or not it named utf-8.
                        Header[] hds = response.getAllHeaders();
                        for (Header hd : hds) {
                            if (hd.getName().equalsIgnoreCase("Content-type")) {
                                if (hd.getValue().toLowerCase().contains("utf-8"))
                                    charsetEncoding = "utf-8";
                                break;
                            }
                        }
                        // The body is the logon type as text. An empty or null body gives -1; a
                        // non-numeric body gives 0, because nRet is set to 0 before parsing. For
                        // example "3" gives 3 and "abc" gives 0.
                        String sType = EntityUtils.toString(response.getEntity());
                        if (sType == null || sType.isEmpty()) {
                            nRet = -1;
                        } else {
                            nRet = 0;
                            try {
                                nRet = Integer.parseInt(sType);
                            } catch (Exception e) {
                            }
                        }
                    }

                    if (response != null) {
                        response.getEntity().consumeContent();
                    }
                }

                MainActivity.m_nLogonType = nRet;

				/* Auth가 설정되어 있는지 체크 */
                if (dbVersion >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION) && (nRet == 0 || nRet == 1) &&
                        ((requestCode == 31) || (m_bIsLogin == true)) ) {
                    // Reached only for logon types 0 or 1 on firmware at or above the minimum, and
                    // only for request 31 or a marked login session. info.cgi is requested with a
                    // separate client carrying no credentials.
                    nep = new ArrayList<NameValuePair>();
                    nep.add(new BasicNameValuePair("act", "net_info"));
                    URI uri = URI.create(new StringBuilder("http://").append(mHost)
                            .append("/cgi-bin/info.cgi?").append(URLEncodedUtils.format(nep, "euc-kr")).toString());
                    HttpRequestBase hrb = new HttpGet(uri);
                    hrb.addHeader("Referer", String.format("http://%s", mHost));
                    DefaultHttpClient dhcTmp = new DefaultHttpClient();
                    dhcTmp.getParams().setParameter("http.connection.timeout", mTimeout);
                    dhcTmp.getParams().setParameter("http.socket.timeout", mTimeout);
                    response = dhcTmp.execute(hrb);
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // A 200 from the credential-less client is read as "authentication not
                        // set"; any other status leaves the flag false.
                        MainActivity.m_bAuth_not_set = true;
                    }
                    if (response != null) {
                        response.getEntity().consumeContent();
                    }
                }
                // Request 31 ends after the probes; the listener gets whatever mResult already
                // holds.
                if (requestCode == 31)
                {
                    finish();
                    return;
                } else if (requestCode == -1) // get captcha image and code
                {
                    // First fetches the captcha name into MainActivity.m_captcha_image_file, then
                    // downloads /captcha/<name>.gif from the same host.
                    int nResult = GetImageCodeAndBitmap("http://" + mHost);
                    if (nResult == 200) {
                        String str_captcha_url = new StringBuilder("http://").append(mHost).append("/captcha/").append(MainActivity.m_captcha_image_file).append(".gif").toString();
                        nResult = getCaptchaImage(str_captcha_url);
                        // getCaptchaImage clears m_Bitmap before downloading, so a null bitmap
                        // here means the image did not decode.
                        if (nResult == 200 && MainActivity.m_Bitmap != null) {
                            finish();
                            return;
                        } else {
                            loadFailed(null);
                            return;
                        }
                    } else {
                        loadFailed(null);
                        return;
                    }
                } else if (requestCode == -2) // login with the entered captcha code
                {
                    // Success needs both a 200 and a non-empty session id; a 502 maps to
                    // CaptchaSessionExpiredException so the user is asked for a new captcha.
                    int nResult = LoginForCaptchaActivity();
                    if (nResult == 200 && MainActivity.m_strSessionId!=null && MainActivity.m_strSessionId.isEmpty()==false) {
                        finish();
                    } else if (nResult == 502) {
                        loadFailed(new CaptchaSessionExpiredException());
                    } else {
                        loadFailed(null);
                    }
                    return;
                }

                // Logon types 2 to 5 are session based and are served under sess-bin; every
                // "cgi-bin" in the path is replaced.
                if (MainActivity.m_nLogonType == 2 || MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4 || MainActivity.m_nLogonType == 5) // session logon type ?
                {
                    //change cgi-bin into sess-bin
                    mPath = mPath.replace("cgi-bin", "sess-bin");
                }

				/* 인증 정보 설정 */
                if (mAuthority != null) {
                    // Session types send the stored session id as a cookie unless a login is in
                    // progress. Other types use HTTP basic credentials.
                    if (MainActivity.m_nLogonType == 2 || MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4 || MainActivity.m_nLogonType == 5) {   // attach session id cookie
                        if (getMarkLoginSession() == false) {
                            request.addHeader("Cookie", "efm_session_id=" + MainActivity.m_strSessionId);
                        }

                    } else {
                        // The single-string constructor splits mAuthority at its first colon into
                        // user and password. AuthScope(null, -1) applies them to any host and
                        // port.
                        UsernamePasswordCredentials upc = new UsernamePasswordCredentials(mAuthority);
                        dhc.getCredentialsProvider().setCredentials(new AuthScope(null, -1), upc);
                    }
                }
                /* 네트워크 작업 시작 */
                URI uri = URI.create(
                        new StringBuilder("http://").append(mHost).append(mPath)
                                .append("?").append(URLEncodedUtils.format(mParams, charsetEncoding))
                                .toString());
                // The query comes from mParams in their stored order. A "?" is added even when
                // mParams is empty.
                request.setURI(uri);

                String strReferer = String.format("http://%s", mHost);
                request.addHeader("Referer", strReferer);
                response = dhc.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                // Only a 200 continues to table building. 401 becomes AuthenticationException, 502
                // gets relogin handling, and every other status becomes NoHttpResponseException.
                if (statusCode != HttpStatus.SC_OK) {
                	if(statusCode == HttpStatus.SC_UNAUTHORIZED) {
                        throw new AuthenticationException();
                    } else if (statusCode == HttpStatus.SC_BAD_GATEWAY) {
                        // A 502 on type 2 or 5, or on type 3 or 4 during a marked login, means the
                        // session expired. The code logs in again through login_handler.cgi and
                        // then repeats the original URI once with the new cookie.
                        if (MainActivity.m_nLogonType == 2 ||          // account session type
                                MainActivity.m_nLogonType == 5 ||
                                (getMarkLoginSession() == true && (MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4))) {
                            //NOTE: need to do relogin, since session may timeout.
                            ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
                            nvps.add(new BasicNameValuePair("username", m_username));
                            nvps.add(new BasicNameValuePair("passwd", m_userpass));
                            nvps.add(new BasicNameValuePair("act", "session_id"));
                            // Captcha types resend the last captcha code and file name, which must
                            // still be valid on the router for this login to succeed.
                            if (MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4) {
                                nvps.add(new BasicNameValuePair("captcha_on", "1"));
                                nvps.add(new BasicNameValuePair("captcha_code", MainActivity.m_captcha_code));
                                nvps.add(new BasicNameValuePair("captcha_file", MainActivity.m_captcha_image_file));
                            }
                            // A fresh client, so no basic credentials set on dhc are sent with the
                            // login form.
                            DefaultHttpClient dhcNew = new DefaultHttpClient();
                            dhcNew.getParams().setParameter("http.connection.timeout", mTimeout);
                            dhcNew.getParams().setParameter("http.socket.timeout", mTimeout);

                            HttpPost httpost = new HttpPost("http://" + mHost + "/sess-bin/login_handler.cgi");
                            // Form fields are sent EUC-KR encoded, the same as
                            // LoginForCaptchaActivity.
                            httpost.setEntity(new UrlEncodedFormEntity(nvps, "EUC-KR"));
                            httpost.addHeader("Referer", String.format("http://%s", mHost));
                            response = dhcNew.execute(httpost);
                            statusCode = response.getStatusLine().getStatusCode();
                            //encap into session id.
                            if (statusCode == 200) {
                                // The reply body is the new session id. It is also stored against
                                // the current LAN MAC when that is known, so it can be found again
                                // for this router.
                                MainActivity.m_strSessionId = EntityUtils.toString(response.getEntity());
                                if(!MainActivity.m_current_lan_mac.isEmpty()) {
                                    MainActivity.setSessionMap(MainActivity.m_current_lan_mac, MainActivity.m_strSessionId);
                                }
                            } else if (MainActivity.m_nLogonType == 2 ||          // account session type
                                    MainActivity.m_nLogonType == 5) {
                                throw new AuthenticationException();
                            } else if (MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4) {
                                // throw error back to user, to get new captchacode and image.
                                throw new CaptchaSessionExpiredException();
                            } else {
                                throw new NoHttpResponseException(response.getStatusLine().getReasonPhrase());
                            }
                            //reconstruct session and retry original request.
                            DefaultHttpClient dhcNewOne = new DefaultHttpClient();
                            dhcNewOne.getParams().setParameter("http.connection.timeout", mTimeout);
                            dhcNewOne.getParams().setParameter("http.socket.timeout", mTimeout);
                            // The retry is a new HttpGet whatever the original request was, so the
                            // method check below always passes and a table is always built from
                            // the retried reply.
                            HttpRequestBase hrb = new HttpGet(uri);
                            hrb.addHeader("Cookie", "efm_session_id=" + MainActivity.m_strSessionId);
                            hrb.addHeader("Referer", String.format("http://%s", mHost));
                            response = dhcNewOne.execute(hrb);
                            statusCode = response.getStatusLine().getStatusCode();
                            if (statusCode != 200)
                                throw new NoHttpResponseException(response.getStatusLine().getReasonPhrase());

                            if ("get".equalsIgnoreCase(hrb.getMethod())) {
                                HttpEntity entity = response.getEntity();
                                // Only request code 0 asks the table factory for delimiters.
                                boolean addDelimetter = (requestCode == 0);
                                mResult = SimpleTableFactory.create(entity.getContent(), charsetEncoding, addDelimetter);
                            }
                            if (response != null) {
                                response.getEntity().consumeContent();
                            }
                            // Ends here so the success path below is not run a second time on the
                            // retried response.
                            finish();
                            return;

                        } else if (MainActivity.m_nLogonType == 3 || MainActivity.m_nLogonType == 4) {           // login session type
                            // throw error back to user, to get new captchacode and image.
                            throw new CaptchaSessionExpiredException();
                        } else {
                            throw new NoHttpResponseException(response.getStatusLine().getReasonPhrase());
                        }
                    } else {
                        throw new NoHttpResponseException(response.getStatusLine().getReasonPhrase());
                    }
                }
                /* res 값을 이용해 테이블을 생성 */
                if ("get".equalsIgnoreCase(request.getMethod())) {
                    HttpEntity entity = response.getEntity();
                    boolean addDelimetter = (requestCode == 0);
                    mResult = SimpleTableFactory.create(entity.getContent(), charsetEncoding, addDelimetter);
                }

            } catch (Exception e) {
                loadFailed(e);
                return;
            } finally {
                // Releases whichever response was last assigned; the catch also absorbs the case
                // where no response was received.
                try{ response.getEntity().consumeContent(); } catch (Exception e) {}
            }
            finish();
        }
        /**
         * Checks the cancel flag only when posting. mResult is read when the runnable runs on the
         * UI thread, not when it is posted.
         */
        protected void finish() {
            if (!mIsCancelled) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadFinishListener.onLoadFinish(requestCode, mResult);
                    }
                });
            }
        }

        /**
         * Same cancel rule as finish. A null exception is the generic failure used wherever no
         * specific cause is reported.
         */
        protected void loadFailed(final Exception e) {
            if (!mIsCancelled) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoadFinishListener.onLoadFail(requestCode, e);
                    }
                });
            }
        }

        /**
         * Accepts exactly one line that parses as a double and returns it as text. Three cases
         * fail: an empty body or non-numeric line raises "UNKNOWN", a second line raises
         * "INVALID", and a read error raises "ERROR". For example "9.100" is returned and
         * "9.100\nx" is rejected. The reader uses the platform default charset.
         */
        protected String findFirmwareVer(InputStream in) throws UnknownFirmwareException {
            String firmwareVer;

            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            try {
                firmwareVer = br.readLine();
                if (firmwareVer == null) {
                    throw new UnknownFirmwareException("UNKNOWN");
                } else {
                    try {
                        Double.parseDouble(firmwareVer);
                        firmwareVer = new String(firmwareVer);
                    } catch (NumberFormatException nfe) {
                        throw new UnknownFirmwareException("UNKNOWN");
                    }
                }
                if (br.readLine() != null) {
                    throw new UnknownFirmwareException("INVALID");
                }

            } catch (IOException ioe) {
                throw new UnknownFirmwareException("ERROR");
            }
            return firmwareVer;
        }

        /**
         * service.cgi path: finds the login type and whether the admin account was changed,
         * combines them into MainActivity.m_nLogonType, makes sure a session is active for most
         * request codes, and then runs the JSON service matching the request code. Cases that
         * break out of the switch end in loadFailed(null).
         */
        void callServiceCgi() {
            // A fixed version string stands in for the /version probe on this path and is reported
            // back by request 4.
            MainActivity.m_Firmware_version = "15.000";

            int nLoginType = getServiceLoginType();
            if (nLoginType == -1) {loadFailed(null); return;}

            // 1 means changed, 0 unchanged, -1 failed; see getCheckAdminChanged.
            int nCheckChangedResult = getCheckAdminChanged();
            if (nCheckChangedResult == -1) {loadFailed(null); return;}

            // With an unchanged admin account the types are remapped: 1 becomes 6, 2 becomes 5 and
            // 3 becomes 4. A captcha session on an unchanged admin therefore ends as type 4.
            if (nCheckChangedResult == 0) {
                switch (nLoginType) {
                case 1: nLoginType = 6; break;
                case 2: nLoginType = 5; break;
                case 3: nLoginType = 4; break;
                }
            }

            MainActivity.m_nLogonType = nLoginType;

            // Requests 31 and -1 skip the session check; the captcha image must be fetchable
            // before any login.
            if (requestCode != 31 && requestCode != -1) {
                int nCheckSessionResult = checkSessionActive();
                if (nCheckSessionResult == -1) {loadFailed(null); return;}
                // Any answer other than 200, including the 502 produced for an expired session,
                // leads to a fresh login. A 200 only refreshes the existing session.
                if (nCheckSessionResult != 200) {
                    //NOTE: relogin session
                    int nLoginResult = loginServiceCgi(MainActivity.m_nLogonType);
                    // Login results map to listener errors: 401 gives AuthenticationException, 502
                    // gives CaptchaSessionExpiredException, and anything else gives a null
                    // exception.
                    if (nLoginResult != 200) {
                        if (nLoginResult == 401) {loadFailed(new AuthenticationException()); return;}
                        else if (nLoginResult == 502) {loadFailed(new CaptchaSessionExpiredException()); return;}
                        else {loadFailed(null); return;}
                    }
                }
                else sessionUpdate();
            }
            // Requests -2 and 31 only need the session established above, so they finish with
            // mResult as it stands.
            if (requestCode  == -2 || requestCode == 31) { finish(); return;}

            switch (requestCode) {
            case -1:  // captcha_image
            {
                HttpURLConnection conn = null;
                // The session is not sent. The JSON "result" holds a path that is appended
                // straight to scheme plus host to form the image URL.
                int nResult = callService("captcha/new", null, -1, null);
                if (nResult == 200) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        MainActivity.m_captcha_image_file = jo.getString("result");
                        String urlString = scheme + mHost + MainActivity.m_captcha_image_file;
                        URL url = new URL(urlString);
                        conn = (HttpURLConnection) url.openConnection();
                        // HTTPS image downloads use the same SslManager socket factory and
                        // hostname verifier as callService, after allowing the URL's host.
                        if (conn instanceof HttpsURLConnection) {
                            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                            String host_name = url.getHost();
                            SslManager.setAllowDomain(host_name);
                            httpsConn.setSSLSocketFactory(SslManager.getSafeSocketFactory());
                            httpsConn.setHostnameVerifier(SslManager.getStrictHostnameVerifier());
                        }

                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(10000);
                        conn.setDoInput(true);
                        conn.connect();

                        InputStream in = conn.getInputStream();
                        // decodeStream returns null for data it cannot decode, and finish is still
                        // called, so listeners must check MainActivity.m_Bitmap.
                        MainActivity.m_Bitmap = BitmapFactory.decodeStream(in);
                        finish();
                    } catch (Exception e) { loadFailed(null); return; }
                    finally {
                        if (conn != null) conn.disconnect();
                    }
                    return;
                }
                // A non-200 captcha/new reply falls through to loadFailed at the end.
                break;
            }

            case 0:     // network station list read
            {
                String sServiceName = "network/interface/lan/stations";
                int nResult = callService(sServiceName, null, MainActivity.m_nLogonType, MainActivity.m_strSessionId);

                // Each row is ip, mac, connection type and, when present, name.
                SimpleTable cTable = new SimpleTable();
                if (nResult != 200)
                {
                    loadFailed(null);
                    return;
                }

                try {
                    JSONObject jo = new JSONObject(result);
                    JSONArray arr = jo.getJSONArray("result");
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject sjo = arr.getJSONObject(i);
                        try {
                            // Entries without a mac are skipped, and entries missing any of ip,
                            // name or connection type are dropped by the inner catch without
                            // failing the list.
                            if (!sjo.has("mac")) continue;
                            String mac = sjo.getString("mac");
                            jo = sjo.getJSONObject("info");
                            String ip = jo.getString("ip");
                            String name = jo.getString("name");
                            String typeString = sjo.getJSONObject("connection").getString("type");
                            // An empty IP is shown as "-". The name cell is added only when
                            // non-empty, so rows have three or four cells.
                            if (ip.isEmpty()) ip = "-";
                            if (name.isEmpty()) cTable.addRow(ip, mac, typeString);
                            else cTable.addRow(ip, mac, typeString, name);
                        } catch (Exception e) {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    loadFailed(null);
                    return;
                }

                mResult = cTable;
                // Sorting happens only with more than one row; if it throws, the rows stay in
                // reply order.
                if (mResult.getSize() > 1) {
                    try {
                        mResult.sortByIpaddr();
                    } catch (Exception e) { }
                }
                finish();
                return;
            }

            case 2:
            case 3:     // ddns status
            {
                String sHostname = (extParam1 != null) ? extParam1 : "";

                SimpleTable ts = new SimpleTable();
                // A missing host name is reported as a normal result with a Fail row, not as a
                // load failure.
                if(sHostname.isEmpty()) {ts.addRow("Fail", "No Host Name defined"); mResult = ts; finish(); return;}

                String sServiceName = "ddns/status/get";
                int nResult = callService(sServiceName, sHostname, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                if(nResult == 200) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        jo = jo.getJSONObject("result");
                        // Only TRYING gives "Registering" and SUCCESS gives "Ok". Every other
                        // status, including a missing one, leaves the result as "Fail" with the
                        // message for that status or the final default.
                        String sStatus = jo.has("status") ? jo.getString("status") : "";
                        if(sStatus.isEmpty()) sStatus = "Registering";
                        String sResult = "Fail";
                        String sMessage;
                        if(sStatus.equalsIgnoreCase("TRYING")) { sResult = "Registering"; sMessage = "등록 시도중";}
                        else if(sStatus.equalsIgnoreCase("SUCCESS")) { sResult = "Ok"; sMessage = "정상 등록";}
                        else if(sStatus.equalsIgnoreCase("CONN_FAIL")) sMessage = "연결 실패";
                        else if(sStatus.equalsIgnoreCase("TOO_MANY_OR_FEW")) sMessage = "사용 중인 이메일";
                        else if(sStatus.equalsIgnoreCase("BAD_AUTH")) sMessage = "사용할 수 없는 이메일";
                        else if(sStatus.equalsIgnoreCase("PARAMETER_INVALID")) sMessage = "매개변수 오류";
                        else if(sStatus.equalsIgnoreCase("BLOCKED")) sMessage = "펌웨어 업그레이드 필요";
                        else if(sStatus.equalsIgnoreCase("DDNS_ERROR")) sMessage = "DDNS 오류";
                        else if(sStatus.equalsIgnoreCase("USER_IS_NOT_A_DONATOR")) sMessage = "기부자가 아님";
                        else if(sStatus.equalsIgnoreCase("HOSTNAME_NOT_EXIST")) sMessage = "등록되지 않은 호스트 이름";
                        else if(sStatus.equalsIgnoreCase("DOMAIN_NOT_SUPPORTED")) sMessage = "지원되지 않는 도메인";
                        else if(sStatus.equalsIgnoreCase("NOT_YOURS")) sMessage = "다른 사용자의 호스트 이름";
                        else if(sStatus.equalsIgnoreCase("HOSTNAME_IS_BLOCKED_BY_ABUSE")) sMessage = "등록이 차단된 호스트 이름";
                        else if(sStatus.equalsIgnoreCase("UNKNOWN_ERROR")) sMessage = "알 수 없는 오류";
                        else sMessage = "등록되지 않음";
                        ts.addRow(sResult, sMessage);
                        mResult = ts;
                        finish();
                        return;
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                // Reached on a non-200 reply or a parse error, which both end in loadFailed.
                break;
            }

            case 4:     // ddns information read
            {
                String sServiceName = "ddns/config";
                String sQueryParam = "iptime";
                SimpleTable ts = new SimpleTable();
                // When a config holder is supplied, http/config is read first. A non-200 fails the
                // request, but a parse error only leaves bFilled as it was.
                if (httpConfig != null) { // read http configuration first
                    if (callService("http/config", null, MainActivity.m_nLogonType, MainActivity.m_strSessionId) != 200) { loadFailed(null); return; }
                    try {
                        JSONObject jo = new JSONObject(result);
                        jo = jo.getJSONObject("result");
                        httpConfig.mode = jo.getString("mode");
                        httpConfig.remote_http_enabled = jo.getBoolean("remotehttp_flag");
                        httpConfig.remote_https_enabled = jo.getBoolean("remotehttps_flag");
                        httpConfig.remote_http = jo.getInt("remotehttp_port");
                        httpConfig.remote_https = jo.getInt("remotehttps_port");
                        httpConfig.bFilled = true;
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                int nResult = callService(sServiceName, sQueryParam, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                if (nResult != 200) { loadFailed(null); return;}
                try {
                    JSONObject jo = new JSONObject(result);
                    JSONArray arr = jo.getJSONArray("result");
                    // Only the first DDNS entry's host is reported, as the row ddns_hostname.
                    if (arr.length() > 0) {
                        jo = arr.getJSONObject(0);
                        if (jo.has("host")) ts.addRow(new String[] {"ddns_hostname", jo.getString("host")});
                    }
                } catch (Exception e) {
                    loadFailed(null);
                    return;
                }

                // In HTTPS mode the remote port comes from the HTTPS fields just read. Otherwise
                // it comes from the wan1 "open" section of acl/config.
                if(httpConfig != null && httpConfig.bFilled && httpConfig.mode.equals("HTTPS")) { // get port information for http configuration
                    ts.addRow("remote_port_flag", httpConfig.remote_https_enabled ? "on" : "off");
                    ts.addRow("remote_port", Integer.toString(httpConfig.remote_https));
                } else { // get port information from old acl manner
                    sServiceName = "acl/config";
                    sQueryParam = "wan1";
                    nResult = callService(sServiceName, sQueryParam, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                    if (nResult != 200) { loadFailed(null); return; }

                    try {
                        JSONObject jo = new JSONObject(result);
                        jo = jo.getJSONObject("result");
                        if(!jo.has("open")) {loadFailed(null); return;}
                        jo = jo.getJSONObject("open");
                        ts.addRow("remote_port_flag", (jo.getBoolean("flag")) ? "on" : "off");
                        // A missing port gives an empty cell, while a missing flag throws and
                        // fails the request.
                        ts.addRow(new String[]{"remote_port", jo.has("port") ? Integer.toString(jo.getInt("port")) : "" });
                    } catch (Exception e) { loadFailed(null); return; }
                }

                ts.addRow("firmware_version", MainActivity.m_Firmware_version);
                mResult = ts;
                finish();
                return;
            }

            // Reports LAN ip, mask and mac, then either DHCP server settings or the WAN IP,
            // depending on extParam1.
            case 5:     // lan information broadcast read
            {
                String sServiceName = "network/interface/lan/info";
                int nResult = callService(sServiceName, null, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                SimpleTable cTable = new SimpleTable();
                if (nResult != 200)
                {
                    loadFailed(null);
                    return;
                }

                String sMac, sMask;
                int nResult2=-1;
                // Only the exact text "LanInfoFragment" in extParam1 selects the DHCP branch;
                // anything else, including null, reads the wan1 IP.
                boolean bIsDhcp = (extParam1 != null) && extParam1.equals("LanInfoFragment");

                try {
                    JSONObject jo = new JSONObject(result);
                    jo = jo.getJSONObject("result");
                    // Any of ip, mac or mask missing fails the whole request.
                    cTable.addRow(new String[] {"lan_ip", jo.getString("ip")});
                    sMac = jo.getString("mac");
                    sMask = jo.getString("mask");
                    cTable.addRow(new String[] {"lan_mask", sMask});
                    cTable.addRow(new String[] {"lan_mac", sMac});
                } catch (Exception e) {
                    loadFailed(null);
                    return;
                }

                if(bIsDhcp)     // dhcp enabled ?
                {
                    sServiceName = "dhcpd/config/get";
                    nResult2 = callService(sServiceName, "lan", MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                }
                else
                {
                    sServiceName = "network/interface/wan1/info";
                    nResult2 = callService(sServiceName, null, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                }
                if (nResult2 != 200)
                {
                    loadFailed(null);
                    return;
                }
                try {
                    JSONObject jo2 = new JSONObject(result);
                    jo2 = jo2.getJSONObject("result");
                    if (bIsDhcp)
                    {
                        // The DHCP and WAN rows are optional: each is added only when its field is
                        // present.
                        if (jo2.has("enable")) cTable.addRow("dhcpd_operation", jo2.getBoolean("enable") ? "on" : "off");
                        if (jo2.has("min_ip")) cTable.addRow("dhcpd_start_ip", jo2.getString("min_ip"));
                        if (jo2.has("max_ip")) cTable.addRow("dhcpd_end_ip", jo2.getString("max_ip"));
                    }
                    else
                    {
                        if (jo2.has("ip")) cTable.addRow("wan_ip", jo2.getString("ip"));
                    }
                } catch (Exception e) { loadFailed(null); return;}

                mResult = cTable;
                finish();
                return;
            }

            // Sends type, host and id. Only a "done" result yields an Ok row and finish. Otherwise
            // a Fail row is stored in mResult and the break leads to loadFailed.
            case -11:   // ddns add
            {
                String sServiceName = "ddns/config/add";
                JSONObject jo = new JSONObject();
                String sHostname = (extParam1 != null) ? extParam1 : "";
                String sId = (extParam2 != null) ? extParam2 : "";
                SimpleTable ts = new SimpleTable();
                int nResult = -1;

                try {
                    jo.put("type", "iptime");
                    jo.put("host", sHostname);
                    jo.put("id", sId);
                    nResult = callService(sServiceName, jo, MainActivity.m_nLogonType, MainActivity.m_strSessionId);

                    if (nResult == 200) {
                        jo = new JSONObject(result);
                        if(jo.getString("result").equalsIgnoreCase("done"))  {ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return;}
                    }
                } catch (Exception e) {
                    // do nothing
                }
                ts.addRow(new String[]{"Fail"});
                mResult = ts;
                break;
            }

            case -21:   // network extport set
            {
                String sServiceName;
                JSONObject jo = new JSONObject();
                JSONObject joParam = new JSONObject();
                SimpleTable ts = new SimpleTable();
                int nResult = -1;

                if (httpConfig != null && httpConfig.bFilled) {
                    try {
                        boolean toEdit = false;
                        // Chooses which remote port to edit. HTTPS mode edits the HTTPS port. BOTH
                        // edits the HTTPS port only when remote HTTP is off. Any other mode edits
                        // the HTTP port. For example BOTH with remote HTTP enabled writes
                        // remotehttp_port.
                        switch(httpConfig.mode) {
                        default: break;
                        case "HTTPS": toEdit = true; break;
                        case "BOTH": toEdit = !httpConfig.remote_http_enabled; break;
                        }

                        // extParam1 must parse as an int; a null or non-numeric value is caught
                        // and ends with the Fail row.
                        joParam.put(toEdit ? "remotehttps_port" : "remotehttp_port", Integer.parseInt(extParam1));
                        joParam.put(toEdit ? "remotehttps_flag" : "remotehttp_flag", true);
                        joParam.put("commit", true);
                        sServiceName = "http/config";
                        nResult = callService(sServiceName, joParam, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                        if (nResult == 200) {
                            jo = new JSONObject(result);
                            // Success is judged by the reply's result object containing a mode
                            // field.
                            if (jo.getJSONObject("result").has("mode")) {
                                ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return;
                            }
                        }
                    } catch (Exception e) { }
                } else {

                    try {
                        // Without a filled HTTP config, the port is opened through the wan1 ACL
                        // section instead, and success is judged by an "open" field in the reply.
                        sServiceName = "acl/config";
                        jo.put("ntag", "wan1");
                        joParam.put("flag", true);
                        joParam.put("port", Integer.parseInt(extParam1));
                        jo.put("open", joParam);
                        nResult = callService(sServiceName, jo, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                        if (nResult == 200) {
                            jo = new JSONObject(result);
                            jo = jo.getJSONObject("result");
                            if (jo.has("open")) { ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return; }
                        }
                    } catch (Exception e) {
                    }
                }
                ts.addRow(new String[]{"Fail"});
                mResult = ts;
                break;
            }

            // Each row is mac and pcname. Entries missing either field are skipped, while an
            // unparsable reply fails the request.
            case 101:   // wol show
            {
                String sServiceName = "wol/show";
                int nResult = callService(sServiceName, null, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                SimpleTable ts = new SimpleTable();

                if (nResult != 200)
                {
                    loadFailed(null);
                    return;
                }
                try {
                    JSONObject jo = new JSONObject(result);
                    JSONArray arr = jo.getJSONArray("result");
                    for (int i = 0; i < arr.length(); i++) {
                        try {
                            JSONObject sjo = arr.getJSONObject(i);
                            ts.addRow(sjo.getString("mac"), sjo.getString("pcname"));
                        } catch (Exception e) {
                            continue;
                        }
                    }
                } catch (Exception e) {
                    loadFailed(null);
                    return;
                }
                mResult = ts;
                finish();
                return;
            }

            case 102:   // wol add
            {
                String sServiceName = "wol/add";
                JSONObject jo = new JSONObject();
                SimpleTable ts = new SimpleTable();
                int nResult = -1;

                try {
                    // extParam1 is the MAC and extParam2 the PC name; only a "done" reply
                    // finishes, anything else ends in loadFailed.
                    jo.put("mac", extParam1);
                    jo.put("pcname", extParam2);
                    nResult = callService(sServiceName, jo, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                    if (nResult == 200) {
                        jo = new JSONObject(result);
                        if(jo.getString("result").equalsIgnoreCase("done"))  {ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return;}
                    }
                } catch (Exception e) {
                    // do nothing
                }
                break;
            }

            case 103:   // wol del
            {
                String sServiceName = "wol/del";
                JSONArray arr = new JSONArray();
                SimpleTable ts = new SimpleTable();
                int nResult = -1;

                // The service takes an array; a single MAC from extParam1 is sent as a one-element
                // array.
                arr.put(extParam1);
                nResult = callService(sServiceName, arr, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                if (nResult == 200) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        if(jo.getString("result").equalsIgnoreCase("done")) {ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return;}
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                break;
            }

            case 104:   // wol signal
            {
                String sServiceName = "wol/signal";
                JSONArray arr = new JSONArray();
                JSONObject jo;
                SimpleTable ts = new SimpleTable();
                int nResult = -1;

                arr.put(extParam1);
                // Same one-element MAC array as wol/del; only "done" counts as success.
                nResult = callService(sServiceName, arr, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
                if (nResult == 200) {
                    try {
                        jo = new JSONObject(result);
                        if(jo.getString("result").equalsIgnoreCase("done")) {ts.addRow(new String[]{"Ok"}); mResult = ts; finish(); return;}
                    } catch (Exception e) {
                        // do nothing
                    }
                }
                break;
            }
            }
            // Reached by any break above and by request codes no case handles.
            loadFailed(null);
        }
    }

    /**
     * Replaced with a new HttpGet on each submit and handed to the loader.
     */
    protected HttpRequestBase mRequest;
    protected String mHost;
    /**
     * Holds "user:password" once set from a pair; it is split at the first colon for basic
     * authentication and Base64 encoded for mashup logins.
     */
    protected String mAuthority = "";
    /**
     * Empty or starting with "/" after setPath; the session types rewrite cgi-bin to sess-bin in
     * place.
     */
    protected String mPath = "";
    /**
     * Order is kept: setParam replaces an existing name in its slot, and the URL query is built in
     * this order.
     */
    protected List<NameValuePair> mParams = new ArrayList<NameValuePair>();
    protected OnLoadFinishListener mLoadFinishListener;
    /**
     * When true, the old cgi path reads /version first and checks it against
     * REQUIRED_FIRMWARE_VER.
     */
    protected boolean mCheckFirmware = true;
    /**
     * Volatile because cancel sets it on the caller's thread while the loader thread reads it
     * before posting.
     */
    protected volatile boolean mIsCancelled = false;
    protected AsyncLoader mAsyncLoader;
    /**
     * Read by the posted finish runnable, so it must be set before finish is called.
     */
    protected SimpleTable mResult;
    protected int mTimeout = DEFAULT_TIMEOUT;

    /**
    *  상태변수 설정
    */
    protected boolean m_bIsLogin = false;

    /**
     * 새 서비스 설정
     */
    protected String m_username = "", m_userpass = "";
    protected JSONObject jsonParam = null;
    /**
     * Body of the last callService reply, reset to null at each call; callers parse it right after
     * the call, before the next one overwrites it.
     */
    protected String result = null;
    protected String scheme;
    /**
     * Meaning depends on the request code, for example host name for DDNS, port for request -21,
     * and MAC and PC name for WOL.
     */
    protected String extParam1 = null, extParam2 = null;

    /**
     * Stays -1 until a loader run has completed the checkup probe.
     */
    public int useServiceCgi = -1; // set by checkup, 0 = old cgi, 1 = service.cgi
    protected Boolean useHttps = false;
    public HttpConfig httpConfig = null;

    public HttpRequestHelper(OnLoadFinishListener l, String host, boolean https) {
        this(l, null, host, "", https);
        m_bIsLogin = false;
    }

    /**
     * setHost appends MainActivity.m_router.admin_port when the host has no colon, so that router
     * entry must exist before construction.
     */
    public HttpRequestHelper(OnLoadFinishListener l, String authority, String host, String path, boolean https) {
    	this.mLoadFinishListener = l;
    	setAuthority(authority);
    	setUri(host, path);
        m_bIsLogin = false;
        useHttps = https;
        scheme = https ? "https://" : "http://";
    }

    public void setHttpProtocol(boolean https){
        useHttps = https;
        scheme = https ? "https://" : "http://";
    }

    public void setExtraParam(String p1, String p2) { extParam1 = p1; extParam2 = p2; }

    public HttpRequestHelper(OnLoadFinishListener l, String username, String userpass, String host, String path, boolean https) {
        // The three-argument chain first sets a null authority, which the username/password
        // overload then replaces when both are non-null.
        this(l, null, host, path, https); setAuthority(username, userpass);
        m_bIsLogin = false;
        useHttps = https;
    }

    public String getAuthority() {
    	return mAuthority;
    }

    public String getHost() {
    	return mHost;
    }

    public String getPath() {
    	return mPath;
    }

    /**
     * Linear search returning the first matching value, or null when the name is absent.
     */
    public String getParam(String key) {
    	for (int i = 0; mParams != null && i < mParams.size(); i++)
    		if (mParams.get(i).getName().equals(key))
    			return mParams.get(i).getValue();
    	return null;
    }

    public SimpleTable getResult() {
    	return mResult;
    }

    public void setUri(String host, String path) {
    	setHost(host);
    	setPath(path);
    }

    /**
     * Does not touch m_username or m_userpass, so session logins keep the previous pair.
     */
    public void setAuthority(String authority) {
    	mAuthority = authority;
    }

    /**
     * Changes nothing unless both parts are non-null. For example "u" and "p" give mAuthority
     * "u:p".
     */
    public void setAuthority(String username, String userpass) {
        if (username != null && userpass != null) {
            m_username = username;
            m_userpass = userpass;
            mAuthority = username + ":" + userpass;
        }
    }
    /**
     * Fetches the captcha file name. Types 0, 1 and 6 use cgi-bin, with basic credentials on
     * firmware at or above the minimum when any credential is set; all other types use sess-bin,
     * and types 2 and 5 also send the session cookie. Returns the HTTP status, or -1 when the
     * request threw, and stores a 200 body in MainActivity.m_captcha_image_file.
     */
    public int GetImageCodeAndBitmap(String server_addr) {
        DefaultHttpClient dhc = new DefaultHttpClient();
        dhc.getParams().setParameter("http.connection.timeout", mTimeout);
        dhc.getParams().setParameter("http.socket.timeout", mTimeout);
        HttpResponse response = null;
        int nResult = -1;
        URI uri = null;
        // check with added firmware version api for mashup problem
        if (MainActivity.m_nLogonType == 0 || MainActivity.m_nLogonType ==1 || MainActivity.m_nLogonType == 6 ) {
            // firmware version
            double dbVersion = Double.parseDouble(MainActivity.m_Firmware_version);
            if (dbVersion >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) {
                if(m_username.length() > 0 || m_userpass.length() > 0){
                    UsernamePasswordCredentials upc = new UsernamePasswordCredentials(mAuthority);
                    dhc.getCredentialsProvider().setCredentials(new AuthScope(null, -1), upc);
                }
            }
            uri = URI.create(new StringBuilder().append(server_addr).append("/cgi-bin/captcha.cgi?act=nameonly").toString());
        } else {
            uri = URI.create(new StringBuilder().append(server_addr).append("/sess-bin/captcha.cgi?act=nameonly").toString());
        }

        HttpRequestBase hrb = new HttpGet(uri);
        try
        {
            if (MainActivity.m_nLogonType == 2 || MainActivity.m_nLogonType == 5) {
                if (!(MainActivity.m_strSessionId == null || MainActivity.m_strSessionId.length() <= 0))
                    hrb.addHeader("Cookie", "efm_session_id=" + MainActivity.m_strSessionId);
            }
            String strReferer = String.format("http://%s", mHost);
            hrb.addHeader("Referer", strReferer);
            response = dhc.execute(hrb);
            nResult = response.getStatusLine().getStatusCode();
            if (nResult == 200)
            {
                MainActivity.m_captcha_image_file = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
        } finally {
            try{ if (response!=null) response.getEntity().consumeContent(); } catch (Exception e) {}
        }
        return nResult;
    }
    /**
     * Downloads and decodes the captcha image into MainActivity.m_Bitmap, using the same
     * credential rule as GetImageCodeAndBitmap. Returns the HTTP status, or -1 when the request
     * threw.
     */
    public int getCaptchaImage(String img_name) {
        URI uri = URI.create(img_name);
        HttpRequestBase hrb = new HttpGet(uri);

        DefaultHttpClient dhc = new DefaultHttpClient();

        dhc.getParams().setParameter("http.connection.timeout", mTimeout);
        dhc.getParams().setParameter("http.socket.timeout", mTimeout);

        HttpResponse response = null;
        int nResult=-1;

        double dbVersion = 0.0;

		if (MainActivity.m_nLogonType == 0 || MainActivity.m_nLogonType ==1 || MainActivity.m_nLogonType == 6) {
                dbVersion = Double.parseDouble(MainActivity.m_Firmware_version);
                if( dbVersion >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)) {
                    if(m_username.length() > 0 || m_userpass.length() > 0){
                        UsernamePasswordCredentials upc = new UsernamePasswordCredentials(mAuthority);
                        dhc.getCredentialsProvider().setCredentials(new AuthScope(null, -1), upc);
                    }
                }
        }

        // Cleared first so a failed download or decode leaves null rather than an older image.
        MainActivity.m_Bitmap = null;

        try {
            response = dhc.execute(hrb);
            nResult = response.getStatusLine().getStatusCode();
            if (nResult == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                // Buffers the whole body before decoding so the decoder reads from memory.
                HttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                InputStream in = bufferedEntity.getContent();
                MainActivity.m_Bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
        } finally {
            try{ if (response!=null) response.getEntity().consumeContent(); } catch (Exception e) {}
        }

        return nResult;
    }


	
	/**
	 * Unlike submit, passes the existing mRequest instead of creating one, so it relies on
	 * mRequest set by an earlier submit.
	 */
	public void submitForImageOrLogin(final int requestCode) {
        mIsCancelled = false;
        mAsyncLoader = new AsyncLoader(mRequest, requestCode);
        mAsyncLoader.start();        
    }
	/**
	 * set a variable to inform it's logging process
	 */
	public void markIsLoginSession() {
		m_bIsLogin = true;
	}
	
	public boolean getMarkLoginSession(){
		return m_bIsLogin;
	}
	
	public void unMarkLoginSession() {
		m_bIsLogin = false;
	}
	public void setHost(String host) {
    	if (host == null)
    		mHost = "";
        else mHost = host;
        if(!mHost.contains(":")) {
            mHost += ":" + MainActivity.m_router.admin_port;
        }
    }

    /**
     * The port is parsed as an int, so "080" becomes 80. A non-numeric or null port falls back to
     * the admin port. A null host gives "" with no port, unlike setHost(null).
     */
    public void setHost(String host, String port) {
        if(host != null) {
            try {
                setHost(host + ":" + Integer.parseInt(port));
            } catch (NumberFormatException nfe) { setHost(host);
            } catch (NullPointerException npe) { setHost(host);
            }
        }
        else
            mHost = "";
    }
    
    /**
     * Normalises to a leading slash: null gives "", "a/b" gives "/a/b" and "/a" stays "/a".
     */
    public void setPath(String path) {
    	if (path == null)
    		mPath = "";
        else if (path.startsWith("/"))
    		mPath = path;
    	else
    		mPath = "/" + path;
    }
    
    /**
     * Replaces the first entry with the same name in place; otherwise appends.
     */
    public void setParam(String key, String value) {
    	if (mParams != null) {
		    for (int i = 0 ; i < mParams.size(); i++) {
		    	if (mParams.get(i).getName().equals(key)) {
		    		mParams.set(i, new BasicNameValuePair(key, value));
		    		return;
		    	}
		    }
		    mParams.add(new BasicNameValuePair(key, value));
    	}
    }
    
    public void setParams(String... nameAndValue) {
    	// A null array or an odd count is ignored entirely rather than partly applied.
    	if (nameAndValue == null || nameAndValue.length % 2 != 0)
    		return;
    	for (int i = 0; i < nameAndValue.length; i += 2)
    		setParam(nameAndValue[i], nameAndValue[i+1]);
    }

    public void setJsonParam(JSONObject jo) {
        jsonParam = jo;
    }

    public void setTimeout(int timeout) {
    	mTimeout = timeout;
    }
    
    public void setLoadFinishListener(OnLoadFinishListener l) {
    	mLoadFinishListener = l;
    }
    
    public void resetParams() {
    	mParams.clear();
    }
    
    /**
     * Each call starts a new thread. Runs started back to back share this helper's fields and the
     * static MainActivity state.
     */
    public void submit(int requestCode) {
        mIsCancelled = false;
        mRequest = new HttpGet();
        mAsyncLoader = new AsyncLoader(mRequest, requestCode);
        mAsyncLoader.start();        
    }

    public void cancel() {
        // Set before interrupting so a loader that still finishes will not post callbacks; a
        // runnable already posted still runs.
        mIsCancelled = true;
        if (mAsyncLoader != null && mAsyncLoader.isAlive())
            mAsyncLoader.interrupt();
    }


    /**
     * Posts username, password and the current captcha code and file to login_handler.cgi. A 200
     * body becomes MainActivity.m_strSessionId. Returns the HTTP status, or -1 when the request
     * threw.
     */
    public int LoginForCaptchaActivity() {
        ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("username", m_username));
        nvps.add(new BasicNameValuePair("passwd", m_userpass));
        nvps.add(new BasicNameValuePair("act", "session_id"));

        nvps.add(new BasicNameValuePair("captcha_on", "1"));
        nvps.add(new BasicNameValuePair("captcha_code", MainActivity.m_captcha_code));
        nvps.add(new BasicNameValuePair("captcha_file", MainActivity.m_captcha_image_file));

        DefaultHttpClient dhc = new DefaultHttpClient();
        dhc.getParams().setParameter("http.connection.timeout", mTimeout);
        dhc.getParams().setParameter("http.socket.timeout", mTimeout);
        HttpResponse res = null;
        int nResult = -1;

        try {
            HttpPost httpost = new HttpPost("http://" + mHost + "/sess-bin/login_handler.cgi");
            httpost.setEntity(new UrlEncodedFormEntity(nvps, "EUC-KR"));
            httpost.addHeader("Referer", String.format("http://%s", mHost));
            res = dhc.execute(httpost);
            nResult = res.getStatusLine().getStatusCode();
            if (nResult == 200) {
                MainActivity.m_strSessionId = EntityUtils.toString(res.getEntity());
            }
        } catch (Exception e) {
        } finally {
            try{ if (res!=null) res.getEntity().consumeContent(); } catch (Exception e) {}
        }

        return nResult;
    }

    /**
     * Service names containing ".cgi", and "checkup", are sent as GET to "/<name>". All others are
     * POSTed to /cgi/service.cgi as JSON {"method": name, "params": joParam}, with params omitted
     * when joParam is null. Returns the HTTP status and leaves the body in result; on any
     * exception it returns -1 and result stays null.
     */
    int callService(String sServiceName, Object joParam, int nType, String sSessionId) {
        result = null;
        StringBuilder sb = new StringBuilder();
        String urlString = scheme + mHost.toLowerCase();
        boolean myUseServiceCgi = !sServiceName.contains(".cgi");
        if(sServiceName.equals("checkup")) myUseServiceCgi = false;

        // Only a session/login call that carries parameters captures the session cookie from the
        // reply.
        boolean bGetCookie = sServiceName.equalsIgnoreCase("session/login") && joParam != null;
        HttpURLConnection conn = null;

        try {
            URL url;
            if (myUseServiceCgi) {
                url = new URL(urlString + "/cgi/service.cgi");
                conn = (HttpURLConnection) url.openConnection();
            } else {
                url = new URL(urlString + "/" + sServiceName);
                conn = (HttpURLConnection)url.openConnection();
            }
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                String host_name = url.getHost();
                SslManager.setAllowDomain(host_name);
                httpsConn.setSSLSocketFactory(SslManager.getSafeSocketFactory());
                httpsConn.setHostnameVerifier(SslManager.getStrictHostnameVerifier());
            }

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            if (myUseServiceCgi) { conn.setDoInput(true); conn.setDoOutput(true); }
            conn.setRequestMethod(myUseServiceCgi ? "POST" : "GET");

            int porti = url.getPort();
            if (useHttps && (porti == 443 || porti == -1))
                conn.setRequestProperty("Referer", "https://" + url.getHost());
            else conn.setRequestProperty("Referer", urlString);
            conn.setRequestProperty("Connection", "close");
            if (myUseServiceCgi) conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Types 1 and 6 send the token as HTTP Basic authorization; every other type sends it
            // verbatim as the Cookie header, which is why the stored id keeps its "name=value"
            // form.
            if (sSessionId != null && !sSessionId.isEmpty()) {
                if (nType == 1 || nType == 6) {
                    conn.setRequestProperty("Authorization", "Basic " + sSessionId);
                }
                else conn.setRequestProperty("Cookie", sSessionId);
            }

            if (myUseServiceCgi) {
                JSONObject jo = new JSONObject();
                jo.put("method", sServiceName);
                if (joParam != null) jo.put("params", joParam);
                String postParam = jo.toString();

                OutputStream os = conn.getOutputStream();
                os.write(postParam.getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();
            }
            else conn.connect();

            int httpResult = conn.getResponseCode();

            // Splits one Set-Cookie value at ";" and keeps the whole "efm_session_id=..." segment
            // as the session id, also storing it against the current LAN MAC when known.
            if (bGetCookie && httpResult == HttpURLConnection.HTTP_OK) {
                String strCookie = conn.getHeaderField("set-cookie");
                if (strCookie != null) {
                    String[] strCookies = strCookie.split(";");
                    for (int i = 0; i < strCookies.length; i++) {
                        if (strCookies[i].startsWith("efm_session_id")) {
                            MainActivity.m_strSessionId = strCookies[i];
                            if(!MainActivity.m_current_lan_mac.isEmpty()) {
                                MainActivity.setSessionMap(MainActivity.m_current_lan_mac, MainActivity.m_strSessionId);
                            }
                            break;
                        }
                    }
                }
            }

            // An error reply with no body has no error stream; it reads as an empty body.
            InputStream body = (httpResult == HttpURLConnection.HTTP_OK) ? conn.getInputStream() : conn.getErrorStream();
            // Lines are joined without newlines using the default charset, so the JSON parsers see
            // one continuous string.
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(body != null ? body : new ByteArrayInputStream(new byte[0]))
            );
            String line = null;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            result = sb.toString();
            // Over HTTPS a successful checkup is reported as 404, which makes run choose the
            // service.cgi path.
            if (useHttps && (sServiceName.equals("checkup") && httpResult == HttpURLConnection.HTTP_OK)) httpResult = HttpURLConnection.HTTP_NOT_FOUND;
            return httpResult;
        } catch(Exception e) {
            return -1;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Returns 1 when the admin account is changed, 0 when it is not, and -1 on failure. An
     * unauthenticated 401 is retried once with a fixed username:password pair as a Basic token. A
     * 401 on that retry is taken as "changed", and a 200 whose "result" is not a boolean gives -1.
     */
    int getCheckAdminChanged() {
        String sServiceName = "admin/changed";
        int nResult = callService(sServiceName, null, -1, null);
        if(nResult == 401) {
            // retry with the factory default account
            String auth = "admin:admin";
            byte[] authEncode = auth.getBytes();
            String sessionInfo = Base64.encodeToString(authEncode, Base64.NO_WRAP);
            nResult = callService(sServiceName, null, 1, sessionInfo);
        }
        if (nResult == 200) {
            int nChanged = -1;
            try {
                JSONObject jo = new JSONObject(result);
                nChanged = jo.getBoolean("result") ? 1 : 0;
            } catch (Exception e) {
                // do nothing
            }
            return nChanged;
        }
        else if (nResult == 401) return 1;
        else return -1;
    }

    /**
     * Calls session/login without parameters or session. A 200 carrying error.data means a session
     * login: 2, or 3 if any entry equals "captcha". A 401 means basic authentication (1). Anything
     * else, including a 200 without that array, gives -1.
     */
    private int getServiceLoginType() {
        int fnResult = 1;
        String sServiceName = "session/login";
        int nResult = callService(sServiceName, null, -1, null );
        if (nResult == 200) {
            try {
                JSONObject jo = new JSONObject(result);
                jo = jo.getJSONObject("error");
                JSONArray arr = jo.getJSONArray("data");
                fnResult = 2; // id session
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.getString(i).equalsIgnoreCase("captcha")) {
                        fnResult = 3; // captcha session
                        break;
                    }
                }
                return fnResult;
            } catch (Exception e) {
                // do nothing
            }
        }
        else if (nResult == 401) return 1;
        return -1;
    }

    /**
     * Returns the HTTP status of session/info, except that a 200 whose error code equals the one
     * checked here becomes 502, and an unparsable 200 becomes -1.
     */
    int checkSessionActive() {
        String sServiceName = "session/info";
        int nResult = callService(sServiceName, null, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
        if (nResult== 200) {
            try {
                JSONObject jo = new JSONObject(result);
                if(jo.has("error")) {
                    jo = jo.getJSONObject("error");
                    int errno = jo.getInt("code");
                    if(errno == -31998) return 502;		// HTTP_BAD_GATEWAY : has error section
                }
            } catch (Exception e) {
                return -1;
            }
        }
        return nResult;
    }

    int loginServiceCgi(int nType) {
        int nResult = -1;
        // Types 2 to 5 log in through session/login, and 3 and 4 add the captcha text and image
        // path. Types 1 and 6 instead check the Base64 form of mAuthority against product/info.
        boolean bIsSessionType = (nType >= 2) && (nType <= 5);
        boolean bIsCaptcha = (nType == 3) || (nType == 4);

        if (bIsSessionType) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("id", m_username);
                jo.put("pw", m_userpass);

                if (bIsCaptcha) {
                    JSONObject jo_captcha = new JSONObject();
                    jo_captcha.put("text", MainActivity.m_captcha_code);
                    jo_captcha.put("url", MainActivity.m_captcha_image_file);
                    jo.put("captcha", jo_captcha);
                }

                String sServiceName = "session/login";
                // Sent with parameters so callService captures the session cookie; no session is
                // sent with the login itself.
                nResult = callService(sServiceName, jo, -1, null);
                if (nResult == 200) {
                    jo = new JSONObject(result);
                    if(jo.getString("result").equals("done")) return 200;
                    // A 200 whose result is not "done" is a rejected login: captcha types report
                    // 502 so the caller asks for a new captcha, others report 401.
                    if (bIsCaptcha) return HttpURLConnection.HTTP_BAD_GATEWAY;
                    return HttpURLConnection.HTTP_UNAUTHORIZED;
                } else return -1;

            } catch (Exception e) { return -1; }
        }
        else {
            // The Base64 of "user:password" is the Basic token. It is kept as the session id only
            // when product/info answers 200; other statuses are returned unchanged.
            String auth = mAuthority;
            byte[] authEncode = auth.getBytes();
            String sMashupSessionId = Base64.encodeToString(authEncode, Base64.NO_WRAP);
            String sServiceName = "product/info";

            nResult = callService(sServiceName, null, 1, sMashupSessionId);
            if (nResult == -1) return -1;
            else if (nResult == 200) {
                MainActivity.m_strSessionId = sMashupSessionId; // keep the basic auth token as the session id
                if (!MainActivity.m_current_lan_mac.isEmpty())
                    MainActivity.setSessionMap(MainActivity.m_current_lan_mac, MainActivity.m_strSessionId);
            } else return nResult;

            return nResult;
        }
    }

    /**
     * Only session types 2 to 5 refresh their session; the reply is ignored.
     */
    void sessionUpdate() {
        if (MainActivity.m_nLogonType < 2
            || MainActivity.m_nLogonType > 5) return;
        String sServiceName = "session/update";
        JSONObject joParam = null;
        callService(sServiceName, joParam, MainActivity.m_nLogonType, MainActivity.m_strSessionId);
    }
}
