/*
 * Supplies a PatternValidator that requires a string in the 8-4-4-4-12 hexadecimal UUID layout, in
 * either letter case, with failures tagged by PpInternalDataException's class name. Errors are
 * handled by logging the exception; the context is not used.
 */
package jp.evvetro.android.validation.factory

import android.content.Context
import jp.evvetro.android.error.exception.PpInternalDataException
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.util.LogUtil
import jp.evvetro.android.validation.rule.BaseValidator
import jp.evvetro.android.validation.rule.PatternValidator

class UuidValidatorFactory : ValidatorFactory() {
    override fun createValidator(): BaseValidator {
        val ppv = PatternValidator(PpInternalDataException::class.java.name)
        ppv.setRegularPattern("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        return ppv
    }

    override fun handleError(
        context: Context,
        ex: PpException
    ) {
        LogUtil.logException("[PPUUIDValidatorFactory][logGenerator] : " + ex.message, ex)
    }
}
