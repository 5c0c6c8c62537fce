/*
 * A ByteTransform step whose transform returns Codec.convert applied to the input bytes.
 */
package app.core;

/**
 * 字节转换任务
 */
public final class ByteTransformTask extends ByteTransform {
    @Override
    protected final byte[] transform(byte[] bytes) {
        return Codec.convert(bytes);
    }
}
