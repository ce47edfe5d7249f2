/*
 * Builds Holo-themed confirm dialogs with an OK button from text, string resources or an
 * exception. Each setMessage override also stores the message as a String, so toast() can show the
 * same text as a long toast instead of the dialog. Setting back_to_root makes OK pop the
 * activity's fragment back stack.
 */
package kr.co.torrorex.wol.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.InvalidObjectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import kr.co.torrorex.wol.R;
import kr.co.torrorex.wol.cgi.exceptions.CantSettingRemotePort;
import kr.co.torrorex.wol.cgi.exceptions.OldFirmwareException;
import kr.co.torrorex.wol.cgi.exceptions.UnknownFirmwareException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.conn.ConnectTimeoutException;

public class AlertMsg extends AlertDialog.Builder {
	/**
	 * The caller's context, kept unwrapped for string lookups, the toast and the FragmentActivity
	 * check.
	 */
	protected final Context context;
	/**
	 * Holds the last message passed to either setMessage, and is null until one of them is called.
	 */
	protected String message;
	public AlertMsg(Context _context, String title, String message) {
		super(new ContextThemeWrapper(_context, android.R.style.Theme_Holo_Dialog));
		// Must be set before setMessage(int), which reads strings through it.
		context = _context;
		
		setTitle(title);
		setIcon(R.drawable.ic_dialog_confirm);
		setMessage(message);
		
		setPositiveButton(android.R.string.ok, null);
	}
	public AlertMsg(Context _context, int message_id) {
		super(new ContextThemeWrapper(_context, android.R.style.Theme_Holo_Dialog));
		context = _context;
		
		setTitle(R.string.confirm);
		setIcon(R.drawable.ic_dialog_confirm);
		setMessage(message_id);
		
		setPositiveButton(android.R.string.ok, null);
	}
	public AlertMsg(Context _context, int title_id, int message_id) {
		// Delegates for the icon, message and OK button, then replaces the default confirm title.
		this(_context, message_id);

		setTitle(title_id);
	}
	public AlertMsg(Context _context, int title_id, int message_id, boolean back_to_root) {
		this(_context, message_id);
		
		setTitle(title_id);
		setIcon(R.drawable.ic_dialog_confirm);
		// Setting the positive button again replaces the one set by the delegated constructor.
		if (back_to_root) {
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// With a context that is not a FragmentActivity, the button only closes the
					// dialog.
					if (context instanceof FragmentActivity) {
						((FragmentActivity) context).getSupportFragmentManager().popBackStack();
					}
				}
			});
		} else {
			setPositiveButton(android.R.string.ok, null);
		}
	}

	public AlertMsg(Context _context, Exception e) {
		this(_context, R.string.confirm, e, false);
	}
	public AlertMsg(Context _context, int title_id, Exception e) {
		this(_context, title_id, e, false);
	}
	public AlertMsg(Context _context, int title_id, Exception e, boolean back_to_root) {
		super(new ContextThemeWrapper(_context, android.R.style.Theme_Holo_Dialog));
		context = _context;
		
		String message = null;
		// Checks run top to bottom and the first match wins, so a subclass takes its earliest
		// matching branch. For example, a NumberFormatException is an IllegalArgumentException and
		// gets err_malformed_url.
		if (e instanceof AuthenticationException) {
			message = _context.getString(R.string.msg_invalid_credential);
		} else if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
			message = _context.getString(R.string.err_malformed_url);
		} else if (e instanceof ConnectTimeoutException || e instanceof SocketTimeoutException) {
			message = _context.getString(R.string.err_timeout);
		} else if (e instanceof UnknownHostException) {
			message = _context.getString(R.string.err_invalid_host);
		} else if (e instanceof SocketException) {
			// Because it comes after the timeout and unknown-host branches, this catches the
			// remaining SocketException subclasses, such as ConnectException.
			message = _context.getString(R.string.err_no_route_to_host);
		} else if (e instanceof NoHttpResponseException) {
			// The exception's own message is formatted into the text and may be null.
			message = _context.getString(R.string.err_no_response, e.getMessage());
		} else if (e instanceof InvalidObjectException) {
			message = _context.getString(R.string.err_no_data);
		} else if (e instanceof OldFirmwareException) {
			message = _context.getString(R.string.err_firmware_version);
		} else if (e instanceof UnknownFirmwareException) {
			message = _context.getString(R.string.err_unknown_firmware);
		} else if (e instanceof CantSettingRemotePort) {
			message = _context.getString(R.string.captcha_need_setting_account);
		} else {
			// Unlisted types show their simple class name; for example, a NullPointerException
			// formats "NullPointerException" into err_unknown_fail.
			message = _context.getString(R.string.err_unknown_fail, e.getClass().getSimpleName());
		}
		
		setTitle(title_id);
		setIcon(R.drawable.ic_dialog_confirm);
		setMessage(message);

		if (back_to_root) {
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (context instanceof FragmentActivity) {
						((FragmentActivity) context).getSupportFragmentManager().popBackStack();
					}
				}
			});
		} else {
			setPositiveButton(android.R.string.ok, null);
		}
	}
	
	@Override
	public AlertDialog.Builder setMessage(CharSequence message) {
		// The message must not be null here, since toString is called on it.
		this.message = message.toString();
		return super.setMessage(message);
	}
	@Override
	public AlertDialog.Builder setMessage(int message_id) {
		// Resolves the id immediately so that toast() gets the text rather than an id.
		this.message = context.getString(message_id);
		return super.setMessage(message_id);
	}
	/**
	 * Uses the original context, not the themed wrapper, and works without the dialog ever being
	 * created.
	 */
	public void toast() {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
