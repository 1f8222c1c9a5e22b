package it.csp.temporalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;

import java.text.SimpleDateFormat;

/**
 * Transparent host activity that shows an alert message as a dialog. All of its data comes from
 * the launching intent's extras.
 */
public class AlertDialogActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.white);

        //rende trasparente lo sfondo dell'Activity
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Intent intent = getIntent();
        // Missing extras default to -1. Any eventType other than 1, including a missing one, takes
        // the broadcast branch.
        long notifiedEventDate = intent.getLongExtra("eventDate", -1);
        int notifiedEventType  = intent.getIntExtra("eventType", -1);

        AlertDialog.Builder builder;
        AlertDialog alert;
        if(notifiedEventType == EventLog.EVENT_TYPE_EVENTO) {
            //TODO gestire correttamente l'estrazione di questi dati dal messaggio
            double notifiedEventLatitude = intent.getDoubleExtra("lat", 0.0);
            double notifiedEventLongitude = intent.getDoubleExtra("lng", 0.0);
            int notifiedEventRadius = intent.getIntExtra("rad", -1);
            //converto il messaggio di notifica nella stringa messaggio
            String notifiedEventDetails = intent.getStringExtra("eventDetails");

            //create the alert dialog builder
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);

            builder.setMessage(Html.fromHtml(
                    notifiedEventDetails
                            + "<br><br><em>Messaggio ricevuto il: "+ new SimpleDateFormat("dd/MM/yyyy HH:mm").format(notifiedEventDate) +"</em>"
            ));
            builder.setCancelable(true);
            alert = builder.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }
        else {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes the notification that opened this screen. The id comes from the int extra,
            // which defaults to -1.
            manager.cancel(intent.getIntExtra("NOTIFICATION_ID", -1));
 /*----------------------------------------------------------------------------------------------------
 * Riaprire l'alert dialog per ri-mostrare l'avviso di allerta.*/

            //converto il messaggio di notifica nella stringa messaggio
            String notifiedBroadcastMsg = intent.getStringExtra("broadcastMsg");
            // format() on a long treats the value as epoch milliseconds, in the device's local
            // time zone.
            SimpleDateFormat showDaysFormat  = new SimpleDateFormat("dd/MM/yyyy");
            SimpleDateFormat showHoursFormat = new SimpleDateFormat("HH:mm");

            //create the alert dialog builder
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning);

            builder.setMessage(Html.fromHtml(
                    notifiedBroadcastMsg
                            +"<br><br><em><small><font color=\"#ffff88\">Messaggio ricevuto il: "+ showDaysFormat.format(notifiedEventDate) + " " + showHoursFormat.format(notifiedEventDate) +"</font></small></em>"
            ));
            builder.setCancelable(true);
            builder.setIcon(R.drawable.storm_alert_pastel_cyan_blue_72);
            // Ok finishes the activity. Taps outside are ignored; the back key cancels the dialog,
            // which finishes the activity too (below).
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
        // Closing the dialog with back or a tap outside closes this transparent screen as well
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

    }
}
