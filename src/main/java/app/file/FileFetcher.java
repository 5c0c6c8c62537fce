/*
 * Wraps a File as a SimpleResource by handing it straight to the superclass constructor;
 * FileModelLoader creates one for each load.
 */
package app.file;

import java.io.File;

import image.resource.SimpleResource;

public class FileFetcher extends SimpleResource<File> {
    public FileFetcher(File file) {
        super(file);
    }
}
