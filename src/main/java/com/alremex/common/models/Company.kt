/*
 * Exposes a Parse object of the server class CompanyInfo as read-only typed properties, each read
 * straight from its stored column.
 */
package com.alremex.common.models

import com.parse.ParseClassName
import com.parse.ParseObject

@ParseClassName(Company.CLASS_NAME)
class Company : ParseObject() {
    val name: String?
        get() = getString("name")

    val description: String?
        get() = getString("description")

    val address: String?
        get() = getString("address")

    val phone: String?
        get() = getString("phone")

    /**
     * The url property reads the column named webAddress, not url.
     */
    val url: String?
        get() = getString("webAddress")

    val email: String?
        get() = getString("email")

    companion object {
        const val CLASS_NAME = "CompanyInfo"
    }
}
