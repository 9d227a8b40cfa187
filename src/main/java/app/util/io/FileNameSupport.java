package app.util.io;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.File;

abstract class FileNameSupport extends FileNameBase {
    /**
     * Only getName(), the last path component, reaches substringBeforeLast, so directory parts never affect the
     * result.
     */
    public static String nameWithoutDots(File file) {
        Intrinsics.checkNotNullParameter(file, "<this>");
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringsKt.substringBeforeLast(name, '.', name);
    }
}
