/*
 * Checks one value as a string and returns the first failed rule as a PpException instead of
 * throwing it. validate runs the checks in a fixed order: null, type, empty, length, then pattern.
 * Each private check throws a converted PpException, and validate catches it and returns it. The
 * checks read instance state: allowEmpty, lengthCheckEnabled, expectedLength and the optional
 * pattern. setPattern is the only member here that changes any of that state.
 */
package jp.evvetro.android.logger.validation

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import jp.evvetro.android.error.exception.ExceptionConverter
import jp.evvetro.android.error.exception.PpException

/**
 * String型検証クラス<br></br>
 */
internal class StringValidator
/**
 * コンストラクタ.<br></br>
 * emptyチェックは強く否定する<br></br>
 * @param errorName エラーメッセージにクラス名を出力するための引数
 */
(errorName: String) : Validator(errorName) {
    /**
     * emptyチェック可能フラグ.<br></br>
     */
    private var allowEmpty: Boolean = false

    /**
     * 長さのチェックをするか否か.<br></br>
     */
    private var lengthCheckEnabled: Boolean = false

    /**
     * 想定される長さ
     */
    private var expectedLength: Int = 0
    private var pattern:String? = null

    /**
     * nullチェック(nullの否定){@inheritDoc}
     */
    @Throws(PpException::class)
    private fun checkNotNull(param: Any?) {
        // Null passes only when the inherited enabled flag is true, and validate then returns null
        // right after this call without running the string checks.
        if (enabled || param != null)
            return

        throw newNullError()
    }

    /**
     * emptyチェック(emptyの否定)
     *
     * @param param チェック対象
     */
    @Throws(PpException::class)
    private fun checkNotEmpty(param:String) {
        // With allowEmpty false, an empty string fails here, and the message uses the runtime
        // class name, so it reads "java.lang.String is Empty.".
        if (allowEmpty || 0 < param.length)
            return

        val message = param.javaClass.name + " is Empty."
        throw ExceptionConverter.instance.convert(IndexOutOfBoundsException(message), errorName)
    }

    /**
     * 対象をString型に変換する.<br></br>
     * null検疫と型検疫を一緒に行う<br></br>
     * @param param 変換する値
     * @return 変換済みの値
     */
    @Throws(PpException::class)
    private fun toStringOrThrow(param: Any?): String {
        try {
            // Only a ClassCastException is converted here, for example when an Integer is passed;
            // any other throwable goes on to the generic handler in validate.
            return param as String
        } catch (ex: ClassCastException) {
            throw ExceptionConverter.instance.convert(ex, errorName)
        }

    }

    /**
     * 長さが設定通りか検証する.<br></br>
     * @param param チェック対象
     */
    @Throws(PpException::class)
    private fun checkLength(param: String) {
        val errorMessage = StringBuilder("")
        // This check is skipped while lengthCheckEnabled is false. If it were true with
        // expectedLength 5, "abcd" would fail with "java.lang.String (Length:4) is not the length
        // of the assumed.".
        if (lengthCheckEnabled && param.length != expectedLength) {
            errorMessage
                .append(param.javaClass.name)
                .append(" (Length:")
                .append(param.length)
                .append(") is not the length of the assumed.")
            throw ExceptionConverter.instance.convert(IndexOutOfBoundsException(errorMessage.toString()), errorName)
        }
    }

    /**
     * 正規表現がマッチするかチェックする<br></br>
     * @param param 正規表現でチェックする値
     */
    @Throws(PpException::class)
    private fun checkPattern(param: String?) {
        if (pattern == null)
            return

        if (param == null) {
            throw newNullError()
        } else if (!Pattern.compile(pattern!!).matcher(param).matches()) {
            val className = param.javaClass.name
            throw ExceptionConverter.instance.convert(PatternSyntaxException(param + " (Class:" + className + ") pattern mismatch.", pattern, 0), errorName)
        }
    }

    /**
     * 文字列を検証をする.<br></br>
     * サポートしている検疫項目<br></br>
     * 1. nullチェック<br></br>
     * 2. 型検疫<br></br>
     * 3. empty(0文字列)チェック<br></br>
     * 4. 文字列長さチェック<br></br>
     * 5. 正規表現チェック<br></br>
     */
    override fun validate(param: Any?): PpException? {
        var exception: PpException? = null
        try {
            //nullをチェックする
            checkNotNull(param)
            if (param == null) {
                return null
            }
            //文字列型に変換
            val str = toStringOrThrow(param)
            //空文字の否定
            checkNotEmpty(str)
            //長さチェック
            checkLength(str)
            //正規表現チェック
            checkPattern(str)

            return null
        } catch (ex: PpException) {
            exception = ex
            return exception
        } catch (ex: Throwable) {
            exception = ExceptionConverter.instance.convert(ex, errorName)
            return exception
        }

    }

    fun setPattern(regularPattern: String) {
        pattern = regularPattern
    }
}
