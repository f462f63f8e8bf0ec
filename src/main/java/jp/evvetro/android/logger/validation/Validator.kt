/*
 * Base for Logger parameter validators: validate returns a PpException or null, errors are built
 * through ExceptionConverter tagged with errorName, and StringValidator reads enabled to decide
 * whether null passes.
 */
package jp.evvetro.android.logger.validation

import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.PpException

/**
 * Loggerクラス用バリデータクラス
 */
abstract class Validator(// エラーメッセージにクラス名を出力する
    protected val errorName: String) {

    /**
     * null許容フラグ.<br></br>
     */
    var enabled: Boolean = false

    /**
     * 値が正しいかチェックする
     * @param param チェック対象
     */
    abstract fun validate(param: Any?): PpException?

    protected fun newNullError(): PpException {
        return ExceptionConverter.instance.convert(NullPointerException("Parameter is Null object."), errorName)
    }
}
