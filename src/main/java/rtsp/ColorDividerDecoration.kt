/*
 * RecyclerView decoration that reserves space around each item in getItemOffsets and paints a
 * solid divider rectangle beside each visible child in onDraw. orientation 1 puts the divider
 * below the child, and any other value puts it to the child's right. offsetMode, extraOffset,
 * offsetRowEnd and spanCount change only the reserved offsets, not the painted rectangle.
 */
package rtsp

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ColorDividerDecoration(
    private val orientation: Int,
    private val dividerWidth: Int,
    private val dividerColor: Int = 0,
    private val offsetMode: Int = 1,
    private val extraOffset: Int = 0,
    private val offsetRowEnd: Boolean = false,
    private val spanCount: Int = 1
) : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, recyclerView: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, recyclerView, state)
        val childCount = recyclerView.childCount

        for (i in 0 until childCount) {
            val child = recyclerView.getChildAt(i)
            val size = this.dividerWidth
            // A new Paint is created for each child on every draw pass.
            val paint = Paint()
            paint.color = this.dividerColor
            val left: Float
            val right: Float
            val bottom: Float
            val top: Float
            // Example: with dividerWidth 2 and a child whose bottom is 100, the rectangle spans y
            // 100 to 102 across the child's width.
            if (this.orientation == 1) {
                // horizontal divider below the child
                left = child.left.toFloat()
                top = child.bottom.toFloat()
                right = child.right.toFloat()
                bottom = top + size
            } else {
                // vertical divider right of the child
                left = child.right.toFloat()
                top = child.top.toFloat()
                right = left + size
                bottom = child.bottom.toFloat()
            }

            c.drawRect(left, top, right, bottom, paint)
        }

    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // spanCount must be nonzero, since the modulo divides by it.
        val position = parent.getChildAdapterPosition(view)
        // true for the last item of each group of spanCount items
        val isRowEnd = (position + 1) % this.spanCount == 0
        val bottomOffset: Int
        if (this.orientation == 1) {
            if (this.offsetMode != 0) {
                outRect.set(0, 0, 0, this.dividerWidth)
                // Keeps the offsets just set unless offsetRowEnd is on and this item ends a row.
                if (!this.offsetRowEnd || !isRowEnd) {
                    return
                }

                bottomOffset = this.dividerWidth
            } else {
                outRect.set(0, 0, this.extraOffset, this.dividerWidth)
                if (!this.offsetRowEnd || !isRowEnd) {
                    return
                }

                bottomOffset = this.dividerWidth
            }
        } else {
            if (this.offsetMode == 1) {
                outRect.set(0, 0, this.dividerWidth, this.extraOffset)
                if (!this.offsetRowEnd || !isRowEnd) {
                    return
                }

                bottomOffset = this.extraOffset
            } else {
                outRect.set(0, 0, this.dividerWidth, 0)
                if (!this.offsetRowEnd || !isRowEnd) {
                    return
                }

                bottomOffset = this.extraOffset
            }
        }

        // For row-end items this replaces everything set above with a bottom offset alone:
        // dividerWidth when orientation is 1, extraOffset otherwise. All other sides become 0.
        outRect.set(0, 0, 0, bottomOffset)
    }
}
