/*
 * An EncodingStage whose encode step returns CipherUtil.encrypt of the input, letting key,
 * algorithm, padding and block-size exceptions pass through to the caller. The one-argument
 * constructor hands the following stage to the superclass for chaining.
 */
package app.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * 默认加密任务
 */
public final class DefaultCipherTask extends EncodingStage {
    /**
     * 默认构造
     */
    public DefaultCipherTask() {
    }

    /**
     * @param next 下一个处理者
     */
    public DefaultCipherTask(EncodingStage next) {
        super(next);
    }

    @Override
    protected final byte[] encode(byte[] bytes) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return CipherUtil.encrypt(bytes);
    }
}
