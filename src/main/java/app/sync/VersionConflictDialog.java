/*
 * Asks the user which copy of a conflicting survey to keep: the local one, the server one or,
 * unless hidden, neither. Each option shows its last-saved time, converted from UTC to device
 * time, and the newer copy is labelled. Skip is applied at once. Local or server first opens a
 * ConfirmDialog, whose onConfirmed callback applies the stored selection. Applying a choice stores
 * the button id on the application object, notifies waiters on the application context and closes
 * the dialog. Both surveys survive recreation as Gson JSON in the saved state.
 */
package app.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import app.i18n.LocalizationManager;
import app.json.DateAdapter;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Survey;

import dialogs.ConfirmDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VersionConflictDialog extends DialogFragment implements View.OnClickListener, ConfirmDialog.ConfirmListener
{
	private String getMyString(String s)
	{
		return LocalizationManager.getInstance().getStringOrFallback(s);
	}

	/**
	 * @return false if localDateStr can't be parsed, true if only remoteDateStr
	 *         can't be parsed, otherwise whether localDateStr is later than
	 *         remoteDateStr
	 */
	private boolean isLocalNewer(String localDateStr, String remoteDateStr)
	{
		Date localDate = null;
		Date remoteDate = null;

		try
		{
			// Both strings come from formatDate, so its failure result fails to parse here, and
			// the local side is then treated as not newer.
			localDate = displayFormat.parse(localDateStr);
		}

		catch (ParseException e)
		{
			return false;
		}
		try
		{
			remoteDate = displayFormat.parse(remoteDateStr);
		}

		catch (ParseException e)
		{
			return true;
		}

		// Equal minutes give false, so on a tie the server copy is the one labelled newer.
		return localDate.compareTo(remoteDate) > 0;
	}

	/**
	 * Turns a "yyyy-MM-ddTHH:mm:ss" UTC value into "yyyy-MM-dd HH:mm" in the device time zone.
	 * Returns "" if parsing fails, or for a copy never saved on the server (null).
	 */
	private String formatDate(String lastSaved)
	{
		if (lastSaved == null)
		{
			return "";
		}
		// drop the 'T' separator and the seconds
		int lastPos = lastSaved.indexOf("T");
		// replace swaps every 'T', and the cut at the last colon drops the seconds. For example,
		// "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". A value without 'T', or with 'T' at
		// index 0, is parsed unchanged.
		if (lastPos > 0)
		{
			lastSaved = lastSaved.replace('T', ' ');
			lastSaved = lastSaved.substring(0, lastSaved.lastIndexOf(':'));
		}

		Date date = null;
		try
		{
			// The zone is set on every call before parsing. displayFormat keeps the device's
			// default zone, and formatting with it performs the conversion.
			parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Parse the input date (still in UTC format)
			date = parseFormat.parse(lastSaved);
		}
		catch (ParseException e)
		{
			// A failed parse leaves date null, which turns into the empty result below.
			e.printStackTrace();
		}

		if (date == null)
		{
			return "";
		}
		else
		{
			return displayFormat.format(date);
		}
	}

	/**
	 * The surveys are held in fields, not fragment arguments. onSaveInstanceState and onCreateView
	 * carry them across recreation.
	 */
	public static VersionConflictDialog newInstance(Survey local, Survey remote)
	{
		VersionConflictDialog dialog = new VersionConflictDialog();
		dialog.localSurvey = local;
		dialog.remoteSurvey = remote;

		return dialog;
	}

	/**
	 * Used for the output of formatDate and the input of isLocalNewer, so both sides work at the
	 * same minute precision.
	 */
	SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

	Survey localSurvey;

	Survey remoteSurvey;

	private int dialogWidth;

	private void setupLayoutStrings(View view)
	{

		((TextView) view.findViewById(R.id.textView1)).setText(getMyString("R.string.ma_version_conflict"));

		((TextView) view.findViewById(R.id.TextView01)).setText(getMyString("R.string.message_version_conflict"));
	}

	/**
	 * Radio id captured in onClick and reused when the confirmation dialog reports back.
	 */
	private Integer selectedOption;

	@Override
	public void onCancelled(ConfirmDialog dialog)
	{
		// nothing
	}

	/**
	 * Read in onCreateView, so hideSkipButton only takes effect if called before the view is
	 * created.
	 */
	private boolean skipHidden;

	public void hideSkipButton()
	{
		skipHidden = true;
	}

	public void confirmSelection(int selectedId)
	{
		Context context = MobiAuditBaseApplication.getAppContext();

		// RadioGroup reports -1 when nothing is checked. A negative id shows a hint and leaves the
		// choice unset.
		if (selectedId < 0)
		{
			Toast.makeText(getActivity(), getMyString("message_select_option"), Toast.LENGTH_SHORT).show();
			return;
		}

		// The choice is set and notified under the same monitor SyncManager uses for its automatic
		// skip.
		synchronized (context)
		{
			MobiAuditBaseApplication.setConflictChoice(selectedId);
			context.notifyAll();
		}
		dismiss();
	}

	@Override
	public void onClick(View v)
	{
		Dialog d = getDialog();

		RadioGroup radioGroup = (RadioGroup) d.findViewById(R.id.radioVersionConflict);
		selectedOption = radioGroup.getCheckedRadioButtonId();
		// Skip needs no confirmation.
		if (selectedOption == R.id.buttonSkip)
		{
			confirmSelection(selectedOption);
			return;
		}

		// Any other id, including -1 for nothing checked, does nothing here.
		if (selectedOption == R.id.buttonLocal || selectedOption == R.id.buttonServer)
		{
			String message = getMyString(selectedOption == R.id.buttonLocal ? "ma_message_conflict_confirm_local" : "ma_message_conflict_confirm_server");
			message = message.replace("%surveyId%", localSurvey.getId());
			message = message.replace("%surveyName%", localSurvey.getEscapedName());
			ConfirmDialog confirm = ConfirmDialog.newInstanceWithCheckbox(getMyString("R.string.title_warning"), message,
					getMyString("R.string.button_confirm"), getMyString("R.string.button_cancel"), getMyString("ma_message_conflict_confirm_checkbox"));

			// Targeting this fragment with request code 444 lets ConfirmDialog call back
			// onConfirmed or onCancelled here, where the tag is checked.
			confirm.setTargetFragment(this, 444);
			confirm.show(getFragmentManager(), "TAG_CONFIRM_VERSION_CONFLICT");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();

		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

		// set the dialog width
		int MAX_VIEW_WIDTH = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
		// Uses 90% of the activity's decor width, capped at the dimension resource, the same rule
		// as the progress dialog.
		int viewWidth = (int)(getActivity().getWindow().getDecorView().getWidth() * 0.9);
		int targetWidth = viewWidth <= MAX_VIEW_WIDTH ? viewWidth : MAX_VIEW_WIDTH;
		dialog.getWindow().setLayout(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Kept so onCreateView, which runs after this method, can give the title the same width.
		dialogWidth = targetWidth;

		View titleView = dialog.findViewById(R.id.title);
		if (titleView != null)
		{
			titleView.setVisibility(View.GONE);
		}

		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Back presses and outside taps cannot close the dialog; only an applied choice does.
		setCancelable(false);

		// On recreation, the surveys are rebuilt from JSON, using a DateAdapter for Date fields.
		if (savedInstanceState != null)
		{
			GsonBuilder builder = new GsonBuilder();
			builder.registerTypeAdapter(Date.class, new DateAdapter());
			Gson mapper = builder.create();
			localSurvey = mapper.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_LOCAL), Survey.class);
			remoteSurvey = mapper.fromJson(savedInstanceState.getString(BUNDLEKEY_SURVEY_REMOTE), Survey.class);
		}

		View v = inflater.inflate(R.layout.version_conflict, container, false);

		setupLayoutStrings(v);

		RadioButton buttonLocal = (RadioButton) v.findViewById(R.id.buttonLocal);
		RadioButton buttonServer = (RadioButton) v.findViewById(R.id.buttonServer);
		RadioButton buttonSkip = (RadioButton) v.findViewById(R.id.buttonSkip);

		TextView versionConflictInfo = (TextView) v.findViewById(R.id.versionConflictInfo);

		Button buttonOK = (Button) v.findViewById(R.id.buttonOk);

		buttonOK.setText(getMyString("button_select"));
		buttonOK.setOnClickListener(this);

		versionConflictInfo.setText(Html.fromHtml(String.format("%s <br/><font color='#999999' size='14sp'>%s</font><br/><br/>%s<br/><font color='#999999' size='14sp'>%s</font>",
				getMyString("survey"), localSurvey.getEscapedName(), getMyString("location"), localSurvey.getEscapedLocation())));

		// Both dates are formatted before comparison. A survey never saved on the server gives an
		// empty string, so the other copy is labelled newer.
		String localDateStr = formatDate(localSurvey.lastSaved);
		String remoteDateStr = formatDate(remoteSurvey.lastSaved);

		boolean isLocalNewer = isLocalNewer(localDateStr, remoteDateStr);
		String localNewer = "";
		String remoteNewer = "";

		// Exactly one option receives the newer label.
		if (isLocalNewer)
		{
			localNewer = getMyString("R.string.version_conflict_newer");
		}
		else
		{
			remoteNewer = getMyString("R.string.version_conflict_newer");
		}

		buttonLocal.setText(Html.fromHtml(
				String.format("%s<br/> <font color='#9F9F9F' size='14sp'>%s %s </font><font color='#1793B9' size='14sp'> %s</font>",
						getMyString("R.string.version_conflict_keep_local_version"), getMyString("R.string.version_conflict_last_saved"),
						localDateStr, localNewer)));

		buttonServer.setText(Html
				.fromHtml(String.format("%s <br/> <font color='#9F9F9F' size='14sp'>%s %s </font><font color='#1793B9' size='14sp'> %s</font>",
						getMyString("R.string.version_conflict_keep_server_version"), getMyString("R.string.version_conflict_last_saved"),
						remoteDateStr, remoteNewer)));

		buttonSkip.setText(Html.fromHtml(getMyString("R.string.version_conflict_skip")));

		if (skipHidden)
		{
			buttonSkip.setVisibility(View.GONE);
		}

		TextView textView1 = ((TextView) v.findViewById(R.id.textView1));
		textView1.setWidth(dialogWidth);

		return v;
	}

	@Override
	public void onConfirmed(ConfirmDialog confirmDialog)
	{
		// selectedOption is null if onClick never ran, so a stray confirmation applies nothing.
		if ("TAG_CONFIRM_VERSION_CONFLICT".equals(confirmDialog.getTag()) && selectedOption != null)
			confirmSelection(selectedOption);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Gson mapper = new Gson();

		// Serialized so onCreateView can rebuild both surveys after the fragment is recreated.
		outState.putString(BUNDLEKEY_SURVEY_LOCAL, mapper.toJson(localSurvey));
		outState.putString(BUNDLEKEY_SURVEY_REMOTE, mapper.toJson(remoteSurvey));
		super.onSaveInstanceState(outState);
	}

	private static final String BUNDLEKEY_SURVEY_REMOTE = "BUNDLEKEY_SURVEY_REMOTE";

	private static final String BUNDLEKEY_SURVEY_LOCAL = "BUNDLEKEY_SURVEY_LOCAL";
}
