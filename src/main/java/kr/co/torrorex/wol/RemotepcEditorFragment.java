/*
 * Dialog for entering or editing a remote PC's name and MAC address. onCreateDialog builds the
 * view, and onStart fills it from the arguments "pcname", "mac" and "enable_edit", locking the MAC
 * field when editing is off. On OK the listener checks the MAC against the target
 * RemotepcListFragment's list (only when editing is on), validates the name and MAC format, and on
 * any problem shows an alert whose OK reopens the editor with the typed values. Otherwise it adds
 * the PC and pops the back stack through "remotepc_list". Callers must set both the arguments and
 * the target fragment.
 */
package kr.co.torrorex.wol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import kr.co.torrorex.wol.cgi.SimpleTable;
import kr.co.torrorex.wol.utils.BaseActivity;

public class RemotepcEditorFragment extends DialogFragment {
	protected BaseActivity mActivity;
	protected EditText mEditName;
	protected EditText mEditMac;
	
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast requires the host activity to be a BaseActivity.
		mActivity = (BaseActivity) activity;
	}
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view_title = mActivity.getLayoutInflater().inflate(R.layout.layout_edit_remotepc_title, null);
		View view = mActivity.getLayoutInflater().inflate(R.layout.layout_edit_remotepc, null);
		mEditName = (EditText) view.findViewById(R.id.add_remotepc_name);
		mEditMac = (EditText) view.findViewById(R.id.add_remotepc_mac);
		return new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog))
				.setCustomTitle(view_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, mOnClickOk)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
	
	public void onStart() {
		super.onStart();
		// Arguments must be set before the dialog is shown; "enable_edit" defaults to true when
		// absent.
		Bundle args = getArguments();
		String pcname = args.getString("pcname");
		String mac = args.getString("mac");
		boolean enable_edit = args.getBoolean("enable_edit", true);
		
		mEditName.setText(pcname);
		mEditMac.setText(mac);
		
		// With editing off, the MAC is shown but cannot be changed, and its hint is cleared.
		if (!enable_edit) {
			mEditMac.setHint(null);
			mEditMac.setEnabled(false);
		}		
	}
	
	protected DialogInterface.OnClickListener mOnClickOk = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			final String pcname = mEditName.getText().toString();
			final String mac = mEditMac.getText().toString();
			final RemotepcListFragment remotepcListFragment = (RemotepcListFragment)getTargetFragment();
			boolean enable_edit = getArguments().getBoolean("enable_edit", true);
			
			boolean is_dup_mac = false;
			
			// The duplicate search runs only when MAC editing is enabled and a target fragment
			// exists.
			if (enable_edit) {
				if (remotepcListFragment != null) {
					SimpleTable remotepc_list = remotepcListFragment.mRemotepcList;
					// The typed MAC is compared in both dash and colon forms, ignoring case,
					// against column 0 of each row; a null normalized form is skipped.
					String dash_mac = Utils.refineMacAddr(mac, "-");
					String colon_mac = Utils.refineMacAddr(mac, ":");
					for (int i = 0; i < remotepc_list.getSize(); ++i) {
						String mac1 = remotepc_list.getValueAt(i, 0);
						if (dash_mac != null && dash_mac.equalsIgnoreCase(mac1)) {						
							is_dup_mac = true;
							break;
						}
						if (colon_mac != null && colon_mac.equalsIgnoreCase(mac1)) {
							is_dup_mac = true;
							break;
						}	
					}
				}
			}
			
			AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(new ContextThemeWrapper(mActivity, android.R.style.Theme_Holo_Dialog));
			alertDlgBldr.setIcon(R.drawable.ic_dialog_alert);
			// Default OK reopens the editor with the values just typed so they can be corrected;
			// the unknown-error branch replaces it with a plain OK.
			alertDlgBldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					remotepcListFragment.showEditor(pcname, mac, true);
				}				
			});
						
			if (remotepcListFragment == null) {
				alertDlgBldr.setTitle(R.string.unknown_err)
					.setMessage(R.string.unknown_err_occurred)
					.setPositiveButton(android.R.string.ok, null).show();
				return;
			}
			
			// 1 to 40 characters drawn from word characters, dot, dash, underscore and space.
			if (pcname.matches("^[\\w\\.\\-_ ]{1,40}$") == false) {
				alertDlgBldr.setTitle(R.string.invalid_pcname)
					.setMessage(R.string.msg_invalid_pcname)
					.show();
				return;
			}
			// Six hex pairs, each of the first five optionally followed by ':', '-' or space, so
			// mixed forms pass; e.g. "00:1A-2B 3C4D5E" matches.
			if (mac.matches("^([0-9A-Fa-f]{2}[:\\- ]{0,1}){5}([0-9A-Fa-f]{2})$") == false) {
				alertDlgBldr.setTitle(R.string.invalid_mac)
				.setMessage(R.string.msg_invalid_mac)
				.show();
				return;
			}
			// Checked after format validation, so a badly formed MAC reports the format error
			// first.
			if (is_dup_mac) {
				alertDlgBldr.setTitle(R.string.duplicate_mac)
					.setMessage(R.string.msg_duplicate_mac)
					.show();
				return;			
			}
			
			// The raw typed MAC is passed on, not the normalized forms used for the duplicate
			// check.
			remotepcListFragment.addPC(pcname, mac);
			// Inclusive pop also removes the "remotepc_list" entry itself.
			mActivity.getSupportFragmentManager().popBackStack("remotepc_list", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	};
}
