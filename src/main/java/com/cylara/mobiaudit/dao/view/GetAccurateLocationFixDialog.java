/*
 * Shows a dialog that waits, with a countdown, until a location fix reports an accuracy radius at
 * or below the required value. newInstance stores the accuracy and timeout in the arguments, and
 * onCreateView reads them back, sizes the layout and fills its texts. onActivityCreated starts the
 * countdown, and onResume registers a listener with the application's geoBroker for high-accuracy
 * updates. Each update replaces bestLocation and closes the dialog once it is accurate enough;
 * otherwise the countdown's end closes it. closeDialog stops the timer, detaches the listener,
 * reports the result to the activity if it implements the callback, and dismisses.
 */
package com.cylara.mobiaudit.dao.view;

import com.google.android.gms.location.LocationListener;
import app.i18n.LocalizationManager;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;


import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.MobiAuditBaseApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GetAccurateLocationFixDialog extends DialogFragment
{
	/**
	 * The activity implements this to get the result: accurate is true only if the last fix met
	 * the required radius, and location is null if no fix arrived.
	 */
	public interface LocationFixDialogClosedListenner{
		void locationFixDialogClosed(boolean accurate, Location location);
	}

	float					accuracy;
	/**
	 * Holds the latest non-null fix, not the most accurate one, because locationUpdate overwrites
	 * it on every update.
	 */
	private Location 		bestLocation;
	private CountDownTimer countDown;
	int						timeoutSeonds;
	SimpleDateFormat 		timeFormatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
	private TextView 		timeRemainingTextView;
	/**
	 * Set in onViewCreated, so bestLocationChanged and onActivityCreated only work after the view
	 * exists.
	 */
	private View 			view;
	private LocationListener geoListener;

	/**
	 * Fills %accuracy% with the radius rounded to whole meters in a 6-wide field, or "--" when
	 * there is no fix yet; for example 12.4 becomes "    12".
	 */
	private void bestLocationChanged()
	{
		TextView currentAccuracy = view.findViewById(R.id.currentAccuracy);

		String label = getMyString("ma_message_current_accuracy");
		String value = "--";
		if (bestLocation != null) {
			value = String.format("%6.0f", bestLocation.getAccuracy());
		}
		label = label.replace("%accuracy%", value);
		currentAccuracy.setText(label);
	}

	private void closeDialog(){

		// Cancelling keeps onFinish from calling closeDialog again after an early close.
		if ( countDown != null ) {
			countDown.cancel();
		}

		// This uses the same <= test as locationUpdate, so a timeout close reports true only if
		// the last fix already met the radius.
		boolean accurate = bestLocation != null && bestLocation.getAccuracy() <= accuracy;


		Activity activity = getActivity();
		if ( activity == null ) return;
		MobiAuditApplication application = (MobiAuditApplication) activity.getApplication();

		// The listener is cleared before the callback so no further updates reach locationUpdate
		// while the dialog closes.
		application.geoBroker.setChangeListenerLocationFixDialog(null);

		if ( getActivity() instanceof LocationFixDialogClosedListenner ) {
			((LocationFixDialogClosedListenner)getActivity()).locationFixDialogClosed(accurate, bestLocation);
		}
		// This also dismisses after the activity has saved its state, for example when the timer
		// ends while the activity is stopped.
		dismissAllowingStateLoss();
	}

	private String getMyString( String textName ) {
		return LocalizationManager.getInstance().getStringOrFallback(textName);
	}

	/**
	 * A null location, such as the broker having no current fix yet, is ignored so the last fix
	 * and its text stay as they are.
	 */
	private synchronized void locationUpdate( Location location ){
		if ( location == null ) return;

		bestLocation = location;
		bestLocationChanged();

		// For example, with 20 m required, a 15 m fix closes the dialog and a 25 m fix keeps it
		// waiting.
		if ( bestLocation.getAccuracy() <= GetAccurateLocationFixDialog.this.accuracy ) {
			closeDialog();
		}

	}

	/**
	 * accuracy is the required radius in meters, compared with Location.getAccuracy().
	 * timeoutSeconds sets the countdown length. Both are kept in the arguments too, so a dialog
	 * recreated with its activity (e.g. on rotation) reads them back in onCreateView.
	 */
	public static GetAccurateLocationFixDialog newInstance( int accuracy, int timeoutSeconds ) {
		GetAccurateLocationFixDialog dialog = new GetAccurateLocationFixDialog();
		dialog.setAccuracy(accuracy);
		dialog.setTimeoutSeonds(timeoutSeconds);
		Bundle args = new Bundle();
		args.putInt("accuracy", accuracy);
		args.putInt("timeoutSeconds", timeoutSeconds);
		dialog.setArguments(args);
		return dialog;
	}

	private void setupLayoutStrings(View view){


		TextView title = view.findViewById(R.id.title);
		title.setText(getMyString("ma_title_location_fix_dialog"));

		TextView label = view.findViewById(R.id.timeRemainingLabel);
		label.setText(getMyString("ma_message_time_remaining"));

		// The Date is built from a millisecond count, so it is formatted in UTC to read as an
		// elapsed time rather than a clock time shifted by the local offset.
		timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));



		TextView message = view.findViewById(R.id.message);
		String text = getMyString("ma_message_location_fix_dialog");
		// For example, a 120 s timeout gives new Date(120000), which is shown as "02:00".
		text = text.replace("%timeout%", timeFormatter.format(new Date(timeoutSeonds*1000)));
		message.setText(text);
	}

	private void startTrackingLocation ()
	{
		MobiAuditBaseApplication application = (MobiAuditApplication) getActivity().getApplication();

		//setup location request
		LocationRequest locationRequest = LocationRequest.create();
		// The request asks for high accuracy every second, at most every 500 ms, with zero
		// displacement so updates keep coming while the device is still.
		locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval( 1000);
		locationRequest.setFastestInterval( 500);
		locationRequest.setSmallestDisplacement( 0F);

        // The request is handed to the broker before start() is called.
        application.geoBroker.setmLocationRequest(locationRequest);

		// set listener
		geoListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location)
			{


				locationUpdate( location );

			}
		};

		// closeDialog and onDestroyView detach this listener by setting it to null.
		application.geoBroker.setChangeListenerLocationFixDialog(geoListener);

		//start listening to location changes
		application.geoBroker.setInSurvey(true);
		application.geoBroker.start();

        // Seeds the dialog with the broker's current fix, so a cached accurate fix can close it at
        // once.
        locationUpdate(application.geoBroker.getCurrentLocationN());

	}

	public float getAccuracy()
	{
		return accuracy;
	}

	public int getTimeoutSeonds()
	{
		return timeoutSeonds;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.timeRemainingTextView = (TextView) view.findViewById(R.id.timeRemaining);
		bestLocationChanged();

		// The timeout is converted to milliseconds with a one-second tick; for example, 60 s gives
		// 60000 ms.
		countDown = new CountDownTimer( timeoutSeonds*1000, 1000){

			@Override
			public void onFinish()
			{
				closeDialog();
			}

			@Override
			public void onTick( long millisUntilFinished )
			{
				timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The leading space separates the time from its label.
				timeRemainingTextView.setText(' ' + timeFormatter.format(new Date(millisUntilFinished)));
			}
		};
		countDown.start();
	}

	@Override
	public Dialog onCreateDialog( Bundle savedInstanceState )
	{

		MobiAuditBaseApplication.getInstance().applyCurrentLocale();

		Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);
		// The title view may be absent from a fresh dialog, hence the null check.
		View title = dialog.findViewById(R.id.title);
		if ( title != null ) {
			title.setVisibility(View.GONE);
		}

		return dialog;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		// Back presses and outside touches do not dismiss the dialog; only closeDialog ends it.
		setCancelable(false);

		// Reading the arguments again restores the values in a fragment recreated without
		// newInstance's setters, which needs arguments set as newInstance does.
		setAccuracy(getArguments().getInt("accuracy"));
		setTimeoutSeonds(getArguments().getInt("timeoutSeconds"));

		View view = inflater.inflate(R.layout.location_fix_dialog, container, false);

		int screenSize = getResources().getDimensionPixelSize(R.dimen.dialog_userguide_max_width);

        View v = getActivity().getWindow().getDecorView();
        int width = v.getWidth();

		// The width is the smaller of the dimension limit and 85% of the window; for example, a
		// 1000 px window with a 900 px limit gives 850.
		int maxSize = (int) (width*0.85);

		if (maxSize <= screenSize){
			screenSize = maxSize;
		}

		View root = view.findViewById(R.id.root);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenSize, ViewGroup.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(layoutParams);

		setupLayoutStrings(view);

		TextView requiredAccuracy = view.findViewById(R.id.requiredAccuracy);
		String text = getMyString("ma_message_required_accuracy");
		// The required radius uses the same format as the current one; for example, 20 becomes "
		// 20".
		requiredAccuracy.setText(text.replace("%accuracy%", String.format("%6.0f", accuracy)));

		return view;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		// Ended without closeDialog (e.g. the activity is recreated or finishes): the countdown and
		// the broker's listener go with the view; onActivityCreated and onResume start them anew.
		if ( countDown != null ) {
			countDown.cancel();
		}
		((MobiAuditApplication) getActivity().getApplication()).geoBroker.setChangeListenerLocationFixDialog(null);
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// This runs on every resume, re-registering the listener that onDestroyView clears.
		startTrackingLocation();
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		super.onViewCreated(view, savedInstanceState);

		this.view = view;

	}

	public void setAccuracy( float accuracy )
	{
		this.accuracy = accuracy;
	}

	public void setTimeoutSeonds( int timeoutSeonds )
	{
		this.timeoutSeonds = timeoutSeonds;
	}
}
