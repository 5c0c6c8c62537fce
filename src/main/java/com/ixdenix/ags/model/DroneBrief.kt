/*
 * Carries a drone's id as a string, plus a name that may be null.
 */
package com.ixdenix.ags.model

class DroneBrief(val droneId: String, val droneName: String?)
