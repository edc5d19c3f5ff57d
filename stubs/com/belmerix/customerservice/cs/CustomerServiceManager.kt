// Stand-in for the customer-service chat SDK, which is not rebuilt: it only keeps the signed-in account.
package com.belmerix.customerservice.cs

object CustomerServiceManager {
    var account: String? = null
        private set

    fun login(account: String) {
        this.account = account
    }

    fun logout() {
        account = null
    }
}
