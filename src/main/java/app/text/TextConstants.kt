package app.text

/** The character set of the text commands sent to receivers ("$PDTINFO\r\n", ...). */
object TextConstants {
    val charset = Charsets.US_ASCII
}
