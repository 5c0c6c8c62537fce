package com.ixdenix.ags.model

/**
 * A plain class, so two instances with equal fields compare unequal.
 */
public class TaskTeam(
    var isCheck:Boolean,//是否勾选
   var teams:Team//班组
)
