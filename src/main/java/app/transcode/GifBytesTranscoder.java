/*
 * Produces a byte-array resource from a v_2: it takes the ByteBuffer returned by for_, converts it
 * with l_2.new_ and wraps the result in a new o_2.
 */
package app.transcode;

import image.load.ne;

import f1.q_2;

import java.nio.ByteBuffer;

import n1.o_2;

import q1.v_2;

import z1.l_2;

public class GifBytesTranscoder
        implements ResourceTranscoder<v_2, byte[]> {
    @Override
    public q_2<byte[]> transcode(q_2<v_2> toTranscode, ne options) {
        v_2 gifData = toTranscode.get();
        ByteBuffer byteBuffer = gifData.for_();
        byte[] data = l_2.new_(byteBuffer);
        return new o_2(data);
    }
}
