/*
 * Base throwable for the SDK that carries a numeric error code and a className used in place of
 * the real class name when printed. When a cause is given, the exception takes on the cause's
 * class name and stack trace, so logs show the original failure.
 */
package jp.evvetro.android.error.exception

open class PpException : Throwable {

    val errorCode: Int

    /**
     * This is a var so that subclasses can reassign it after the superclass constructor has run.
     */
    var className: String

    constructor() : super() {
        errorCode = 0
        className = this::class.java.name
    }

    constructor(errorMessage: String,
                errorCode: Int) : super(errorMessage) {
        this.errorCode = errorCode
        className = this::class.java.name
    }

    /**
     * It copies the cause's stack trace, so the frames point at where the cause was thrown and not
     * at where this wrapper was built.
     */
    constructor(errorMessage: String,
                t: Throwable,
                errorCode: Int) : super(errorMessage, t) {
        this.errorCode = errorCode
        className = t::class.java.name
        stackTrace = t.stackTrace
    }

    /**
     * For example, PpException("boom", IOException(), 7900) prints as "java.io.IOException: boom"
     * instead of showing PpException.
     */
    override fun toString(): String {
        val s: String = className
        val message = localizedMessage
        return (if (message != null) "$s: $message" else s)
    }
}
