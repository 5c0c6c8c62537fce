/*
 * Lets the user pick a point on a block's boundary path and split the block there into two blocks,
 * which are then uploaded. The block arrives as JSON in the fragment arguments. The nested view
 * model keeps the boundary as a list of points with heights, along with the chosen index and the
 * key of the label that is currently highlighted. Typing a one-based point number into the input
 * updates that selection and moves the red highlight on the canvas, and both the confirm button
 * and isReady follow isSelectionValid. An observer on the points LiveData redraws the track, and
 * confirming builds both halves before the upload runs in a job.
 */
package com.ixdenix.ags.view.fragment.block

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import callbacks.FlagProvider
import com.google.gson.Gson
import com.ixdenix.ags.model.Block
import com.ixdenix.ags.view.activity.BaseActivity
import com.ixdenix.ags.view.fragment.MapBaseFragment
import app.data.GeoUtils.LatLngAlt
import app.ids.LayoutIds
import app.ids.StringIds
import app.ids.ViewIds
import app.log.addTextChangeListener
import app.log.PathConverter
import app.map.BoardView.StyleDefaults
import app.ags.net.AgsNet

class TrackSliceFragment : MapBaseFragment(LayoutIds.fragment_track_slice), View.OnClickListener,FlagProvider {

    private lateinit var viewModel: TrackViewModel
    private lateinit var block: Block
    /**
     * The view model must receive the block before the observer is attached and the button state
     * is read, since isSelectionValid depends on the points that setBlock loads.
     */
    override fun setupViews() {
        val blockJson = requireArguments().getString("block")
        block = Gson().fromJson(blockJson, Block::class.java)
        viewModel = ViewModelProvider(this).get(TrackViewModel::class.java)
        viewModel.setBlock(block)
        val inputView = requireView().findViewById<EditText>(ViewIds.slice_point)
        // Blank or too-large input drops the selection. Otherwise the number is taken as
        // one-based, the old label is redrawn without highlight and the new one is highlighted.
        inputView.addTextChangeListener { s ->
            if (s == null || s.isBlank()){
                appendSlicePoint()
            }else {
                val index = s.toInt()
                if (index <= PathConverter.toPoints(block.boundary[0]).count()) {
                    viewModel.selectedIndex = index - 1
                    // This is read before label is overwritten so the previous point can get back
                    // its own number. For example, moving from point 3 to point 5 redraws the old
                    // key as 3 and highlights the new key as 5.
                    val first = getCanvas().parsePointIndex(viewModel.label)
                    val prefix = getCanvas().getPointKey(viewModel.selectedIndex)
                    getCanvas().drawLabel(prefix, index.toString(), StyleDefaults.halfRed, true)
                    getCanvas().drawLabel(viewModel.label, (first + 1).toString(), StyleDefaults.halfRed, false)
                    viewModel.label = prefix
                }else {
                    appendSlicePoint()
                }
            }
            updateConfirmButton()
        }
        // An empty list, as posted by clearSlices after an upload, wipes the points. Any other
        // list is drawn as the track and also handed to the drone canvas.
        viewModel.slicesLiveData.observe(viewLifecycleOwner) {
            updateConfirmButton()
            if (it.isEmpty()) {
                getCanvas().clearPoints()
            } else {
                getCanvas().updatePoints(it)
                getCanvas().drawLine("track", it, StyleDefaults.redColor)
                getDroneCanvas().setTrack(it, false)
                getCanvas().invalidate()
            }
        }
        updateConfirmButton()
        requireView().findViewById<ImageView>(ViewIds.slice_done).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.map_refresh).setOnClickListener(this)
    }

    private fun updateConfirmButton(){
        requireView().findViewById<ImageView>(ViewIds.slice_done).isEnabled = viewModel.isSelectionValid()
    }

    // Splits the block at the selected point and uploads both parts.
    private fun doneSlice() {
        if (viewModel.selectedIndex == -1) return
        // Both halves are built before the job starts, so the upload uses the selection as it
        // stands at the moment of the click.
        val blocks = viewModel.buildSplitBlocks()
        launchJob {
            (activity as BaseActivity).showProgressDialog(getString(StringIds.uploading))
            val result = AgsNet.uploadBlocks(blocks)
            showToast(result)
            // Emptying the points makes the observer clear the canvas and disables the confirm
            // button.
            viewModel.clearSlices()
            (activity as BaseActivity).dismissLoading()
        }
    }

    private fun appendSlicePoint() {
        // Puts the highlighted label back to its plain number before the selection and label key
        // are forgotten.
        val first = getCanvas().parsePointIndex(viewModel.label)
        getCanvas().drawLabel(viewModel.label, (first + 1).toString(), StyleDefaults.halfRed, false)
        viewModel.selectedIndex = -1
        viewModel.label = ""
    }

    override fun isReady(): Boolean = viewModel.isSelectionValid()

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.map_refresh -> getCanvas().invalidate()
            ViewIds.slice_done -> {
                doneSlice()
            }
        }
    }

    /**
     * Scoped to the fragment through ViewModelProvider, so the points and selection outlive view
     * recreation.
     */
    class TrackViewModel : ViewModel() {
        private lateinit var block: com.ixdenix.ags.model.Block
        private val slices = mutableListOf<LatLngAlt>()
        var selectedIndex = -1
        val slicesLiveData = MutableLiveData<List<LatLngAlt>>()
        var label = ""
        fun setBlock(b: Block) {
            this.block = b
            slices.clear()
            val bound = block.boundary[0]
            // Every point starts at height 0.0, and heights from the first altitude row are then
            // copied over by position.
            PathConverter.toPoints(bound).forEach { slices += LatLngAlt(it.lat, it.lon, 0.0) }
            val altitude = block.altitude
            if (altitude != null){
                for (i in altitude[0].indices) {
                    slices[i].height = altitude[0][i]
                }
            }
            // postValue delivers on the main thread later, and the same mutable list instance is
            // posted each time.
            slicesLiveData.postValue(slices)
        }

        /**
         * Requires at least one point on each side of the split. With 10 points only indices 1 to
         * 9 pass, so typing 1 (index 0) keeps the button disabled.
         */
        fun isSelectionValid(): Boolean =
            selectedIndex in 1 until slices.size

        fun clearSlices() {
            selectedIndex = -1
            slices.clear()
            slicesLiveData.postValue(slices)
        }

        // Splits the track at selectedIndex into two new blocks.
        fun buildSplitBlocks(): List<Block> {
            val or1Alt: List<LatLngAlt> = slices.take(selectedIndex)
            // The selected point starts the second half. With 10 points and selectedIndex 4,
            // block1 gets points 0 to 3 and block2 gets points 4 to 9, so no point appears in
            // both.
            val or2Alt: List<LatLngAlt> = slices.takeLast(slices.size - selectedIndex)
            val calibPoints= block.calibPoints ?: doubleArrayOf()
            // Both new blocks copy every other field from the source block and differ only in the
            // '1' or '2' suffix on the name and in their paths and heights.
            val block1 = com.ixdenix.ags.model.Block(
                block.blockType,
                block.tool,
                block.blockName + '1',
                listOf(PathConverter.flattenPoints(or1Alt)).toTypedArray(),
                calibPoints,
                block.area,
                block.groupId,
                block.farmerName,
                block.farmerPhone,
                listOf(PathConverter.extractThirds(or1Alt)).toTypedArray()
            )
            block1.createTime = System.currentTimeMillis()
            val block2 = com.ixdenix.ags.model.Block(
                block.blockType,
                block.tool,
                block.blockName + '2',
                listOf(PathConverter.flattenPoints(or2Alt)).toTypedArray(),
                calibPoints,
                block.area,
                block.groupId,
                block.farmerName,
                block.farmerPhone,
                listOf(PathConverter.extractThirds(or2Alt)).toTypedArray()
            )
            block2.createTime = System.currentTimeMillis()
            return listOf(block1, block2)
        }
    }

}
