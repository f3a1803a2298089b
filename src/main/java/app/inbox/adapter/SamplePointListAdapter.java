/*
 * Lists the sample points of the shared InboxModel, following the same life cycle as the project
 * list. The constructor clears the selected sample point and script, fetches the list, registers
 * itself as the model's listener and reports the count to the activity. onUpdated re-fetches and
 * refreshes. Rows reuse the project row layout to show the location id as the title and the
 * location as the subtitle.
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
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.InboxModel;

import java.util.ArrayList;

public class SamplePointListAdapter extends InboxAdapter implements InboxModel.InboxListener {

    private LayoutInflater inflater;
    ArrayList<SamplePoint> samplePoints;
    private InboxFragment fragment;
    
    public SamplePointListAdapter( InboxFragment listener ) {

        // The selected project is kept; only the selections below the sample-point level are
        // cleared.
        InboxModel.getInstance().setSamplePoint( null );
        InboxModel.getInstance().setScript( null );

        inflater = LayoutInflater.from( listener.getActivity() );
        fragment = listener;

        samplePoints = InboxModel.getInstance().getSamplePoints();
        InboxModel.getInstance().setListener( this );
        
        ((MobiAudit)(fragment.getActivity())).updateItemCount( samplePoints.size() ); 
    }
    

    @Override
    public void onUpdated() {
        samplePoints = InboxModel.getInstance().getSamplePoints();

        // When the fragment has no activity, the count and the refresh are skipped, but an empty
        // list still triggers the empty-state update.
        FragmentActivity activity = fragment.getActivity();
        if ( activity != null ) {
            ((MobiAudit)activity).updateItemCount( samplePoints.size() );
            notifyDataSetChanged();
        }

        if ( getCount() == 0 ) {
            fragment.updateEmptyState();
        }
    }

    @Override 
    public SamplePoint getItem( int position ) {
        return samplePoints.get( position );
    }

    @Override
    public int getCount() {
        return samplePoints.size();
    }

    @Override
    public long getItemId( int position ) {
        // Positions double as ids, which is enough because rows are never reused.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // The project row layout is reused here, so its projectTitle and projectSubTitle views
        // carry the sample point's id and location.
        View row = inflater.inflate( R.layout.project_list_item, null );

        TextView SamplePointTitle = (TextView) row.findViewById( R.id.projectTitle );
        TextView SamplePointSubTitle = (TextView) row.findViewById( R.id.projectSubTitle );

        SamplePoint sp = getItem( position );

        // Both values pass through Html.fromHtml, so any markup in them is rendered rather than
        // shown as text.
        SamplePointTitle.setText( Html.fromHtml( sp.getLocID() ) );
        SamplePointSubTitle.setText( Html.fromHtml( sp.getLocationUnescaped() ) );
        return row;
    }

};
