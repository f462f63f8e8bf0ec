/*
 * Runs the validator a factory builds against an object, passes any returned exception back to the
 * same factory for logging, and reports success as a boolean.
 */
package jp.evvetro.android.logger.validator

import android.content.Context
import jp.evvetro.android.logger.validator.factory.ValidatorFactory

class ValidationRunner {
    fun validate(context: Context, factory: ValidatorFactory, obj: Any): Boolean {
        val exception = factory.createValidator().validate(obj)
        if (exception != null) {
            factory.logException(context, exception)
            return false
        }
        return true
    }
}
