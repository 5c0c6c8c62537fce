package com.ixdenix.ags.model

// 图表点: xdata 日期(ms), ydata 面积
class Chart(val xdata: Long, val ydata: Float)
