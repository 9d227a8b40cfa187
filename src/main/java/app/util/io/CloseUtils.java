package app.util.io;

import java.io.Closeable;
import kotlin.ExceptionsKt;
import java.io.IOException;

public abstract class CloseUtils {
    public static final void closeWith(Closeable closeable, Throwable cause) {
        if (closeable != null) {
            // With no earlier failure, an IOException from close() propagates even though it is
            // undeclared.
            if (cause == null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    throw sneakyThrow(e);
                }
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeFailure) {
                // With an earlier cause, a close failure is passed to addSuppressed along with that
                // cause instead of being thrown here.
                ExceptionsKt.addSuppressed(cause, closeFailure);
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable leave unchanged. The return type only
        // lets callers write "throw".
        throw (T) thrown;
    }
}
