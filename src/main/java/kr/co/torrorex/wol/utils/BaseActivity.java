/*
 * FragmentActivity base that records every fragment it adds or swaps in, newest last, and routes
 * the back key to them. onBackPressed walks that record from newest to oldest and hands the key to
 * the first visible fragment that implements OnBackPressedListener. The default back behavior runs
 * only when no fragment qualifies. Listener fragments call backPressWithoutInterruption to get
 * that default without re-entering the override.
 */
package kr.co.torrorex.wol.utils;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import kr.co.torrorex.wol.R;

public class BaseActivity extends FragmentActivity {
	public interface OnBackPressedListener {
		public void onBackPressed(BaseActivity activity);
	}
	/**
	 * The list only grows, since nothing here removes entries, so isVisible is what skips
	 * fragments that are popped or hidden.
	 */
	private List<Fragment> fragments = new ArrayList<Fragment>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onBackPressed() {
		int i, size = fragments.size();
		// For example, with [A, B] where B is hidden and A is a visible listener, A handles the
		// key. If the loop finishes without a break, i ends at -1.
		for (i = size-1; i >= 0; i--) {
			Fragment fragment = fragments.get(i);
			if (fragment != null && fragment.isVisible() && fragment instanceof OnBackPressedListener) {
				((OnBackPressedListener) fragment).onBackPressed(this);
				break;
			}
		}
		
		if (i < 0) {
			backPressWithoutInterruption();
		}
	}
	
	/**
	 * Calls the framework handler directly, skipping the listener search.
	 */
	public void backPressWithoutInterruption() {
		super.onBackPressed();
	}

	/**
	 * Places the fragment over the whole content view with no target, an empty Bundle, animation
	 * and an unnamed back-stack entry.
	 */
	public void addFragmentForResponse(String fname, String tag) {
		addFragmentForResponse(null, android.R.id.content, fname, tag);
	}
	
	public void addFragmentForResponse(Fragment retFragment, int rootView, String fname, String tag) {
		addFragmentForResponse(retFragment, rootView, fname, tag, null, 0, new Bundle(), true);
	}
	
	public void addFragmentForResponse(Fragment retFragment, int rootView, String fname, String tag, Bundle extraInfo) {
		addFragmentForResponse(retFragment, rootView, fname, tag, null, 0, extraInfo, true);
	}
	
	public void addFragmentForResponse(Fragment retFragment, int rootView, String fname, String tag, String backstackName, int requestCode) {
		addFragmentForResponse(retFragment, rootView, fname, tag, backstackName, requestCode, new Bundle(), true);
	}
	
	public void addFragmentForResponse(Fragment retFragment, int rootView, String fname, String tag, String backstackName, int requestCode, Bundle extraInfo, boolean animation) {
		// fname must name a Fragment class that can be instantiated by reflection. The target and
		// request code let the new fragment pass results back to retFragment.
		Fragment targetFragment = Fragment.instantiate(this, fname);
		targetFragment.setTargetFragment(retFragment, requestCode);
		targetFragment.setArguments(extraInfo);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (animation) {
			// The first pair animates the add, and the second pair animates the reverse when the
			// entry is popped.
			ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		}
		// the two-argument form has no fragment to return to, so none is hidden
		if (retFragment != null) ft.hide(retFragment);
		ft.add(rootView, targetFragment, tag);
		// Popping this entry removes the new fragment and, by reversing the hide, shows
		// retFragment again.
		ft.addToBackStack(backstackName);
		ft.commit();
		fragments.add(targetFragment);
	}
	
	public void replaceFragment(int rootView, String fname, String tag, Bundle extraInfo) {		
		Fragment targetFragment = Fragment.instantiate(this, fname);
		targetFragment.setArguments(extraInfo);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
		// Replaces every fragment in the container, always animated, with an unnamed back-stack
		// entry.
		ft.replace(rootView, targetFragment, tag);
		ft.addToBackStack(null);
		ft.commit();
		fragments.add(targetFragment);
	}
}
