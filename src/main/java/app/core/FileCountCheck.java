/*
 * A ChainedHandler check that succeeds locally only when the directory at dirPath lists at least
 * minFileCount (30) entries.
 */
package app.core;

import java.io.File;

/**
 * 文件数量校验
 */
public final class FileCountCheck extends ChainedHandler {
    private int minFileCount = 30;
    private String dirPath;

    public FileCountCheck(String dirPath, ChainedHandler next) {
        super(next);
        this.dirPath = dirPath;
    }

    private static int countFiles(String path) {
        int count = 0;
        File file;
        try {
            file = new File(path);
            if (!file.exists()) {
                return 0;
            }
            // File.list() returns null for a non-directory or unreadable path; the resulting
            // exception is reported below and count stays 0, so the check fails.
            count = file.list().length;
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable, "fus", "gfn");
        }
        return count;
    }

    @Override
    protected final boolean acquireLocal() {
        return countFiles(this.dirPath) >= this.minFileCount;
    }
}
