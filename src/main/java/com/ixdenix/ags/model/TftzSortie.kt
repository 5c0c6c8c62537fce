package com.ixdenix.ags.model

// 机群架次
class TftzSortie(val id: Long, val droneId: String)
