/*
 * Decoder that accepts every File and returns a FileFetcher around that same File, ignoring the
 * requested width, height and options.
 */
package app.file;

import image.engine.Resource;
import image.load.Options;
import image.load.ResourceDecoder;

import java.io.File;

public class FileModelLoader implements ResourceDecoder<File, File> {

    @Override
    public Resource<File> buildLoadData(File model, int width, int height,
        Options options) {
        return new FileFetcher(model);
    }

    @Override
    public boolean handles(File model, Options options) {
        return true;
    }
}
