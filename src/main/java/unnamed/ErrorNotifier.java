/*
 * Wraps a code and message in a StringeeError and hands it to listener.onError; a null listener
 * throws NullPointerException.
 */
package unnamed;

import com.stringee.exception.StringeeError;
import com.stringee.listener.StatusListener;

public final class ErrorNotifier {
    public static void notifyError(int code, String message, StatusListener listener) {
        listener.onError(new StringeeError(code, message));
    }
}
