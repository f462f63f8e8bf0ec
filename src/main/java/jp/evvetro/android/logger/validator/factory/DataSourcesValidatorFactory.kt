/*
 * Works like the single-source factory, but builds a validator for a pipe-separated list of data
 * source names.
 */
package jp.evvetro.android.logger.validator.factory

import android.content.Context
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.error.exception.PpSdkInputException
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.logger.validation.StringValidator
import jp.evvetro.android.logger.validation.Validator

class DataSourcesValidatorFactory : ValidatorFactory() {
    override fun createValidator(): Validator {
        val thisValidator =
            StringValidator(
                PpSdkInputException::class.java.name,
            )
        thisValidator.enabled = true
        // Inside the character class '|' is a literal, so 'gps|wifi_scan' passes while a comma or
        // a capital letter fails.
        thisValidator.setPattern("^[a-z_|]*$")
        return thisValidator
    }

    override fun logException(context: Context, loggerException: PpException) {
        // This tag keeps this factory's errors apart from the single-source factory's errors in
        // the log.
        DebugLogger.instance.logError(
            "[PPLoggerDataSourcesValidatorFactory][logGenerator]: " +
                loggerException.message,
            loggerException,
        )
    }
}
