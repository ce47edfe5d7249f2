/*
 * Callback receiving a matching router's model name and presentation URL.
 */
package kr.co.torrorex.wol.utils;

public interface UpnpDeviceAdded {
    public void upnpDeviceAdded(String modelName, String presentationURL);
}
