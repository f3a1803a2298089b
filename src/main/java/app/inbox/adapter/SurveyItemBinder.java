/*
 * Base adapter that fills a survey row with its title, timestamp, submit and accept buttons,
 * returned-to-shopper notice, submitting spinner, work status and custom properties. bindSurvey
 * sets each element's visibility in every branch, so the result does not depend on the row's
 * earlier state. Both action buttons get the InboxFragment as their click listener and the survey
 * as their tag, so the fragment can tell which survey was clicked. bindButtonLabels only sets
 * button texts and can be called before or after bindSurvey.
 */
package app.inbox.adapter;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;

import java.util.List;

import app.i18n.LocalizationManager;

public abstract class SurveyItemBinder extends InboxAdapter {

    private String localize( String key ) {
        return LocalizationManager.getInstance().getStringOrFallback( key );
    }

    protected void bindSurvey( View theView, Survey theSurvey, InboxFragment listener, String projectTitle ) {

        TextView textProjectTitle = (TextView) theView.findViewById( R.id.projectTitle );
        TextView textProjectSubTitle = (TextView) theView.findViewById( R.id.projectSubTitle );
        TextView textCustomFields = (TextView) theView.findViewById( R.id.customProperties );
        textProjectTitle.setText( Html.fromHtml( projectTitle + theSurvey.getIdForInbox() ) );
        textProjectSubTitle.setText( Html.fromHtml( theSurvey.getTimestampString() ) );

        Button buttonSubmit = (Button) theView.findViewById( R.id.surveySubmit );
        Button buttonAccept = (Button) theView.findViewById( R.id.surveyAccept );
        View actionsSeparator = theView.findViewById( R.id.actions_separator );
        View submittingProgress = theView.findViewById( R.id.submittingProgress );

        // The separator is shown when at least one action button is visible
        boolean showSeparator = false;
        // Submit qualifies when the status is "complete", or when sending incomplete surveys is
        // allowed ("1") and the status is non-empty. A null status never qualifies. For example,
        // status "partial" shows Submit with allowSendIncomplete "1" and hides it with "0". A
        // survey that is currently submitting also hides Submit.
        if ( theSurvey.getStat() != null  && (theSurvey.getStat().equals( "complete" ) || 
            ( "1".equals(theSurvey.getAllowSendIncomplete()) && !"".equals(theSurvey.getStat()) )) ) {

            if ( !theSurvey.submitting ) {
                
                buttonSubmit.setVisibility( View.VISIBLE );
                buttonSubmit.setOnClickListener( listener );
                // The survey is stored in the tag so the shared fragment listener knows which
                // survey's button was pressed.
                buttonSubmit.setTag( theSurvey );
                showSeparator = true;
            }
            else {
                buttonSubmit.setVisibility(View.GONE);
            }
        }
        else {
            buttonSubmit.setVisibility( View.GONE );
        }

        TextView surveyReturned = (TextView) theView.findViewById( R.id.surveyReturnedToShopper );
        if ( theSurvey.isReturnedToShopper() ) {
           surveyReturned.setVisibility( View.VISIBLE );
           surveyReturned.setText( localize( "message_returned_to_shopper" ) );
        } else {
            surveyReturned.setVisibility( View.GONE );
        }

        // The progress indicator follows the submitting flag, which also hides the Submit button
        // above.
        if (theSurvey.submitting) {
            submittingProgress.setVisibility(View.VISIBLE);
        }
        else {
            submittingProgress.setVisibility(View.GONE);
        }

        if ( theSurvey.isAcceptanceRequired() ) {
            buttonAccept.setVisibility(View.VISIBLE );
            buttonAccept.setOnClickListener( listener );
            buttonAccept.setTag( theSurvey );
            showSeparator = true;
        }
        else {
            buttonAccept.setVisibility(View.GONE );
        }

        // The separator appears only if Submit or Accept was made visible above.
        if (showSeparator) {
            actionsSeparator.setVisibility(View.VISIBLE);
        }
        else {
            actionsSeparator.setVisibility(View.GONE);
        }

        TextView textInterviewStatus = (TextView) theView.findViewById(R.id.interviewStatus);

         // The status text applies only when work is "1". A saved survey marked to submit on
         // completion shows "completed, not uploaded", and any other saved survey shows
         // "suspended, not uploaded". An unsaved one shows "suspended, uploaded".
         if ( "1".equals( theSurvey.getWork() )) {

            String statusMsg;

            if ( theSurvey.getSaved() ) {
                if ( theSurvey.isShouldSubmitOnCompleted() )
                    statusMsg = localize( "R.string.label_status_completed_not_uploaded" );
                else
                    statusMsg = localize("R.string.label_status_suspended_not_uploaded");
            }
            else {
                statusMsg = localize("R.string.label_status_suspended_uploaded");
            }

            textInterviewStatus.setText( statusMsg );
            textInterviewStatus.setVisibility( View.VISIBLE );
        } else {
            textInterviewStatus.setVisibility( View.GONE );
        }

        List<CustomProperty> customProperties = theSurvey.getCustomProperties();
        // Custom fields appear only when the list is non-empty and its display string is not null;
        // otherwise the view is removed.
        if ( customProperties != null && customProperties.size() > 0 ) {
            String customPropertiesForDisplay = theSurvey.getCustomPropertiesString();
            if ( customPropertiesForDisplay != null ) {
                textCustomFields.setVisibility( View.VISIBLE );
                textCustomFields.setText( Html.fromHtml( customPropertiesForDisplay ) );
            } else {
                 textCustomFields.setVisibility( View.GONE );
            }
        } else {
            textCustomFields.setVisibility( View.GONE );
        }

    }


    /**
     * Sets localized texts on the submit, accept and submitting buttons, with the submitting
     * button using the same submit label.
     */
    protected void bindButtonLabels( View theRow ) {

        ((Button)theRow.findViewById( R.id.surveySubmit )).setText(localize( "R.string.button_submit" ) );
        ((Button)theRow.findViewById( R.id.surveyAccept )).setText(localize( "R.string.button_accept" ) );
        ((Button)theRow.findViewById( R.id.surveySubmitting )).setText(localize( "R.string.button_submit" ) );

    }

}
