/*
 * Runs SettingActivity.setVisibleFlag as an object; new_ forwards three positional entries and
 * always returns null.
 */
package com.ixdenix.ags.view.activity;

import app.script.o_2;

public class SettingActivityTask extends qc.l_2 {
    public SettingActivityTask(Object[] objArr) {
        super(objArr);
    }

    @Override
    public Object new_(Object[] objArr) {
        Object[] args = this.do_;
        SettingActivity.setVisibleFlag((SettingActivity) args[0], o_2.if_(args[1]), (oc.l_2) args[2]);
        return null;
    }
}
