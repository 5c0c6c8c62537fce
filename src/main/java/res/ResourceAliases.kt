package res

import com.ixdenix.ags.R

typealias ColorIds = R.color
typealias DrawableIds = R.drawable
typealias AppStrings = R.string
