/*
 * Checks text typed as a positive number with at most 10 integer digits and DECIMAL_PLACES
 * fraction digits, and turns numbers back into input text. validate rejects in a fixed order:
 * integer overflow, then fraction overflow, then the partial forms when allowTrailingDot is set,
 * then the complete form. Each rejection carries a NumericRejectReason, and shouldClearOnReject
 * maps that reason to clearing the field. validatePriceRange calls validate on both ends before
 * comparing them, and formatNumberForInput reuses formatDecimalText for display.
 */
package com.telrelia.app.util

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * 正数输入校验与展示。
 * 整数部分 1～10 位，小数最多 3 位（DECIMAL_PLACES）；负数、超位输入直接拒绝。
 */
object PositiveNumeric {

    const val DECIMAL_PLACES = 3

    /**
     * Equals 1000.0 for three places; rounding multiplies by it, rounds to an integer and divides
     * back.
     */
    private val DECIMAL_FACTOR = 10.0.pow(DECIMAL_PLACES)

    /**
     * Used only by formatNumberForInput, to check that the whole-number part fits in 10 digits.
     */
    private val RE_INTEGER_PART = Regex("^\\d{1,10}$")
    private val RE_INTEGER_OVERFLOW = Regex("^\\d{11,}$")
    /**
     * The complete form is 1–10 digits, optionally followed by a dot and 1 to DECIMAL_PLACES
     * digits, so a bare trailing dot does not match.
     */
    private val RE_POSITIVE_DECIMAL = Regex("^\\d{1,10}(\\.\\d{1,$DECIMAL_PLACES})?$")
    /** 允许边输边补的小数（DECIMAL_PLACES 位内但可以尚未输满） */
    private val RE_POSITIVE_DECIMAL_INPUT = Regex("^\\d{1,10}(\\.\\d{0,$DECIMAL_PLACES})?$")
    /**
     * Matches the in-between typing state such as "12.".
     */
    private val RE_TRAILING_DOT = Regex("^\\d{1,10}\\.$")
    /** 小数位 ≥ 4 位：超过 DECIMAL_PLACES 直接拒绝，不截断 */
    private val RE_DECIMAL_FRAC_OVERFLOW = Regex("^\\d{1,10}\\.\\d{4,}$")

    fun integerDigitsOverflowMessage(label: String): String {
        return "${label}不能超过10位数字"
    }

    /**
     * Example: 2.3456 becomes 2345.6, rounds to 2346 and returns 2.346; kotlin.math.round sends
     * exact halves to the even neighbour.
     */
    fun roundPositiveDecimal(n: Double): Double {
        return kotlin.math.round(n * DECIMAL_FACTOR) / DECIMAL_FACTOR
    }

    /**
     * 将数值展示为输入框文案：最多 DECIMAL_PLACES 位小数，并去掉尾部多余的 0（如 12.5，而非 12.50）。
     */
    fun formatDecimalText(n: Double): String {
        val v = roundPositiveDecimal(n)
        val asLong = v.toLong()
        // A whole value returns without a fraction, so 7.0 gives "7"; 12.5 is formatted as
        // "12.500" and trimmed to "12.5".
        if (abs(v - asLong) < 1e-9) {
            return asLong.toString()
        }
        val s = String.format(Locale.US, "%.${DECIMAL_PLACES}f", v)
        return s.trimEnd('0').trimEnd('.')
    }

    /**
     * @param allowTrailingDot 用于录入中出现 "12." 的过渡态
     */
    fun validate(raw: String, label: String, allowTrailingDot: Boolean = false): PositiveNumericResult {
        // Blank input is valid with num null, so an empty field is never an error.
        val t = raw.trim()
        if (t.isEmpty()) {
            return PositiveNumericResult(ok = true)
        }

        // Text before the first dot, or the whole string when there is none, so both "12345678901"
        // and "12345678901.5" get the overflow message.
        val intPart = t.substringBefore('.')
        if (RE_INTEGER_OVERFLOW.matches(intPart) || intPart.length > 10) {
            return PositiveNumericResult(
                ok = false,
                num = null,
                message = integerDigitsOverflowMessage(label),
                reason = NumericRejectReason.OVERFLOW,
            )
        }

        // Four or more fraction digits are rejected rather than rounded, so "1.2345" yields
        // FRAC_MAX.
        if (RE_DECIMAL_FRAC_OVERFLOW.matches(t)) {
            return PositiveNumericResult(
                ok = false,
                num = null,
                message = "${label}小数最多3位",
                reason = NumericRejectReason.FRAC_MAX,
            )
        }

        // Partial forms are accepted only while typing: "12." yields num 12.0, and "12.3" is
        // rounded as usual; "0." and "0.00" fail as not positive.
        if (allowTrailingDot) {
            if (RE_TRAILING_DOT.matches(t)) {
                val v = intPart.toDoubleOrNull()
                if (v != null && v > 0) {
                    return PositiveNumericResult(ok = true, num = v)
                }
                return invalidPositive()
            }
            // The contains('.') guard leaves input without a dot to the full check below.
            if (RE_POSITIVE_DECIMAL_INPUT.matches(t) && t.contains('.')) {
                val v = t.toDoubleOrNull()
                if (v != null && v > 0) {
                    return PositiveNumericResult(ok = true, num = roundPositiveDecimal(v))
                }
                return invalidPositive()
            }
        }

        // A sign, letters, a leading dot as in ".5", or a trailing dot when it is not allowed all
        // fail here with INVALID.
        if (!RE_POSITIVE_DECIMAL.matches(t)) {
            return invalidPositive()
        }
        val v = t.toDoubleOrNull()
        // Signs are already excluded, so this catches zero values such as "0" or "0.000".
        if (v == null || v <= 0) {
            return invalidPositive()
        }
        return PositiveNumericResult(ok = true, num = roundPositiveDecimal(v))
    }

    /** 拒绝时是否需要清空整个输入框 */
    fun shouldClearOnReject(reason: NumericRejectReason): Boolean =
        reason == NumericRejectReason.INVALID

    /**
     * 将 Double 转为可编辑的字符串（非有效正数时返回空串）。
     */
    fun formatNumberForInput(value: Double?): String {
        // Null, NaN, infinities, zero and negatives all give an empty string.
        if (value == null || !value.isFinite() || value <= 0) {
            return ""
        }
        val asLong = value.toLong()
        // toLong truncates, so 12345678901.5 becomes 12345678901 and, at 11 digits, yields an
        // empty string.
        if (!RE_INTEGER_PART.matches(asLong.toString())) {
            return ""
        }
        return formatDecimalText(value)
    }

    /**
     * 仅当两端都合法且都有值时要求「最低价 < 最高价」；任一为空或校验失败时视为通过。
     */
    fun validatePriceRange(minRaw: String, maxRaw: String): PositiveNumericResult {
        // Neither call passes allowTrailingDot, so "12." counts as a failed end and the comparison
        // is skipped.
        val rmin = validate(minRaw, "最低价")
        val rmax = validate(maxRaw, "最高价")
        if (!rmin.ok || !rmax.ok) {
            return PositiveNumericResult(ok = true)
        }
        // Equal prices also fail, so min 5 with max 5 gives the error; num is null only when that
        // end was blank.
        if (rmin.num != null && rmax.num != null && rmin.num >= rmax.num) {
            return PositiveNumericResult(
                ok = false,
                num = null,
                message = "最低价须低于最高价",
                reason = NumericRejectReason.INVALID,
            )
        }
        return PositiveNumericResult(ok = true)
    }

    private fun invalidPositive() =
        PositiveNumericResult(
            ok = false,
            num = null,
            message = "请输入正数",
            reason = NumericRejectReason.INVALID,
        )
}
