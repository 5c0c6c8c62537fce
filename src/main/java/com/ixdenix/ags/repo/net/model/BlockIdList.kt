/*
 * Groups a list of BlockId entries under one task id; both fields can be reassigned.
 */
package com.ixdenix.ags.repo.net.model

class BlockIdList(var taskId: Long, var blocks: List<BlockId>)
