package com.ixdenix.ags.model

/**
 *@describe 飞行历史作业列表实体类
 */
class WorkFlyHistory(droneId: String,
                     startTime: Long,
                     stopTime: Long,
                     operName: String,
                     isFinished: Boolean,
                     regionName: String,
                     sprayArea: Float,
                     var endTime: Long,
                     val drugQuantity: Float) :
        SortieItem(droneId, startTime, stopTime, operName, isFinished, regionName, sprayArea){
}
