package app.ids

import com.ixdenix.ags.R

// The app's resource ids under the names its Kotlin callers import.
typealias ViewIds = R.id
typealias StringIds = R.string
typealias LayoutIds = R.layout
typealias ArrayRes = R.array
typealias ColorIds = R.color
typealias DimenIds = R.dimen
typealias UsbIds = R.xml
