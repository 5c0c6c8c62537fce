package app.gps

/**
 * Keeps the count next to mean, min and max.
 */
class SampleStats(val mean: Double, val min: Double, val max: Double, val count: Int, val info: LocationInfo)
