// Stand-in for the Android support library's short-named c (AlertDialog) with its builder c.a,
// written for this build. c.a is the AlertDialog.Builder stand-in; its short names hand on to it.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
	public static class a extends AlertDialog.Builder {
		public a(Context context) {
			super(context);
		}

		public a a(int titleId) {
			setTitle(titleId);
			return this;
		}

		public a b(CharSequence message) {
			setMessage(message);
			return this;
		}

		public a a(View view) {
			setView(view);
			return this;
		}

		public a a(int textId, DialogInterface.OnClickListener listener) {
			setPositiveButton(textId, listener);
			return this;
		}

		public a b(int textId, DialogInterface.OnClickListener listener) {
			setNegativeButton(textId, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			setOnCancelListener(listener);
			return this;
		}

		public Dialog a() {
			return create();
		}
	}
}
