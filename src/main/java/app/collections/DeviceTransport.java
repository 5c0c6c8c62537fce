/*
 * Declares nothing and only inherits BaseMapView's static checkRange.
 */
package app.collections;

class DeviceTransport extends BaseMapView {
}
