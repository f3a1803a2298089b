/*
 * Builds a plain dialog with the platform's black, titleless, full-screen theme and no content
 * view, so it covers the whole screen in black.
 */
package cover;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** An opaque full-screen dialog that hides the app's content while it is locked. */
public class CoverDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setCancelable(false);
		return dialog;
	}
}
