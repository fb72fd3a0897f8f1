/*
 * Holds the rep and office profile returned by the web service and decides which startup screen
 * the app shows next. Gson fills each field from the JSON key named in its @SerializedName. As a
 * web service body it reports its result from its own fields: repType is both the status code and
 * the success test, and error is the status text. getNextStartupStep combines the server flags in
 * this object with the locally stored EULA acceptance and Settings values, checks them in a fixed
 * order and returns one StartupStep constant.
 */
package com.alremex.common.models;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.alremex.common.utils.AppUtils;
import com.alremex.common.utils.Settings;
import com.alremex.common.utils.StringUtilities;
import com.alremex.common.utils.logging.RemoteLogger;
import com.alremex.common.utils.services.AbstractWebServiceBody;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RepData extends AbstractWebServiceBody implements Serializable {

    /**
     * Source-retained int constants naming the screens getNextStartupStep can return; the
     * annotation leaves no trace at runtime, so callers compare plain ints, and a result of 3, for
     * example, means the contact info screen.
     */
    @Retention(RetentionPolicy.SOURCE)

    public @interface StartupStep {
        int INTERNAL_LOGIN = 0;
        int EXTERNAL_LOGIN = 1;
        int EULA = 2;
        int CONTACT_INFO = 3;
        int MAIN_ACTIVITY = 4;
    }

    @SerializedName("Key")
    @Expose
    public String key;

    @SerializedName("Error")
    @Expose
    public String error;

    @SerializedName("Office")
    @Expose
    public String office;

    @SerializedName("OfficeDisabled")
    @Expose
    public Boolean officeDisabled;

    @SerializedName("OfficeDisabledStr")
    @Expose
    public String officeDisabledStr;

    @SerializedName("Type")
    @Expose
    public String repType;

    @SerializedName("Email")
    @Expose
    public String email;

    @SerializedName("Phone")
    @Expose
    public String phone;

    @SerializedName("PrimaryPhoneType")
    @Expose
    public String primaryPhoneType;

    @SerializedName("LeadEmail")
    @Expose
    public String leadEmail;

    @SerializedName("OrderTitleEmail")
    @Expose
    public String orderTitleEmail;

    @SerializedName("Company")
    @Expose
    public String company;

    @SerializedName("CustServNum")
    @Expose
    public String custServNum;

    @SerializedName("NameFirst")
    @Expose
    public String nameFirst;

    @SerializedName("NameLast")
    @Expose
    public String nameLast;

    @SerializedName("ProviderAddress")
    @Expose
    public String providerAddress;

    @SerializedName("ProviderId")
    @Expose
    public String providerId;

    @SerializedName("SiteID")
    @Expose
    public String siteID;

    @SerializedName("OfficePhone")
    @Expose
    public String officePhone;

    @SerializedName("OfficeState")
    @Expose
    public String officeState;

    @SerializedName("SuppressTurnoverRate")
    @Expose
    public Boolean suppressTurnoverRate;

    @SerializedName("OrderTitleEnabled")
    @Expose
    public Boolean orderTitleEnabled;

    @SerializedName("CalculatorsEnabled")
    @Expose
    public Boolean calculatorsEnabled;

    @SerializedName("AgencyModel")
    @Expose
    public Boolean agencyModel;

    @SerializedName("FarmEnabled")
    @Expose
    public Boolean farmEnabled;

    @SerializedName("WalkingFarmEnabled")
    @Expose
    public Boolean walkingFarmEnabled;

    @SerializedName("CopyRepOnOrderTitle")
    @Expose
    public Boolean ccOnOrderTitle;

    @SerializedName("AgentPhotoUrl")
    @Expose
    public String photoUrl;

    @SerializedName("UpdateInterval")
    @Expose
    public String updateInterval;

    @SerializedName("PaidBasicReport")
    @Expose
    public Boolean paidBasicReport;

    @SerializedName("TitleRepLabel")
    @Expose
    public String titleRepLabel;

    @SerializedName("ExternalUserId")
    @Expose
    public String externalUserId;

    @SerializedName("TermsAcceptanceRequired")
    @Expose
    public Boolean termsAcceptanceRequired;

    @SerializedName("ExternalValidation")
    @Expose
    public Boolean externalValidation;

    // Data portal
    @SerializedName("ContainerUrl")
    @Expose
    public String containerUrl;

    @SerializedName("DataPortalName")
    @Expose
    public String dataPortalName;

    @SerializedName("DataPortalUrl")
    @Expose
    public String dataPortalUrl;

    @SerializedName("DataPortalLogoUrl")
    @Expose
    public String dataPortalLogoUrl;

    @SerializedName("FarmSubscription")
    @Expose
    public Boolean farmSubscription;

    @SerializedName("CreateExternalAccount")
    @Expose
    public Boolean createExternalAccount;

    @SerializedName("SignInToExternalAccount")
    @Expose
    public Boolean signInToExternalAccount;

    @SerializedName("UserFirst")
    @Expose
    public String userFirst;

    @SerializedName("UserLast")
    @Expose
    public String userLast;

    @SerializedName("UserEmail")
    @Expose
    public String userEmail;

    @SerializedName("UserCompany")
    @Expose
    public String userCompany;

    @SerializedName("UserPhone")
    @Expose
    public String userPhone;


    @Override
    public boolean isSuccessful() {
        // Only the exact string INVALID counts as failure, so a null repType or any other value,
        // such as AUTOFILL, is reported as successful.
        return !"INVALID".equals(repType);
    }

    @Override
    public String getStatus() {
        // The server's Error text is the status message; it is null when the response had no Error
        // key.
        return error;
    }

    @Override
    public String getStatusCode() {
        // repType is the status code, the same value isSuccessful tests.
        return repType;
    }

    /**
     * The first unmet check decides the result. EULA acceptance comes first, then the server's
     * request to create an external account. Unless the server asks to sign in to an external
     * account, complete and confirmed contact info comes next, then stored credentials for either
     * provider. For example, with the EULA accepted, both external flags null, contact info
     * complete and confirmed, a provider check true and a blank password, the result is
     * INTERNAL_LOGIN.
     */
    public int getNextStartupStep(Context activity) {
        // first check basic login steps

        RemoteLogger logger = RemoteLogger.Instance.getLogger(activity);
        // A new Settings is made from the passed context on each call and is not kept on this
        // object.
        Settings settings = new Settings(activity);

        // The EULA is checked first so that no server flag, not even createExternalAccount, can
        // route past it.
        if (!AppUtils.Companion.getInstance(activity).eulaAccepted(activity)) {
            logger.info("EULA not accepted yet");
            return StartupStep.EULA;
        }

        // Null and false both fall through; only an explicit true from the server sends the user
        // to external login.
        if (createExternalAccount != null && createExternalAccount) {
            return StartupStep.EXTERNAL_LOGIN;
        }

        // When signInToExternalAccount is true, the contact and credential checks are skipped and
        // the method goes straight to MAIN_ACTIVITY without the startup-complete log line.
        if (!(signInToExternalAccount != null && signInToExternalAccount)) {
            // Contact info must be both complete and confirmed, and either one missing returns
            // CONTACT_INFO, so credentials are never asked for before contact info.
            if (!(agentInfoComplete(settings) && settings.infoConfirmed())) {
                logger.debug("Contact information not complete");
                return StartupStep.CONTACT_INFO;
            }

            // Credentials are required only for the two providers checked here; for any other
            // provider, a complete and confirmed profile already reaches MAIN_ACTIVITY.
            if (settings.isBlackKnight(activity) || settings.isGPS(activity)) {
                // If either the stored username or the stored password is blank, the user is sent
                // to INTERNAL_LOGIN.
                if (StringUtilities.isAnyBlank(settings.getUsername(), settings.getPassword())) {
                    logger.debug("BKFS login information not complete");
                    return StartupStep.INTERNAL_LOGIN;
                }
            }

            logger.info("Startup complete, forwarding to main activity");
        }

        return StartupStep.MAIN_ACTIVITY;
    }

    /**
     * All five agent fields read from Settings are passed to isNoneBlank together, so one blank
     * field, such as an empty phone, makes the whole profile incomplete.
     */
    private boolean agentInfoComplete(Settings settings) {
        return StringUtilities.isNoneBlank(
                settings.getAgentFirstName(),
                settings.getAgentLastName(),
                settings.getAgentPhone(),
                settings.getAgentEmail(),
                settings.getAgentCompany());
    }

    @Override
    public String toString() {
        // Concatenates every serialized field under its Java name; unset fields print as null, and
        // Boolean flags print as true, false or null.
        return "RepData(" +
                "agencyModel=" + agencyModel + ", " +
                "calculatorsEnabled=" + calculatorsEnabled + ", " +
                "company=" + company + ", " +
                "custServNum=" + custServNum + ", " +
                "email=" + email + ", " +
                "error=" + error + ", " +
                "externalUserId=" + externalUserId + ", " +
                "externalValidation=" + externalValidation + ", " +
                "farmEnabled=" + farmEnabled + ", " +
                "key=" + key + ", " +
                "leadEmail=" + leadEmail + ", " +
                "nameFirst=" + nameFirst + ", " +
                "nameLast=" + nameLast + ", " +
                "office=" + office + ", " +
                "officeDisabled=" + officeDisabled + ", " +
                "officeDisabledStr=" + officeDisabledStr + ", " +
                "officePhone=" + officePhone + ", " +
                "officeState=" + officeState + ", " +
                "orderTitleEmail=" + orderTitleEmail + ", " +
                "orderTitleEnabled=" + orderTitleEnabled + ", " +
                "paidBasicReport=" + paidBasicReport + ", " +
                "phone=" + phone + ", " +
                "primaryPhoneType=" + primaryPhoneType + ", " +
                "providerAddress=" + providerAddress + ", " +
                "providerId=" + providerId + ", " +
                "siteID=" + siteID + ", " +
                "suppressTurnoverRate=" + suppressTurnoverRate + ", " +
                "termsAcceptanceRequired=" + termsAcceptanceRequired + ", " +
                "titleRepLabel=" + titleRepLabel + ", " +
                "repType=" + repType + ", " +
                "updateInterval=" + updateInterval + ", " +
                "walkingFarmEnabled=" + walkingFarmEnabled + ", " +
                "ccOnOrderTitle=" + ccOnOrderTitle + ", " +
                "photoUrl=" + photoUrl + ", " +
                "containerUrl=" + containerUrl + ", " +
                "dataPortalName=" + dataPortalName + ", " +
                "dataPortalUrl=" + dataPortalUrl + ", " +
                "dataPortalLogoUrl=" + dataPortalLogoUrl + ", " +
                "farmSubscription=" + farmSubscription + ", " +
                "createExternalAccount=" + createExternalAccount + ", " +
                "signInToExternalAccount=" + signInToExternalAccount + ", " +
                "userFirst=" + userFirst + ", " +
                "userLast=" + userLast + ", " +
                "userEmail=" + userEmail + ", " +
                "userCompany=" + userCompany + ", " +
                "userPhone=" + userPhone +
                ")";
    }
}
