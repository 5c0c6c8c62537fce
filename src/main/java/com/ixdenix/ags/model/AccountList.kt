/*
 * Holds a task id with a list of users; both properties can be reassigned.
 */
package com.ixdenix.ags.model

class AccountList(var taskId: Long, var users: List<User>)
