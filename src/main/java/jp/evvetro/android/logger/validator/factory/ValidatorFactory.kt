/*
 * Pairs a validator builder with a matching error logger, so ValidationRunner can validate and
 * report through one object.
 */
package jp.evvetro.android.logger.validator.factory

import android.content.Context
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.logger.validation.Validator

abstract class ValidatorFactory {
    abstract fun createValidator(): Validator

    abstract fun logException(context: Context, loggerException: PpException)
}
