/*
 * Adapter that hands out the LocationClient's current service interface, cast to
 * IFusedLocationService, each time getService is called.
 */
package app.location;

final class ServiceInterfaceHolder implements InterfaceHolder<IFusedLocationService> {
    final LocationClient service;

    ServiceInterfaceHolder(LocationClient locationClient) {
        this.service = locationClient;
    }

    public final IFusedLocationService getService() {
        return (IFusedLocationService) this.service.getServiceInterface();
    }
}
