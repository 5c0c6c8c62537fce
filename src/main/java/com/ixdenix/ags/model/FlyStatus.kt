/*
 * Maps each drone state to its integer code, 0 to 3.
 */
package com.ixdenix.ags.model

// 飞机状态
enum class FlyStatus(val status: Int) {
    OFFLINE(0),
    ONLINE(1),
    WORK(2),
    LOCK(3)
}
