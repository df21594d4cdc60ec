/*
 * Each call builds a new MessageService on the given context; nothing is cached.
 */
package code43w.etlarroz;

import android.content.Context;

/**
 * Hands out the app's services.
 */
public class IoC {
    public static MessageService getMessageService(Context context) { return new MessageService(context); }
}
