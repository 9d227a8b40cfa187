/*
 * Adds a suppressed exception to a throwable by reflection. Throwable's addSuppressed(Throwable)
 * is looked up once, when the nested holder class first loads, and the call does nothing if the
 * method is absent. Any failure during the call, including a null argument, is rethrown as is,
 * checked or not. The class also supplies a random source backed by a fallback thread-local
 * random.
 */
package util.throwable;

import kotlin.collections.ArraysKt;

import java.lang.reflect.Method;

import kotlin.random.Random;

import kotlin.jvm.internal.Intrinsics;
import kotlin.random.FallbackThreadLocalRandom;

public abstract class SuppressionHelper {
    public void addSuppressedException(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method addSuppressedMethod = ThrowableMethods.addSuppressedMethod;
            // Null when Throwable has no matching method, in which case the call does nothing.
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Random createRandom() {
        return new FallbackThreadLocalRandom();
    }

    // Rethrows any throwable without declaring checked exceptions.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    private static final class ThrowableMethods {
        public static final ThrowableMethods instance = new ThrowableMethods();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            Method method;
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    method = null;
                    break;
                }
                method = methods[i];
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                    Class[] parameterTypes = method.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // singleOrNull returns null unless there is exactly one parameter, so only the
                    // one-argument addSuppressed taking Throwable is picked.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = method;
            int count = methods.length;
            int j = 0;
            while (true) {
                if (j >= count) {
                    method = null;
                    break;
                }
                method = methods[j];
                // Takes the first method with this name, without checking its parameters.
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    break;
                } else {
                    j++;
                }
            }
            getSuppressedMethod = method;
        }
    }
}
