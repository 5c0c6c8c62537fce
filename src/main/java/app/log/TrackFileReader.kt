/*
 * Loads a track log file, rebuilding its flight info, stats, track points and last break record,
 * then keeps the file open in append mode so later break records can be added to it. The file name
 * supplies the key and index, and each line is dispatched on its leading tag. Parsed values stay
 * in public fields, and the sortie property builds a Sortie from them on demand. Only the File
 * constructor can create an instance, so loadFile always runs before writeBreak.
 */
package app.log

import android.content.Context
import app.data.LogFile
import app.protocol.BkInfo
import com.ixdenix.ags.model.Sortie
import com.ixdenix.ags.model.TrackNode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.Charset

internal class TrackFileReader private constructor(context: Context) {
  private val _appCtx: Context = context.applicationContext
  private var _lastModi: Long = 0

  var fileKey: String = ""
    private set
  private var _fileIndex: Int = 0
  /**
   * Filled only by "P" lines, in file order; sortie reads the first and last entries to get the
   * flight time.
   */
  val nodes: MutableList<TrackNode> = ArrayList()
  var stamp2: Long = 0
  var stamp1: Long = 0

  var sprayWidth: Float = 0f
  var height: Float = 0f

  /**
   * Holds the last "BK:" line read; a later break line replaces an earlier one.
   */
  internal var currentBreak: BkInfo? = null
  /** The sortie the file records (as TrackFileWriter writes it); null while it holds no point. */
  internal val sortie: Sortie?
    get() = if (nodes.isEmpty()) null else Sortie(
      fileKey, _fileIndex, sprayWidth, height.toInt(), drug, workArea,
      nodes.map { "${it.lat},${it.lng},${it.height}" }.toMutableList(), startTime, blockId, sectionIndex, 0,
      workArea.toDouble(), ""
    ).apply {
      planId = this@TrackFileReader.planId
      localBlockId = this@TrackFileReader.localBlockId
      // Integer division of the span between the first and last node times, so a span of 125000
      // gives 125.
      flightime = (nodes.last().time - nodes.first().time) / 1000
    }

  // Aggregated values
  var workArea: Float = 0f
  var drug: Float = 0f
  var sectionIndex: Int = 0

  var planId: Long = 0
  var startTime: Long = 0
  var blockId: Long = 0
  var localBlockId: Long = 0

  private var _writer: OutputStreamWriter? = null

  constructor(context: Context, file: File) : this(context) {
    loadFile(file)
  }

  /**
   * Fields 1 to 17 must be present; field 18 is optional and defaults to 0, and field 17 is true
   * only when it equals 1.
   */
  private fun parseNode(list: List<String>): TrackNode = TrackNode(
    list[1].toLong(),
    list[2].toDouble(),
    list[3].toDouble(),
    list[4].toFloat(),
    list[5].toFloat(),
    list[6].toFloat(),
    list[7].toFloat(),
    list[8].toFloat(),
    list[9].toFloat(),
    list[10].toFloat(),
    list[11].toInt(),
    list[12].toFloat(),
    list[13].toFloat(),
    list[14].toFloat(),
    list[15].toInt(),
    list[16].toInt(),
    list[17].toInt() == 1,
    if (list.size > 18) list[18].toInt() else 0
  )

  fun loadFile(file: File) {
    val tokens = file.name.split("-")
    // The name is split on "-", so a name like "abc-3-x" gives the key "abc" and index 3; a name
    // with no "-" has no token 1 and fails here.
    fileKey = tokens[0]
    _fileIndex = tokens[1].toInt()

    _lastModi = file.lastModified()

    val input = FileInputStream(file)
    val charset: Charset = Charsets.UTF_8
    val reader = InputStreamReader(input, charset)

    // Each line is a record tagged by its first field: S (stats), I (info), P (track point), BK (break)
    reader.forEachLine { line ->
      val list = line.split(",")
      when (list[0]) {
        "S" -> {
          val d = list[1].toFloat()
          val e = list[2].toFloat()
          // workArea and drug keep the largest value over all S lines, but sectionIndex takes
          // the last S line's value, or 0 without a fourth field.
          if (workArea < d) workArea = d
          if (drug < e) drug = e
          val idx = if (list.size > 3) list[3].toInt() else 0
          sectionIndex = idx
        }

        "I" -> {
          sprayWidth = list[1].toFloat()
          height = list[2].toFloat()
          stamp1 = list[3].toLong()
          stamp2 = list[4].toLong()
          planId = list[5].toLong()
          startTime = list[6].toLong()
          blockId = list[7].toLong()
          localBlockId = list[8].toLong()
        }

        "P" -> {
          nodes.add(parseNode(list))
        }
      }
      // The break check runs on every line, separate from the comma tag switch, and parses only
      // the text after the first ":".
      val parts = line.split(":")
      if (parts.isNotEmpty() && parts[0] == "BK") {
        currentBreak = BkInfo.parse(parts[1])
        LogFile.write("load break:" + currentBreak)
      }
    }

    reader.close()

    // Reopen in append mode for writing break records
    val out = FileOutputStream(file, true)
    // Append mode keeps the loaded content, so writeBreak adds lines after the existing records.
    _writer = OutputStreamWriter(out, charset)
  }

  fun writeBreak(n: BkInfo?) {
    // A null break is ignored; each non-null break is written as its string form plus a newline
    // and flushed right away.
    if (n != null) {
      val str = "$n\n"
      _writer?.write(str)
      _writer?.flush()
      LogFile.write("write break:" + str)
    }
  }
}
