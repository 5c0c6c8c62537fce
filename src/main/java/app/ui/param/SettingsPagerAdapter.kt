/*
 * Serves fragments to a ViewPager with titles from a parallel list; only the visible page is
 * resumed.
 */
package app.ui.param

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SettingsPagerAdapter(
    manager: FragmentManager,
    private val titles: List<String>,
    private val fragments: List<Fragment>
) : FragmentPagerAdapter(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    override fun getItem(position: Int): Fragment = fragments[position]

    /**
     * The page count follows fragments, so titles needs at least as many entries.
     */
    override fun getCount(): Int = fragments.size
}
