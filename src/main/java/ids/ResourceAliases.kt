package ids

import com.ixdenix.ags.R

typealias DrawableIds = R.drawable
typealias ArrayIds = R.array
typealias ViewLayout = R.layout
typealias ViewIndex = R.id
