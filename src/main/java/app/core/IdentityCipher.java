/*
 * Encoding stage whose encode returns the very array it was given, unchanged.
 */
package app.core;

public final class IdentityCipher extends EncodingStage {
    @Override // app.core.EncodingStage
    protected final byte[] encode(byte[] data) {
        return data;
    }
}
