/*
 * Factory callback through which InstanceHolder.setInstanceFrom obtains a replacement FileManager.
 */
package singleton;

import app.manager.FileManager;

/**
 * 提供实例创建的接口
 *
 */
public interface Provider {
    FileManager create();
}
