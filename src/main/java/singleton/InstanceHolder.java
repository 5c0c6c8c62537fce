/*
 * Holds one lazily created FileManager shared process-wide, built with double-checked locking on a
 * volatile field, and lets a Provider swap in a replacement.
 */
package singleton;

import app.manager.FileManager;

/**
 *
 * 提供对 FileManager 唯一实例的全局访问点
 * 支持延迟初始化和线程安全。
 *
 */
public class InstanceHolder {
    private static volatile FileManager instance;

    private InstanceHolder() {}

    public static FileManager getInstance() {
        // The volatile field is read once into a local, so an existing instance is returned
        // without taking the lock.
        FileManager result = instance;
        if (result == null) {
            synchronized (InstanceHolder.class) {
                result = instance;
                if (result == null) {
                    instance = new FileManager();
                    result = instance;
                }
            }
        }
        return result;
    }

    // Replaces the instance with one created by the given provider.
    public static void setInstanceFrom(Provider provider) {
        // create runs outside the lock, so a slow provider does not block getInstance callers.
        FileManager newInstance =   provider.create();
        synchronized (InstanceHolder.class) {
            instance = newInstance;
        }
    }
}
