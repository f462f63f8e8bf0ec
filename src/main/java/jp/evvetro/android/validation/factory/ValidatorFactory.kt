/*
 * Pairs a validator to create with a handler for the error it reports; Validator calls both.
 */
package jp.evvetro.android.validation.factory

import android.content.Context
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.validation.rule.BaseValidator

abstract class ValidatorFactory {
    abstract fun createValidator(): BaseValidator
    abstract fun handleError(
        context: Context,
        ex: PpException
    )
}
