/*
 * Pairs a task id with the blocks assigned to it; both fields can be reassigned.
 */
package com.ixdenix.ags.model

class BlockList(var taskId: Long, var blocks :List<Block>) {
}
