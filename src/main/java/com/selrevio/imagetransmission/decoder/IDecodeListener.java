package com.selrevio.imagetransmission.decoder;

public interface IDecodeListener {
    void onDecodeFailed(int width, int height);

    void onDecodeTypeChanged(int decodeType);
}
