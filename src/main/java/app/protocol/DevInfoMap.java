/*
 * Holds a concurrent map from string keys to device records, which stays null until assigned.
 */
package app.protocol;

import java.util.concurrent.ConcurrentHashMap;

public class DevInfoMap {
    public ConcurrentHashMap<String, DevInfo> devInfoMap;
}
