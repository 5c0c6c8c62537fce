package app.ids

import com.ixdenix.ags.model.UserInfo

object SessionState {

    var page = 0
    var mode = 0
    var timeout = 0
    var color = 0
    var labelColor = 0
    var opacity = 0
    var shouldAnimate = false
    /**
     * size can only be assigned inside this object; elsewhere it is read-only.
     */
    var size = 0
        private set
    var endX = 0
    var user: UserInfo? = null
    var starting = false
    var index = 0
    var translationX = 0
    var translationY = 0
    var scale = 0
    var enabled = true
    var text = ""
}
