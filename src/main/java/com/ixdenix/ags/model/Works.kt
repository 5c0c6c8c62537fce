/*
 * Pairs a BlockWorks with a mutable isCheck flag; equality is by identity.
 */
package com.ixdenix.ags.model

class Works(var isCheck:Boolean,var work: BlockWorks)
