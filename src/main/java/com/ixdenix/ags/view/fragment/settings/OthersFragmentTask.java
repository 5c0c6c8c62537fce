/*
 * Runs OthersFragment.resolveMapProviders as an object whose new_ forwards three positional
 * entries, one an int array, and returns the result.
 */
package com.ixdenix.ags.view.fragment.settings;

import app.script.l_2;

public class OthersFragmentTask extends l_2 {
    public OthersFragmentTask(Object[] objArr) {
        super(objArr);
    }

    @Override
    public Object new_(Object[] objArr) {
        Object[] args = this.do_;
        return OthersFragment.resolveMapProviders((OthersFragment) args[0], (int[]) args[1], (oc.l_2) args[2]);
    }
}
