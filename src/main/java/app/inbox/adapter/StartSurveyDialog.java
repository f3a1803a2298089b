/*
 * Shows a dialog to start, resume or practice one survey. The caller must call setSurvey and
 * setListener before showing it. onCreateView dismisses the dialog when no survey is set, and both
 * start paths hand the survey to the listener. onCreateDialog builds and sizes the window, and
 * onCreateView fills in the survey details and localized button texts. Start launches normal mode.
 * Practice first asks for confirmation and then launches practice mode. Cancel only closes the
 * dialog.
 */
package app.inbox.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Survey;

import app.i18n.LocalizationManager;
import app.storage.DateUtils;
import app.storage.UrlEncoder;
import dialogs.BaseAlertDialog;
import dialogs.MessageDialog;

public class StartSurveyDialog extends DialogFragment {

	private Survey survey;

	private InboxFragment listener;

    /**
     * Looks up a localized string by its key through the localization manager's fallback lookup.
     */
    private String getMyString( String s ) {
        return LocalizationManager.getInstance().getStringOrFallback( s );
    }

    private void setupLayoutStrings( View theView ) {
        ((Button)theView.findViewById(R.id.buttonStart)).setText( getMyString("R.string.button_start") );
        ((Button)theView.findViewById(R.id.buttonPractice)).setText( getMyString("R.string.button_practice") );
        ((Button)theView.findViewById(R.id.buttonCancel)).setText( getMyString("R.string.button_cancel") );
    }

	public void setListener( InboxFragment aListener ) {
		this.listener = aListener;
	}

	public void setSurvey( Survey survey ) {
		this.survey = survey;
	}

	protected void showPracticeConfirm() {

	    BaseAlertDialog dialog = BaseAlertDialog.create();
	    dialog.setTitle(getMyString("R.string.title_warning"));
	    dialog.setMessage(getMyString("R.string.message_enter_practice"));
	    dialog.setOkButton( getMyString( "R.string.button_ok" ) );
	    dialog.setCancelButton( getMyString( "R.string.button_cancel" ) );

	    // The OK handler is registered through a static method on BaseAlertDialog rather than on
	    // the dialog instance.
	    BaseAlertDialog.setDefaultPositiveListener( new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick( DialogInterface dialog, int which ) {
	            // Confirming runs startSurvey(true), which launches practice mode and closes this
	            // start dialog.
	            startSurvey( true );
	        }

	    });

	    dialog.show( getFragmentManager(), "CONFIRM_PRACTICE" );


	}

	protected void startSurvey( boolean practice ) {
		// The survey is launched before this dialog dismisses itself, with null passed for the
		// message.
		listener.launchSurveyWithMessage( survey, practice, null );
		StartSurveyDialog.this.dismiss();		
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // The application's current locale is applied before any part of the dialog is built.
        MobiAuditBaseApplication.getInstance().applyCurrentLocale();

		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle );

	        int maxWidth = getResources().getDimensionPixelSize( R.dimen.dialog_version_conflict_max_width );

	        // 90% of the screen width, capped at the maximum dialog width
	        int startDialogWidth = (int)( 0.90d * getActivity().getWindow().getDecorView().getWidth() );
	        // The width is capped at the maximum: a 1000 px decor view gives 900, which is cut to
	        // 600 if the maximum is 600.
	        if ( startDialogWidth > maxWidth ) {
	            startDialogWidth = maxWidth;
	        }

	        dialog.getWindow().setLayout( startDialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT );

	        // The style's title view is hidden when it exists, since the layout carries its own
	        // titles.
	        View title = dialog.findViewById( R.id.title );
	        if ( title != null ) {
	            title.setVisibility( View.GONE );
	        }

	    return dialog;
	    
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// With no survey there is nothing to show, so the dialog closes and provides no view.
		if ( survey == null ) {
			dismiss();
			return null;
		}

		View v = inflater.inflate( R.layout.start_survey_dialog, container, false );

        setupLayoutStrings( v );


        TextView surveyProjectTitle = (TextView) v.findViewById( R.id.projectTitle );
		TextView surveyTitle = (TextView) v.findViewById( R.id.surveyTitle );
		TextView surveyLocation = (TextView) v.findViewById( R.id.surveyLocation );
		TextView surveyID = (TextView) v.findViewById( R.id.surveyID );

		// The client name is URL-decoded before HTML rendering, while the other fields are
		// rendered as given.
		surveyProjectTitle.setText( Html.fromHtml( UrlEncoder.decode( survey.getClientName() ) ) );
		surveyTitle.setText( Html.fromHtml( survey.getEscapedName() ) );
		surveyLocation.setText( Html.fromHtml( survey.getLocid() + " - " + survey.getEscapedLocation() ) );
		surveyID.setText( survey.getIdForInbox() );

		Button buttonStart = (Button) v.findViewById( R.id.buttonStart );
		Button buttonPractice = (Button) v.findViewById( R.id.buttonPractice );

		// A template survey whose start date has not yet passed gets a disabled Start button and a
		// warning that shows the formatted start date. The Practice button is not affected by this
		// check.
		if (survey.isTemplate() && !survey.isStartDatePassed())
        {
			buttonStart.setEnabled( false );

			MessageDialog dlg = MessageDialog.create();
			dlg.setTitle( getMyString( "R.string.title_warning" ) );
			dlg.setMessage(String.format(
						getMyString(
								"R.string.message_future_start_date"),
							DateUtils.formatDate(survey.getStartUtcDate()
									)));

			dlg.setOkButton( getMyString( "R.string.button_ok" ) );

            dlg.show( getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE");

        }

		// When the survey's work field is "1", Start is relabeled Resume but still calls
		// startSurvey(false).
		if ( "1".equals( survey.getWork() ) ) {
			buttonStart.setText( getMyString( "R.string.button_resume" ) );
		}

		//  If practice mode is not allowed, hide the practice button but keep its space
		if ( !survey.isAllowPracticeMode() ) {
		    buttonPractice.setVisibility( View.INVISIBLE );
		}

		buttonStart.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
			    startSurvey( false );
			}
		});

		buttonPractice.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Practice never launches directly; it always goes through the confirmation dialog
				// first.
				showPracticeConfirm();
			}
		});

		Button buttonCancel = (Button) v.findViewById( R.id.buttonCancel );

		buttonCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				StartSurveyDialog.this.dismiss();
			}
		});

		return v;
	}
}
