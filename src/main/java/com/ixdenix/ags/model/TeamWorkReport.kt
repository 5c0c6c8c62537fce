package com.ixdenix.ags.model

// 班组作业报表
class TeamWorkReport(droneId: String,
                     startTime: Long,
                     stopTime: Long,
                     operName: String,
                     isFinished: Boolean,
                     regionName: String,
                     sprayArea: Float) :
        SortieItem(droneId, startTime, stopTime, operName, isFinished, regionName, sprayArea)
