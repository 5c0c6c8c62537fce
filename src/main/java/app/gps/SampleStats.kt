package app.gps

/**
 * Keeps the fix quality next to the position (lat, lon, altitude).
 */
class SampleStats(val lat: Double, val lon: Double, val altitude: Double, val fixQuality: Int, val info: LocationInfo)
