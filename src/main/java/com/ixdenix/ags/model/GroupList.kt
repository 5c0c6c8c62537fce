/*
 * Pairs a task id with its list of groups; both fields are reassignable.
 */
package com.ixdenix.ags.model

class GroupList(var taskId: Long, var groups: List<Group>)
