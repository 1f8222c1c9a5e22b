/*
 * Binds stored event-log entries to list rows and opens a detail dialog when a row is tapped. The
 * entry list is loaded from EventLogDataSource by updateEventLog, which the constructors call and
 * which the delete methods call again afterwards, so getCount, getItem and getView always read the
 * latest loaded copy. For each row, getView picks which fields to show from the event type, and
 * picks the text and the dialog kind from the severity index. Severity 1 to 3 map to coloured
 * icons through iconForSeverity, and the area address is looked up per row through a short-lived
 * AreasDataSource.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.csp.temporalert.database.AreasDataSource;
import it.csp.temporalert.database.EventLogDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventLogAdapter extends BaseAdapter {
	Context _context;
	EventLogDataSource _eventLogDS;
	AreasDataSource _areasDS;
	/**
	 * Stays null until updateEventLog runs; both constructors call it before returning, so the
	 * adapter methods never see it unset.
	 */
	ArrayList<EventLog> _events = null;
	boolean _isMainActivity = false;

	public interface ListDelegate {
		public void modifyEventLogRequest (int index);
	}

	private ListDelegate delegate;

	public EventLogAdapter (Context context, ListDelegate delegate ) {
		_context = context;
		this.delegate = delegate;
		updateEventLog();
	}

	/**
	 * The flag is stored after the entries load, so it does not change what updateEventLog reads.
	 */
	public EventLogAdapter (Context context, boolean isMainActivity, ListDelegate delegate ) {
		_context = context;
		this.delegate = delegate;
		updateEventLog();
		_isMainActivity = isMainActivity;
	}

	@Override public int getCount() {
		return _events.size();
	}

	@Override public EventLog getItem(int pos) {
		return _events.get(pos);
	}
	
	/**
	 * Rows have no stable ids: every position reports 0.
	 */
	@Override public long getItemId( int position ) {
		return 0;
	}
	
	/**
	 * Rows are recycled, so every visual property that differs between entries (background,
	 * visibility, texts, icons, click listener) is set again on each call rather than only on
	 * inflation.
	 */
	@Override public View getView( int position, View convertView, ViewGroup parent ) {
		if (convertView == null )
			convertView = ( ( LayoutInflater ) _context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
							.inflate( R.layout.list_events_row, null );

		// Both formats are captured by the click listeners below.
		final SimpleDateFormat sdf  = new SimpleDateFormat( "dd.MM HH:mm:ss");
		final SimpleDateFormat sdf_long  = new SimpleDateFormat( "dd.MM.yyyy HH:mm:ss");


		final TextView severityTV = 	(TextView) convertView.findViewById(R.id.log_intensity);
		final TextView severityHeaderTV = 	(TextView) convertView.findViewById(R.id.log_intensity_header);
		final TextView locationTV = convertView.findViewById(R.id.log_location);
		final TextView locationHeaderTV = convertView.findViewById(R.id.log_location_header);
		final ImageView severityIcon = convertView.findViewById(R.id.log_severity_icon);
		final TextView testTV = convertView.findViewById(R.id.log_test_txt);
		final TextView eventDateTV = convertView.findViewById(R.id.log_event_date);
		final ImageView notifiedIcon = convertView.findViewById(R.id.log_notified);
		final TextView receiveDateTV = convertView.findViewById(R.id.log_receive_date);
		final TextView detailsTV = convertView.findViewById(R.id.log_details);
		final TextView serviceMessageTV = convertView.findViewById(R.id.log_service_message);
		final TextView serviceMessageHeaderTV = convertView.findViewById(R.id.log_service_message_header);
		final RelativeLayout logContainerRL = convertView.findViewById(R.id.log_container);

		// Alternating stripes: positions 0, 2, 4 get row_even and 1, 3, 5 get row_odd.
		if ((position&1) == 0)
			logContainerRL.setBackgroundResource(R.color.row_even);
		else
			logContainerRL.setBackgroundResource(R.color.row_odd);


		// The view's tag records the position it was last bound to.
		convertView.setTag(position);

		final EventLog currentEventLog = _events.get(position);

		// Event rows show severity, location and details and hide the service-message pair;
		// message rows do the reverse. INVISIBLE keeps the hidden views' space in the layout.
		switch (currentEventLog.getEventType()){
			case EventLog.EVENT_TYPE_EVENTO:
				severityTV.setVisibility(View.VISIBLE);
				severityHeaderTV.setVisibility(View.VISIBLE);
				locationTV.setVisibility(View.VISIBLE);
				locationHeaderTV.setVisibility(View.VISIBLE);
				detailsTV.setVisibility(View.VISIBLE);
				serviceMessageTV.setVisibility(View.INVISIBLE);
				serviceMessageHeaderTV.setVisibility(View.INVISIBLE);
				break;

			case EventLog.EVENT_TYPE_MESSAGGIO:
				severityTV.setVisibility(View.INVISIBLE);
				severityHeaderTV.setVisibility(View.INVISIBLE);
				locationTV.setVisibility(View.INVISIBLE);
				locationHeaderTV.setVisibility(View.INVISIBLE);
				detailsTV.setVisibility(View.INVISIBLE);
				serviceMessageTV.setVisibility(View.VISIBLE);
				serviceMessageHeaderTV.setVisibility(View.VISIBLE);
				break;
		}

		String [] intensity_array = _context.getResources().getStringArray(R.array.event_intensity) ;

		// Severity is 1-based against a 0-based array: index 2 reads intensity_array[1]. Zero
		// means unknown and shows "n.d.".
		if (currentEventLog.getSeverityIndex() != 0)
			severityTV.setText(intensity_array[currentEventLog.getSeverityIndex() - 1]);
		else
			severityTV.setText("n.d.");

		severityIcon.setImageResource(iconForSeverity(currentEventLog.getSeverityIndex()));

		// Set after the severity icon, so a message row always gets the cyan icon whatever its
		// severity.
		if (currentEventLog.getEventType() == EventLog.EVENT_TYPE_MESSAGGIO)
			severityIcon.setImageResource(R.drawable.storm_alert_pastel_cyan_blue_72);



		// The branch is chosen by severity, not by event type: any entry with severity 0 gets the
		// service-message text and dialog.
		if (currentEventLog.getSeverityIndex() != 0) {

			// A fresh data source is opened and closed for each row, so the area lookup runs once
			// per bind.
			_areasDS = new AreasDataSource(_context);
			_areasDS.open();
			final Area eventArea = _areasDS.getArea(currentEventLog.getAreaId());
			_areasDS.close();

			if (eventArea != null)
				locationTV.setText(eventArea.getAddress());
			else
				locationTV.setText("n.d.");

			detailsTV.setText(currentEventLog.getDetails());

			logContainerRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {

					//CostruisciLa stringa da visualizzare
					String message = "<strong>Inviato:  </strong></td><td>";
					// The dialog uses the long format with the year, while the row itself uses the
					// shorter format without it.
					message = message + sdf_long.format(new Date(currentEventLog.getEventDate())) + "<br>";
					message = message + "<strong>Ricevuto:  </strong>" + sdf_long.format(new Date(currentEventLog.getReceivedDate()))
							+ "<br><br>";
					// Intensity and location are read back from the row's own TextViews, reusing
					// the text that getView just set instead of looking it up again.
					message = message + "<strong>Intensità:  </strong>" + severityTV.getText() + "<br>";
					message = message + "<strong>Località:  </strong>" + locationTV.getText() + "<br><br>";


					// The delivery status is added only when there are details; the details
					// themselves are appended only when the notification was not shown.
					if (currentEventLog != null && currentEventLog.getDetails() != null
							&& !currentEventLog.getDetails().isEmpty()) {
						message = message + "<strong>Notifica " + (currentEventLog.getShowed() ? " visualizzata correttamente" : "NON visualizzata: " )+ "</strong>";
						if (!currentEventLog.getShowed())
							message = message + currentEventLog.getDetails();
					}


					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setTitle("Dettagli notifica");
					builder.setMessage(Html.fromHtml(message));
					builder.setIcon(iconForSeverity(currentEventLog.getSeverityIndex()));
					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			});

		}else{

			locationTV.setText("n.d.");
			final String msg = currentEventLog.getDetails();
			if (msg != null) {
				// Cutting at the limit minus 3 leaves room for "...": if the limit were 40, a
				// 60-character message would show its first 37 characters plus the dots, 40 in
				// all.
				if (msg.length() > Constants.MAX_MESSAGE_LENGTH_IN_LIST)
					serviceMessageTV.setText(msg.substring(0, Constants.MAX_MESSAGE_LENGTH_IN_LIST - 3) + "...");
				else
					serviceMessageTV.setText(currentEventLog.getDetails());
			}else
				serviceMessageTV.setText(R.string.nd);

			logContainerRL.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View item) {

					//CostruisciLa stringa da visualizzare
					String message = "<strong>Inviato:  </strong></td><td>";
					message = message + sdf_long.format(new Date(currentEventLog.getEventDate())) + "<br>";
					message = message + "<strong>Ricevuto:  </strong>" + sdf_long.format(new Date(currentEventLog.getReceivedDate()))
							+ "<br><br>";
					message = message + currentEventLog.getDetails();

					AlertDialog.Builder builder = new AlertDialog.Builder(_context);
					builder.setTitle("Messaggio di servizio");
					builder.setMessage(Html.fromHtml(message));
					builder.setIcon(R.drawable.storm_alert_pastel_cyan_blue_72);
					builder.setCancelable(true);
					AlertDialog alert = builder.create();
					alert.setCanceledOnTouchOutside(true);
					alert.show();
				}
			});
		}

		// Cleared to empty for non-test entries so a recycled row cannot keep an earlier "TEST"
		// label.
		testTV.setText(currentEventLog.isTest() ? "TEST" : "");

		eventDateTV.setText(sdf.format(new Date(currentEventLog.getEventDate())));

		receiveDateTV.setText(sdf.format(new Date(currentEventLog.getReceivedDate())));

		if (currentEventLog.getShowed())
			notifiedIcon.setImageResource(R.drawable.ic_visibility_grey600_24dp);
		else
			notifiedIcon.setImageResource(R.drawable.ic_visibility_off_grey600_24dp);


		return convertView;
	}



	/**
	 * Each call builds and opens a new data source, reloads every entry and notifies the list; the
	 * delete methods rely on the source kept here.
	 */
	public void updateEventLog () {
		_eventLogDS = new EventLogDataSource(_context);
		_eventLogDS.open();
		_events = _eventLogDS.getAllEntries();
		notifyDataSetChanged();
	}

	/**
	 * Reopens the source kept by the last updateEventLog, deletes the entry, then reloads so the
	 * list and count match the database.
	 */
	public void deleteEventLog (Long id) {
		_eventLogDS.open();
		_eventLogDS.deleteEntry(id);
		updateEventLog();
	}

	public void deleteAllEvents () {
		_eventLogDS.open();
		_eventLogDS.deleteAllEntries();
		updateEventLog();
	}

	/**
	 * The storm_alert icon of a severity: yellow, orange and red for 1 to 3, gray otherwise.
	 */
	static int iconForSeverity (int severityIndex) {
		if (severityIndex == 1)
			return R.drawable.storm_alert_yellow_72;
		else if (severityIndex == 2)
			return R.drawable.storm_alert_orange_72;
		else if (severityIndex == 3)
			return R.drawable.storm_alert_red_72;
		else
			return R.drawable.storm_alert_gray_72;
	}
}
