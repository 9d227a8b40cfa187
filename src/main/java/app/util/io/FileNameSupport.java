package app.util.io;

import Y6.i_2;

import f7.n_2;

import java.io.File;

abstract class FileNameSupport extends FileNameBase {
    /**
     * Only getName(), the last path component, reaches n_2.E0, so directory parts never affect the
     * result.
     */
    public static String nameWithoutDots(File file) {
        i_2.f(file, "<this>");
        String name = file.getName();
        i_2.e(name, "getName(...)");
        return n_2.E0(name, '.', "");
    }
}
