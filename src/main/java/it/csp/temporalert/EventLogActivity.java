/*
 * Shows the event history in a list backed by EventLogAdapter and keeps it current in two ways: a
 * broadcast receiver that reloads the adapter when the matching intent arrives, and a refresh menu
 * item. The receiver is registered in onCreate after the adapter exists and unregistered in
 * onDestroy, so it stays active for the whole life of the activity. The menu also has a filter
 * item that only shows a toast, and a clear-all action guarded by a confirmation dialog.
 */
package it.csp.temporalert;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

/**
 * This class handles the Storm Log Events Activity
 *
 */
public class EventLogActivity extends ActionBarActivity implements EventLogAdapter.ListDelegate{
    /**
     * Created in onCreate; every reload and delete goes through it.
     */
    public EventLogAdapter mAdapter=null;

    ListView listView;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so the adapter can
            // be updated here directly.
            mAdapter.updateEventLog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_log);

        this.setTitle(R.string.events_history);
        listView = (ListView) findViewById(R.id.events_list);

        // The activity is passed both as context and as the ListDelegate. The adapter is built
        // before the receiver is registered, so onReceive never finds mAdapter null.
        mAdapter = new EventLogAdapter(this,this);

        listView.setAdapter(mAdapter);

        // Registered once, as onDestroy unregisters it once. The action string has to match the
        // one the sender broadcasts, or the list never refreshes.
        registerReceiver(mMessageReceiver, new IntentFilter("it.csp.temporalert.RefreshNotificationsList"));
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Without this, the receiver would stay registered after the activity is gone.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void modifyEventLogRequest(int position) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Returning true keeps the menu shown.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.event_log_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch(item.getItemId())
        {
            case R.id.action_refresh:
                Toast.makeText(this, "Aggiorno", Toast.LENGTH_SHORT).show();
                mAdapter.updateEventLog();
                break;
            case R.id.action_filter:
                Toast.makeText(this, "Coming soon...", Toast.LENGTH_SHORT).show();
                break;

            case R.id.action_clear_all:
                // Clearing is offered only when the list has entries; with an empty list the item
                // does nothing but still counts as handled.
                if(mAdapter.getCount()>0) {
                    new AlertDialog.Builder(this)
                            .setTitle("Cancella la cronologia")
                            .setMessage("La cronologia verrà cancellata.\n\nProcedere?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Toast ts = Toast.makeText(EventLogActivity.this, "Cancellazione in corso...", Toast.LENGTH_SHORT);
                                    // Places the toast near the top, offset 120 pixels down,
                                    // instead of at the default bottom position.
                                    ts.setGravity(Gravity.TOP | Gravity.CENTER, 0, 120);
                                    ts.show();
                                    // Deletion runs only from the positive button; the negative
                                    // button has no listener and just closes the dialog.
                                    mAdapter.deleteAllEvents();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
                break;

            default:
                // Items not handled here go to the superclass; handled ones break out of the
                // switch and return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
