// Stand-in for XPopup (com.lxj.xpopup, not on Maven Central): the pick of one row of a list popup.
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
