/*
 * Lists the scripts of the shared InboxModel, and renders some of them as survey rows through
 * SurveyItemBinder. The constructor clears only the script selection, fetches the scripts,
 * registers itself as the model listener and reports the count to the activity. onUpdated
 * re-fetches and refreshes the list. getView picks one of two row kinds per script: a full survey
 * row with action buttons wired to the fragment, or a plain title row.
 */
package app.inbox.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.model.InboxModel;

import java.util.ArrayList;

public class ScriptListAdapter extends SurveyItemBinder implements InboxModel.InboxListener {

    private LayoutInflater inflater;
    ArrayList<Script> scripts;
    private InboxFragment fragment;
    
    public ScriptListAdapter( InboxFragment listener ) {

        // Project and sample point selections stay; only the script selection is reset on entering
        // this level.
        InboxModel.getInstance().setScript( null );

        inflater = LayoutInflater.from( listener.getActivity() );
        fragment = listener;

        scripts = InboxModel.getInstance().getScripts();
        InboxModel.getInstance().setListener( this );
        
        ((MobiAudit)(fragment.getActivity())).updateItemCount( scripts.size() ); 
    }


    @Override
    public void onUpdated() {
        scripts = InboxModel.getInstance().getScripts();

        FragmentActivity activity = fragment.getActivity();
        if ( activity != null ) {
            ((MobiAudit)activity).updateItemCount( scripts.size() );
            notifyDataSetChanged();
        }

        // Runs even when the fragment is detached, so an empty result still updates the empty
        // state.
        if ( getCount() == 0 ) {
            fragment.updateEmptyState();
        }
    }

    @Override
    public Script getItem( int position ) {
        return scripts.get( position );
    }

    @Override
    public int getCount() {
        return scripts.size();
    }

    @Override
    public long getItemId( int position ) {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {

        Script script = getItem( position );

        View row;

        // A script with a single non-template instance is shown directly as that survey
        if ( script.isWithOneInstanceThatIsNotTemplate() ) {

            row = inflater.inflate( R.layout.instance_list_item, null );

            // Localized texts go on the survey buttons first; bindSurvey then decides which of
            // those buttons are visible.
            bindButtonLabels( row );

            // The script name plus " - " becomes the title prefix, so a script named "Store Audit"
            // with survey id "123" gets the title "Store Audit - 123".
            bindSurvey( row, script.getFirstInstance(), fragment, 
                    script.getNameUnescaped() + " - " );
        }
        else {

            row = inflater.inflate( R.layout.project_list_item, null );

            TextView textScriptTitle = (TextView) row.findViewById( R.id.projectTitle );
            TextView textScriptSubTitle = (TextView) row.findViewById( R.id.projectSubTitle );

            textScriptTitle.setText( Html.fromHtml( script.getNameUnescaped() ) );
            // A plain script row shows only its name; the subtitle is removed from the layout.
            textScriptSubTitle.setVisibility( View.GONE );
        }

        return row;

    }

};
