/*
 * Turns numeric mode, status and warning codes into localized text for spoken announcements,
 * looking up every fixed string through the given Context and AppStrings. describeStatus is the
 * main path. It calls buildVoiceMessage, which first explains hover or return-home modes and then
 * maps a general reason code. Only when that gives nothing does describeStatus announce a pump or
 * valve state change. That check compares against lastInterfaceState, a single value held by this
 * singleton and shared by every caller. The small predicates sort mode codes into groups, and the
 * private bit decoders turn device warning bitmasks into one message each.
 */
package app.protocol

import android.content.Context
import app.format.DateUtils
import res.AppStrings
import kotlin.math.roundToInt

object VoiceWarnings {
    // Last announced pump/valve state, so that a change is announced only once
    private var lastInterfaceState = -1

    /**
     * Bits are tested from the lowest upward and only the first set bit is named, so lower bits
     * take priority. For example, 12 (bits 4 and 8) gives the over-temperature string. Zero gives
     * an empty string, and a value with none of the five low bits set, such as 32, gives
     * "warn:32".
     */
    private fun seedWarnByBits(context: Context, value: Int): String {
        return when {
            value == 0 -> ""
            value and 1 == 1 -> context.getString(AppStrings.voiceWarnSeedSpeedStalled)
            value and 2 == 2 -> context.getString(AppStrings.voiceWarnSeedServoError)
            value and 4 == 4 -> context.getString(AppStrings.voiceWarnSeedOverTemperature)
            value and 8 == 8 -> context.getString(AppStrings.voiceWarnSeedOverPower)
            value and 16 == 16 -> context.getString(AppStrings.voiceWarnSeedHallAlarm)
            else -> "warn:$value"
        }
    }

    /**
     * Prints a whole number when the value rounds to a whole tenth with a zero last digit, and one
     * decimal place otherwise. For example, 12.34 becomes 123 tenths; its last digit is 3, so it
     * is formatted with one decimal. 12.02 becomes 120 tenths, so the result is "12".
     */
    private fun formatNumber(num: Float): String {
        val rounded10 = num.times(10).roundToInt()
        // Kotlin's % keeps the sign of the dividend, so -12.34 gives -123 with remainder -3, which
        // still counts as a fraction.
        val hasFraction = rounded10 % 10 != 0
        val text = if (hasFraction) {
            DateUtils.formatFloat(num, 1)
        } else {
            num.roundToInt().toString()
        }
        // Any comma produced by the number formatting becomes a dot, so the spoken text uses a dot
        // as the decimal separator.
        return text.replace(',', '.')
    }

    /**
     * Bit 0 is checked before bit 1, so 3 gives the low-drug string. A value with neither bit set,
     * such as 4, gives "warn:4", and zero gives an empty string.
     */
    private fun drugWarnByBits(context: Context, value: Int): String {
        return when {
            value == 0 -> ""
            value shr 0 and 1 == 1 -> context.getString(AppStrings.eftWarnSeedLowDrug)
            value shr 1 and 1 == 1 -> context.getString(AppStrings.voiceWarnSeedSpeedStalled)
            else -> "warn:$value"
        }
    }

    /**
     * True for every mode except 8 and the navigation codes 20–23 that isNavigationMode lists.
     * describeStatus announces pump or valve changes only while this is true.
     */
    private fun isNotSpecialMode(value: Int): Boolean {
        return value != 8 && value != 20 && value != 21 && value != 22 && value != 23
    }

    /**
     * Bits 0, 1 and 3 are checked in that order of priority, and bit 2 is not tested. So 4 alone
     * gives "warn:4", while 5 gives the empty-box string from bit 0.
     */
    private fun weightWarnByBits(context: Context, value: Int): String {
        return when {
            value == 0 -> ""
            value shr 0 and 1 == 1 -> context.getString(AppStrings.voiceWarnWeightVkEmptyBox)
            value shr 1 and 1 == 1 -> context.getString(AppStrings.voiceWeightVkMaterialAbnormal)
            value shr 3 and 1 == 1 -> context.getString(AppStrings.voiceWeightVkSensorAbnormal)
            else -> "warn:$value"
        }
    }

    /**
     * These are the same four codes that voiceFlightModeName reads out as navigation.
     */
    fun isNavigationMode(value: Int): Boolean {
        return value == 20 || value == 21 || value == 22 || value == 23
    }

    /**
     * A linear map in which an adjusted input of 41 gives 0% and 50.5 gives 100%, with the result
     * clamped to 0..100. For example, 45.75 gives 4.75 / 9.5 × 100 = 50. With needMultiplier the
     * input is first scaled by 1.05, so 45 becomes 47.25, which gives 65.8 and rounds to 66. An
     * input of 40 goes negative and clamps to 0.
     */
    fun toPercent(input: Float, needMultiplier: Boolean): Int {
        val adjusted = if (needMultiplier) {
            input * 1.05f
        } else {
            input
        }
        val percent = Math.round((adjusted - 41) / 9.5f * 100)
        return when {
            percent > 100 -> 100
            percent < 0 -> 0
            else -> percent
        }
    }

    fun isBasicMode(value: Int): Boolean {
        return value == 0 || value == 4 || value == 5
    }

    /**
     * Several codes share one name (7 and 19, 8 and 9, 20–23). Any unlisted code is read out as
     * the plain number.
     */
    fun voiceFlightModeName(context: Context, value: Int): String {
        return when (value) {
            3 -> context.getString(AppStrings.voiceModeFree)
            4 -> context.getString(AppStrings.voiceModeGps)
            7, 19 -> context.getString(AppStrings.voiceModeGohome)
            8, 9 -> context.getString(AppStrings.voiceModeAb)
            17 -> context.getString(AppStrings.voiceModeAutoTakeoff)
            18 -> context.getString(AppStrings.voiceModeHover)
            20, 21, 22, 23 -> context.getString(AppStrings.voiceModeNavigation)
            26 -> context.getString(AppStrings.voiceModeLand)
            27 -> context.getString(AppStrings.voiceModeEmergency)
            else -> value.toString()
        }
    }

    /**
     * Returns a flat list of alternating title and value, so each label at an even index is
     * followed by its value. powerType 1 adds capacity only, 2 adds capacity then voltage, and any
     * other value adds voltage alone. Speed always follows, and height is added only when
     * heightFlag is 1.
     */
    fun buildStatusList(context: Context, data: ExtendedStatus): List<String> {
        val list = ArrayList<String>()
        when (data.powerType) {
            1 -> {
                list.add(context.getString(AppStrings.batteryCapacity))
                list.add(data.capacity.toString())
            }

            2 -> {
                list.add(context.getString(AppStrings.fuelCapacity))
                list.add(data.capacity.toString())
                list.add(context.getString(AppStrings.voltageTitle))
                list.add(formatNumber(data.voltage))
            }

            else -> {
                list.add(context.getString(AppStrings.voltageTitle))
                list.add(formatNumber(data.voltage))
            }
        }

        list.add(context.getString(AppStrings.speedTitle))
        list.add(formatNumber(data.speed))

        if (data.heightFlag == 1) {
            // Heights above 15 are rounded to a whole number first, so formatNumber prints no
            // decimal. For example, 16.4 becomes "16", while 15.4 stays "15.4" and exactly 15.0
            // prints "15".
            val height = if (data.height > 15f) {
                data.height.roundToInt().toFloat()
            } else {
                data.height
            }
            list.add(context.getString(AppStrings.heightTitle))
            list.add(formatNumber(height))
        }
        return list
    }

    /**
     * These are the same three codes that isWarnCodeGroup tests.
     */
    fun isAlertCode(value: Int): Boolean {
        return value == 6 || value == 9 || value == 10
    }

    /**
     * Code 2 and any other unlisted value give an empty string.
     */
    fun abModeName(context: Context, value: Int): String {
        return when (value) {
            0 -> context.getString(AppStrings.voiceAbClear)
            1 -> context.getString(AppStrings.voiceAbA)
            3 -> context.getString(AppStrings.voiceAbB)
            else -> ""
        }
    }

    /**
     * Unlisted values give an empty string rather than the number.
     */
    fun ezTubeName(context: Context, value: Int): String {
        return when (value) {
            0 -> context.getString(AppStrings.deviceFlowYelun)
            5 -> context.getString(AppStrings.voiceSeedEzSingalTube)
            6 -> context.getString(AppStrings.voiceSeedEzDoubleTube)
            else -> ""
        }
    }

    /**
     * Chooses one announcement. The reason codes 77–80 replace whatever buildVoiceMessage
     * returned, and any nonblank message is returned at once. Only when the message is blank and
     * the mode is not special is the pump state compared with lastInterfaceState. Text is produced
     * only on a change to state 0 (the close string) or state 1 (the open string), with isValve
     * selecting the valve wording over the pump wording.
     */
    fun describeStatus(
        context: Context,
        data: ExtendedStatus,
        shortPairs: ShortPairs?,
        isValve: Boolean
    ): String {
        val baseMessage = buildVoiceMessage(context, data, shortPairs)
        // Because this override happens after buildVoiceMessage, reasons 77–80 win even over a
        // hover or return-home explanation that buildVoiceMessage would have returned first.
        var alertMessage = when (data.reason.toInt()) {
            77 -> context.getString(AppStrings.voiceAbnormalSeed)
            78 -> context.getString(AppStrings.voiceAbnormalWeight)
            79 -> context.getString(AppStrings.voiceAbnormalPump)
            80 -> context.getString(AppStrings.voiceAbnormalCentrifugal)
            else -> baseMessage
        }
        // This early return leaves lastInterfaceState untouched. A pump change that happens while
        // a warning is reported is therefore still announced once the message turns blank.
        if (alertMessage.isNotBlank()) {
            return alertMessage
        }

        if (isNotSpecialMode(data.flightMode.toInt())) {
            val state = data.pumpState.toInt()
            // lastInterfaceState starts at -1, so the first call with state 0 or 1 makes an
            // announcement. Other states are recorded but give no text, so a sequence of 0, then
            // 2, then 0 announces the close string twice.
            if (lastInterfaceState != state) {
                if (state == 0) {
                    alertMessage = if (isValve) {
                        context.getString(AppStrings.voiceValveClose)
                    } else {
                        context.getString(AppStrings.voicePumpClose)
                    }
                }
                if (state == 1) {
                    alertMessage = if (isValve) {
                        context.getString(AppStrings.voiceValveOpen)
                    } else {
                        context.getString(AppStrings.voicePumpOpen)
                    }
                }
                // The state is recorded after the comparison so each change is announced once. The
                // value is held by the singleton, so all callers share it.
                lastInterfaceState = state
            }
        }
        return alertMessage
    }

    fun isGpsWarning(value: Int): Boolean {
        return value == 5 || value == 4 || value == 18
    }

    /**
     * Unlisted values give an empty string.
     */
    fun deviceSeedName(context: Context, value: Int): String {
        return when (value) {
            0 -> context.getString(AppStrings.deviceSeedVk)
            1 -> context.getString(AppStrings.deviceSeedEft)
            2 -> context.getString(AppStrings.deviceSeedTyi)
            3 -> context.getString(AppStrings.deviceSeedQifei)
            4 -> context.getString(AppStrings.deviceSeedJimu)
            else -> ""
        }
    }

    fun isWarningOne(value: Int): Boolean {
        return value == 15
    }

    /**
     * Device types 0, 2 and 3 decode the value through the weight bit table. Any other type reads
     * the value as a plain number, or gives an empty string for zero.
     */
    fun formatWarnValue(context: Context, deviceType: Int, value: Int): String {
        return when {
            deviceType == 0 || deviceType == 2 || deviceType == 3 -> {
                weightWarnByBits(context, value)
            }

            value != 0 -> value.toString()
            else -> ""
        }
    }

    fun isRestricted(value: Int): Boolean {
        return value == 13
    }

    fun isWarnCodeGroup(value: Int): Boolean {
        return value == 6 || value == 9 || value == 10
    }

    /**
     * Codes 22 and 32 share one string, and every other code gives an empty string.
     */
    fun flightStatusName(context: Context, value: Int): String {
        return when (value) {
            21 -> context.getString(AppStrings.voiceStatusAbUpdate)
            22, 32 -> context.getString(AppStrings.voiceStatusObstacle)
            31 -> context.getString(AppStrings.voiceStatusRouteNext)
            else -> ""
        }
    }

    /**
     * warn.first is the type and warn.third the level, while second and fourth carry data for some
     * types. Types 1001 and 1002 return before the level is read. Unknown types give "type:N", and
     * level-dependent types give an empty string for an unlisted level.
     */
    fun warnMessage(context: Context, warn: ShortQuad): String {
        val type = warn.first.toInt()
        if (type == 1001) return context.getString(AppStrings.voiceNotMatchFcu)

        if (type == 1002) return context.getString(AppStrings.voiceNotMatchBat)

        val level = warn.third.toInt()

        return when (type) {
            0 -> ""
            1 -> context.getString(AppStrings.voiceNotLocate)
            2 -> context.getString(AppStrings.voiceGpsLocate)
            3 -> context.getString(AppStrings.voiceWarnRtkNotLocked)
            4 -> context.getString(AppStrings.voiceDualNotLock)
            5 -> context.getString(AppStrings.voiceRtkLost)
            6 -> context.getString(AppStrings.voiceDualLost)
            7 -> context.getString(AppStrings.voiceWarnLowPower)
            8 -> context.getString(AppStrings.voiceWarnAbAngle)
            9 -> context.getString(AppStrings.voiceWarnTfError)
            10 -> context.getString(AppStrings.warnDroneTypeNotSet)
            11 -> {
                val motorIds = ArrayList<Int>()
                // second is a bitmask for motors 1–4. For example, 5 sets bits 0 and 2 and gives
                // "1,3". Bits above 3 are ignored, so 16 alone gives an empty string.
                val motorBits = warn.second.toInt()
                if (motorBits and 1 == 1) motorIds.add(1)
                if (motorBits and 2 == 2) motorIds.add(2)
                if (motorBits and 4 == 4) motorIds.add(3)
                if (motorBits and 8 == 8) motorIds.add(4)
                if (motorIds.isEmpty()) ""
                else context.getString(
                    AppStrings.voiceWarnMotorIdList,
                    motorIds.joinToString(",")
                )
            }

            12 -> context.getString(AppStrings.voiceWarnMotorError)
            13 -> when (level) {
                0 -> context.getString(AppStrings.warn13Level0)
                1 -> context.getString(AppStrings.warn13Level1)
                2 -> context.getString(AppStrings.warn13Level2)
                else -> ""
            }

            14 -> when (level) {
                0 -> context.getString(AppStrings.warn14Level0)
                1 -> context.getString(AppStrings.warn14Level1)
                2 -> context.getString(AppStrings.warn14Level2)
                else -> ""
            }

            51 -> when (level) {
                0 -> context.getString(AppStrings.warn51Level0)
                1 -> context.getString(AppStrings.warn51Level1)
                else -> ""
            }

            52 -> when (level) {
                0 -> context.getString(AppStrings.warn52Level0)
                1 -> context.getString(AppStrings.warn52Level1)
                else -> ""
            }

            53 -> when (level) {
                0 -> context.getString(AppStrings.warn53Level0)
                1 -> context.getString(AppStrings.warn53Level1)
                else -> ""
            }

            60 -> context.getString(AppStrings.warnSpeedNotStabilize)
            61 -> context.getString(AppStrings.warnEcuNotLaunch)
            62 -> context.getString(AppStrings.warnUnlock)
            63, 64, 65, 66 -> {
                // Types 63–66 select motors 1–4 in order. The level then picks one of four
                // formats, each filled with the motor number, second and fourth in that order.
                val motorId = when (type) {
                    64 -> 2
                    65 -> 3
                    66 -> 4
                    else -> 1
                }

                when (level) {
                    0 -> context.getString(
                        AppStrings.warnFormat0,
                        motorId,
                        warn.second,
                        warn.fourth
                    )

                    1 -> context.getString(
                        AppStrings.warnFormat1,
                        motorId,
                        warn.second,
                        warn.fourth
                    )

                    2 -> context.getString(
                        AppStrings.warnFormat2,
                        motorId,
                        warn.second,
                        warn.fourth
                    )

                    3 -> context.getString(
                        AppStrings.warnFormat3,
                        motorId,
                        warn.second,
                        warn.fourth
                    )

                    else -> ""
                }
            }

            else -> "type:$type"
        }
    }

    /**
     * These are the same modes, 19 and 7, whose returnHomeReason buildVoiceMessage reads.
     */
    fun isSafetyCode(value: Int): Boolean {
        return value == 19 || value == 7
    }

    /**
     * Device types 0, 2 and 3 use the drug bit table, and type 1 uses the seed table. Any other
     * type gives "warn:N" even when N is 0, whereas the bit tables give an empty string for zero.
     */
    fun warnMessageByType(context: Context, deviceType: Int, value: Int): String {
        return when (deviceType) {
            0 -> drugWarnByBits(context, value)
            1 -> seedWarnByBits(context, value)
            2, 3 -> drugWarnByBits(context, value)
            else -> "warn:$value"
        }
    }

    /**
     * The flight mode is checked first. Mode 18 reads hoverReason, and modes 19 and 7 read
     * returnHomeReason. Otherwise reason is mapped, with 0, 1 and 6 silent and unlisted codes such
     * as 28 or 75 sent to the generic template with their number. Of the optional records, only
     * shortPairs (for reason 4) and stringIntRecord (for reason 77) are read.
     */
    fun buildVoiceMessage(
        context: Context,
        data: ExtendedStatus,
        shortPairs: ShortPairs? = null,
        stringIntRecord: StringIntRecord? = null,
        floatIntRecord: FloatIntRecord? = null,
        intRecordA: IntRecordA? = null,
        header: Header? = null
    ): String {
        val extraMessage =
            when (data.flightMode.toInt()) {
                18 -> when (data.hoverReason.toInt()) {
                    2 -> context.getString(AppStrings.voiceWarnPause)
                    3, 18 -> context.getString(AppStrings.voiceWarnFinish)
                    4 -> context.getString(AppStrings.voiceWarnControllerFail)
                    5 -> context.getString(AppStrings.voiceWarnGps)
                    7 -> context.getString(AppStrings.voiceWarnLowDrug)
                    8 -> context.getString(AppStrings.voiceWarnRtkLost)
                    10 -> context.getString(AppStrings.voiceWarnFence)
                    16 -> context.getString(AppStrings.voiceWarnRcOutOrder)
                    else -> ""
                }

                19, 7 -> when (data.returnHomeReason.toInt()) {
                    4 -> context.getString(AppStrings.voiceWarnControllerError)
                    5, 18 -> context.getString(AppStrings.voiceWarnLowPower)
                    7 -> context.getString(AppStrings.voiceWarnRtkLost)
                    8 -> context.getString(AppStrings.voiceWarnLowDrug)
                    10 -> context.getString(AppStrings.voiceWarnHeight)
                    11 -> context.getString(AppStrings.voiceWarnRadar)
                    12 -> context.getString(AppStrings.voiceWarnHot)
                    13 -> context.getString(AppStrings.voiceWarnFence)
                    14 -> context.getString(AppStrings.voiceWarnControllerLost)
                    15 -> context.getString(AppStrings.voiceWarnControllerMad)
                    19 -> context.getString(AppStrings.voiceWarnLowFuel)
                    27 -> context.getString(AppStrings.voiceWarnRcOutOrder)
                    else -> ""
                }

                else -> ""
            }
        // Because this returns first, a hover or return-home explanation hides any general reason
        // code set at the same time.
        if (extraMessage.isNotBlank()) {
            return extraMessage
        }

        return when (data.reason.toInt()) {
            0, 1, 6 -> ""
            2 -> context.getString(AppStrings.voiceWarnNoImu)
            3 -> context.getString(AppStrings.voiceWarnImuError)
            4 -> {
                // Each value must lie in its expected range; the first one out of range is reported
                val rtkIssue = if (shortPairs != null) {
                    // shortsA must hold at least seven entries, since indexes 4–6 are read. The
                    // ranges are half-open, so 161 fails and 140 passes. For example, 150, 130,
                    // 100 passes the first check and fails the second (130 ≥ 121), giving B.
                    // Values all in range, or no shortPairs at all, give D.
                    val shorts = shortPairs.shortsA
                    val value4 = shorts[4]
                    val value5 = shorts[5]
                    val value6 = shorts[6]

                    val isRange1 = 140 <= value4 && value4 < 161
                    val isRange2 = 95 <= value5 && value5 < 121
                    val isRange3 = 95 <= value6 && value6 < 121

                    if (!isRange1) {
                        AppStrings.rtkMisplaceA
                    } else if (!isRange2) {
                        AppStrings.rtkMisplaceB
                    } else if (!isRange3) {
                        AppStrings.rtkMisplaceC
                    } else {
                        AppStrings.rtkMisplaceD
                    }
                } else {
                    AppStrings.rtkMisplaceD
                }

                context.getString(rtkIssue)
            }

            5, 47 -> context.getString(AppStrings.voiceWarnLowPower)
            7 -> context.getString(AppStrings.voiceWarnLowDrug)
            8 -> context.getString(AppStrings.voiceWarnLowGps)
            9 -> context.getString(AppStrings.voiceWarnHighAccelerate)
            10 -> context.getString(AppStrings.voiceWarnHighSpeed)
            11 -> context.getString(AppStrings.voiceWarnGpsError)
            12 -> context.getString(AppStrings.voiceWarnGpsHopping)
            13 -> context.getString(AppStrings.voiceWarnGpsLost)
            14 -> context.getString(AppStrings.voiceWarnHot)
            15, 16 -> context.getString(AppStrings.voiceWarnPressure)
            17 -> context.getString(AppStrings.voiceWarnPressureDrift)
            18 -> context.getString(AppStrings.voiceWarnAccelerometer)
            19 -> context.getString(AppStrings.voiceWarnGyroscope)
            20 -> context.getString(AppStrings.voiceWarnMagnet)
            21 -> context.getString(AppStrings.voiceWarnMagnetHorz)
            22 -> context.getString(AppStrings.voiceWarnMagnetVert)
            23 -> context.getString(AppStrings.voiceWarnMagnetFail)
            24 -> context.getString(AppStrings.voiceWarnControllerCalibrate)
            25 -> context.getString(AppStrings.voiceWarnMotorCalibrate)
            26 -> context.getString(AppStrings.voiceWarnVersion)
            27 -> context.getString(AppStrings.voiceWarnParam)
            29 -> context.getString(AppStrings.voiceWarnRadarError)
            30 -> context.getString(AppStrings.voiceWarnTooFar)
            31 -> context.getString(AppStrings.voiceWarnMagnetError)
            32 -> context.getString(AppStrings.voiceWarnUnlockTimeout)
            33 -> context.getString(AppStrings.voiceWarnLocked)
            34 -> context.getString(AppStrings.voiceWarnForbidden)
            35 -> context.getString(AppStrings.voiceWarnControllerLost)
            36 -> context.getString(AppStrings.voiceWarnControllerMad)
            37 -> context.getString(AppStrings.voiceWarnBadAngle)
            38 -> context.getString(AppStrings.voiceWarnPower)
            39 -> context.getString(AppStrings.voiceWarnHighLpmu)
            40 -> context.getString(AppStrings.voiceWarnLowLpmu)
            41 -> context.getString(AppStrings.voiceWarnGpsaError)
            42 -> context.getString(AppStrings.voiceWarnGpsaHopping)
            43 -> context.getString(AppStrings.voiceWarnGpsaLost)
            44 -> context.getString(AppStrings.voiceWarnMagnet2)
            45 -> context.getString(AppStrings.voiceWarnMagent2Lost)
            46 -> context.getString(AppStrings.voiceWarnEngineMant)
            48 -> context.getString(AppStrings.voiceWarnLowFuel)
            49 -> context.getString(AppStrings.voiceWarnSmartbat)
            50 -> context.getString(AppStrings.voiceWarnDodge)
            51 -> context.getString(AppStrings.voiceWarnSpray)
            52 -> context.getString(AppStrings.voiceWarnDirection)
            53 -> context.getString(AppStrings.voiceWarnNofly)
            54 -> context.getString(AppStrings.voiceWarnHwUnrecognize)
            55 -> context.getString(AppStrings.voiceWarnBatteryMismatch)
            56 -> context.getString(AppStrings.voiceWarnRtkMisplacing)
            57 -> context.getString(AppStrings.voiceWarnEngineUnbalance)
            58 -> context.getString(AppStrings.voiceWarnCompassInconsistent)
            59 -> context.getString(AppStrings.voiceWarnRtkNotLocked)
            60 -> context.getString(AppStrings.voiceWarnEngineSystemAlarm)
            61 -> context.getString(AppStrings.voiceWarnRcError)
            62 -> context.getString(AppStrings.voiceWarnGpsbLost)
            63 -> context.getString(AppStrings.voiceWarnRtkDisconnected)
            64 -> context.getString(AppStrings.voiceWarnBatteryDisconnected)
            65 -> context.getString(AppStrings.voiceWarnBattery2Disconnected)
            66 -> context.getString(AppStrings.voiceWarnGpsbError)
            67 -> context.getString(AppStrings.voiceWarnGpsbHopping)
            68 -> context.getString(AppStrings.voiceImuOutdated)
            69 -> context.getString(AppStrings.voiceFcuOutdated)
            70 -> context.getString(AppStrings.voiceAppOutdated)
            71 -> context.getString(AppStrings.voicePmuOutdated)
            72 -> context.getString(AppStrings.voiceOverweight)
            73 -> context.getString(AppStrings.voiceOverload)
            74 -> context.getString(AppStrings.voiceAbnormalPower)
            76 -> context.getString(AppStrings.voiceAbnormalObradar)
            77 -> {
                val base = context.getString(AppStrings.voiceAbnormalSeed)
                // countB selects the device type and countA supplies the warning bits, and the
                // detail is added in brackets only when nonblank. For example, countB 1 with
                // countA 6 sets bits 2 and 4; bit 2 is checked first, so the servo-error text is
                // appended. countA 0 with device type 1 gives the plain base, while device type 5
                // appends "warn:0".
                if (stringIntRecord != null) {
                    val detail = warnMessageByType(
                        context,
                        stringIntRecord.countB.toInt(),
                        stringIntRecord.countA.toInt()
                    )
                    if (detail.isBlank()) base else "$base($detail)"
                } else {
                    base
                }
            }

            78 -> context.getString(AppStrings.voiceAbnormalWeight)
            79 -> context.getString(AppStrings.voiceAbnormalPump)
            80 -> context.getString(AppStrings.voiceAbnormalCentrifugal)
            81 -> context.getString(AppStrings.voiceAbnormalBoom)
            82 -> context.getString(AppStrings.voiceMagneticCalibFinish)
            83 -> context.getString(AppStrings.voiceNotMatchFcu)
            84 -> context.getString(AppStrings.voiceNotMatchBat)
            85 -> context.getString(AppStrings.voiceNotMatchRegion)
            86 -> context.getString(AppStrings.voicePmuDisconnect)
            87 -> context.getString(AppStrings.voiceAuthComponent)
            88 -> context.getString(AppStrings.voiceAuthIpt)
            else -> {
                // The reason number is passed as a format argument to the generic template.
                context.getString(AppStrings.warningGeneric, data.reason.toInt())
            }
        }
    }
}
