package net.valretra.phone.fwapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import net.valretra.phone.fwapp.R;

/**
 * Spinner with a message, shown while a request runs. A touch outside does not close it.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// Window features must be requested before setContentView, or the dialog throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Works only on a dialog made by createDialog; without that layout, findViewById finds no
	 * message view.
	 */
	public void setMessage(String message) {
		((TextView) findViewById(R.id.progress_message)).setText(message);
	}
}
