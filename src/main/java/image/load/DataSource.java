/*
 * Enumerates five origins for loaded data, including three cache kinds.
 */
package image.load;

public enum DataSource {
    LOCAL,
    REMOTE,
    DATA_DISK_CACHE,
    RESOURCE_DISK_CACHE,
    MEMORY_CACHE,
}
