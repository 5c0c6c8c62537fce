package rtsp

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * One watcher instance is registered on every given EditText during construction.
 */
class MultiTextWatcher constructor(list: Array<EditText>, listener: Function2<Int?, String, Unit>) :
    TextWatcher {
    private val editTexts: Array<EditText> = list
    private val listener: Function2<Int?, String, Unit> = listener

    // Finds the EditText whose text changed and reports its id with the new text
    public override fun afterTextChanged(editable: Editable?) {
        if (editable != null) {
            // afterTextChanged is not told which field changed. The field whose text is this very
            // Editable instance is reported with its id, and nothing is reported if none
            // match.
            val texts = this.editTexts
            val count = texts.size

            for (i in 0 until count) {
                val text = texts[i]
                if (editable === text.text) {
                    this.listener.invoke(text.id, editable.toString())
                    return
                }
            }
        }

    }

    public override fun beforeTextChanged(
        sequence: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    public override fun onTextChanged(
        sequence: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    init {
        val texts = list
        var index = 0
        val count = list.size

        while (index < count) {
            val text = texts[index]
            val watcher = this as TextWatcher

            text.addTextChangedListener(watcher)
            ++index
        }

    }
}

/**
 * The form callers write with the fields given one by one: MultiTextWatcher(a, b) { id, text -> }.
 */
fun MultiTextWatcher(vararg list: EditText, listener: (Int, String) -> Unit) =
    MultiTextWatcher(arrayOf<EditText>(*list)) { id, text -> listener(id!!, text!!) }
