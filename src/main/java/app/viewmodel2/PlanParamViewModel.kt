/*
 * Holds one PlanParam instance, created with the view model and kept for its lifetime.
 */
package app.viewmodel2

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.ixdenix.ags.model.PlanParam

class PlanParamViewModel(application: Application) : AndroidViewModel(application) {
    val planParam = PlanParam()
}
