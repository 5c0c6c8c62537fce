/*
 * Holds plan edge, ridge, angle, radius, type and safety-distance settings with defaults, and
 * builds them from a stored string in either of two formats.
 */
package com.ixdenix.ags.model

import com.google.gson.Gson

class PlanParam {
    var curEdge: Int = 0
    var curRidge = 3.5f
    var curAngle: Int = 0
    var curRadius = 10f

    var planType = 0

    var barrierSafeDist = 5f
    var edgeSafeDist = arrayOf<Float>()

    companion object {
        // Parses either the compact "P:" form or a JSON object
        fun fromString(s: String): PlanParam? {
            if (s == "") {
                return null
            }
            if (s.contains("P:")) {
                val planParam = PlanParam()
                // The text between the first and second colon must hold seven comma-separated
                // values in field order, or this throws. The last value is slash-separated edge
                // distances, and unparsable ones become 0f, so "P:1,3.5,90,10,0,5,2/x" gives [2.0,
                // 0.0].
                s.split(":").get(1).split(",").let { params ->
                    planParam.curEdge = params.get(0).toInt()
                    planParam.curRidge = params.get(1).toFloat()
                    planParam.curAngle = params.get(2).toInt()
                    planParam.curRadius = params.get(3).toFloat()
                    planParam.planType = params.get(4).toInt()
                    planParam.barrierSafeDist = params.get(5).toFloat()
                    planParam.edgeSafeDist =
                        params.get(6).split("/").map { it.toFloatOrNull() ?: 0f }.toTypedArray()
                }
                return planParam
            } else {
                return Gson().fromJson(s, PlanParam::class.java)
            }
        }
    }
}
