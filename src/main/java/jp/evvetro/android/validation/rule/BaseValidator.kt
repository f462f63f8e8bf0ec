/*
 * Base for validators that return an error instead of throwing it. Errors are built through
 * ExceptionConverter and tagged with errorName; isValid starts false.
 */
package jp.evvetro.android.validation.rule

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.PpException

abstract class BaseValidator internal constructor(
    protected val errorName: String
) {
    var isValid = false
        private set

    abstract fun validate(target: Any?): PpException?

    protected fun createNullError(): PpException {
        return ExceptionConverter.instance
            .convert(NullPointerException("Parameter is Null object."), errorName)
    }
}
