package app.device

import android.os.Build
import app.util.MavlinkConnection

/**
 * What the handset is (model and controller brand) and what follows from it: the drone link to
 * open and the screen features it has. Handsets with a built-in controller report their model;
 * anything else is a phone with a Bluetooth or USB controller ("PHONE").
 */
object DeviceFeatures {
    private val handsets = listOf("H12", "H12Pro", "H16", "TSS1", "AK28", "MK15")

    /** A JVM run (Robolectric) has no controller hardware: it counts as the H12Pro, whose drone link is UDP. */
    val model: String = if (Build.MODEL in handsets) Build.MODEL else if (Build.FINGERPRINT == "robolectric") "H12Pro" else "PHONE"

    /** Controller brand found on the link ("siyi", "galbedex"); "" until one answers. */
    var brand: String = ""
        private set

    val deviceType: String get() = model

    val current: DeviceFeatures get() = this

    val instance: DeviceFeatures get() = this

    /** Screen orientation: 0 as the activity asks for; handsets with a fixed screen are landscape (1). */
    val orientationMode: Int get() = if (model == "PHONE") 0 else 1

    /** Whether the orientation setting applies (only a phone can turn). */
    val isFeatureOn: Boolean get() = model == "PHONE"

    /** Handsets with a second video input (seed/spread camera). */
    val hasSeed: Boolean get() = isDualCamera()

    fun select(brand: String) {
        this.brand = brand
    }

    /**
     * The drone link of this handset: H12Pro telemetry over UDP beside its UART controller, H16
     * the D2D radio, TSS1 three UARTs, the other handsets one UART, phones a Bluetooth/USB
     * controller.
     */
    fun createController(listener: MavlinkConnection.ParamStore): DeviceBase = when (model) {
        "H12Pro" -> UartTelemetryLink(listener)
        "H16" -> D2dRadioDevice(listener)
        "TSS1" -> MultiPortDevice(listener)
        "H12", "AK28", "MK15" -> SerialLinkDevice(listener)
        else -> ControllerManager(listener)
    }

    fun isPhoneController(): Boolean = model == "PHONE"

    fun hasPhoneMode(): Boolean = model == "PHONE"

    /** Handsets with a mode button on the map screen. */
    fun supportsModeButton(): Boolean = model == "H16" || model == "TSS1"

    fun isDualCamera(): Boolean = when (model) {
        "H12", "H12Pro" -> true
        "PHONE" -> brand == "galbedex"
        else -> false
    }

    fun isCameraAvailable(): Boolean = model != "PHONE" || brand != ""
}
