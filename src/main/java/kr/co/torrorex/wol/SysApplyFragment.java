/*
 * A dialog for setting the router's login account by posting id and password to
 * /cgi-bin/sys_apply.cgi, with a captcha image and code added when the router's firmware and logon
 * type call for it. onAttach stores the activity. onCreateDialog builds the views, decides whether
 * captcha is used and creates the request helper. onStart fills the fields from the arguments, and
 * onResume loads the first captcha image. Replies go to mSysApplyFinishListener, which saves the
 * new credentials to the local Routers table on success. If the captcha session has expired, it
 * opens CaptchaLoginActivity and resends the request when that activity returns.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import kr.co.torrorex.wol.cgi.HttpRequestHelper;
import kr.co.torrorex.wol.cgi.OnLoadFinishListener;
import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.cgi.exceptions.CantClearUserAccountException;
import kr.co.torrorex.wol.cgi.exceptions.CantSettingDefaultAccount;
import kr.co.torrorex.wol.cgi.exceptions.CaptchaSessionExpiredException;
import kr.co.torrorex.wol.cgi.exceptions.NeedFullUserAccountException;
import kr.co.torrorex.wol.utils.AlertMsg;
import kr.co.torrorex.wol.utils.DBHelper;

import org.apache.http.auth.AuthenticationException;

public class SysApplyFragment extends DialogFragment {
    public SysApplyFragment() {
    }

    protected Button mRefreshBtn;
    protected ImageView mCaptchaImg;
    protected EditText mEditCaptchaCode;
    protected Animation rotation;
    protected Dialog captcha_dialog;
    protected ImageView imgCaptchaImgProgress;
    protected LinearLayout captchaUI;
    protected ProgressDialog mProgress;
    protected TextView mLabel;

    protected EditText mEditUsername;
    protected EditText mEditPass;
    protected EditText mEditPassConfirm;
    protected ScrollView mScrollView;

    protected Button btnOk;
    protected Button btnCancel;

    protected MainActivity mActivity;

    protected HttpRequestHelper mSysApplyHelper;
    protected HttpRequestHelper reloadCaptchaImg = null;

    /**
     * Set once per dialog in onCreateDialog; decides whether captcha fields are sent, whether the
     * captcha UI is shown and whether failures fetch a new image.
     */
    protected boolean bIsCaptchaEnabled = false;
    /**
     * Name of the captcha image the typed code belongs to; emptied at the start of each reload and
     * filled only when the reload succeeds.
     */
    protected String captcha_file;

    /**
     * Makes onResume fetch the captcha image only on the first resume after the dialog is built,
     * not each time the fragment comes back to the front.
     */
    protected boolean bFirst = true;

    protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // Stops the spinner's endless rotation when the loading dialog closes.
            imgCaptchaImgProgress.clearAnimation();
        }
    };

    View.OnClickListener mClickRefreshBtn = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            retrieveCaptchaImage();
        }
    };

    View.OnTouchListener mCaptchaClickAction = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only the captcha field gets this listener in onCreateDialog, but the check keeps any
            // other view from triggering the scroll.
            if (v == mEditCaptchaCode)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The scroll is posted 500 ms after the finger lifts instead of being done at
                    // once.
                    mScrollView.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            int[] location = new int[2];
                            mEditCaptchaCode.getLocationOnScreen(location);

                            //scroll
                            mScrollView.smoothScrollTo(0, location[1]);
                        }
                    }, 500);
                }
            }
            // Returning false leaves the touch unconsumed, so the EditText still takes focus and
            // handles the tap as usual.
            return false;
        }
    };

    protected OnLoadFinishListener mCaptchaImgListener = new OnLoadFinishListener()
    {
        @Override
        public void onLoadFinish(int requestCode, SimpleTable response)
        {
            captcha_dialog.dismiss();
            // ACT_IMAGE_RELOAD is the code retrieveCaptchaImage submits with. Only that code
            // updates the image, clears the typed code and records the file name.
            if (requestCode == ACT_IMAGE_RELOAD)
            {
                // The bitmap and file name are read from MainActivity's static fields rather than
                // from the response table.
                mCaptchaImg.setImageBitmap(MainActivity.m_Bitmap);
                mEditCaptchaCode.setText("");
                captcha_file = MainActivity.m_captcha_image_file;

            }
        }

        @Override
        public void onLoadFail(int requestCode, Exception ex)
        {
            // On failure the typed code is cleared but captcha_file stays empty from the reload,
            // so a submit sends an empty file name until a reload succeeds.
            captcha_dialog.dismiss();
            mEditCaptchaCode.setText("");
            new AlertMsg(mActivity, R.string.router_captcha_image_get_failed).show();
        }
    };
    /**
     * Request codes handed to mSysApplyHelper.submit and passed back to mSysApplyFinishListener to
     * pick the reply branch.
     */
    protected static final int ACT_RESET_ACCOUNT = -101;
    protected static final int ACT_SET_ACCOUNT = -100;
    protected OnLoadFinishListener mSysApplyFinishListener = new OnLoadFinishListener()
    {

        @Override
        public void onLoadFinish(int requestCode, SimpleTable response)
        {
            mProgress.dismiss();
            if (response != null)
            {
                if(requestCode == ACT_RESET_ACCOUNT){
                    // A reset counts as done only when the first reply value is "Ok", in any
                    // letter case. The stored username and password are then blanked.
                    if ("Ok".equalsIgnoreCase(response.getFirstValue()))
                    {
                        new AlertMsg(mActivity, R.string.set_account, R.string.succeed_reset_account).show();
                        saveToDB("", "");
                        dismiss();

                    }else {
                        onLoadFail(requestCode, new Exception("Invalid Response Reset Account"));
                    }

                }
                else if(requestCode == ACT_SET_ACCOUNT)
                {
                    if ("Ok".equalsIgnoreCase(response.getFirstValue()))
                    {
                        //success
                        new AlertMsg(mActivity, R.string.set_account, R.string.succeed_set_account).show();
                        // The values are read from the fields at reply time, so they are whatever
                        // the user typed when pressing OK or when serise_action resent them.
                        saveToDB(mEditUsername.getText().toString()
                                , mEditPass.getText().toString());
                        dismiss();

                    }
                    else if ("Fail".equalsIgnoreCase(response.getFirstValue()))
                    {
                        // fail
                        if (bIsCaptchaEnabled)
                        {
                            mEditCaptchaCode.setText("");
                            retrieveCaptchaImage();
                            new AlertMsg(mActivity, R.string.set_account, R.string.wrong_captcha_code).show();
                            return;
                        }
                        else
                            new AlertMsg(mActivity, R.string.set_account, R.string.fail_set_account).show();
                    }else {
                        // Any reply other than "Ok" or "Fail", or a null response, is sent through
                        // onLoadFail with a generic Exception, which ends in the
                        // connection-failure alert.
                        onLoadFail(requestCode, new Exception("Invalid Response Set Account"));
                    }
                }
            }else {
                onLoadFail(requestCode, new Exception("Invalid Response"));
            }
        }

        @Override
        public void onLoadFail(int requestCode, Exception ex)
        {
            ex.printStackTrace();
            mProgress.dismiss();

            // Each known exception type maps to its own message. Any other exception shows the
            // connection-failure alert with the exception attached.
            if (ex instanceof AuthenticationException)
            {
                new AlertMsg(mActivity, R.string.unable_set_account).show();
            }
            else if(ex instanceof CantClearUserAccountException){
                new AlertMsg(mActivity, R.string.user_account_delete_warning_in_session_mode).show();
            }
            else if(ex instanceof NeedFullUserAccountException){
                new AlertMsg(mActivity, R.string.user_account_needed_in_session_mode).show();
            }
            else if (ex instanceof CaptchaSessionExpiredException)
            {
                Intent in = new Intent(mActivity, CaptchaLoginActivity.class);

                // 16 is the same request code as ACT_REDO_PREV_ACTION. The early return skips the
                // captcha reload, because the request is resent from onActivityResult.
                startActivityForResult(in, 16);
                return;
            }
            else if (ex instanceof CantSettingDefaultAccount)
            {
                new AlertMsg(mActivity, R.string.Cant_Setting_Default_Account).show();
            }
            else
                new AlertMsg(mActivity, R.string.connection_fail, ex).show();

            // After any failure other than an expired captcha session, the code field is cleared
            // and a new image is fetched so the next try starts fresh.
            if (bIsCaptchaEnabled)
            {
                mEditCaptchaCode.setText("");
                retrieveCaptchaImage();
            }
        }

    };

    /**
     * Resends set_account with the current field values and captcha data. It does not run the
     * checks in mOnClickOk, so it relies on those having passed for the earlier request.
     */
    Runnable serise_action = new Runnable()
    {
        @Override
        public void run()
        {
            String id = mEditUsername.getText().toString();
            String pass = mEditPass.getText().toString();

            // resetParams comes first so no parameter from an earlier request is carried into this
            // one.
            mSysApplyHelper.resetParams();
            if (!bIsCaptchaEnabled)
                mSysApplyHelper.setParams("act", "set_account",
                        "id", id, "password", pass);
            else
                mSysApplyHelper.setParams("act", "set_account", "id", id, "password", pass,
                        "captcha_code", mEditCaptchaCode.getText().toString(),
                        "captcha_file", getCaptchaImgFileName());

            mSysApplyHelper.submit(ACT_SET_ACCOUNT);
            mProgress.show();
        }
    };

    protected View.OnClickListener mOnClickOk = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String id = mEditUsername.getText().toString();
            String pass = mEditPass.getText().toString();
            String confirm = mEditPassConfirm.getText().toString();
            // 캡차 사용 시 기본 계정(admin/admin)으로는 설정 불가
            if (bIsCaptchaEnabled && id.equals("admin") && pass.equals("admin"))
            {
                new AlertMsg(mActivity, R.string.Cant_Setting_Default_Account).show();
                return;
            }

            // Checks run in order and only the first failing rule is reported; for example, an
            // empty id with mismatched passwords shows only the empty-value message.
            if (id.length() == 0 || pass.length() == 0)
            {
                new AlertMsg(mActivity, R.string.security_setting_invalid_value).show();
            }
            else if (!pass.equals(confirm))
            {
                new AlertMsg(mActivity, R.string.pass_confirm_invalid).show();
            }
            else if (!id.matches("^[a-zA-Z0-9\\.\\-_\\+= !@#\\$%\\^&*\\(\\)]{0,20}$"))
            {
                new AlertMsg(mActivity, R.string.username_invalid).show();
            }
            else if (!pass.matches("^[a-zA-Z0-9\\W\\(\\)\\_]{0,32}$"))
            {
                new AlertMsg(mActivity, R.string.pass_invalid).show();
            }
            else
            {
                // Same request as serise_action builds; mProgress is shown after submit and is
                // dismissed by either callback of mSysApplyFinishListener.
                mSysApplyHelper.resetParams();
                if (!bIsCaptchaEnabled)
                    mSysApplyHelper.setParams("act", "set_account",
                            "id", id, "password", pass);
                else
                    mSysApplyHelper.setParams("act", "set_account", "id", id, "password", pass,
                            "captcha_code", mEditCaptchaCode.getText().toString(),
                            "captcha_file", getCaptchaImgFileName());

                mSysApplyHelper.submit(ACT_SET_ACCOUNT);
                mProgress.show();
            }
        }
    };

    protected View.OnClickListener mOnClickCancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dismiss();
        }
    };

    @Override
    public void onAttach(Context activity)
    {
        super.onAttach(activity);

        // Any host activity is cast to MainActivity, and the other callbacks use mActivity, so
        // this must run before onCreateDialog.
        mActivity = (MainActivity) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View titleView = mActivity.getLayoutInflater()
                .inflate(R.layout.layout_sys_apply_title, null);
        View view = mActivity.getLayoutInflater()
                .inflate(R.layout.layout_sys_apply, null);

        mLabel = (TextView) view.findViewById(R.id.label);

        mEditUsername = (EditText) view.findViewById(R.id.username);
        mEditPass = (EditText) view.findViewById(R.id.pass);
        mEditPassConfirm = (EditText) view.findViewById(R.id.pass_confirm);

        mScrollView = (ScrollView) view.findViewById(R.id.sysApply_src);

        mEditCaptchaCode = (EditText) view.findViewById(R.id.captcha_code);
        mEditCaptchaCode.setOnTouchListener(mCaptchaClickAction);

        captchaUI = (LinearLayout) view.findViewById(R.id.linear_captcha_image);
        mRefreshBtn = (Button) view.findViewById(R.id.captcha_refresh_btn);
        mRefreshBtn.setOnClickListener(mClickRefreshBtn);

        mCaptchaImg = (ImageView) view.findViewById(R.id.captcha_refresh_image);

        // The fields are emptied here so that the first onStart fills them from the arguments.
        mEditUsername.setText("");
        mEditPass.setText("");
        mEditPassConfirm.setText("");

        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(mOnClickOk);

        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(mOnClickCancel);

        AlertDialog.Builder ab = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog));
        ab.setCustomTitle(titleView);
        ab.setView(view);
        Dialog dlg = ab.create();

        // A separate title-less loading dialog with a transparent background holds the spinning
        // image shown while a captcha image loads.
        captcha_dialog = new Dialog(mActivity);
        captcha_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        captcha_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        View loadingAlertView = mActivity.getLayoutInflater()
                .inflate(R.layout.captcha_loading_alert_layout, null);
        captcha_dialog.setContentView(loadingAlertView);
        imgCaptchaImgProgress = (ImageView) loadingAlertView.findViewById(R.id.captchaImgProgress);
        captcha_dialog.setOnDismissListener(dismissListener);

        rotation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_clockwise);
        rotation.setRepeatCount(Animation.INFINITE);

        // Reset together with the new dialog, so a rebuilt dialog loads its captcha image again on
        // resume.
        bFirst = true;

        // eCos 공유기에서는 로그온 타입 0 => 1로 설정
        if (MainActivity.m_nLogonType == 0 && MainActivity.m_eCosRouter)
            MainActivity.m_nLogonType = 1;

        // 펌웨어 9.30 이상, 세션 로그온 타입이면 captcha 사용
        if (Double.parseDouble(MainActivity.m_Firmware_version) >= Double.parseDouble(MainActivity.MINIMUM_FIRMWARE_VERSION)
                && MainActivity.m_nLogonType >= 1 && MainActivity.m_nLogonType <= 6 && !MainActivity.m_eCosRouter)
        {
            bIsCaptchaEnabled = true;
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            captchaUI.setVisibility(View.VISIBLE);
        }
        else
        {
            bIsCaptchaEnabled = false;
            captchaUI.setVisibility(View.GONE);
        }

        // Missing arguments turn into empty strings, while a Bundle that lacks a key still gives
        // null from getString.
        final Bundle args = getArguments();

        final String address = args == null ? "" : args.getString("address");
        final String username = args == null ? "" : args.getString("username");
        final String pass = args == null ? "" : args.getString("pass");

        // The account request uses the address and credentials from the arguments. Captcha images
        // in retrieveCaptchaImage use MainActivity.m_router instead.
        mSysApplyHelper = new HttpRequestHelper(mSysApplyFinishListener, username,
                pass, address, "/cgi-bin/sys_apply.cgi", MainActivity.g_useHttps);


        return dlg;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (bIsCaptchaEnabled && bFirst)
        {
            bFirst = false;
            retrieveCaptchaImage();
        }
    }


    protected void retrieveCaptchaImage()
    {
        // The spinner and loading dialog are stopped through mCaptchaImgListener's dismiss and
        // dismissListener, whether the load works or fails.
        imgCaptchaImgProgress.startAnimation(rotation);
        captcha_dialog.show();

        // Cleared first so that, while loading or after a failed load, getCaptchaImgFileName
        // returns an empty name instead of one for an image no longer shown.
        captcha_file = "";

        // Each call makes a new helper and replaces the field, so onDestroy can cancel only the
        // latest image request.
        reloadCaptchaImg = new HttpRequestHelper(mCaptchaImgListener, "get", MainActivity.g_useHttps);
        reloadCaptchaImg.setHost(MainActivity.m_router.address);
        reloadCaptchaImg.setAuthority(MainActivity.m_router.username, MainActivity.m_router.pass);
        reloadCaptchaImg.submitForImageOrLogin(ACT_IMAGE_RELOAD);
    }

    public String getCaptchaImgFileName()
    {
        return captcha_file;
    }


    @Override
    public void onStart()
    {
        super.onStart();

        final Bundle args = getArguments();

        final String address = args == null ? "" : args.getString("address");
        final String username = args == null ? "" : args.getString("username");
        final String pass = args == null ? "" : args.getString("pass");

        // A new non-cancelable progress dialog is made on every start. The listeners dismiss
        // whichever one is current.
        mProgress = new ProgressDialog(mActivity);
        mProgress.setMessage(getString(R.string.progressing));
        mProgress.setCancelable(false);

        // A stored username takes priority for the label. With neither a username nor a password,
        // the label keeps its layout text.
        if (username != null && username.length() > 0)
            mLabel.setText(R.string.account_is_currently_set);
        else if (pass != null && pass.length() > 0)
            mLabel.setText(R.string.pass_is_currently_set);

        // Only empty fields are filled, so text the user typed survives an onStart that follows a
        // return from CaptchaLoginActivity.
        if (mEditUsername.getText().toString().equals(""))
            mEditUsername.setText(username);
        if (mEditPass.getText().toString().equals(""))
            mEditPass.setText(pass);
        if (mEditPassConfirm.getText().toString().equals(""))
            mEditPassConfirm.setText(pass);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the loading dialog and cancels whichever requests were created, since onDestroy
        // can run while a request is still pending.
        captcha_dialog.dismiss();

        if (reloadCaptchaImg != null)
            reloadCaptchaImg.cancel();
        if (mSysApplyHelper != null)
            mSysApplyHelper.cancel();

    }

    protected static final int ACT_SET_DDNS = 12;
    protected static final int ACT_GET_DDNS_STATUS = 13;
    protected static final int ACT_SET_REMOTE_PORT = 14;
    protected static final int ACT_RESET_REMOTE_PORT = 15;
    protected static final int ACT_REDO_PREV_ACTION = 16;
    protected static final int ACT_REBOOT = 11;
    protected static final int ACT_IMAGE_RELOAD = -1;
    /**
     * Writes the credentials to the Routers row whose serial was passed in the arguments, then
     * tells the target RouterListFragment to reload. Empty strings are used after a reset.
     */
    protected void saveToDB(String username, String pass)
    {
        DBHelper db = new DBHelper(mActivity);
        SQLiteDatabase database = null;
        try
        {
            database = db.getWritableDatabase();

            String serial = getArguments().getString("serial");
            // Without a serial no row is updated, yet the target fragment is still notified.
            if (serial != null)
            {
                ContentValues cv = new ContentValues();
                cv.put("username", username);
                cv.put("pass", pass);

                database.update("Routers", cv, "serial=?", new String[]{
                        serial
                });
            }

            // The cast throws ClassCastException if the target fragment is some other type, and
            // that is caught below with the same save-error alert.
            RouterListFragment target = (RouterListFragment) getTargetFragment();
            if (target != null)
                target.notifyDBUpdated();
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
            new AlertMsg(mActivity, R.string.exception_save_router).show();
        }
        catch (ClassCastException e)
        {
            e.printStackTrace();
            new AlertMsg(mActivity, R.string.exception_save_router).show();
        }
        finally
        {
            // Both the database and the helper are closed in every case, including after a caught
            // exception.
            if (database != null)
                database.close();
            db.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // captcha 재로그인 성공 시 계정 설정 재시도
        if (resultCode == 7)
        {
            final Handler mHandler = new Handler();

            // A zero delay still runs serise_action on a later pass of the main message loop,
            // after onActivityResult has returned.
            mHandler.postDelayed(serise_action, 0);
        }
    }
}
