/*
 * Lists ten channel rows whose progress bars are fed by DroneModel.channelMapData: the first eight
 * are motors with a test button, and the last two are auxiliary outputs without one. Each non-null
 * ShortPairs copies its first ten shortsB values into channelValues, the list the adapter was
 * built on, and triggers a redraw. Resuming the fragment sends track mode 1 to the active session,
 * and pausing sends 0.
 */
package com.ixdenix.ags.view.fragment.settings

import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.protocol.ShortPairs
import app.viewmodel2.DroneModel
import com.ixdenix.ags.view.fragment.ListBaseFragment
import rtsp.BaseItemAdapter

class MotorFragment : ListBaseFragment() {
    companion object

    private lateinit var adapter: MotorItemAdapter
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Fixed at ten entries: indices 0–7 are motors and 8–9 auxiliary channels; updates overwrite
     * these entries in place.
     */
    private val channelValues = MutableList(10) { 0 }

    override fun bindListView(context: Context, listView: ListView) {
        adapter = MotorItemAdapter(context)
        listView.adapter = adapter
        observeLiveData(DroneModel.channelMapData) {
            updateValues(it)
        }
    }

    private fun updateValues(pairs: ShortPairs?) {
        if (pairs == null)
            return

        // Reads only the first ten shortsB values, so the array needs at least ten entries.
        repeat(10) {
            channelValues[it] = pairs.shortsB[it].toInt()
        }
        adapter.notifyDataSetChanged()
    }

    inner class MotorItemAdapter(context: Context) :
        BaseItemAdapter<Int, MotorItemViewHolder>(context, LayoutIds.item_motor, channelValues) {
        override fun createHolder(view: View): MotorItemViewHolder {
            return MotorItemViewHolder(view)
        }

        override fun bindViewHolder(t: Int, position: Int, holder: MotorItemViewHolder) {
            // Positions 0–7 are labelled motor 1–8; positions 8 and 9 become aux 1 and 2 and hide
            // the button.
            if (position < 8) {
                holder.label.text = getString(StringIds.motor_label, position + 1)
                holder.button.visibility = View.VISIBLE
            } else {
                holder.label.text = getString(StringIds.motor_aux_label, position - 7)
                holder.button.visibility = View.INVISIBLE
            }
            // Maps the raw value to the 0–100 range by subtracting 100 and clamping; for example,
            // 150 shows 50, 80 shows 0 and 250 shows 100.
            var value = t - 100
            if (value > 100)
                value = 100
            else if (value < 0)
                value = 0
            holder.progressBar.progress = value
            // Stored so that a tap on this row's button sends this row's position.
            holder.setPosition(position)
        }
    }

    class MotorItemViewHolder(view: View) : View.OnClickListener {
        val label: TextView
        val progressBar: ProgressBar
        val button: View
        private var position = 0

        init {
            label = view.findViewById(ViewIds.label)
            progressBar = view.findViewById(ViewIds.progress)
            button = view.findViewById(ViewIds.button)
            button.setOnClickListener(this)
        }

        fun setPosition(position: Int) {
            this.position = position
        }

        /**
         * Sends the row position as the test mode; nothing is sent while no session is active.
         */
        override fun onClick(view: View?) {
            DroneModel.activeDroneSession?.setTestMode(position)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    /**
     * Track mode is switched off while paused and on again in onResume, so it is active only while
     * this screen is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        DroneModel.activeDroneSession?.setTrackMode(0)
    }

    override fun onResume() {
        super.onResume()
        DroneModel.activeDroneSession?.setTrackMode(1)
    }

    override fun releaseResources() {
        viewCache.clear()
    }
}
