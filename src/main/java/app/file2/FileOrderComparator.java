/*
 * Orders files with folders ahead of regular files, then by name ignoring case; the same reference
 * compared with itself returns 0 at once.
 */
package app.file2;

import java.io.File;
import java.util.Comparator;

public class FileOrderComparator implements Comparator<File> {

    @Override
    public int compare(File file1, File file2) {
        if (file1 == file2) {
            return 0;
        }

        // folder goes first
        if (file1.isDirectory() && file2.isFile()) {
            return -1;
        } else if (file1.isFile() && file2.isDirectory()) {
            return 1;
        }

        return file1.getName().compareToIgnoreCase(file2.getName());
    }
}
