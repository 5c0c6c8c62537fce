package com.selrevio.imagetransmission.contract.protocol;

import com.selrevio.imagetransmission.decoder.DecodeConfig;

/**
 * What the remote controller reports over its link.
 */
public interface IRCProtocolListener {
    void onDecodeConfig(DecodeConfig config);

    void onDeviceInfo(DeviceInfo info);

    void onParam24G(Param24G param);

    void onParam58G(Param58G param);
}
