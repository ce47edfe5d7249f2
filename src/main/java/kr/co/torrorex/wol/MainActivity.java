/*
 * Hosts the app's content screen and keeps login, router and session state in public static fields
 * that other classes read and write directly. onCreate resets that state, creates a fresh session
 * map and router object, and adds the router list fragment only on a first launch.
 * onSaveInstanceState and onRestoreInstanceState carry the session map, session id, HTTPS flag,
 * router fields and LAN MAC across recreation, writing empty strings in place of nulls. A bottom
 * status bar is slid in and out with animations, and helper methods set or clear its text.
 */
package kr.co.torrorex.wol;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kr.co.torrorex.wol.utils.BaseActivity;
import kr.co.torrorex.wol.utils.EFMRouter;

public class MainActivity  extends BaseActivity {

	/**
	 * Dismissed by ModifyAdminPortClass when its search ends, so it must be assigned before that
	 * class is constructed.
	 */
	public static ProgressDialog GetPortProgressDialog;
	/**
	 * Currently selected router, replaced in onCreate; ModifyAdminPortClass reads its serial and
	 * address and writes its admin_port.
	 */
	public static EFMRouter m_router  = null;
	public static HashMap<String, String> m_sessionMap;
	/**
	 * Receives ADMIN_PORT_SUCCESS or ADMIN_PORT_FAILED from ModifyAdminPortClass, so it must be
	 * non-null before a port search finishes.
	 */
	protected static Handler AdminPortHandler;
	
	protected static final int ADMIN_PORT_SUCCESS = 5000;
	protected static final int ADMIN_PORT_FAILED = 5001;
	
	public static int m_nLogonType  = -1;
	public static boolean m_bLoginSession;
	public static String m_strSessionId;
 
    public static boolean g_useHttps;  
    public static final String MINIMUM_FIRMWARE_VERSION  = "9.30";
    public static String m_Firmware_version;
    
    public static boolean m_bAuth_not_set;
    public static String  m_captcha_code;
    public static String  m_captcha_image_file;

    public static Bitmap  m_Bitmap;
    public static String  m_strTarget_mac;
    public static String  m_current_lan_mac;
    public static boolean TypeLAN;
    public static boolean m_eCosRouter;
    public static RouterListFragment DB_Update_fragment;
    
    
    /**
     * Uses the previous value returned by put: -1 when the key had none (or held null), 0 when a
     * value was replaced; e.g. the first put of "sid" gives -1 and a second gives 0. The map must
     * already exist from onCreate or a restore.
     */
    public static int setSessionMap(String key,String value)
    {
    	String strRet =m_sessionMap.put(key,value);
    	if(null==strRet)
    	    return -1;
    	else
    		return 0;
    }
    
    /**
     * Returns null for a key that was never set.
     */
    public static String getSessionMap(String key)
    {
    	return m_sessionMap.get(key);
    }
    
    public static void printSessionMap()
    {
    	Set<?> set = m_sessionMap.entrySet(); 
    	if(null!=set)
    	{	
    	    Iterator<?> i = set.iterator();
    	    if(null!=i)
    	    {
    	    	while(i.hasNext()){ 
    			   Map.Entry<String, String> me = (Map.Entry<String, String>)i.next(); 
    	    	}
    	    }
    	}
    }
	
    
	private View mStatusbar;
	private boolean mStatusbarIsHidden = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        
		
		// 타이틀바 숨기기
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Content Layout 보여주기
		setContentView(R.layout.layout_content_with_statusbar);
		
		mStatusbar = findViewById(R.id.statusbar);
		mStatusbarIsHidden = true;
			
		// Static fields outlive the activity instance, so each creation resets the login state
		// rather than inheriting it from an earlier instance.
		m_bLoginSession =false;		
		m_nLogonType = -1;		
		m_strSessionId="";
	    m_captcha_code="";
	    m_captcha_image_file ="";
	    m_current_lan_mac = ""; 
	    m_eCosRouter = false;
		
		// 로그인 세션중에 사용될 세션 맵 초기화
		 if(m_sessionMap != null){ 
			 // A map left over from an earlier instance is emptied before being replaced by a new
			 // one.
			 m_sessionMap.clear();
			 m_sessionMap = null;
		 }
		 m_sessionMap = new HashMap<String, String>();
		 
		 m_router = new EFMRouter();
				 
		 
		// 최상단 Fragment 보여주기
        if (savedInstanceState == null) {
        	Fragment fragment = Fragment.instantiate(this, RouterListFragment.class.getName());
        	DB_Update_fragment = (RouterListFragment) fragment;
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, "router_list").commit();
        }
        
       
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		 super.onSaveInstanceState(outState);
		 
         // HashMap is Serializable, so the whole map fits in the bundle.
         outState.putSerializable("sessionMap", m_sessionMap);
         
         // Each string is saved as "" when null, so the restore below never reads back a missing
         // key as null.
         if(m_strSessionId !=null)
          outState.putString("current_session" ,m_strSessionId);
         else
          outState.putString("current_session" ,"");	  
         
         outState.putBoolean("useHttps" ,g_useHttps);
         
         if(m_router.serial !=null)
             outState.putString("serial" ,m_router.serial);
         else
             outState.putString("serial" ,"");
         
         if(m_router.name !=null)
             outState.putString("name" ,m_router.name);
         else
             outState.putString("name" ,"");

         if(m_router.address !=null)
             outState.putString("address" ,m_router.address);
         else
             outState.putString("address" ,"");

         if(m_router.username !=null)
             outState.putString("username" ,m_router.username);
         else
             outState.putString("username" ,"");
         
         if(m_router.pass !=null)
             outState.putString("pass" ,m_router.pass);
         else
             outState.putString("pass" ,"");
         
         if(m_current_lan_mac !=null)
             outState.putString("current_lan_mac" ,m_current_lan_mac);
         else
             outState.putString("current_lan_mac" ,"");
	}
 
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
         // Runs after onCreate, so these values overwrite the fresh map and router created there.
         super.onRestoreInstanceState(savedInstanceState); 
    
         m_sessionMap = (HashMap<String, String>) savedInstanceState.getSerializable("sessionMap");
         g_useHttps   = savedInstanceState.getBoolean("useHttps");
         m_strSessionId = savedInstanceState.getString("current_session");
       
         m_router.serial = savedInstanceState.getString("serial");
         m_router.name   = savedInstanceState.getString("name");
         m_router.address = savedInstanceState.getString("address");
         m_router.username = savedInstanceState.getString("username");
         m_router.pass   = savedInstanceState.getString("pass");
         
         m_current_lan_mac   = savedInstanceState.getString("current_lan_mac"); 
	}     
	 
	public View getStatusbar() {
		return mStatusbar;
	}
	
	public void hideStatusbar() {
		// The flag keeps repeated calls from restarting the slide-out.
		if (mStatusbarIsHidden == false) {
			mStatusbarIsHidden = true;			
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation arg0) {
					// The view is hidden only when the slide finishes, so it stays visible while
					// it animates.
					mStatusbar.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
				
			});
			
			if (mStatusbar != null) {	
				mStatusbar.startAnimation(anim);
			}
		}
	}
	
	public void showStatusbar() {
		if (mStatusbarIsHidden == true) {
			mStatusbarIsHidden = false;
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
			
			if (mStatusbar != null) {				
				mStatusbar.startAnimation(anim);
				// Made visible at the moment the slide-in starts, so it appears moving up from the
				// bottom.
				mStatusbar.setVisibility(View.VISIBLE);
			}
		}
	}
		
	public boolean isStatusbarHidden() {
		return mStatusbarIsHidden;
	}
	
	public void setStatusbarText(final int resid) {
		// Resolves the string resource, then uses the String overload.
		setStatusbarText(getString(resid));
	}
	
	public void setStatusbarText(String text) {
		// Quietly does nothing when the layout has no status bar.
		if (mStatusbar == null) {
			return;
		}
		
		final View statusbar_text = mStatusbar.findViewById(R.id.statusbar_text);
		
		if (statusbar_text != null) {
			((TextView)statusbar_text).setText(text);
		}
	}
	
	public void clearStatusbar() {
		if (mStatusbar == null) {
			return;
		}		
		View statusbar_text = mStatusbar.findViewById(R.id.statusbar_text);
		if (statusbar_text != null) {
			((TextView)statusbar_text).setText("");
		}
	}
}
