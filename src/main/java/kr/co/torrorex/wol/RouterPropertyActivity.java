/*
 * Shows RouterPropertyFragment as the whole screen, passing the intent's extras to it as
 * arguments.
 */
package kr.co.torrorex.wol;

import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import kr.co.torrorex.wol.utils.BaseActivity;

/**
 *
 * - 라우터 프로퍼티 액티비티(속성)
 *
 */
public class RouterPropertyActivity extends BaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout.LayoutParams lp;
		lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		setContentView(new FrameLayout(this),lp);
		// After a recreation the fragment manager restores the existing fragment, so adding it
		// again would create a duplicate.
		if (savedInstanceState == null) {
			Fragment f = Fragment.instantiate(this,RouterPropertyFragment.class.getName());
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager()
				.beginTransaction()
				.add(android.R.id.content, f, "router_property")
				.commit();
		}
	}
}
