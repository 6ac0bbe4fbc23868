package jp.synotia.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hosts {@link NoahVideoFragment}; the intent's extras are its arguments. When the fragment asks
 * to close, it is removed and its result is returned (RESULT_OK with it, RESULT_CANCELED without).
 */
public class NoahVideoActivity extends Activity implements NoahMovieFragmentBase.FragmentListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the fragment manager restores the fragment. Adding another would stack a
		// second copy.
		if (savedInstanceState == null) {
			Fragment fragment = new NoahVideoFragment();
			// No extras leaves the fragment's arguments null.
			fragment.setArguments(getIntent().getExtras());
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	/** Back closes the video as its close button does; without the fragment it does what it did. */
	@Override
	public void onBackPressed() {
		Fragment fragment = getFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof NoahVideoFragment) {
			((NoahVideoFragment) fragment).close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void requestCloseFragment(Fragment fragment, Intent result) {
		getFragmentManager().beginTransaction().remove(fragment).commit();
		// A null result returns RESULT_CANCELED with no data.
		setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
		finish();
	}
}
