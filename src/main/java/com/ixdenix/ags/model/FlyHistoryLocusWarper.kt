/*
 * Wraps one FlyHistoryLocus, which may be null.
 */
package com.ixdenix.ags.model

class FlyHistoryLocusWarper(val sortie: FlyHistoryLocus?)
