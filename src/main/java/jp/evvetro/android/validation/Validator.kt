/*
 * Runs the factory's validator on obj. If it reports an error, the factory handles it and the
 * result is false; otherwise the result is true.
 */
package jp.evvetro.android.validation

import android.content.Context
import jp.evvetro.android.validation.factory.ValidatorFactory

class Validator {
    fun validate(
        context: Context,
        factory: ValidatorFactory,
        obj: Any
    ): Boolean {
        val v = factory.createValidator()
        val ex = v.validate(obj)
        if (ex != null) {
            factory.handleError(context, ex)
            return false
        }
        return true
    }
}
