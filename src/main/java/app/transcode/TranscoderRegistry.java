/*
 * Keeps an ordered list of registered transcoders and finds one by source and target class. A
 * lookup returns the identity transcoder when the target class is a supertype of the source.
 * Otherwise it returns the first registered entry whose source accepts the requested source and
 * whose target fits within the requested target. Every method synchronizes on the registry, so
 * registration and lookup never interleave.
 */
package app.transcode;

import java.util.ArrayList;
import java.util.List;

public class TranscoderRegistry {
    private final List<app.transcode.TranscoderRegistry.TranscoderEntry<?, ?>> transcoders = new ArrayList<>();

    public synchronized <Z, R> ResourceTranscoder<Z, R> getTranscoder(Class<Z> decodedClass, Class<R> transcodeClass) {
        if (transcodeClass.isAssignableFrom(decodedClass)) {
            return (ResourceTranscoder<Z, R>) IdentityTranscoder.getInstance();
        }
        // Registration order breaks ties, because the first matching entry wins. A broad entry
        // registered early hides any more specific entry registered after it.
        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.handles(decodedClass, transcodeClass)) {
                return (ResourceTranscoder) entry.transcoder;
            }
        }
        // A missing route is signalled by this exception, never by null.
        throw new IllegalArgumentException("No transcoder registered to transcode from " + decodedClass + " to " + transcodeClass);
    }

    public synchronized <Z, R> void register(Class<Z> decodedClass, Class<R> transcodedClass, ResourceTranscoder<Z, R> transcoder) {
        this.transcoders.add(new TranscoderEntry<>(decodedClass, transcodedClass, transcoder));
    }

    public synchronized <Z, R> List<Class<R>> getTranscodeClasses(Class<Z> decodedClass, Class<R> transcodeClass) {
        List<Class<R>> transcodeClasses = new ArrayList<>();
        if (transcodeClass.isAssignableFrom(decodedClass)) {
            transcodeClasses.add(transcodeClass);
            return transcodeClasses;
        }
        for (TranscoderEntry<?, ?> entry : transcoders) {
            if (entry.handles(decodedClass, transcodeClass)) {
                // Adds transcodeClass itself once per matching entry, so two matching entries give
                // a list holding the same class twice. An empty list means no route exists.
                transcodeClasses.add(transcodeClass);
            }
        }
        return transcodeClasses;
    }

    private static final class TranscoderEntry<Z, R> {
        private final Class<Z> fromClass;
        private final Class<R> toClass;
        final ResourceTranscoder<Z, R> transcoder;

        TranscoderEntry(Class<Z> fromClass, Class<R> toClass, ResourceTranscoder<Z, R> transcoder) {
            this.fromClass = fromClass;
            this.toClass = toClass;
            this.transcoder = transcoder;
        }

        /**
         * Example: an entry from Bitmap to byte[] handles (Bitmap, Object), since Object is
         * assignable from byte[]. It does not handle (Object, byte[]), since Bitmap is not
         * assignable from Object.
         */
        public boolean handles(Class<?> fromClass, Class<?> toClass) {
            return this.fromClass.isAssignableFrom(fromClass) && toClass.isAssignableFrom(this.toClass);
        }
    }
}
