package com.ixdenix.ags.model

// 作物
class Species(val cropId: Int, val cropName: String)
