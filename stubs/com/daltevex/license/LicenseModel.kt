// Stand-in for the maker's com.daltevex.license library: the licence check. No licence server
// can be reached from here, so every check is refused and the view shows its notice.
package com.daltevex.license

class LicenseModel {
    /**
     * The result of a check; [toString] is the text shown to the user.
     */
    enum class State(private val text: String) {
        Valid("Licensed version"),
        Unregistered("Unregistered version");

        override fun toString() = text
    }

    /**
     * Never answers [State.Valid]: there is no licence server to confirm a licence.
     */
    fun verify(): State = State.Unregistered
}
