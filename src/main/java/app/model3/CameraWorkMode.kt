/*
 * Holds a main and a sub work mode as ints; only toString exposes them.
 */
package app.model3

class CameraWorkMode(private var mainWorkMode: Int, private var subWorkMode: Int) {
    override fun toString(): String {
        return "CameraWorkMode{ mainWorkMode: " + mainWorkMode + ", subWorkMode: " + subWorkMode + "}"
    }

    companion object
}
