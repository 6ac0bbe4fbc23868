package jp.synotia.sdk;

import android.app.Fragment;
import android.content.Intent;

/**
 * Base of the SDK's movie screens. The hosting activity implements {@link FragmentListener}.
 */
public class NoahMovieFragmentBase extends Fragment {

	public interface FragmentListener {
		/**
		 * The fragment is done; the host removes it and hands on the result (null when there is none).
		 */
		public void requestCloseFragment(Fragment fragment, Intent result);
	}

	/**
	 * Throws ClassCastException if the host doesn't implement FragmentListener. Returns null while
	 * detached.
	 */
	protected FragmentListener getListener() {
		return (FragmentListener) getActivity();
	}

	protected Fragment fragment() {
		return this;
	}
}
