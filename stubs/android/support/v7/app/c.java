package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's obfuscated alert dialog, which no package serves. It is the
 * real android.support.v7.app.AlertDialog; its builder {@link a} hands each call on to it.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** Builder: b(String) message, a(View) content, a/b(OnClickListener) OK/Cancel, b() create. */
    public static class a {
        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable;

        public a(Context context) {
            this.context = context;
        }

        /** Lets Back and a touch outside cancel the dialog. */
        public a a() {
            cancelable = true;
            return this;
        }

        public a a(View view) {
            this.view = view;
            return this;
        }

        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public a b(String message) {
            this.message = message;
            return this;
        }

        public c b() {
            c dialog = new c(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setCancelable(cancelable || cancelListener != null);
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
