/*
 * Holds configuration that Gson fills from JSON, with camera undistortion parameters as its only
 * field, exposed through a getter, a setter and a toString used in log output.
 */
package com.selrevio.imagetransmission.config;

import com.selrevio.imagetransmission.contract.protocol.camera.CameraInfo;

public final class Config {

    /**
     * Gson fills this from the JSON key of the same name; it stays null if that key is absent.
     */
    private CameraInfo.CameraUnDistortParameters cameraUnDistortParameters;


    public final CameraInfo.CameraUnDistortParameters getCameraUnDistortParameters() {
        return cameraUnDistortParameters;
    }

    public final void setCameraUnDistortParameters(CameraInfo.CameraUnDistortParameters parameters) {
        this.cameraUnDistortParameters = parameters;
    }

    @Override
    public String toString() {
        return "Config(" +
                "cameraUnDistortParameters=" + cameraUnDistortParameters
                + ")";
    }


}
