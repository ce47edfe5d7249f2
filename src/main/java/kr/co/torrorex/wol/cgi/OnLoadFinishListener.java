/*
 * Callbacks for an asynchronous load; on success the result table may be null.
 */
package kr.co.torrorex.wol.cgi;

public interface OnLoadFinishListener {
    public void onLoadFinish(int requestCode, SimpleTable result);
    public void onLoadFail(int requestCode, Exception e);
}
