package util

import android.content.Context

/** Holds the context a settings page was bound with. */
class ContextHelper(val context: Context)
