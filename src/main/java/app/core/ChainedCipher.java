/*
 * Byte transform whose own step passes its input to a DefaultCipherTask stage and returns what
 * that stage produces; the transform given to the constructor goes to the ByteTransform base.
 */
package app.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class ChainedCipher extends ByteTransform {

    private EncodingStage delegate;

    public ChainedCipher(ByteTransform transform) {
        super(transform);
        this.delegate = new DefaultCipherTask();
    }

    @Override // app.core.ByteTransform
    protected final byte[] apply(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Checked crypto exceptions thrown by the stage propagate unchanged to the caller.
        return this.delegate.process(input);
    }
}
