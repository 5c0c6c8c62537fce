/*
 * Declares one callback method, onEvent, which takes no arguments and returns nothing.
 */
package com.selrevio.imagetransmission.contract.parser;

public interface ParseCallback {

    void onEvent();
}
