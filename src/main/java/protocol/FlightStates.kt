package protocol

/**
 * The drone's arm state (the state byte of its status record) read as a flight state.
 */
object FlightStates {
    /** Any non-zero arm state counts as in the air, as the sortie file's writer counts it. */
    @JvmStatic
    fun isInAir(state: Int): Boolean = state != 0
}
