/*
 * Feeds a list view with survey instances read from the shared inbox model. Template entries
 * become a fixed "new interview" row, and every other entry gets a full item filled by the
 * inherited binder. The constructor registers this adapter as the model's listener. After that,
 * each onUpdated call swaps in the model's current list, pushes its size to the hosting activity
 * as the inbox count and refreshes the list. When the refreshed list is empty, the fragment is
 * asked to update its empty state.
 */
package app.inbox.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxModel;

import java.util.ArrayList;

import app.i18n.LocalizationManager;

/**
 * Adapter class for the instances in the Instances Listview
 *
 */
public class InstanceAdapter extends SurveyItemBinder implements InboxModel.InboxListener {

    private LayoutInflater inflater;
    InboxFragment fragment;
    ArrayList<Survey> surveys;

    public InstanceAdapter(InboxFragment inboxFragment) {
        inflater = LayoutInflater.from(inboxFragment.getActivity());
        this.fragment = inboxFragment;
        surveys = InboxModel.getInstance().getSurveys();
        InboxModel.getInstance().setListener(this);
        ((MobiAudit)fragment.getActivity()).setInboxCount(surveys.size());
    }

    private String localize(String res) {
        return LocalizationManager.getInstance().getStringOrFallback(res);
    }

    @Override
    public void onUpdated() {
        surveys = InboxModel.getInstance().getSurveys();
        FragmentActivity activity;
        // A detached fragment returns a null activity; then neither the count nor the list is
        // refreshed, but the empty-state check below still runs against the new list.
        if ((activity = fragment.getActivity()) != null) {
            ((MobiAudit)activity).setInboxCount(surveys.size());
            notifyDataSetChanged();
        }


        if(getCount() == 0) {
            fragment.updateEmptyState();
        }
    }

    @Override
    public Survey getItem(int position) {
        return surveys.get(position);
    }

    @Override
    public int getCount() {
        return surveys.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Creates the view for this list item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;
        Survey item = getItem(position);
        if(item == null)
            return null;
        
        // A new row is inflated on every call and convertView is never reused. The template row's
        // label button is made non-clickable and gets no survey binding.
        if (item.isTemplate()) {
            v = inflater.inflate(R.layout.instance_list_item_new_interview, null);
            Button b = ((Button) v.findViewById(R.id.lableNewInstance));
            b.setText(localize("R.string.button_new_interview"));
            b.setClickable(false);
        } else {
            v = inflater.inflate(R.layout.instance_list_item, null);
            bindButtonLabels(v);
            bindSurvey(v, item, fragment, "");
        }
        
        return v;
    }

}
