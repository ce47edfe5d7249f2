/*
 * Runs the router captcha login: on first start it fills the fields from MainActivity.m_router,
 * fetches a captcha image, then posts the credentials with the typed code. Each HttpRequestHelper
 * gets this activity as its listener, and replies reach onLoadFinish or onLoadFail tagged with the
 * action code given to submit. Each request start locks the inputs through
 * enable_All_ChildView(false), and each reply unlocks them. After a good login the credentials go
 * to the Routers table and the session id is stored per LAN MAC. A shortcut launch then sends a
 * wake-up; otherwise the activity finishes with result code 7.
 */
package kr.co.torrorex.wol;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.DBHelper;
import kr.co.torrorex.wol.utils.Subtitle;

public class CaptchaLoginActivity extends Activity implements OnLoadFinishListener, View.OnClickListener {

    /**
     * Held so onDestroy can cancel a captcha fetch or login that is still pending; each retry
     * replaces the reference.
     */
    HttpRequestHelper reloadCaptchaImg = null;
    HttpRequestHelper postLogon = null;
    protected HttpRequestHelper mWolApplyHelper;

    /**
     * The negative codes keep captcha and login replies apart from ACT_WOL_WAKEUP in the shared
     * callbacks.
     */
    protected static final int ACT_IMAGE_RELOAD = -1;
    public static final int ACT_RE_LOGIN = -2;
    protected static final int ACT_WOL_WAKEUP = 104;

    protected EditText mRoutername;
    protected EditText mEditUsername;
    protected EditText mEditPass;
    protected EditText mEditCapchaCode;

    protected ImageView captchaImage, mIndicatorUsername, mIndicatorPass;
    protected Button captcha_reload_btn, captcha_login_btn;
    protected ImageView progressImg;

    protected Subtitle mSubtitle;
    /**
     * Copies of the router record taken at first start. username and pass are overwritten with the
     * field text on each login attempt, and strShortCut holds the "from_shortcut" intent extra.
     */
    protected String name,username,pass,router_address, lan_mac_address, strShortCut;
    protected ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_capcha_session);

        mRoutername         = (EditText)findViewById(R.id.edit_router_name);
        mEditUsername       = (EditText)findViewById(R.id.edit_router_username);
        mEditPass           = (EditText)findViewById(R.id.edit_router_pass);
        mEditCapchaCode     = (EditText)findViewById(R.id.edit_captcha_code);
        captchaImage        = (ImageView) findViewById(R.id.captcha_refresh_image);
        captcha_reload_btn  = (Button)findViewById(R.id.captcha_refresh_btn);
        captcha_login_btn   = (Button)findViewById(R.id.edit_router_btn_basic_info);
        progressImg         = (ImageView) findViewById(R.id.captcha_progress_img);
        mIndicatorUsername  = (ImageView) findViewById(R.id.captcha_indicator_username);
        mIndicatorPass      = (ImageView) findViewById(R.id.captcha_indicator_pass);
        // The router name is shown for reference and cannot be edited.
        mRoutername.setEnabled(false);

        captcha_reload_btn.setOnClickListener(this);
        captcha_login_btn.setOnClickListener(this);

        mScrollView = (ScrollView)findViewById(R.id.scroll_captcha_session);

        // A recreated instance finishes instead of restarting the flow, so the watchers, the touch
        // listener and the first captcha fetch are set up only for a fresh launch.
        if( savedInstanceState == null) {
            // initial activation.
            name = MainActivity.m_router.name;
            username = MainActivity.m_router.username;
            pass = MainActivity.m_router.pass;

            lan_mac_address = MainActivity.m_current_lan_mac;
            router_address = MainActivity.m_router.address;

            mRoutername.setText(name);
            mEditUsername.setText(username);
            mEditPass.setText(pass);

            strShortCut = getIntent().getStringExtra("from_shortcut");

            mEditUsername.addTextChangedListener(mInputWatcher);
            mEditPass.addTextChangedListener(mInputWatcher);
            mEditCapchaCode.setOnTouchListener(mCaptchaClickAction);
            retrieveCaptchaImage();
        }
        else {
            // do not restart.
            finish();
        }
     }

     /**
      * Scrolls the captcha field into view after the user lifts a finger from it.
      */
     View.OnTouchListener mCaptchaClickAction = new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
             if(v == mEditCapchaCode) {
                 if(event.getAction() == MotionEvent.ACTION_UP) {
                     // Waits 500 ms, then scrolls the ScrollView to the field's on-screen Y
                     // position.
                     mScrollView.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             int[] pos = new int[2];
                             mEditCapchaCode.getLocationOnScreen(pos);
                             mScrollView.smoothScrollTo(0, pos[1]);
                         }
                     }, 500);
                 }
             }
             // Returning false leaves the touch unconsumed, so the EditText still takes focus and
             // handles the tap normally.
             return false;
         }
     };

    /**
     * Starts a GET for a new captcha image. onLoadFinish reads the bitmap from
     * MainActivity.m_Bitmap and also clears any typed code.
     */
    protected void retrieveCaptchaImage() {
        reloadCaptchaImg = new HttpRequestHelper(this, "get", MainActivity.g_useHttps);
        reloadCaptchaImg.setHost(router_address);
        reloadCaptchaImg.submitForImageOrLogin(ACT_IMAGE_RELOAD);

        enable_All_ChildView(false);
    }


    /**
     * Reads the current field text and posts the login only when both values pass the same
     * patterns that updateIndicators uses. Otherwise it shows an alert and refreshes the indicator
     * icons.
     */
    protected void doLogin() {

        username = mEditUsername.getText().toString();
        pass = mEditPass.getText().toString();

        // The username must be 1 to 20 characters from letters, digits and . - _ + = space ! @ # $
        // % ^ & * ( ), and the password 1 to 32 characters. An empty field fails both checks; for
        // example "admin" passes as a username, and a 21-character username does not.
        if (username.matches("^[A-Za-z0-9\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,20}$") &&
            pass.matches("^[a-zA-Z0-9\\W\\(\\)\\_]{1,32}$")   ) {
            // The session id is cleared before the post. Whatever value it holds when the login
            // reply arrives is what onLoadFinish stores for this LAN MAC.
            MainActivity.m_strSessionId = "" ;
            MainActivity.m_captcha_code = mEditCapchaCode.getText().toString();

            postLogon = new HttpRequestHelper(this, "post", MainActivity.g_useHttps);
            postLogon.setHost(router_address);
            postLogon.setAuthority(username, pass);
            postLogon.submit(ACT_RE_LOGIN);
            enable_All_ChildView(false);
        }
        else {
            new AlertMsg(this, R.string.captcha_requires_user_name_and_pass).show();
            // 버튼 눌렀을때 indicator update
            updateIndicators();
        }
    }

    /**
     * true stops and hides the spinning progress image and enables the inputs. false shows the
     * spinner with an endlessly repeating clockwise rotation and disables the fields, the captcha
     * image and both buttons.
     */
    protected void enable_All_ChildView(boolean en) {
        if(en) {
            progressImg.clearAnimation();
            progressImg.setVisibility(View.GONE);
        }
        else {
            Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            progressImg.setVisibility(View.VISIBLE);
            progressImg.startAnimation(rotateAnimation);
        }
        mEditUsername.setEnabled(en);
        mEditPass.setEnabled(en);
        mEditCapchaCode.setEnabled(en);
        captchaImage.setEnabled(en);
        captcha_reload_btn.setEnabled(en);
        captcha_login_btn.setEnabled(en);
    }

    /**
     * Cancels any captcha or login request this instance still holds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(reloadCaptchaImg != null)
            reloadCaptchaImg.cancel();
        if(postLogon != null)
            postLogon.cancel();
    }

    /**
     * Updates the Routers row whose serial equals MainActivity.m_router.serial with the new
     * username and password; a null serial writes nothing. A SQLite or cast failure shows an
     * alert, and the finally block closes the database and the helper on every path.
     */
    protected void saveToDB(String newUserName, String newPass)
    {
        DBHelper mDBHelper = new DBHelper(this);
        SQLiteDatabase db = null;
        try {
            db = mDBHelper.getWritableDatabase();

            String rname = MainActivity.m_router.serial;
            if(rname != null) {
                ContentValues router = new ContentValues();
                router.put("username", newUserName);
                router.put("pass", newPass);
                //params : 테이블명, 업데이트 할 값, 조건 값, 조건에서 사용할 특정 값
                db.update("Routers", router, "serial=?", new String[]{rname});
                // Tells the registered fragment, if one is set, that the router data changed.
                if (MainActivity.DB_Update_fragment != null) {
                    MainActivity.DB_Update_fragment.notifyDBUpdated();
                }
            }
        } catch(SQLiteException e) {
            e.printStackTrace();
            new AlertMsg(this, R.string.exception_save_router).show();
        } catch (ClassCastException e) {
            e.printStackTrace();
            new AlertMsg(this, R.string.exception_save_router).show();
        } finally {
            if(db != null)
                db.close();
            mDBHelper.close();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.captcha_refresh_btn) {
            retrieveCaptchaImage();
        } else if (id == R.id.edit_router_btn_basic_info) {
            doLogin();
        }
    }

    protected TextWatcher mInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Re-checks both fields on every edit, so their indicator icons track validity as the user
        // types.
        @Override
        public void afterTextChanged(Editable editable) {
            updateIndicators();
        }
    };

    /**
     * Handles successful replies by action code. It re-enables the inputs at the end on every
     * path, even after finish has been called.
     */
    public void onLoadFinish(int action, SimpleTable table) {
        if(action == ACT_IMAGE_RELOAD) {
            captchaImage.setImageBitmap(MainActivity.m_Bitmap);
            mEditCapchaCode.setText("");
        }
        else if(action == ACT_RE_LOGIN) {

            // Saves the field text that doLogin just validated and posted, so the stored
            // credentials match the login that succeeded.
            saveToDB(mEditUsername.getText().toString(), mEditPass.getText().toString());

            MainActivity.setSessionMap(lan_mac_address, MainActivity.m_strSessionId);
            // A launch with "from_shortcut" equal to "yes", in any letter case, goes straight on
            // to wake MainActivity.m_strTarget_mac through wol_apply.cgi with the same
            // credentials.
            if(strShortCut != null && strShortCut.equalsIgnoreCase("yes")) {
                mWolApplyHelper = new HttpRequestHelper(this, username, pass, router_address, "/cgi-bin/wol_apply.cgi", MainActivity.g_useHttps);
                mWolApplyHelper.setParams("act", "wakeup", "mac", MainActivity.m_strTarget_mac);
                mWolApplyHelper.setExtraParam(MainActivity.m_strTarget_mac, null);
                mWolApplyHelper.submit(ACT_WOL_WAKEUP);
            } else {
                // Result code 7 is the value LanInfoFragment.onActivityResult checks before it
                // resubmits its request.
                setResult(7);
                finish();
            }
        }
        else if( action == ACT_WOL_WAKEUP) {
            // Only a first value of "Ok", ignoring case, counts as the PC being woken; anything
            // else shows the MAC-not-found toast. Both paths then finish.
            if( "Ok".equalsIgnoreCase(table.getFirstValue()) ) {
                Toast.makeText(this, R.string.toast_remotepc_on, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.toast_mac_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
        enable_All_ChildView(true);
    }

    /**
     * Unlocks the inputs first. An expired captcha then clears the code and fetches a new image,
     * which locks the inputs again until that fetch replies.
     */
    public void onLoadFail(int action, Exception ex) {
        enable_All_ChildView(true);
        if(action == ACT_IMAGE_RELOAD) {
            mEditCapchaCode.setText("");
            new AlertMsg(this, R.string.router_captcha_image_get_failed).show();
        }
        else if(action == ACT_RE_LOGIN) {
            if (ex instanceof CaptchaSessionExpiredException) {
                mEditCapchaCode.setText("");
                retrieveCaptchaImage();
                new AlertMsg(this, R.string.captcha_login_fail).show();
            }
            else {
                new AlertMsg(this, R.string.captcha_login_communication_fail).show();
            }
        }
        else if(action == ACT_WOL_WAKEUP) {
            // With no exception the generic communication alert is shown; otherwise the exception
            // itself is toasted. The activity finishes either way.
            if(ex == null)
            {
                new AlertMsg(this, R.string.captcha_login_communication_fail).show();
            }
            else
                new AlertMsg(this, ex).toast();
            finish();
        }
    }

    /**
     * Sets each field's indicator to the ok icon when its text matches the pattern at the same
     * index, and to the plain icon otherwise. A null field or indicator is skipped.
     */
    protected void updateIndicators() {
        EditText editors[] = { mEditUsername, mEditPass };
        ImageView indicators[] = { mIndicatorUsername, mIndicatorPass };
        String patterns[] = { "^[A-Za-z0-9\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{1,20}$", "^[a-zA-Z0-9\\W\\(\\)\\_]{1,32}$" };

        for(int i=0; i<2; i++) {
            if(editors[i] != null && indicators[i] != null) {
                String inputText = editors[i].getText().toString();
                if(inputText.matches(patterns[i])) {
                    indicators[i].setImageResource(R.drawable.ic_indicator_ok);
                }
                else {
                    indicators[i].setImageResource(R.drawable.ic_indicator);
                }
            }
        }
    }
}
