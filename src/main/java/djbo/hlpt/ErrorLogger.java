package djbo.hlpt;

import java.time.LocalDateTime;

/** Debug log, used while HP.debugLog is set. */
final class ErrorLogger {

    private ErrorLogger() {}

    /** Writes a timestamped line with msg to System.err, then the stack trace of e. Either may be null. */
    static synchronized void logError(String msg, Exception e) {
        System.err.println(LocalDateTime.now() + (msg == null ? "" : " " + msg));
        if (e != null) { e.printStackTrace(); }
    }
}
