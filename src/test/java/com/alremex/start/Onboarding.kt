package com.alremex.start

import com.alremex.common.activities.LoginActivity
import com.alremex.parallel.SplashActivity

/**
 * Goes from the launcher through onboarding as a new user does: rep code, licence (accepted),
 * contact info, and the provider login where the rep's provider asks for one.
 */
fun Device.onboard(code: String = "LPS100", email: String = "pat.agent@example.com",
                   username: String = "lps.agent", password: String = "Passw0rd!"): Device {
    launch(SplashActivity::class.java)
    type("security_code", code)
    tap("next_button")
    tap("la_accept")
    type("firstNameText", "Pat")
    type("lastNameText", "Agent")
    type("phoneText", "9165550100")
    type("emailText", email)
    type("emailConfirm", email)
    type("companyText", "Oak Realty")
    tap("okBtn")
    tap("android:button1")
    settle(3000)
    if (activity is LoginActivity) {
        type("loginUsernameTxt", username)
        type("loginPasswordTxt", password)
        tap("okBtn")
        settle(3000)
    }
    return this
}

/** Fast farm from a property's profile: the circle around 6104 Hazel Dell Ave (7 properties) is counted, reported under NAME and saved. */
fun Device.fastFarm(name: String): Device {
    drawer("search_address").type("street_address", "6104 Hazel Dell Ave").type("city_zip", "98661").tap("EnterAddressSubmitBtn").settle(2000)
    tap("farm_btn").tap("drawBtn").tap("android:button1").tap("reportCountBtn")
    org.junit.Assert.assertTrue(text(), text().contains("There are 7 properties in this area."))
    tap("android:button1").type("reportName", name).tap("android:button1").settle(2000)
    return this
}
