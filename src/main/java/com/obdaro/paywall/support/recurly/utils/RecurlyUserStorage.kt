/*
 * Saves paywall users as JSON through the shared Gson, always using RecurlyUser as the type.
 */
package com.obdaro.paywall.support.recurly.utils

import com.obdaro.paywall.PaywallUser
import com.obdaro.paywall.internal.UserStore
import com.obdaro.paywall.internal.Utils
import java.io.File

class RecurlyUserStorage(storage: File) : UserStore(storage){
    override fun converUserToJson(user: PaywallUser): String {
        return Utils.gson().toJson(user, RecurlyUser::class.java)
    }

    /**
     * Parses the JSON as a RecurlyUser and returns it as a PaywallUser.
     */
    override fun converUserFromJson(user: String?): PaywallUser {
        return Utils.gson().fromJson(user, RecurlyUser::class.java) as PaywallUser
    }

}
