/*
 * Finds the current router's admin port by UPnP discovery and stores it. The constructor calls Run
 * at once; Run loads the router's database row by serial and schedules a discovery start after 500
 * ms. Discovery runs for 3 s, during which upnpDeviceAdded records each device's host and port and
 * sets a success flag when an ipTIME device's host equals the router address. mStopSearch then
 * calls SearchAdminport, which dismisses the shared progress dialog, saves the port on success and
 * posts ADMIN_PORT_SUCCESS or ADMIN_PORT_FAILED to MainActivity's handler. mHandler is bound to
 * the looper of the thread that constructs the object.
 */
package kr.co.torrorex.wol;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.EFMRouter;
import kr.co.torrorex.wol.utils.UpnpDeviceAdded;
import kr.co.torrorex.wol.utils.UpnpDiscovery;

public class ModifyAdminPortClass implements UpnpDeviceAdded{
	
	protected BaseActivity mActivity;
	protected Handler mHandler = new Handler();
	protected UpnpDiscovery mUpnpDiscover;
	protected DBHelper mDBHelper;
	
	protected boolean mSearchAdminportSuccess = false;
	
   	protected String deviceModel = "";
   	protected String deviceIp = "";
   	/**
   	 * Fallback used when a device location URL carries no explicit port.
   	 */
   	protected int deviceAdminPort = 80;
	protected EFMRouter mDevice = new EFMRouter();
	
	protected Exception mCause;
	
	Message msg = null;
	
	public ModifyAdminPortClass(BaseActivity activity, Exception e)
	{ 
		mActivity = activity;
		mCause = e;
		Run();
	}
	
	public void Run()
    {
        mDBHelper = new DBHelper(mActivity);
        String serial = MainActivity.m_router.serial;
        // With no serial, no search is scheduled and no result message is posted.
        if (serial == null) {
            return;
        }

        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        String sql = "select * from Routers where serial=?";
        Cursor cursor = db.rawQuery(sql, new String[] { serial });

        cursor.moveToFirst();
        // mDevice comes from the first matching row; its serial is what saveToDB later updates.
        mDevice = new EFMRouter(cursor);

        cursor.close();
        db.close();
        
        mHandler.postDelayed(mStartSearch, 500);
    }

    @Override
    public void upnpDeviceAdded(String devName, String location) {
    	this.deviceModel = devName;
    	
    	try {
    		Uri uri = Uri.parse(location);
    		deviceIp = uri.getHost();
    		// getPort gives -1 when the URL has no port, which the check below turns into 80.
    		deviceAdminPort = uri.getPort();
    	}catch (Exception e){
    		return;
    	}
    	
    	if (deviceAdminPort == -1) {
    		deviceAdminPort = 80;
    	}
    	
        if (this.deviceModel.contains("ipTIME")) {
        	if (MainActivity.m_router.address.equals(deviceIp)) {
        		mSearchAdminportSuccess = true;
        		return;
        	}
        	
        }
    }

    protected Runnable mStartSearch = new Runnable() {
        @Override
        public void run() {
            // Any earlier discovery is stopped before a new one starts.
            if (mUpnpDiscover != null) { mUpnpDiscover.stopDiscovery(); mUpnpDiscover = null; }
            mUpnpDiscover = new UpnpDiscovery();
            mUpnpDiscover.startDiscovery(ModifyAdminPortClass.this);
            
            // Removing pending stops first means only one stop runs, 3 s after the latest start.
            mHandler.removeCallbacks(mStopSearch);
            mHandler.postDelayed(mStopSearch, 3000);
        }
    };
    
    protected Runnable mStopSearch = new Runnable() {
        @Override
        public void run() {
            if (mUpnpDiscover != null) { mUpnpDiscover.stopDiscovery(); mUpnpDiscover = null; }
            SearchAdminport(mSearchAdminportSuccess);
        }
    };
    
	protected void SearchAdminport(boolean result)
	{
		MainActivity.GetPortProgressDialog.dismiss();
		if(result){
			// The port is stored on the shared router as a string.
			MainActivity.m_router.admin_port = String.valueOf(deviceAdminPort);
			saveToDB();
			
			msg = Message.obtain();
			msg.what = MainActivity.ADMIN_PORT_SUCCESS;
			MainActivity.AdminPortHandler.sendMessage(msg);
		}else{
			msg = Message.obtain();
			msg.what = MainActivity.ADMIN_PORT_FAILED;
			MainActivity.AdminPortHandler.sendMessage(msg);
		}
    }

	protected void saveToDB() {
		SQLiteDatabase db = null;
		try {
			db = mDBHelper.getWritableDatabase();
			String sql;
			sql = "update Routers "+
				  "set admin_port=?" +
			      " where serial=?";
			db.execSQL(sql, new Object[] { String.valueOf(deviceAdminPort), mDevice.serial });

		} catch (SQLiteException e){
			e.printStackTrace();
		} finally {
			if (db != null) db.close();
		}
	}
}
