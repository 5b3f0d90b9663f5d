package com.bridetra.platform.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * A dialog without title or frame that shows the view it is given (the small progress view).
 */
public class DialogView extends Dialog {

    public DialogView(Activity activity) {
        super(activity);
        // The window feature must be requested before any content is set, which is why it happens
        // in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent background leaves only the given view visible, with no dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
