/*
 * Builds a string validator for a single data source name, with failures reported as
 * PpSdkInputException, and logs any resulting exception through the debug logger's error channel.
 */
package jp.evvetro.android.logger.validator.factory

import android.content.Context
import jp.evvetro.android.error.exception.PpException
import jp.evvetro.android.error.exception.PpSdkInputException
import jp.evvetro.android.logger.logging.DebugLogger
import jp.evvetro.android.logger.validation.StringValidator
import jp.evvetro.android.logger.validation.Validator

class DataSourceValidatorFactory : ValidatorFactory() {
    override fun createValidator(): Validator {
        val thisValidator =
            StringValidator(
                PpSdkInputException::class.java.name,
            )
        thisValidator.enabled = true
        // Only lowercase letters and underscores are allowed, and the star lets the empty string
        // pass too: 'wifi_scan' passes and 'Wifi' fails.
        thisValidator.setPattern("^[a-z_]*$")
        return thisValidator
    }

    override fun logException(context: Context, loggerException: PpException) {
        DebugLogger.instance.logError(
            "[PPLoggerDataSourceValidatorFactory][logGenerator]: " +
                loggerException.message,
            loggerException,
        )
    }
}
