/*
 * Dialog that shows sync progress and updates itself from the package-scoped broadcasts
 * SyncManager sends. The receiver is registered in onResume and removed in onPause, so updates
 * arrive only while the fragment is resumed. onSaveInstanceState stores the shown text and the bar
 * values under the broadcast keys, so they can be fed back through updateViews. Extras passed to
 * setPendingExtras before the dialog is built are applied once in onCreateDialog. While
 * SyncManager holds a pending survey, the dialog can be neither cancelled nor hidden.
 */
package app.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import app.i18n.LocalizationManager;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

public class SyncProgressDialog extends DialogFragment
{

	private String getMyString(String s)
	{
		return LocalizationManager.getInstance().getStringOrFallback(s);
	}

	/**
	 * Intent extra keys, also reused as keys in the saved instance state.
	 */
	public static final String BROADCAST_SYNC_PROFILES = "BROADCAST_SYNC_PROFILES";

	public static final String BROADCAST_SYNC_LINE1 = "BROADCAST_SYNC_LINE1";

	public static final String BROADCAST_SYNC_LINE2 = "BROADCAST_SYNC_LINE2";

	public static final String BROADCAST_SYNC_CURRENT_PROGRESS = "BROADCAST_SYNC_CURRENT_PROGRESS";

	public static final String BROADCAST_SYNC_TOTAL_PROGRESS = "BROADCAST_SYNC_TOTAL_PROGRESS";

	public static final String BROADCAST_SYNC_INTENT_ACTION = "BROADCAST_SYNC_INTENT_ACTION";

	TextView profilesView;

	TextView line1View;

	TextView line2View;

	ProgressBar progressBar;

	/**
	 * Lets onPause unregister only what onResume registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * Created on the thread that builds the fragment; the receiver's onReceive runs on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set once dismiss runs.
	 */
	public boolean dismissed = false;

	public static SyncProgressDialog newInstance()
	{
		return new SyncProgressDialog();
	}

	/**
	 * Applies only the keys that are present, so a partial update leaves the other views as they
	 * were. For example, a bundle holding only LINE2 changes line2 and nothing else.
	 */
	private void updateViews(Bundle args)
	{
		if (args == null)
		{
			return;
		}

		String profiles = args.getString(SyncProgressDialog.BROADCAST_SYNC_PROFILES);
		if (profiles != null)
		{
			profilesView.setText(Html.fromHtml(profiles));
		}

		String line1 = args.getString(SyncProgressDialog.BROADCAST_SYNC_LINE1);
		if (line1 != null)
		{
			// Any "..." is stripped from line1 before it is shown.
			line1View.setText(Html.fromHtml(line1.replace("...", "")));
		}

		String line2 = args.getString(SyncProgressDialog.BROADCAST_SYNC_LINE2);
		if (line2 != null)
		{
			line2View.setText(Html.fromHtml(line2));
		}

		// Depends only on the current-progress key; a missing total falls back to a maximum of 1.
		if (args.containsKey(BROADCAST_SYNC_CURRENT_PROGRESS))
		{
			progressBar.setMax(args.getInt(BROADCAST_SYNC_TOTAL_PROGRESS, 1));
			progressBar.setProgress(args.getInt(BROADCAST_SYNC_CURRENT_PROGRESS, 0));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog;
		// Read once, at creation. If a survey is waiting to start after sync, the back key, an
		// outside touch and the hide button cannot close the dialog.
		boolean cancellable = SyncManager.getInstance().getPendingSurvey() == null;

		MobiAuditBaseApplication.getInstance().applyCurrentLocale();

		dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		dialog.setContentView(R.layout.sync_dialog);
		dialog.setTitle("");
		dialog.setCancelable(cancellable);
		setCancelable(cancellable);
		dialog.setCanceledOnTouchOutside(cancellable);

		View titleView = dialog.findViewById(R.id.title);
		if (titleView != null)
		{
			titleView.setVisibility(View.GONE);
		}

		profilesView = (TextView) dialog.findViewById(R.id.syncTextProfiles);
		line1View = (TextView) dialog.findViewById(R.id.syncTextLine1);
		line2View = (TextView) dialog.findViewById(R.id.syncTextLine2);
		progressBar = (ProgressBar) dialog.findViewById(R.id.syncDialogProgressBar);

		Button hideButton = (Button) dialog.findViewById(R.id.button_hide);
		hideButton.setText(getMyString("R.string.button_hide"));
		hideButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		if (!cancellable)
		{
			hideButton.setVisibility(View.GONE);
		}

		profilesView.setMinLines(3);

		// Starts with the sync message followed by two blank grey lines, filling the three minimum
		// lines set above.
		profilesView.setText(Html.fromHtml(getMyString("R.string.message_syncronization") + "<br/><font color='#9F9F9F' size='14sp'>&nbsp<br/>&nbsp</font>"));

		line1View.setText(getMyString("R.string.message_loading"));

		// Saved state is applied first and pending extras second, so values handed in later
		// override the restored ones.
		if (savedInstanceState != null)
			updateViews(savedInstanceState);

		if (pendingArgs != null)
		{
			updateViews(pendingArgs);
			pendingArgs = null;
		}

		int MAX_VIEW_WIDTH = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);

		// set the dialog width
		int viewWidth = (int)(getActivity().getWindow().getDecorView().getWidth() * 0.9);
		// Uses 90% of the activity's decor width, capped at the dimension resource. For example, a
		// 1000 px decor with a 600 px cap gives 600, while a 500 px decor gives 450.
		int targetWidth = viewWidth <= MAX_VIEW_WIDTH ? viewWidth : MAX_VIEW_WIDTH;
		dialog.getWindow().setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// The host activity must be MobiAudit; it is told about the cancel before the default
		// handling runs.
		MobiAudit audit = (MobiAudit) getActivity();
		audit.onSyncDialogCancelled();
		super.onCancel(dialog);
	}

	@Override
	public void dismiss()
	{
		// Flag set before the fragment is removed.
		dismissed = true;
		super.dismiss();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Context context = MobiAuditBaseApplication.getAppContext();

		if (receiverRegistered)
		{
			context.unregisterReceiver(progressReceiver);
			receiverRegistered = false;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		IntentFilter filter = new IntentFilter();

		filter.addAction(BROADCAST_SYNC_INTENT_ACTION);
		Context context = MobiAuditBaseApplication.getAppContext();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			/* not exported: the sync progress broadcast is only sent from
			 inside this package */
			context.registerReceiver(progressReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			// Delivered on the handler created with this fragment. Not exported either: below
			// API 33 ContextCompat guards it with the app's own signature permission instead.
			ContextCompat.registerReceiver(context, progressReceiver, filter, null, handler, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		// Set after either registration branch; onPause relies on it.
		receiverRegistered = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved as plain text, so the markup is lost. Restore sends these strings through
		// Html.fromHtml again.
		outState.putString(BROADCAST_SYNC_PROFILES, profilesView.getText().toString());
		outState.putString(BROADCAST_SYNC_LINE1, line1View.getText().toString());
		outState.putString(BROADCAST_SYNC_LINE2, line2View.getText().toString());
		// Both values are always saved, so a restored dialog always updates its bar.
		outState.putInt(BROADCAST_SYNC_CURRENT_PROGRESS, progressBar.getProgress());
		outState.putInt(BROADCAST_SYNC_TOTAL_PROGRESS, progressBar.getMax());

		super.onSaveInstanceState(outState);
	}

	public void setPendingExtras(Intent intent)
	{
		// Kept until the next onCreateDialog. An intent without extras stores null, which is
		// ignored there.
		pendingArgs = intent.getExtras();
	}

	private Bundle pendingArgs;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The current count arrives zero-based and is shown one-based by adding 1. For
			// example, current 0 with total 5 shows the bar at 1 of 5.
			if (intent.getAction().equals(BROADCAST_SYNC_INTENT_ACTION))
			{
				Bundle extras = intent.getExtras();
				if (extras == null)
					return;
				if (extras.containsKey(BROADCAST_SYNC_CURRENT_PROGRESS))
					extras.putInt(BROADCAST_SYNC_CURRENT_PROGRESS, extras.getInt(BROADCAST_SYNC_CURRENT_PROGRESS, 0) + 1);
				updateViews(extras);
			}
		}
	};
}
