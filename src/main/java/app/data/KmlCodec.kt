/*
 * Reads KML files, or the first KML entry of a zipped KMZ, into an in-memory list of named
 * placemarks, and writes such lists back out as KML. Parsing walks the XML with a pull parser and
 * a small integer state machine. Coordinate text is held until the closing Polygon or LineString
 * tag turns it into a "block" (a list of rings, outer ring first) or a "track" (a list of points).
 * Writing nests elements through writeTag, so every start tag gets its end tag. Rings lose their
 * repeated closing point on read and get it back on write, and parsed placemarks pile up in one
 * list across parseFile calls.
 */
package app.data

import android.util.Xml
import app.data.GeoUtils.LatLngAlt
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import org.xmlpull.v1.XmlSerializer

class KmlCodec {


    /**
     * data holds a List<LatLngAlt> when type is "track", and a list of such lists, outer ring
     * first, when type is "block"; save writes only the name for any other type.
     */
    class Placemark(val name: String,
                    val type: String,
                    val data: Any)

    private val placemarks = ArrayList<Placemark>()

    /**
     * Returns the internal list itself, so the caller also sees placemarks added by later parses.
     */
    fun getPlacemarks(): List<Placemark> {
        return placemarks
    }

    /**
     * 0 is outside any geometry and 1 is inside a Polygon. 10 and 11 are inside outerBoundaryIs
     * and then its LinearRing, 20 and 21 the same for innerBoundaryIs, and 100 is inside a
     * LineString; coordinates are read only in states 11, 21 and 100.
     */
    private var parseState = 0
    private var placemarkName = ""


    /**
     * Inner rings of the polygon now being read, in document order; finishPlacemark clears them.
     */
    private val innerRings = ArrayList<List<LatLngAlt>>()
    /**
     * The outer ring or the track points waiting for the closing Polygon or LineString tag; null
     * means there is nothing to emit.
     */
    private var pendingCoordinates: List<LatLngAlt>? = null


    private fun setTrackCoordinates(text: String) {
        // A track is an open line, so its last point is kept.
        pendingCoordinates = parseCoordinates(text, false)
    }

    private fun addInnerRing(text: String) {
        val ring = parseCoordinates(text, true)
        innerRings.add(ring)
    }

    private fun setPendingCoordinates(text: String) {
        pendingCoordinates = parseCoordinates(text, true)
    }

    /**
     * Each whitespace-separated entry is lon,lat[,alt] and becomes LatLngAlt(lat, lon, alt). For
     * example, "10.5,20.25,3 11,21" gives (20.25, 10.5, 3.0) and (21.0, 11.0, 0.0), and with
     * closeRing the second point is dropped. A non-numeric field or a missing latitude throws, and
     * the file-level callers catch that.
     */
    private fun parseCoordinates(text: String, closeRing: Boolean): List<LatLngAlt> {
        val result = java.util.ArrayList<LatLngAlt>()

        // Split by whitespace
        val entries = text.split("\\s+".toRegex())

        for (entry in entries) {
            if (entry.isBlank()) continue

            val parts = entry.split(",")
            val lon = parts[0].toDouble()
            val lat = parts[1].toDouble()
            val alt = if (parts.size > 2) parts[2].toDouble() else 0.0

            result.add(LatLngAlt(lat, lon, alt))
        }

        if (closeRing) {
            // Drop the ring's closing point; it is added back when writing
            result.removeLast()
        }

        return result
    }


    private fun finishPlacemark() {
        val coords = pendingCoordinates
        if (coords != null) {
            // placemarkName is cleared at each Placemark start tag, and the placemark's own name
            // element sets it.
            if (placemarkName.isBlank()) placemarkName = "Unnamed"

            // parseState still names the geometry being closed: 100 for a LineString, or 1 for a
            // Polygon whose boundaries have closed. Any other state emits nothing, though the
            // pending data is still discarded.
            when (parseState) {

                100 -> {
                    placemarks.add(
                        Placemark(
                            name = placemarkName,
                            type = "track",
                            data = coords
                        )
                    )
                }
                1 -> {
                    // Polygon: outer + any inner rings
                    val polygonRings = mutableListOf(coords)
                    polygonRings.addAll(innerRings)

                    placemarks.add(
                        Placemark(
                            name = placemarkName,
                            type = "block",
                            data = polygonRings
                        )
                    )
                }
            }

            pendingCoordinates = null
        }

        // Reset for next placemark
        innerRings.clear()
    }



    /**
     * Returns true once the whole document has been read; parser and number errors propagate to
     * parseKmlFile or parseKmzFile.
     */
    private fun parseDocument(reader: Reader): Boolean {
        val factory = XmlPullParserFactory.newInstance()
        factory.isNamespaceAware = true

        val parser = factory.newPullParser()
        parser.setInput(reader)
        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {

                // Any name element, including the Document's, sets placemarkName; the Placemark
                // start tag resets it, so only a name inside the placemark is kept. nextText()
                // consumes the text content.
                XmlPullParser.START_TAG -> when (parser.name) {
                    "Placemark" -> placemarkName = ""
                    "Polygon" -> parseState = 1
                    "name" -> placemarkName = parser.nextText()
                    "coordinates" -> {
                        // nextText() consumes the text content
                        when (parseState) {
                            11 -> setPendingCoordinates(parser.nextText())
                            21 -> addInnerRing(parser.nextText())
                            100 -> setTrackCoordinates(parser.nextText())
                        }

                    }

                    "LineString" -> parseState = 100
                    "LinearRing" -> if (parseState == 10) parseState = 11 else if (parseState == 20) parseState = 21


                    "outerBoundaryIs" -> if (parseState == 1) parseState = 10

                    "innerBoundaryIs" -> if (parseState == 1) parseState = 20

                }

                // Each end tag undoes its matching start transition. Closing a Polygon or
                // LineString emits the placemark and then returns to state 0.
                XmlPullParser.END_TAG -> when (parser.name) {
                    "Polygon" -> {
                        finishPlacemark()
                        parseState = 0
                    }
                    "LineString" -> {
                        finishPlacemark()
                        parseState = 0
                    }
                    "LinearRing" -> if (parseState == 11) parseState = 10 else if (parseState == 21) parseState = 20
                    "outerBoundaryIs" -> if (parseState == 10) parseState = 1
                    "innerBoundaryIs" -> if (parseState == 20) parseState = 1


                }
            }

            eventType = parser.next()
        }
        return true
    }



    /**
     * Any I/O or parse error is printed and reported as false.
     */
    private fun parseKmlFile(file: File): Boolean {
        try {
            val reader = FileReader(file)
            return reader.use { parseDocument(BufferedReader(it)) }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }


    /**
     * Scans the archive entries in order and parses only the first whose extension is "kml" in any
     * case, reading that entry's bytes straight from the zip stream. Returns false when no such
     * entry exists or on any error.
     */
    private fun parseKmzFile(file: File): Boolean {
        try {

            val zipInputStream = ZipInputStream(BufferedInputStream(FileInputStream(file)))
            zipInputStream.use {
            while (true) {
                val entry = zipInputStream.nextEntry ?: break
                val name = entry.name


                // check for .kml
                val key = "KML"
                val extIndex = name.lastIndexOf('.')
                if (extIndex >= 0) {
                    val ext = name.substring(extIndex + 1).uppercase()
                    if (ext == key)
                        // Returning from inside use still closes the zip stream.
                        return parseDocument(BufferedReader(InputStreamReader(zipInputStream)))
                }

            }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }



        return false
    }





    private fun writeTextElement(serializer: XmlSerializer, tagName:String, text: String) {
        writeTag(serializer, tagName) {
            serializer.text(text)
        }
    }

    /**
     * Calls start, block and end in that order, so nested calls produce properly closed elements;
     * null means no namespace.
     */
    private fun writeTag(serializer: XmlSerializer, tagName:String, block: (XmlSerializer) -> Unit) {
        serializer.startTag(null, tagName)
        block(serializer)
        serializer.endTag(null, tagName)
    }

    /**
     * Wraps the content as kml > Document > name (the file name) followed by block's output. The
     * stream is closed even if writing throws.
     */
    private fun writeKmlFile(file: File, block: (XmlSerializer) -> Unit) {
        val stream = FileOutputStream(file)
        try {
        val serializer = Xml.newSerializer()
        serializer.setOutput(stream, "utf-8");
        serializer.startDocument("utf-8", true)
        writeTag(serializer, "kml") {
            writeTag(it, "Document") {
                writeTextElement(it, "name", file.name)
                block(serializer)
            }
        }
        serializer.endDocument()
        } finally {
            stream.close()
        }
    }

    /**
     * A point with lon 10.5, lat 20.25 and height 3 formats as "10.5000000,20.2500000,3.00";
     * Locale.US keeps the dot as the decimal separator. closeRing repeats the first point so the
     * ring ends where it began, which restores the point that parseCoordinates drops.
     */
    private fun buildCoordinateString(points: List<LatLngAlt>, closeRing: Boolean): String {
        val coordStrings = ArrayList<String>()
        for (p in points)
            coordStrings.add(String.format(Locale.US,"%.7f,%.7f,%.2f",p.lon, p.lat, p.height))
        if (closeRing)
            coordStrings.add(coordStrings[0])
        return coordStrings.joinToString(" ");

    }


    /**
     * Writes data to file as KML. complete runs on the calling thread after the file is written
     * and is skipped if writing throws.
     */
    fun save(file: File, data: List<Placemark>, complete: () -> Unit) {
        val stream = FileOutputStream(file)
        val serializer = Xml.newSerializer()
        serializer.setOutput(stream, "utf-8");
        stream.close()
        writeKmlFile(file) {

            for (placemark in data) {
                writeTag(it, "Placemark") { pm ->
                    writeTag(pm, "name") {
                        it.text(placemark.name)
                    }
                    if (placemark.type == "block") {
                        writeTag(pm, "Polygon") { poly ->
                            writeTextElement(poly, "tessellate", "1")
                            // A "block" placemark must carry a list of rings, or this cast fails.
                            val polygon = placemark.data as List<List<LatLngAlt>>
                            // return@writeTag leaves only this lambda, so an empty polygon is
                            // still written as a closed Polygon holding just tessellate.
                            if (polygon.isEmpty()) return@writeTag
                            // First ring = outer boundary
                            writeTag(poly, "outerBoundaryIs") {
                                writeTag(it, "LinearRing") {
                                    writeTextElement(it, "coordinates", buildCoordinateString(polygon[0], true))
                                }
                            }
                            // Remaining rings = inner boundaries
                            for (i in 1 until polygon.size) {
                                writeTag(poly, "innerBoundaryIs") {
                                    writeTag(it, "LinearRing") {
                                        writeTextElement(it, "coordinates", buildCoordinateString(polygon[i], true))
                                    }
                                }
                            }

                        }
                    } else if (placemark.type == "track") {
                        val track = placemark.data as List<LatLngAlt>
                        writeTag(pm, "LineString") {
                            writeTextElement(it, "tessellate", "1")
                            // Tracks are written with altitudeMode clampedToGround, although each
                            // point's height is still included.
                            writeTextElement(it, "altitudeMode", "clampedToGround")
                            writeTextElement(it, "coordinates", buildCoordinateString(track, false))
                        }
                    }
                }
            }
        }
        complete()
    }

    /**
     * The extension is matched case-insensitively, so "area.kmz" becomes "KMZ" and goes to
     * parseKmzFile. A name with no dot, or any other extension, returns false without opening the
     * file.
     */
    fun parseFile(kmlFile: File): Boolean {
        val name = kmlFile.name
        val extIndex = name.lastIndexOf('.')
        if (extIndex < 0) return false
        val ext = name.substring(extIndex + 1).uppercase()
        return  when (ext) {
            "KML" -> parseKmlFile(kmlFile)
            "KMZ" -> parseKmzFile(kmlFile)
            else -> false
        }
    }
}
