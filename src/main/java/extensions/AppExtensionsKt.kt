package extensions

import d5.d_2
import extensions.a_2

/**
 * The receiver is not used; every read returns d_2.k().
 */
val a_2.app : d_2 get() {
    return d_2.k()
}
