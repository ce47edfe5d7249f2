/*
 * Probes a host by requesting its /checkup path on a background thread and reports the outcome on
 * the main thread through an OnLoadFinishListener. submit clears the cancel flag and starts a new
 * AsyncLoader. cancel sets the flag and interrupts the thread, and the flag stops any later
 * callback from being posted. Getting any response status counts as success; the status and body
 * are never inspected. For HTTPS, the URL's host is passed to SslManager.setAllowDomain before its
 * socket factory and hostname verifier are installed.
 */
package kr.co.torrorex.wol.cgi;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestHelper_checkup {
    public static final int DEFAULT_TIMEOUT = 5000;
    protected OnLoadFinishListener mLoadFinishListener;
    protected String mHost;
    protected String scheme;
    protected AsyncLoader mAsyncLoader;
    /**
     * volatile because cancel writes it on the caller's thread while the loader reads it on its
     * own thread.
     */
    protected volatile boolean mIsCancelled = false;

    public HttpRequestHelper_checkup(OnLoadFinishListener listener, String host, boolean useHttps) {
        mLoadFinishListener = listener;
        mHost = host;
        scheme = useHttps ? "https://" : "http://";
    }

    /**
     * Each call replaces mAsyncLoader, so cancel only interrupts the latest loader.
     */
    public void submit(int requestCode) {
        mIsCancelled = false;
        mAsyncLoader = new AsyncLoader(requestCode);
        mAsyncLoader.start();
    }

    /**
     * The flag, not the interrupt, is what stops the callbacks from being posted once the loader
     * finishes.
     */
    public void cancel() {
        mIsCancelled = true;
        if (mAsyncLoader != null && mAsyncLoader.isAlive()) {
            mAsyncLoader.interrupt();
        }
    }

    protected class AsyncLoader extends Thread {
        private final int requestCode;
        private final Handler uiHandler;

        public AsyncLoader(final int requestCode) {
            this.requestCode = requestCode;
            // Bound to the main looper, so callbacks run on the UI thread whichever thread created
            // the loader.
            this.uiHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(scheme + mHost + "/checkup");
                urlConnection = (HttpURLConnection)url.openConnection();
                if (urlConnection instanceof HttpsURLConnection) {
                    HttpsURLConnection s_urlConnection = (HttpsURLConnection) urlConnection;
                    SslManager.setAllowDomain(url.getHost());
                    s_urlConnection.setSSLSocketFactory(SslManager.getSafeSocketFactory());
                    s_urlConnection.setHostnameVerifier(SslManager.getStrictHostnameVerifier());
                }

                urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
                urlConnection.setReadTimeout(DEFAULT_TIMEOUT);

                // Asks the server to close the connection instead of keeping it alive.
                urlConnection.setRequestProperty("Connection", "close");

                urlConnection.connect();
                // Reading the status makes the request complete. Connect or I/O errors go to
                // loadFailed instead.
                urlConnection.getResponseCode();
                finish();
            } catch (Exception e) {
                loadFailed(e);
            }  finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        protected void finish() {
            // The flag is checked when posting, so a cancel that comes after this point does not
            // stop the callback. Only requestCode 1 reaches onLoadFinish, and it gets a null
            // table.
            if (!mIsCancelled) uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (requestCode == 1) {
                        mLoadFinishListener.onLoadFinish(requestCode, null);
                    }
                }
            });
        }

        protected void loadFailed(final Exception e) {
            // Failures are reported for every request code.
            if (!mIsCancelled) uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadFinishListener.onLoadFail(requestCode, e);
                }
            });
        }
    }
}
