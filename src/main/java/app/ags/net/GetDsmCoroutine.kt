/*
 * Hands the double array to computeDsm and returns the float array it yields.
 */
package app.ags.net

suspend fun getDsmCoroutine(ds: DoubleArray): FloatArray {
    return getService().computeDsm(ds)
}
