/*
 * Accepts every directory, and any file whose name ends with one of the extensions in
 * all-lowercase or all-uppercase form, so "a.Jpg" fails against ".jpg". A null or empty list
 * accepts every file.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;

public class ExtensionFileFilter implements FileFilter {
    private String[] extensions;

    public ExtensionFileFilter(String[] extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            return true;
        }

        if (extensions != null && extensions.length > 0) {
            for (int i = 0; i < extensions.length; i++) {
                if (pathname.getName().endsWith(extensions[i].toLowerCase())
                        || pathname.getName().endsWith(extensions[i].toUpperCase())) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }
}
