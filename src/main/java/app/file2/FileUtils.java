package app.file2;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FileUtils {

    /**
     * Returns -1 for null, missing or non-file paths, so callers can tell that apart from an empty
     * file.
     */
    public static long fileLength(File file) {
        if (!isValidFile(file))
            return -1L;
        return file.length();
    }

    /**
     * Never returns null: when the path is not a listable folder, listFiles gives null and an
     * empty list comes back.
     */
    public static List<File> listSortedFiles(String path, FileFilter filter) {
        File[] files = new File(path).listFiles(filter);
        List<File> results = new ArrayList<>();
        if (files == null) {
            return new ArrayList<>();
        }

        for (int i = 0; i < files.length; i++) {
            results.add(files[i]);
        }

        Collections.sort(results, new FileOrderComparator());
        return results;
    }

    /**
     * Lists the sorted files of a folder, dropping files on one side of a size threshold.
     * Folders are always kept.
     *
     * @param smaller true to drop files smaller than size, false to drop files larger than size
     * @param size size threshold
     */
    public static List<File> listFilesBySize(String path, FileFilter filter, boolean smaller, long size) {
        List<File> results = listSortedFiles(path, filter);
        // Removes through the iterator so the list can shrink while it is walked.
        Iterator it = results.iterator();
        while (it.hasNext()) {
            File fi = (File) it.next();
            if (fi.isFile()) {
                long len = fileLength(fi);
                // A file exactly equal to size is always kept, whichever side is dropped.
                if ((smaller ? (len < size) : (len > size))) {
                    it.remove();
                }
            }
        }

        return results;
    }

    /**
     * Format a file size
     * @param size     file size
     */
    public static String formatSize(long size) {
        // Zero and negative sizes, including the -1 from fileLength, print as "0".
        if (size <= 0) return "0";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Picks the largest power of 1024 not above size; 1536 gives 1, so 1.5 rounds to "2 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        DecimalFormat f = new DecimalFormat("#");
        return f.format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }



    /**
     * function to check if an file is valid
     */
    public static boolean isValidFile(File file) {
        return file != null &&
                file.exists() &&
                file.isFile();
    }
}
