/*
 * A hash map from string keys to string arrays that also carries an operator; isAnd is true only
 * when that operator equals "AND".
 */
package jp.evvetro.android.notification.condition

class ConditionMap : HashMap<String, Array<String>>() {

    var operator: String? = null

    val isAnd: Boolean
        get() = "AND" == operator

    companion object {
        private const val serialVersionUID = -4063542677961169413L
    }
}
