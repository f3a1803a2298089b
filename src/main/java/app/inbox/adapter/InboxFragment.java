/*
 * Abstract list fragment that builds the inbox screen and hands most of its work to the hosting
 * activity. When the view is created, it fills up to three breadcrumb lines from the shared
 * InboxModel and stores its refresh control, message banners and itself in fields of the activity,
 * which then drives refreshes and banner state. Taps on survey rows arrive in onClick with the
 * Survey in the view tag and go to the activity as submit, accept or location actions.
 * startSurveyIfAllowed checks a survey against its profile's inbox and either warns or opens a
 * StartSurveyDialog. updateEmptyState picks the empty-list message and buttons from the profile
 * store and the sync state.
 */
package app.inbox.adapter;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditBaseApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxManager;
import com.cylara.mobiaudit.model.InboxModel;
import com.cylara.mobiaudit.model.ProfileStore;

import app.i18n.LocalizationManager;
import app.sync.SyncManager;
import compat.ActionViews;
import dialogs.MessageDialog;

/**Fragment class responsible for inbox functionality.*/
public abstract class InboxFragment extends ListFragment implements OnClickListener
{
	/**
	 * Starts at 0 and is only read and written through getSelectedIndex and setSelectedIndex.
	 */
	private int selectedIndex = 0;
	
	/**
	 * Every label this class sets is looked up by key through LocalizationManager, with its
	 * fallback, rather than through Android resources.
	 */
	private String getMyString(String stringID)
	{
		return LocalizationManager.getInstance().getStringOrFallback(stringID);
	}
	
	/**
	 * The items only exist after inflation, so this must run after inflate in onCreateOptionsMenu.
	 */
	private void updateMenuTitles(Menu menu)
	{
		menu.findItem(R.id.menu_sync).setTitle(getMyString("R.string.title_sync"));
		menu.findItem(R.id.menu_filters).setTitle(getMyString("R.string.title_filtes"));

	}
	
	/**
	 * Registers this fragment as the dialog's listener, and shows the dialog under a fixed tag in
	 * the activity's fragment manager.
	 */
	private void showSurveyDialog(Survey survey)
	{
		StartSurveyDialog dialog = new StartSurveyDialog();
		dialog.setSurvey(survey);
		dialog.setListener(this);
		dialog.show(getActivity().getSupportFragmentManager(), "START_SURVEY_DIALOG");
	}
	
	@Override
	public void onClick(View view)
	{
		// Views without a Survey tag are ignored, and so are surveys with no profile.
		if (view.getTag() instanceof Survey)
		{
			Survey taggedSurvey = (Survey)view.getTag();
			if(taggedSurvey.getProfile()!=null)
			{
				// The view id picks the action; any other id on a survey-tagged view does nothing.
				if (view.getId() == R.id.surveySubmit)
				{
					((MobiAudit)getActivity()).submitSurvey(taggedSurvey);
				}
				else if (view.getId() == R.id.surveyAccept)
				{
					((MobiAudit)getActivity()).acceptSurvey(taggedSurvey);
				}
				else if(view.getId() == R.id.buttonLocation)
				{
					((MobiAudit)getActivity()).showSurveyLocation(taggedSurvey);
				}
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.inbox_fragment,menu);
		
		updateMenuTitles(menu);
		
		MenuItem menuSync = menu.findItem(R.id.menu_sync);

		MenuItem menuFilter = menu.findItem(R.id.menu_filters);
		// The filter item uses a custom action view, so its click is wired on the inner
		// buttonFilters view.
		final View actionView = ActionViews.getActionView(menuFilter);
		
		final MobiAudit activity = (MobiAudit)getActivity();

		View actionFilters = actionView.findViewById(R.id.buttonFilters);
		actionFilters.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View firstView)
			{
				((MobiAudit)getActivity()).buttonClickFilters(firstView);
			}
		});
		
		// The activity keeps the badge view so that updateFiltersBadge can write the current
		// filter count from InboxModel into it.
		activity.filtersBadge = (TextView)actionView.findViewById(R.id.filtersBadge);
		
		InboxModel model = InboxModel.getInstance();
		activity.updateFiltersBadge(model.getFilterCount());	
		activity.refreshOptionsMenu();
	}
	
	@Override
	public void onResume()
	{
		// Redraws the rows before super.onResume so that data changed while the fragment was
		// hidden shows up; the adapter is null until one has been set.
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		
		// The locale is applied before any localized text in this view is set.
		MobiAuditBaseApplication.getInstance().applyCurrentLocale();
		InboxModel inboxModel = InboxModel.getInstance();
		TextView breadCrumbText = (TextView)view.findViewById(R.id.breadcrumbs_text1);
		
		//determine if breadcrumbs line should be visible
		int viewVisible = 0;
		
		if (inboxModel.getProject()!=null)
		{
			// The project name is placed inside bold markup and rendered with Html.fromHtml.
			breadCrumbText.setText(Html.fromHtml("<b>"+inboxModel.getProject().getNameUnescaped()+"</b>"));
			breadCrumbText.setVisibility(View.VISIBLE);
			viewVisible++;
		}
		else
		{
			breadCrumbText.setVisibility(View.GONE);
		}
		
		breadCrumbText = (TextView)view.findViewById(R.id.breadcrumbs_text2);
		if (inboxModel.getSamplePoint()!=null)
		{
			// The sample point line shows the location ID in bold, followed by a dash and the
			// location text.
			breadCrumbText.setText(Html.fromHtml("<b>"+inboxModel.getSamplePoint().getLocID()+
																		"</b> - "+inboxModel.getSamplePoint().getLocationUnescaped()));
			breadCrumbText.setVisibility(View.VISIBLE);
			viewVisible++;
		}
		else
		{
			breadCrumbText.setVisibility(View.GONE);
		}
		
		breadCrumbText = (TextView)view.findViewById(R.id.breadcrumbs_text3);
		if (inboxModel.getScript()!=null)
		{
			breadCrumbText.setText(Html.fromHtml("<b>"+inboxModel.getScript().getNameUnescaped()+"</b>"));
			breadCrumbText.setVisibility(View.VISIBLE);
			viewVisible++;
		}
		else
		{
			breadCrumbText.setVisibility(View.GONE);
		}
		
		if(viewVisible > 0)
			view.findViewById(R.id.breadcrumbs_area).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.breadcrumbs_area).setVisibility(View.GONE);
		
		if(viewVisible > 1)
			view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.breadcrumbs_sep1).setVisibility(View.GONE);
			
		if(viewVisible > 2)
			view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.VISIBLE);
		else
			view.findViewById(R.id.breadcrumbs_sep2).setVisibility(View.GONE);
		
		final MobiAudit activity = (MobiAudit)getActivity();
		// The activity keeps this fragment, the refresh control and the banner views in its own
		// fields, so it can act on this screen from elsewhere.
		activity.inboxFragment = this;
		
		// getView() already returns the new view at this point, so the empty state is filled in
		// during creation.
		updateEmptyState();
		
		SwipeRefreshLayout refresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
		
		//tell the refresh control what colors to apply
		refresh.setColorSchemeColors(getResources().getIntArray(R.array.inbox_swipe_to_refresh_colors));
	    // Pulling to refresh only asks the activity to refresh the inbox.
	    refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
	    	{
				@Override
				public void onRefresh()
				{
					((MobiAudit)getActivity()).refreshInbox();
				}			
	    	});
		activity.swipeRefreshLayout = refresh; 
		
		// The banner views are stored before updateInboxMessages runs, so that method can set
		// their state.
		activity.messageSyncErrors = view.findViewById(R.id.messageSyncErrors);
		activity.messageVersionConflict = view.findViewById(R.id.messageVersionConflict);
		activity.messageSubmitAll = view.findViewById(R.id.messageSubmitAll);
		
		activity.updateInboxMessages();
		
		// Each banner button only forwards to an activity method; the fragment keeps no state for
		// the banners.
		Button syncErrorsButton = (Button)view.findViewById(R.id.messageSyncErrorsButton);
		syncErrorsButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MobiAudit)getActivity()).showSyncErrors();
			}
		});
		
		Button submitAllButton = (Button)view.findViewById(R.id.messageSubmitAllButton);
		submitAllButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MobiAudit)getActivity()).showSubmitAll();
			}
		});
		
		Button submitAllButtonHide = (Button)view.findViewById(R.id.messageSubmitAllButtonHide);
		submitAllButtonHide.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MobiAudit)getActivity()).hideSubmitAllMessage();
			}
		});

		
		Button versionConflictButton = (Button)view.findViewById(R.id.messageVersionConflictButton);
		versionConflictButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MobiAudit)getActivity()).resolveVersionConflict();
			}
		});
		

		// super is called only after all wiring is done.
		super.onViewCreated(view, savedInstanceState);
	}

	
	public int getSelectedIndex()
	{
    	return selectedIndex;
	}
	
	public void startSurveyIfAllowed(Survey survey)
	{
		// A survey whose key equals SyncManager's lastMessage is not started at all.
		if (survey.getKey().equals(SyncManager.getInstance().lastMessage))
		{
			return;
		}
		//Get the ID for the profile assigned to this survey
		String idPro = survey.getProfile().getId();
		
		//Get the inbox for the above profileID
		Inbox inbox = InboxManager.getInstance().getInbox(idPro);
		if(inbox==null)
		{	
			//no inbox for this profile, so don't attempt to launch the document.
			return;
		}
		
		//Get the ID for the survey
		String idSur = survey.getId();
		
		//Make sure the survey is part of the matched inbox
		if(inbox.getSurveyById(idSur)==null)
		{	
			//survey is not in this inbox, so don't attempt to launch the document.
			return;
		}
		
		// The two checks are independent: a survey that needs both shows both warnings, and the
		// start dialog opens only when neither is required.
		if (survey.isCertificationRequired())
		{
			MessageDialog dialog = MessageDialog.create();
			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_certification_required"));
			dialog.setOkButton(getMyString("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
		}
		if (survey.isAcceptanceRequired())
		{
			MessageDialog dialog = MessageDialog.create();
			dialog.setTitle(getMyString("R.string.title_warning"));
			dialog.setMessage(getMyString("R.string.message_accept_required"));
			dialog.setOkButton(getMyString("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
		}
		if (!survey.isCertificationRequired() && !survey.isAcceptanceRequired())
		{
			showSurveyDialog(survey);
		}
	}
	
	public void setSelectedIndex(int pos)
	{
    	selectedIndex = pos;
	}
	
	/**
	 * Sets the empty-state labels and banner texts on the view passed in rather than on getView().
	 */
	protected void setEmptyStateText(View view)
	{
		((TextView)(view.findViewById(R.id.inbox_empty_message))).setText(getMyString("message_inbox_empty"));
		((Button)(view.findViewById(R.id.button_add_profile))).setText(getMyString("title_add_profile"));
		((Button)(view.findViewById(R.id.button_edit_profiles))).setText(getMyString("title_edit_profiles"));
		((Button)(view.findViewById(R.id.button_demo_tour))).setText(getMyString("title_take_a_tour"));
		
		((TextView)(view.findViewById(R.id.messageVersionConflictText))).setText(getMyString("title_version_conflict"));
		((TextView)(view.findViewById(R.id.messageSyncErrorsText))).setText(getMyString("message_sync_error"));
		
		((Button)(view.findViewById(R.id.messageVersionConflictButton))).setText(getMyString("button_resolve"));
		((Button)(view.findViewById(R.id.messageSyncErrorsButton))).setText(getMyString("button_show"));
		((Button)(view.findViewById(R.id.messageSubmitAllButtonHide))).setText(getMyString("button_hide"));
		((Button)(view.findViewById(R.id.messageSubmitAllButton))).setText(getMyString("button_show"));
	}


	/**
	 * Launches with no rejection message.
	 */
	public void launchSurvey(Survey survey, boolean isCertificationRequired)
	{
		launchSurveyWithMessage(survey, isCertificationRequired, null);
	}
	
	/**
	 * Forwards to the activity's openSurvey, passing false as the third argument and the rejection
	 * message, which is null when called from launchSurvey.
	 */
	public void launchSurveyWithMessage(Survey survey, boolean isCertificationRequired, String rejectionMessage)
	{
		((MobiAudit)getActivity()).openSurvey(survey, isCertificationRequired, false, rejectionMessage);
	}

	
	/**
	 * Views are looked up in the fragment's own view (the activity holds two while one replaces another).
	 */
	public void updateEmptyState()
	{
		ProfileStore profileStore = ProfileStore.getInstance();
		
		final MobiAudit activity = (MobiAudit)getActivity();

		// Returns when the fragment has no activity or no view, so callers can invoke this at any
		// point in the lifecycle.
		if(activity==null || getView()==null)
			return;

		final TextView emptyMessage = (TextView)getView().findViewById(R.id.inbox_empty_message);
		final Button editButton = (Button)getView().findViewById(R.id.button_edit_profiles);
		final Button addButton = (Button)getView().findViewById(R.id.button_add_profile);
		final Button demoButton = (Button)getView().findViewById(R.id.button_demo_tour);
		
		// Returns when the current layout has no edit-profiles button.
		if(editButton==null)
			return;
		
		// The listeners are reassigned on each call and capture the activity found above.
		editButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.editProfiles();
			}
		});
		
		addButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.addProfile();
			}
		});
		
		demoButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.startDemoTour();
			}
		});	
		
		// The demo button ends up hidden in every branch below.
		demoButton.setVisibility(View.GONE);
		
		
		// Earlier conditions win. No profiles shows the add button; profiles with none active show
		// the edit button; a running sync shows the syncing message with no buttons; otherwise the
		// plain empty message shows. With no profiles during a sync, the no-profile message still
		// appears.
		if (profileStore.getProfileCount()==0)
		{
			emptyMessage.setText(getMyString("R.string.message_inbox_no_profile"));
			addButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
		}
		else if (profileStore.getActiveProfiles().size()==0)
		{
			emptyMessage.setText(getMyString("R.string.message_active_profile"));
			addButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
		}
		else if (app.sync.SyncManager.getInstance().syncing)
		{
			emptyMessage.setText(getMyString("R.string.message_syncronizing"));
			addButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			demoButton.setVisibility(View.GONE);
		}
		else
		{
			// Runs of spaces collapse to one and the ends are trimmed, so " No  surveys " becomes
			// "No surveys".
			emptyMessage.setText(getMyString("R.string.message_inbox_empty_no_tour_mode").replaceAll(" +", " ").trim());
			addButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
		}
	}

}
