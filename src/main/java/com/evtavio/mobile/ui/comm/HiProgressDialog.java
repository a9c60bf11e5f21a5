/*
 * AlertDialog subclass whose protected constructor only forwards the context.
 */
package com.evtavio.mobile.ui.comm;

import android.app.AlertDialog;
import android.content.Context;

public class HiProgressDialog extends AlertDialog{
    protected HiProgressDialog(Context context) {
        super(context);
    }
}
