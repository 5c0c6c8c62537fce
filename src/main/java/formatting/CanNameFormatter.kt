package formatting

/**
 * Row names of the CAN page: each row is keyed by one number, shown in hexadecimal.
 */
object CanNameFormatter {
    fun format(id: Int): String = String.format("0x%02X", id)
}
