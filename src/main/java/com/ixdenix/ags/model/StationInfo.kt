package com.ixdenix.ags.model

// RTK 基站信息
class StationInfo
