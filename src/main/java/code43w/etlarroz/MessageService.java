/*
 * Wraps Toast so callers only pick a severity: notifications last LENGTH_SHORT, while warnings and
 * errors last LENGTH_LONG.
 */
package code43w.etlarroz;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the app's notices, warnings and errors to the user as Toasts.
 */
public class MessageService {
    private Context context;

    public MessageService(Context context) { this.context=context; }
    public void showNotification(String message) { Toast.makeText(context, message, Toast.LENGTH_SHORT).show(); }
    /**
     * Behaves exactly like showError; the two differ only in the name the caller uses.
     */
    public void showWarning(String message) { Toast.makeText(context, message, Toast.LENGTH_LONG).show(); }
    public void showError(String message) { Toast.makeText(context, message, Toast.LENGTH_LONG).show(); }
}
