package it.csp.temporalert;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;

/**
 * Host setting (robolectric.properties): a toast made by Toast.makeText holds a LinearLayout with its TextView, as on a
 * device for an app targeting SDK 22 (MainActivity.showOrAppendToast reads the shown text from it); Robolectric's own
 * toast has no view.
 */
@Implements(Toast.class)
public class DeviceToast extends ShadowToast {

    @RealObject
    private Toast realToast;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        LinearLayout layout = new LinearLayout(context);
        layout.addView(new TextView(context));
        toast.setView(layout);
        toast.setText(text);
        return toast;
    }

    @Implementation
    @Override
    protected void setText(CharSequence text) {
        super.setText(text);
        if (realToast.getView() != null) {
            ((TextView) ((LinearLayout) realToast.getView()).getChildAt(0)).setText(text);
        }
    }
}
