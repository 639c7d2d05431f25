/*
 * Builds a dialog with no title from the custom_dialog layout. The Builder collects a message or a
 * content view, up to three button texts with their listeners, and which button to emphasize;
 * create() then inflates the layout and wires it up. Buttons are matched by index 0, 1, 2 across
 * BUTTON_IDS, BUTTON_WHICH and the builder's arrays, so all four arrays must keep the positive,
 * neutral, negative order. Every button that is shown calls its listener, if there is one, and
 * then dismisses the dialog.
 */
package com.cyvelor.common.customdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog with its own layout and no window title: a message, or a view in its place, over up to
 * three buttons. The emphasized button is drawn bold in an accent colour.
 */
public class CustomDialog extends Dialog {
	private static final int EMPHASIZE_COLOR = 0xFF1565C0;
	/**
	 * Same index order as BUTTON_WHICH and the builder's three setters, so entry i of each array
	 * describes the same button.
	 */
	private static final int[] BUTTON_IDS = { R.id.dialog_positive, R.id.dialog_neutral, R.id.dialog_negative };
	private static final int[] BUTTON_WHICH = { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE };

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context mContext;
		private String mMessage;
		private View mContentView;
		// 0 positive, 1 neutral, 2 negative
		private int mEmphasizeType = 0;
		/**
		 * A text id of 0 means the button was never set, and create() hides that button; the
		 * matching listener may be null.
		 */
		private int[] mButtonTexts = new int[3];
		private DialogInterface.OnClickListener[] mListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getString(messageId));
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setContentView(View v) {
			mContentView = v;
			return this;
		}

		/**
		 * The type is compared with the button index, so only 0, 1 or 2 emphasize a button; any
		 * other value leaves all three plain.
		 */
		public Builder setEmphasizeType(int type) {
			mEmphasizeType = type;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(0, textId, listener);
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(1, textId, listener);
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			return setButton(2, textId, listener);
		}

		private Builder setButton(int index, int textId, DialogInterface.OnClickListener listener) {
			mButtonTexts[index] = textId;
			mListeners[index] = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			// Must run before setContentView below, because Android rejects window features
			// requested after content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
			TextView message = (TextView) layout.findViewById(R.id.dialog_message);
			// A content view takes priority over a message: the message view is hidden and the
			// view goes into dialog_content, so setMessage has no effect when both are set.
			if (mContentView != null) {
				message.setVisibility(View.GONE);
				((ViewGroup) layout.findViewById(R.id.dialog_content)).addView(mContentView);
			} else {
				message.setText(mMessage);
			}
			for (int i = 0; i < BUTTON_IDS.length; i++) {
				Button button = (Button) layout.findViewById(BUTTON_IDS[i]);
				// Example: if only setPositiveButton and setNegativeButton were called, index 1
				// still holds 0 here, so the neutral button is hidden.
				if (mButtonTexts[i] == 0) {
					button.setVisibility(View.GONE);
					continue;
				}
				button.setText(mButtonTexts[i]);
				if (i == mEmphasizeType) {
					button.setTypeface(Typeface.DEFAULT_BOLD);
					button.setTextColor(EMPHASIZE_COLOR);
				}
				// Copied into final locals so the anonymous listener keeps this button's listener
				// and which value rather than the loop's.
				final DialogInterface.OnClickListener listener = mListeners[i];
				final int which = BUTTON_WHICH[i];
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						// Runs after the listener, and also when there is no listener, so every
						// click on a shown button closes the dialog.
						dialog.dismiss();
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
