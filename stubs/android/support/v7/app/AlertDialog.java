// Stand-in for the Android support library's AlertDialog, written for this build (no registry
// serves the support library). Only the Builder members the app calls; they hand on to
// android.app.AlertDialog.Builder and return this builder so the app's call chains keep its type.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
	/**
	 * create() gives an android.app.AlertDialog here; the support library's gives its own
	 * AlertDialog.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setTitle(int titleId) {
			super.setTitle(titleId);
			return this;
		}

		@Override
		public Builder setMessage(CharSequence message) {
			super.setMessage(message);
			return this;
		}

		@Override
		public Builder setView(View view) {
			super.setView(view);
			return this;
		}

		@Override
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			super.setPositiveButton(textId, listener);
			return this;
		}

		@Override
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			super.setNegativeButton(textId, listener);
			return this;
		}

		@Override
		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			super.setOnCancelListener(listener);
			return this;
		}
	}
}
