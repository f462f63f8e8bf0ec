/*
 * Computes which elements were added to or removed from a list, comparing them as sets.
 */
package jp.evvetro.android.util

internal object ListDiffUtil {

    /**
    left と right の差分を求め、right のみにある要素を retAddList へ、
    left のみにある要素を retRemoveList へ追加する。
     */
    fun <E> diffLists(left: List<E>?, right: List<E>?, retAddList: MutableList<E>, retRemoveList: MutableList<E>) {
        val l: HashSet<E>
        val r: HashSet<E>

        l = if (left != null) HashSet(left) else HashSet()
        r = if (right != null) HashSet(right) else HashSet()

        // Duplicates collapse and output order follows set iteration; e.g. left [a,b] and right
        // [b,c] append c to retAddList and a to retRemoveList, without clearing either list first.
        r.forEach {
            if (l.contains(it)) {
                l.remove(it)
            }else{
                retAddList.add(it)
            }
        }

        retRemoveList.addAll(l)
    }

}
