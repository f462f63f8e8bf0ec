/*
 * Checks that a target is a non-empty String that matches an optional regular expression, and
 * reports the first failure as a PpException. Each private check throws, and validate catches and
 * returns the result, converting any other Throwable through ExceptionConverter. The pattern step
 * runs only after setRegularPattern has supplied a regex.
 */
package jp.evvetro.android.validation.rule

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.PpException
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException

class PatternValidator(errorName: String) : BaseValidator(errorName) {
    private val allowEmpty = false
    private val expectedLength = 0
    private val checkLength = false
    private var regex: String? = null

    /**
     * While isValid is false, a null target raises the null error.
     */
    private fun requireNonNull(target: Any?) {
        if (!isValid) {
            if (target == null) {
                throw createNullError()
            }
        }
    }

    /**
     * allowEmpty is fixed false, so an empty string is always rejected.
     */
    private fun requireNonEmpty(am: String) {
        if (!allowEmpty) {
            if (am.isEmpty()) {
                throw ExceptionConverter.instance
                    .convert(
                        IndexOutOfBoundsException(am.javaClass.name + " is Empty."),
                        errorName
                    )
            }
        }
    }

    private fun castToString(target: Any?): String {
        try {
            return target as String
        } catch (e: ClassCastException) {
            throw ExceptionConverter.instance.convert(e, errorName)
        }
    }

    private fun verifyLength(am: String) {
        val msg = StringBuilder("")
        if (checkLength) {
            if (am.length != expectedLength) {
                msg.append(am.javaClass.name)
                    .append(" (Length:").append(am.length)
                    .append(") is not the length of the assumed.")
                throw ExceptionConverter.instance
                    .convert(IndexOutOfBoundsException(msg.toString()), errorName)
            }
        }
    }

    /**
     * Skipped entirely when no regex is set. The pattern is compiled on every call and must match
     * the whole string: "abc" against the UUID pattern fails and is reported as a
     * PatternSyntaxException at index 0.
     */
    private fun verifyPattern(am: String?) {
        regex?.let { rgx ->
            if (am == null) {
                throw createNullError()
            }
            val p = Pattern.compile(rgx)
            val matcher = p.matcher(am)
            if (!matcher.matches()) {
                val className = am.javaClass.name
                val msg = am + " (Class:" + className + ") pattern mismatch."
                throw ExceptionConverter.instance
                    .convert(
                        PatternSyntaxException(msg, rgx, 0),
                        errorName
                    )
            }
        }
    }

    /**
     * Order matters: the cast runs before the string checks, so a non-String such as an Int
     * returns the converted ClassCastException.
     */
    override fun validate(target: Any?): PpException? {
        try {
            requireNonNull(target)
            if (target == null) {
                return null
            }

            val am = castToString(target)
            requireNonEmpty(am)
            verifyLength(am)
            verifyPattern(am)
        } catch (ex: PpException) {
            return ex
        } catch (ex: Throwable) {
            return ExceptionConverter.instance.convert(ex, errorName)
        }
        return null
    }

    fun setRegularPattern(regularPattern: String) {
        regex = regularPattern
    }
}
