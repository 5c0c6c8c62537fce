/*
 * Contract for converting a resource of type Z into a resource of type R, with the options passed
 * along.
 */
package app.transcode;

import image.load.ne;

import f1.q_2;

public interface ResourceTranscoder<Z, R> {
    q_2<R> transcode(q_2<Z> toTranscode, ne options);
}
