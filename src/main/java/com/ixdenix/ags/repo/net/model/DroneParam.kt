/*
 * Holds one named drone parameter as a string value.
 */
package com.ixdenix.ags.repo.net.model

class DroneParam(
        val paramName: String,
        val param: String
){
       /**
        * Defaults to 0 until it is assigned, since it is not a constructor argument.
        */
       var paramId:Long = 0
}
