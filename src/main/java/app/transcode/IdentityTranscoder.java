/*
 * Returns its input resource unchanged. One shared instance serves every type parameter; the
 * unchecked cast holds because the instance keeps no typed state.
 */
package app.transcode;

import image.load.ne;

import f1.q_2;

public class IdentityTranscoder<Z>
        implements ResourceTranscoder<Z, Z> {
    private static final IdentityTranscoder<?> INSTANCE = new IdentityTranscoder<>();

    @SuppressWarnings("unchecked")
    public static <Z> ResourceTranscoder<Z, Z> getInstance() {
        return (ResourceTranscoder<Z, Z>) INSTANCE;
    }

    @Override
    public q_2<Z> transcode(q_2<Z> toTranscode, ne options) {
        return toTranscode;
    }
}
