/*
 * Defines the contract for a connection to a device of type T. It covers connect, disconnect and
 * release of resources, and registration of listeners for frames, decoder configuration, RC
 * protocol and OSD info. It also covers surface lifecycle callbacks, connection attribute
 * snapshots and access to the device.
 */
package app.connection;

import android.view.Surface;

import com.selrevio.imagetransmission.connection.FrameListener;
import com.selrevio.imagetransmission.contract.protocol.IRCProtocolListener;
import com.selrevio.imagetransmission.contract.protocol.osd.IOSDInfoListener;
import com.selrevio.imagetransmission.decoder.IDecodeConfigListener;

import java.util.List;

public interface ConnectManager<T> {

    void connect(T t);

    void disconnect(T t);

    /**
     * 释放连接相关资源
     */
    void release();

    void setFrameListener(FrameListener frameListener);

    void setDecodeConfigListener(IDecodeConfigListener listener);

    void setRCProtocolListener(IRCProtocolListener frameListener);

    void setOSDInfoListener(IOSDInfoListener osdInfoListener);

    void onSurfaceCreate(Surface surface);

    void onSurfaceChanged(Surface surface);

    void onSurfaceUpdated(Surface surface);

    void onSurfaceDestroy(Surface surface);

    /**
     * May return null; BaseConnectManager does so when it has no parser.
     */
    Surface getSurface();

    boolean isSurfaceAvailable();

    /**
     * 获取连接属性的方法
     */
    List<ConnAttribute> getAttributes();

    /**
     * 获取设备
     */
    T getDevice();

}
