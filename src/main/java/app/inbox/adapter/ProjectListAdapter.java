/*
 * Lists the projects held by the shared InboxModel singleton. The constructor clears the model's
 * selected project, sample point and script. It then takes the model's project list, registers
 * itself as the model's listener and reports the item count to the hosting MobiAudit activity.
 * onUpdated repeats the fetch and the count report, then refreshes the list. Rows show the project
 * name and sample-point count, while closed projects are disabled, relabeled in red and dimmed.
 */
package app.inbox.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.InboxModel;

import java.util.ArrayList;

import app.i18n.LocalizationManager;

public class ProjectListAdapter extends InboxAdapter implements InboxModel.InboxListener {

    protected AlphaAnimation fadeAnimation;

    private LayoutInflater inflater;
    ArrayList<Project> projects;
    private InboxFragment fragment;
    
    public ProjectListAdapter( InboxFragment listener ) {

        // A zero-duration alpha animation from 0.5 to 0.5 with fill-after keeps a row at half
        // opacity for as long as the animation stays attached. The one instance is shared by every
        // closed row.
        fadeAnimation = new AlphaAnimation( 0.5f, 0.5f );
        fadeAnimation.setDuration( 0 );
        fadeAnimation.setFillAfter( true );

        // Entering the project level drops any selection made at a deeper level.
        InboxModel.getInstance().setProject( null );
        InboxModel.getInstance().setSamplePoint( null );
        InboxModel.getInstance().setScript( null );

        inflater = LayoutInflater.from( listener.getActivity() );
        fragment = listener;

        projects = InboxModel.getInstance().getProjects();
        InboxModel.getInstance().setListener( this );
        
        ((MobiAudit)(fragment.getActivity())).updateItemCount( projects.size() ); 

    }

    private String localize( String key ) {
        return LocalizationManager.getInstance().getStringOrFallback( key );
    }

    @Override
    public void onUpdated() {

        projects = InboxModel.getInstance().getProjects();

        FragmentActivity activity = fragment.getActivity();
        // The fragment may already be detached from its activity when the model reports. In that
        // case the count report and list refresh are skipped, but the empty-state check below
        // still runs.
        if ( activity != null ) {
            ((MobiAudit)activity).updateItemCount( projects.size() );
            notifyDataSetChanged();
        }

        if (getCount() == 0) {
            fragment.updateEmptyState();
        }

    }

    @Override 
    public Project getItem( int position ) {
        return projects.get( position );
    }

    @Override
    public int getCount() {
        return projects.size();
    }

    @Override
    public long getItemId( int position ) {
        // The position serves as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        // A fresh row is inflated on every call and convertView is ignored, so no state carries
        // over between rows.
        View row = inflater.inflate( R.layout.project_list_item, null );

        TextView textProjectTitle = (TextView) row.findViewById( R.id.projectTitle );
        TextView textProjectSubTitle = (TextView) row.findViewById( R.id.projectSubTitle );

        Project project = getItem( position );

        textProjectTitle.setText( Html.fromHtml( project.getNameUnescaped() ) );
        // The localized label is joined with " %d" before formatting. For example, a label "Sample
        // points" with a count of 3 gives "Sample points 3".
        textProjectSubTitle.setText( String.format( localize( "R.string.label_sample_points" ) + " %d",
            project.getSamplePoints() ) );

        if ( project.isClosed() ) {
            row.setEnabled( false );
            textProjectSubTitle.setText( Html.fromHtml( "<font color='red'>"
                    + localize( "R.string.lable_closed_project" )
                    + "</font>" ) );

            // For a closed project, the sample-count subtitle set above is replaced by the red
            // closed label.
            row.startAnimation( fadeAnimation );
        }
        else {
            row.setEnabled( true );
            row.clearAnimation();
        }

        return row;
    }

};
