/*
 * Runs MapBaseActivity.createProviderCanvas as an object: new_ takes seven entries by position
 * from an inherited array and returns that method's result.
 */
package com.ixdenix.ags.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.script.o_2;

public class ActivityLoadTask extends qc.l_2 {
    public ActivityLoadTask(Object[] objArr) {
        super(objArr);
    }

    @Override
    public Object new_(Object[] objArr) {
        Object[] args = this.do_;
        return MapBaseActivity.createProviderCanvas((MapBaseActivity) args[0], (String) args[1], (Activity) args[2], (FrameLayout) args[3], (Bundle) args[4], o_2.if_(args[5]), (oc.l_2) args[6]);
    }
}
