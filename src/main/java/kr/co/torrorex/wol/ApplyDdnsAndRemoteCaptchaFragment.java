/*
 * Asks the user for a router captcha before a DDNS or remote-port setting is applied. The dialog
 * is built in onCreateDialog, and the first resume fetches the captcha image through
 * HttpRequestHelper while a separate spinner dialog is shown. mCaptchaImgListener receives the
 * result. On success it fills in the image and then raises the keyboard. On failure it alerts the
 * user and closes the fragment. OK stores the typed code on MainActivity and then calls the DDNS
 * or remote-port method of the target RouterEditorFragment.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import kr.co.torrorex.wol.utils.AlertMsg;

public class ApplyDdnsAndRemoteCaptchaFragment extends DialogFragment {
    /**
     * Request code passed to submitForImageOrLogin; onLoadFinish only updates the image when it
     * gets this code back.
     */
    protected static final int ACT_IMAGE_RELOAD=-1;

    protected MainActivity mActivity;
    protected TextView mLabel;
    protected Dialog captcha_dialog;
    protected Dialog dialog;
    protected String router_address;
    protected String username;
    protected String password;
    protected Button btnOk, btnCancel;
    protected ImageView imgCaptchaImgProgress;
    protected Animation rotation;
    protected EditText mEditCaptchaCode;
    protected LinearLayout captchaUI;
    protected Button mRefreshBtn;
    protected ImageView mCaptchaImg;
    protected String captcha_file;
    /**
     * Kept so onDestroy can cancel a request that is still pending.
     */
    protected HttpRequestHelper reloadCaptchaImg = null;
    /**
     * Makes onResume fetch the captcha only on the first resume after onCreateDialog, which resets
     * it to true.
     */
    protected boolean bFirst = true;
    /**
     * Read by dismissListener to decide whether to raise the keyboard once the spinner closes.
     */
    protected boolean loading_success = true;
    protected boolean useHttps = false;

    /**
     * Posted 100 ms after the spinner closes, so the keyboard is requested after that dismissal.
     */
    protected Runnable letkeyboardShow = new Runnable() {
        @Override
        public void run() {
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditCaptchaCode, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            imgCaptchaImgProgress.clearAnimation();
            if (loading_success) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(letkeyboardShow, 100);
            }
        }

    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, or this cast throws ClassCastException.
        mActivity = (MainActivity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.layout_apply_ddns_remote_port_title, null);

        inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_apply_ddns_remote_port, null);
        mLabel = (TextView) view.findViewById(R.id.label);

        Bundle arguments = getArguments();
        // Without arguments the credentials become empty strings. A missing key in a present
        // Bundle yields null from getString instead.
        router_address = arguments==null ? "":arguments.getString("address");
        username = arguments==null ? "":arguments.getString("username");
        password = arguments==null ? "":arguments.getString("password");
        useHttps = arguments!=null && arguments.getBoolean("useHttps", false);

        // Mode 0 selects the DDNS text and any other value the remote-port text. A missing "mode"
        // key reads as 0.
        if(arguments!=null && arguments.getInt("mode")==0)
            mLabel.setText(R.string.apply_ddns_for_captcha);
        else
            mLabel.setText(R.string.apply_remote_for_captcha);
        mScrollView = (ScrollView)view.findViewById(R.id.sysApply_src);
        mEditCaptchaCode = (EditText) view.findViewById(R.id.captcha_code);
        mEditCaptchaCode.setOnTouchListener(mCaptchaClickAction);
        captchaUI = (LinearLayout) view.findViewById(R.id.linear_captcha_image);
        mRefreshBtn = (Button)  view.findViewById(R.id.captcha_refresh_btn);
        mRefreshBtn.setOnClickListener(mClickRefreshBtn);
        mCaptchaImg = (ImageView) view.findViewById(R.id.captcha_refresh_image);
        btnOk = (Button) view.findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(mOnClickOk);
        btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(mOnClickCancel);

        dialog = new AlertDialog.Builder(new ContextThemeWrapper(mActivity,android.R.style.Theme_Holo_Dialog))
                .setCustomTitle(titleView)
                .setView(view)
                .create();

        bFirst = true;
        loading_success = true;
        // Spinner shown while the image loads, drawn on a transparent window without a title.
        captcha_dialog = new Dialog(mActivity);
        captcha_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        captcha_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View captchaLoadingAlertLayout = mActivity.getLayoutInflater().inflate(R.layout.captcha_loading_alert_layout, null);
        captcha_dialog.setContentView(captchaLoadingAlertLayout);
        // UNCHANGED keeps the spinner from toggling the keyboard; the keyboard is shown only
        // through letkeyboardShow.
        captcha_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        imgCaptchaImgProgress = (ImageView)captchaLoadingAlertLayout.findViewById(R.id.captchaImgProgress);
        captcha_dialog.setOnDismissListener(dismissListener);
        rotation = AnimationUtils.loadAnimation(mActivity, R.anim.rotate_clockwise);
        rotation.setRepeatCount(Animation.INFINITE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        captchaUI.setVisibility(View.VISIBLE);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the background resumes again, but only the first resume downloads; later
        // refreshes come from the refresh button.
        if(bFirst) {
            bFirst = false;
            retrieveCaptchaImage();
        }
    }

    View.OnClickListener mClickRefreshBtn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            retrieveCaptchaImage();
        }
    };

    /**
     * Starts the spinning animation, shows the loading dialog and clears captcha_file, then sends
     * a new request. The answer arrives in mCaptchaImgListener, and each call builds a fresh
     * helper that replaces reloadCaptchaImg.
     */
    protected void retrieveCaptchaImage(){
        imgCaptchaImgProgress.startAnimation(rotation);
        captcha_dialog.show();
        captcha_file ="";
        reloadCaptchaImg = new HttpRequestHelper(mCaptchaImgListener, "get", useHttps);
        reloadCaptchaImg.setHost(router_address);
        reloadCaptchaImg.setAuthority(username, password);
        reloadCaptchaImg.submitForImageOrLogin(ACT_IMAGE_RELOAD);
    }

    protected ScrollView mScrollView;

    View.OnTouchListener mCaptchaClickAction = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if(v == mEditCaptchaCode) {
                // 1 is MotionEvent.ACTION_UP. When the finger lifts, the scroll view waits 500 ms
                // and then scrolls to the field's on-screen y position.
                if(1 == event.getAction()) {
                    mScrollView.postDelayed(new Runnable() {
                        public void run() {
                            int[] location = new int[2];
                            mEditCaptchaCode.getLocationOnScreen(location);
                            mScrollView.smoothScrollTo(0, location[1]);
                        }
                    }, 500);
                }
            }
            // Returning false lets the EditText still handle the touch itself, for focus and
            // cursor placement.
            return false;
        }
    };

    protected OnLoadFinishListener mCaptchaImgListener = new OnLoadFinishListener() {
        @Override
        public void onLoadFinish(int requestCode, SimpleTable rowMap) {
            loading_success = true;
            if (requestCode == ACT_IMAGE_RELOAD) {
                // The bitmap and file name come from MainActivity's static fields, not from
                // rowMap.
                mCaptchaImg.setImageBitmap(MainActivity.m_Bitmap);
                mEditCaptchaCode.setText("");

                captcha_file = MainActivity.m_captcha_image_file;
            }
            // Closing the spinner fires dismissListener, which raises the keyboard because
            // loading_success is true. Other request codes still close the spinner.
            captcha_dialog.dismiss();
        }
        @Override
        public void onLoadFail(int requestCode, Exception e) {
            // Set before the dismiss so dismissListener skips the keyboard, since the whole
            // captcha dialog closes right after.
            loading_success = false;
            captcha_dialog.dismiss();
            mEditCaptchaCode.setText("");
            new AlertMsg(mActivity, R.string.router_captcha_image_get_failed).show();
            dismiss();
        }
    };

    protected View.OnClickListener mOnClickOk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle arguments = getArguments();
            // The caller sets the target with setTargetFragment, and it must be a
            // RouterEditorFragment. With no target, OK only closes the dialog.
            RouterEditorFragment fragment = (RouterEditorFragment) getTargetFragment();
            // The code is stored on the activity before the callback, so it is already set when
            // the target method runs.
            mActivity.m_captcha_code = mEditCaptchaCode.getText().toString();
            if(arguments.getInt("mode")==0) {
                if(fragment != null) {
                    fragment.setDDNS_via_captcha();
                }
            } else {
                if(fragment != null) {
                    fragment.setRemotePort_via_captcha();
                }
            }
            dismiss();
        }
    };

    protected View.OnClickListener mOnClickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();
        }
    };

    /**
     * Returns an empty string after a fetch starts and until an image has arrived.
     */
    public String getCaptchaImgFileName(){
        return captcha_file;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the spinner so it does not outlive the fragment, and cancels the pending request
        // so its listener does not run afterwards.
        captcha_dialog.dismiss();
        if(reloadCaptchaImg != null) {
            reloadCaptchaImg.cancel();
        }
    }
}
