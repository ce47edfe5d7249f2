/*
 * An empty dialog fragment with nothing beyond what DialogFragment provides.
 */
package kr.co.torrorex.wol;

import androidx.fragment.app.DialogFragment;

public class RouterUpgradeFragment extends DialogFragment {

}
