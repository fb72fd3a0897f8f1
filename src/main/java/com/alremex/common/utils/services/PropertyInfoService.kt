/*
 * Wraps two Retrofit clients for property lookup and farm report web services behind an abstract
 * base, whose subclasses supply the farm key source and the farm count call. A property lookup
 * goes through executePropertyQuery, which for the isBlackKnight setting first does a cached
 * login. A PropertyQuery then builds the Call, and enqueueCallWithKey makes sure a key exists
 * before enqueueCall sends it. enqueueCall retries transport and HTTP failures with growing
 * delays. On a 2xx reply, handleResponse maps status codes to ErrorCode through errorMap and, when
 * the key looks expired, fetches a new key and resends at most once. The companion object holds
 * state shared by every instance: the chosen provider instance, the logger and the error map.
 */
package com.alremex.common.utils.services

import android.app.Activity
import android.content.Context
import android.location.Address
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import bolts.Task

import com.google.gson.JsonObject
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory
import com.alremex.common.ApplicationCommon
import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Authentication
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmCount
import com.alremex.common.models.PdfResponse
import com.alremex.common.models.Property
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.FileHelper
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Invocation
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Subclasses must implement getFarmKeyFromStorage and getFarmCount. Construction builds both HTTP
 * clients at once, so the web service address is read from Settings only at that time.
 */
abstract class PropertyInfoService(context: Context) {

    /**
     * These query objects are inner classes, so they can reach webService. They are created before
     * init assigns it, which works because they only read webService when prepareCall runs.
     */
    private val ownerQuery = OwnerQuery()
    private val addressQuery = AddressQuery()
    private val apnQuery = ApnQuery()
    private val webService: WebService
    /**
     * Internal so subclasses can build their farm calls, such as getFarmCount, on the farm key
     * client.
     */
    internal val farmService: FarmOperations
    internal val farmRetrofit: Retrofit
    /**
     * Read by the farm interceptor and by enqueueCallWithKey when profile is false. A null or
     * blank result means no key parameter is sent.
     */
    protected abstract fun getFarmKeyFromStorage(context: Context): String?

    init {
        val settings = Settings(context)
        // The two interceptors differ only in which key they attach: the profile one reads the
        // cached key from Settings, the farm one asks the subclass.
        val requestInterceptor = RetrofitHelper.getInterceptor { chain: Interceptor.Chain ->
            interceptRequest(chain, context, true)
        }
        val farmInterceptor = RetrofitHelper.getInterceptor { chain: Interceptor.Chain ->
            interceptRequest(chain, context, false)
        }
        // Gson picks the concrete AbstractWebServiceBody subtype from the "responseType" JSON
        // field; for example, a body with responseType "FarmCount" is read as FarmCount.
        val runtimeTypeAdapterFactory = RuntimeTypeAdapterFactory.of(AbstractWebServiceBody::class.java, "responseType")
                .registerSubtype(Authentication::class.java, "AuthenticationResponse")
                .registerSubtype(Property::class.java, "Property")
                .registerSubtype(FarmCount::class.java, "FarmCount")
        val params = RetrofitHelper.RetrofitParams(settings.getWebServiceAddress(context))
                .setInterceptor(requestInterceptor)
                .setTypeAdapterFactory(runtimeTypeAdapterFactory)
                .setTimeout(60L, TimeUnit.SECONDS)
        val retrofit = RetrofitHelper.getRetrofit(params, context)
        // The farm client shares the settings but sends the farm key
        params.setInterceptor(farmInterceptor)
        // The same params builder is reused after the first client is built, so the farm client
        // differs only in its interceptor.
        farmRetrofit = RetrofitHelper.getRetrofit(params, context)
        webService = retrofit.create(WebService::class.java)
        farmService = farmRetrofit.create(FarmOperations::class.java)
    }

    /**
     * Reads the key on every request rather than once at construction, so a cloned, resent call
     * carries whatever key is stored when it is sent.
     */
    private fun interceptRequest(chain: Interceptor.Chain, context: Context, profile: Boolean): Response {
        val settings = Settings(context)
        val params = HashMap<String, String>()
        val key = if (profile) settings.cachedKey else getFarmKeyFromStorage(context)
        params["deviceData"] = DeviceData.instance(context).deviceDataURLString
        // A blank or null key is left out, but deviceData is still attached.
        if (StringUtilities.isNotBlank(key)) {
            params["key"] = key!!
        }
        return RetrofitHelper.interceptRequest(chain, params)
    }

    private inner class AddressQuery : PropertyQuery() {
        override fun prepareCall(address: Address, addressType: EAddressType?): Call<WebServiceResponse<Property>> {
            // Only the first address line is sent. A missing latitude or longitude is sent as
            // "0.0".
            val addressLine = address.getAddressLine(0)
            val latitude = if (address.hasLatitude()) address.latitude else 0.0
            val longitude = if (address.hasLongitude()) address.longitude else 0.0
            // Chooses between postal code and "city, state" text by addressType.
            val queryAddress = getAddressQueryParameter(address, addressType)

            return webService.findByAddress(addressLine,
                    queryAddress, java.lang.Double.toString(latitude), java.lang.Double.toString(longitude))
        }
    }

    /**
     * Reads the owner's names from the Address extras bundle under "firstName" and "lastName";
     * addressType is ignored.
     */
    private inner class OwnerQuery : PropertyQuery() {
        override fun prepareCall(address: Address, addressType: EAddressType?): Call<WebServiceResponse<Property>> {
            val extras = address.extras
            val firstName = extras.getString("firstName")
            val lastName = extras.getString("lastName")
            // The sub-admin area is sent as the "county" query parameter.
            val city = address.subAdminArea
            val state = address.adminArea
            val zipCode = address.postalCode

            return webService.findByOwner(firstName, lastName, city, state, zipCode)
        }
    }

    /**
     * Takes the parcel number from the "apn" extra and sends the sub-admin area as "county";
     * addressType is ignored.
     */
    private inner class ApnQuery : PropertyQuery() {
        override fun prepareCall(address: Address, addressType: EAddressType?): Call<WebServiceResponse<Property>> {
            val extras = address.extras
            val apnNumber = extras.getString("apn")
            val city = address.subAdminArea
            val state = address.adminArea

            return webService.findByApn(apnNumber, city, state)
        }
    }

    /**
     * getAddressQueryParameter treats ZIP specially and builds "city, state" text for every other
     * value.
     */
    enum class EAddressType {
        ZIP,
        CITYSTATE,
        OWNER,
        APN
    }

    /**
     * processResponse fills these from errorMap matches, using WEB_SERVICE when nothing matches.
     */
    enum class ErrorCode {
        OK,
        TLS,
        INVALID_USERNAME,
        INVALID_PASSWORD,
        EXPIRED_PASSWORD,
        INVALID_SECURITY_CODE,
        INVALID_INPUT,
        INVALID_KEY,
        EXPIRED_KEY,
        TERMS,
        ACCOUNT,
        FILE_NOT_FOUND,
        LOGIN_WS,
        EXCEPTION,
        ILLEGAL_CHAR,
        NETWORK,
        WEB_SERVICE
    }

    /**
     * Created on the profile key client. enqueueCall checks whether a method is declared here to
     * decide which key to renew.
     */
    interface WebService {
        @GET("FindByAddress")
        fun findByAddress(@Query("address") address: String, @Query("zip") zip: String,
                          @Query("lat") lat: String, @Query("lon") lon: String)
                : Call<WebServiceResponse<Property>>

        @GET("FindByAPN")
        fun findByApn(@Query("apn") apn: String?, @Query("county") city: String,
                      @Query("state") state: String): Call<WebServiceResponse<Property>>

        @GET("FindByOwner")
        fun findByOwner(@Query("firstName") firstName: String?, @Query("lastName") lastName: String?,
                        @Query("county") county: String, @Query("state") state: String, @Query("zip") zip: String)
                : Call<WebServiceResponse<Property>>

        /**
         * parameters arrives as JSON text, serialized from a JsonObject in sendDocument.
         */
        @GET("SendDocumentImage")
        fun sendDocumentImage(@Query("docNum") documentNumber: String, @Query("parameters") params: String,
                              @Query("email") email: String, @Query("subject") subject: String, @Query("body") body: String):
                Call<WebServiceResponse<WebServiceBody>>

        /**
         * The "zip" parameter carries either a postal code or "city, state" text, depending on the
         * address type chosen in getPlatMapDT.
         */
        @GET("GetMapDT")
        fun getDTPlatMap(@Query("address") streetAddress: String, @Query("zip") city: String,
                         @Query("deliveryEmail") agentEmail: String): Call<WebServiceResponse<Property>>

        @POST("GetProfilePdf")
        fun getProfilePdf(@Body request: ProfilePdfRequest): Call<WebServiceResponse<PdfResponse>>
    }

    /**
     * Created on the farm key client. Any call whose method is not declared in WebService is
     * renewed through getFarmKey.
     */
    interface FarmOperations {
        @GET("GetFarmReportv2")
        fun getFarmReport(@Query("filterJson") filter: JsonObject, @Query("shapeJson") shape: JsonObject):
                Call<WebServiceResponse<WebServiceFarmReport>>

        @GET("GetFarmCount")
        fun getFarmCount(@Query("filterJson") filter: JsonObject, @Query("shapeJson") shape: JsonObject): Call<WebServiceResponse<FarmCount>>

        @GET("GetFarmLabelsPdfCloud")
        fun getFarmLabels(@Query("farmReportId") reportId: String): Call<WebServiceResponse<PdfResponse>>

        @GET("SendWalkingFarmPdfCloud")
        fun sendWalkingFarmPdf(@Query("reportId") reportId: String, @Query("email") email: String,
                               @Query("propertiesPerPage") propertiesPerPage: Int): Call<WebServiceResponse<PdfResponse>>
    }

    /**
     * Template for lookups: each subclass builds the Call, and execute always sends it with the
     * profile key.
     */
    private abstract inner class PropertyQuery {

        internal abstract fun prepareCall(address: Address, addressType: EAddressType?): Call<WebServiceResponse<Property>>

        internal fun execute(address: Address, addressType: EAddressType?, activity: FragmentActivity,
                             callback: (WebServiceResult<Property>) -> Unit, error: (Throwable) -> Unit) {
            val call = prepareCall(address, addressType)
            enqueueCallWithKey(call, activity, true, callback, error)
        }
    }

    fun findByZip(currentAddress: Address, activity: FragmentActivity, callback: (WebServiceResult<Property>) -> Unit,
                  failure: (Throwable) -> Unit) {
        executePropertyQuery(currentAddress, EAddressType.ZIP, addressQuery, activity, callback, failure)
    }

    /**
     * The second argument is the activity and the third is the result callback, despite their
     * names.
     */
    fun findByCityState(currentAddress: Address, context: FragmentActivity, activity: (WebServiceResult<Property>) -> Unit,
                        failure: (Throwable) -> Unit) {
        executePropertyQuery(currentAddress, EAddressType.CITYSTATE, addressQuery, context, activity, failure)
    }

    fun findByOwner(address: Address, activity: FragmentActivity, callback: (WebServiceResult<Property>) -> Unit,
                    failure: (Throwable) -> Unit) {
        // Owner and APN queries ignore the address type, so null is passed.
        executePropertyQuery(address, null, ownerQuery, activity, callback, failure)
    }

    fun findByApn(address: Address, activity: FragmentActivity, callback: (WebServiceResult<Property>) -> Unit,
                  failure: (Throwable) -> Unit) {
        executePropertyQuery(address, null, apnQuery, activity, callback, failure)
    }

    /**
     * For the isBlackKnight setting, a cached login runs first. If it fails, no query is sent and
     * callback gets a Property result carrying the login error instead of failure.
     */
    private fun executePropertyQuery(currentAddress: Address, addressType: EAddressType?, query: PropertyQuery,
                                     activity: FragmentActivity, callback: (WebServiceResult<Property>) -> Unit,
                                     failure: (Throwable) -> Unit) {
        val context: Context = activity

        if (Settings(activity).isBlackKnight(context)) {
            LoginService(context).doCachedLogin(context, { result: WebServiceResult<Authentication>? ->
                if (result!!.body != null && result.body!!.isSuccessful()) {
                    query.execute(currentAddress, addressType, activity, callback, failure)
                } else {
                    // Report the login failure as a property result
                    val queryResult = WebServiceResult<Property>()
                    // Status fields are copied into an empty Property, so callers read login
                    // errors the same way as query errors.
                    queryResult.errorMessage = result.errorMessage
                    queryResult.body = Property()
                    queryResult.body!!.status = result.body?.status
                    queryResult.body!!.statusCode = result.body?.statusCode
                    // Password expiry wins over TERMS, and anything else becomes LOGIN_WS. For
                    // example, a login statusCode of "EXPIRED" yields EXPIRED_PASSWORD whatever
                    // result.error says.
                    if (isPasswordExpired(result)) {
                        queryResult.error = ErrorCode.EXPIRED_PASSWORD
                    } else if (result.error == ErrorCode.TERMS) {
                        queryResult.error = ErrorCode.TERMS
                        queryResult.agreementHtml = result.agreementHtml
                        queryResult.agreementVersion = result.agreementVersion
                    } else {
                        queryResult.error = ErrorCode.LOGIN_WS
                    }
                    callback(queryResult)
                }
            }, failure)
        } else {
            // Other providers skip the login and query directly.
            query.execute(currentAddress, addressType, activity, callback, failure)
        }
    }

    fun sendDocument(docNum: String, email: String, subject: String, body: String,
                     parameters: JsonObject, activity: FragmentActivity, success: (WebServiceResult<WebServiceBody>) -> Unit,
                     failure: (Throwable) -> Unit) {
        enqueueCallWithKey(webService.sendDocumentImage(docNum, parameters.toString(), email, subject, body),
                activity, true, success, failure)
    }

    fun getPlatMapDT(address: Address, addressType: EAddressType, activity: FragmentActivity,
                     success: (WebServiceResult<Property>) -> Unit, failure: (Throwable) -> Unit) {
        val agentEmail = Settings(activity).agentEmail
        val addressLine = address.getAddressLine(0)
        // Uses the same zip or city-state choice as AddressQuery but sends no coordinates.
        val addressQueryParameter = getAddressQueryParameter(address, addressType)

        // Requires an agent email in Settings, and the request is sent with the profile key.
        enqueueCallWithKey(webService.getDTPlatMap(addressLine, addressQueryParameter, agentEmail!!),
                activity, true, success, failure)
    }

    /**
     * Open for subclasses. The shape comes from the Bundle, and the call uses the farm key
     * (profile false).
     */
    open fun getFarmReport(filter: JsonObject, params: Bundle, activity: FragmentActivity,
                           success: (WebServiceResult<WebServiceFarmReport>) -> Unit, failure: (Throwable) -> Unit) {
        val shape = FarmReportHelper.getShapeJson(params)
        enqueueCallWithKey(farmService.getFarmReport(filter, shape), activity, false, success, failure)
    }

    abstract fun getFarmCount(filter: JsonObject, params: Bundle, activity: FragmentActivity,
                              success: (WebServiceResult<FarmCount>) -> Unit, failure: (Throwable) -> Unit)

    /**
     * activity must be a MainActivity, or the cast throws. When the report has no properties,
     * neither success nor failure is called.
     */
    fun getFarmLabelPdf(report: CloudFarmReport, activity: FragmentActivity, success: (WebServiceResult<PdfResponse>) -> Unit,
                        failure: (Throwable) -> Unit) {
        if (report.getPropertyList().size > 0) {
            // The label request is sent only after FarmReportHelper.getInstance calls back. It
            // goes straight to enqueueCall, skipping the missing-key login of enqueueCallWithKey.
            FarmReportHelper.getInstance(report, activity as MainActivity,
                    { farmReportHelper: FarmReportHelper ->
                        enqueueCall(farmService.getFarmLabels(report.objectId), 0, true, activity, success, failure)
                    }, failure)
        }
    }

    fun sendWalkingFarmPdf(reportId: String, email: String, propertiesPerPage: Int, activity: FragmentActivity,
                           success: (WebServiceResult<PdfResponse>) -> Unit, failure: (Throwable) -> Unit) {
        // Also bypasses enqueueCallWithKey, so no login happens when the farm key is absent; the
        // interceptor simply sends no key.
        enqueueCall(farmService.sendWalkingFarmPdf(reportId, email, propertiesPerPage), 0, true, activity,
                success, failure)
    }

    /**
     * Its fields form the POST body of getProfilePdf. deviceData is captured when the request is
     * built.
     */
    inner class ProfilePdfRequest(internal val propertyData: Property, context: Context, internal val showComps: Boolean,
                                  internal val showHistory: Boolean, internal val showNeighbors: Boolean) {
        internal val deviceData: String = DeviceData.instance(context).deviceDataURLString
    }

    fun getProfilePdf(property: Property, activity: FragmentActivity, showComps: Boolean, showNeighbors: Boolean,
                      showHistory: Boolean, success: (WebServiceResult<PdfResponse>) -> Unit, failure: (Throwable) -> Unit) {
        // The constructor takes showHistory before showNeighbors, the reverse of this method's
        // parameter order.
        val request = ProfilePdfRequest(property, activity, showComps, showHistory, showNeighbors)
        enqueueCall(webService.getProfilePdf(request), 0, true, activity, success, failure)
    }

    /**
     * Example: locality "Austin" and adminArea "TX" give "Austin, TX". If both are null the result
     * is ", ".
     */
    private fun getAddressQueryParameter(currentAddress: Address, addressType: EAddressType?): String {
        return if (addressType == EAddressType.ZIP) {
            currentAddress.postalCode
        }
        else {
            currentAddress.locality.orEmpty() + ", " + currentAddress.adminArea.orEmpty()
        }
    }

    /**
     * profile picks the key source: the cached key from Settings, or the subclass's farm key. Only
     * the isBlackKnight provider with a null key logs in first; a blank but non-null key goes
     * straight out.
     */
    internal fun <T:AbstractWebServiceBody> enqueueCallWithKey(call: Call<WebServiceResponse<T>>,
                                                               activity: FragmentActivity,
                                                               profile: Boolean,
                                                               success: (WebServiceResult<T>) -> Unit,
                                                               failure: (Throwable) -> Unit) {
        val key = if (profile) Settings(activity).cachedKey else getFarmKeyFromStorage(activity)

        val context : Context = activity
        if (Settings(context).isBlackKnight(context) && key==null) {
            val callback: (WebServiceResult<Authentication>?) -> Unit = {
                if (it!!.isOK) {
                    // Calls itself again after login, so the key is read afresh before sending.
                    enqueueCallWithKey(call, activity, profile, success, failure)
                }
                else {
                    failure(Exception("Login failure"))
                }
            }

            val loginService = LoginService(context)
            if (profile) {
                loginService.getProfileKey(context, callback, failure)
            } else {
                loginService.getFarmKey(context, callback, failure)
            }
        } else {
            // Starts with a failure count of 0 and allows one key renewal.
            enqueueCall(call, 0, true, activity, success, failure)
        }
    }

    /**
     * failureRetryCount counts failed attempts for backoff. retryWithNewKey says whether an
     * expired-key renewal is still allowed for this request.
     */
    private fun <T:AbstractWebServiceBody> enqueueCall(call: Call<WebServiceResponse<T>>,
                                                       failureRetryCount: Int,
                                                       retryWithNewKey: Boolean,
                                                       activity: FragmentActivity,
                                                       success: (WebServiceResult<T>) -> Unit,
                                                       failure: (Throwable) -> Unit) {
        call.enqueue(object : Callback<WebServiceResponse<T>> {
            override fun onResponse(call: Call<WebServiceResponse<T>>, response: retrofit2.Response<WebServiceResponse<T>>) {
                // A Retrofit Call can run only once, so every retry sends a clone.
                if (!response.isSuccessful) {
                    // Counts 0 through 3 retry and count 4 gives up, so there are five attempts in
                    // all, with waits of 0, 5, 10 and 15 seconds. The last one reports a
                    // WebServiceException with the HTTP code.
                    checkRetry(failureRetryCount,
                            onExpire = {
                                // Give up
                                failure(WebServiceException(response.code(), response.message()))
                            },
                            onRetry = { // Retry
                                enqueueCall(call.clone(), failureRetryCount + 1, retryWithNewKey, activity, success, failure)
                            })
                } else {
                    // Status handling uses the profile key path for WebService calls, else the farm key path.
                    val result = WebServiceResult<T>()
                    // Both response.body() and its body must be non-null here. When the Invocation
                    // tag is missing, the declaring class is null, which compares unequal to
                    // WebService, so the call is treated as farm.
                    handleResponse(
                            response.body()!!.body!!.statusCode,
                            response.body()!!.body!!.status,
                            result,
                            call.request().tag(Invocation::class.java)?.method()?.declaringClass != WebService::class.java,
                            activity,
                            retryWithNewKey,
                            { done: Boolean? ->
                                if (done ?: false) {
                                    // true means a new key was fetched. The clone is resent with
                                    // retryWithNewKey false, so a second expired-key reply is not
                                    // renewed again, and the failure count is kept.
                                    enqueueCall(call.clone(), failureRetryCount, false, activity, success, failure)
                                } else {
                                    // success also receives error results, since processResponse
                                    // has already set result.error; callers must check it.
                                    result.body = response.body()!!.body
                                    success(result)
                                }
                            },
                            failure
                    )
                }
            }

            // Transport errors get the same backoff as HTTP errors. After the last attempt, the
            // original throwable is passed on.
            override fun onFailure(call: Call<WebServiceResponse<T>>, t: Throwable) {
                checkRetry(failureRetryCount,
                        onExpire = {
                            // Give up
                            failure(t)
                        },
                        onRetry = {
                            // Retry
                            enqueueCall(call.clone(), failureRetryCount + 1, retryWithNewKey, activity, success, failure)
                        }
                )
            }
        })
    }

    /**
     * The wait and onRetry run on a bolts background thread, so retries, and any callbacks they
     * lead to, do not run on the caller's thread.
     */
    private fun checkRetry(retryCount: Int, onRetry: () -> Unit, onExpire: () -> Unit) {
        if (retryCount > RETRY_LIMIT) {
            onExpire()
        } else {
            Task.callInBackground(Callable<Void?> {
                // For example, retryCount 2 sleeps 5 * 2 * 1000 = 10000 ms, and retryCount 0
                // retries at once.
                Thread.sleep((RETRY_MULT * retryCount * 1000).toLong())
                onRetry()
                null
            })
        }
    }

    companion object {
        private var logger: RemoteLogger? = null
        private var fileHelper: FileHelper? = null

        /**
         * Not cleared at the start of getInstance, so when no provider flag matches, an earlier
         * chosen instance is returned.
         */
        private var m_instance: PropertyInfoService? = null
        /**
         * HashMap iteration order does not follow insertion order. When a status contains several
         * keys, which one wins is not fixed by the init block.
         */
        private val errorMap = HashMap<String, ErrorCode>()

        var TEST_WS_ADDR_KEY = "testWSAddr"
            private set
        var ENCODING = "UTF-8"
            private set
        /**
         * RETRY_MULT is the number of seconds added to the wait per failed attempt. RETRY_LIMIT is
         * the highest failure count that still retries.
         */
        private var RETRY_MULT = 5
        private var RETRY_LIMIT = 3
        /**
         * Used both by isPasswordExpired and as an errorMap key.
         */
        private var PASSWORD_EXPIRED_STATUS_CODE = "EXPIRED"

        /**
         * Provider checks run in order: isBlackKnight or isGPS, then isCoreLogic, then
         * isDataTrace.
         */
        fun getInstance(context: Context, callback: (PropertyInfoService) -> Unit) {
            logger = RemoteLogger.Instance.getLogger(context)

            val settings = Settings(context)
            if (settings.isBlackKnight(context) || settings.isGPS(context)) {
                m_instance = BlackKnightInfoService.getInstance(context)
            }
            else if (settings.isCoreLogic(context)) {
                m_instance = CoreLogicInfoService.getInstance(context)
            }
            else if (settings.isDataTrace(context)) {
                m_instance = DataTraceInfoService.getInstance(context)
            }

            if (m_instance == null) {
                // With no security code, this throws synchronously instead of calling back.
                if (StringUtilities.isBlank(settings.securityCode)) {
                    throw IllegalStateException(
                            "Unable to determine data provider. Get rep data before calling getInstance()")
                } else {
                    val instance = DialogUtils.getInstance()
                    // When context is an Activity, it must also be a FragmentActivity for the
                    // progress dialog.
                    if (context is Activity) {
                        instance.showProgress(context as FragmentActivity)
                    }

                    // After rep data arrives, getInstance runs again only if a data provider was
                    // saved. Otherwise the error is logged, reported and callback is never called.
                    LoginService(context).requestRepData(context, {
                        if (StringUtilities.isNotBlank(settings.dataProvider)) {
                            getInstance(context, callback)
                        } else {
                            logger!!.severe("No data provider saved from rep data: " + it!!.response!!)
                            instance.reportSystemError(context)
                        }
                    }, {
                        logger!!.severe("Unable to get rep data", it)
                        instance.reportSystemError(context)
                    })
                }
            } else {
                // When a provider is known, callback runs synchronously on the calling thread.
                callback(m_instance!!)
            }
        }

        fun isProductionWebService(context: Context): Boolean {
            return context.resources.getBoolean(R.bool.production_webservice)
        }

        /**
         * The text tested is errorMessage when there is no body, otherwise the body's status, with
         * null treated as "". For example, a status of "Invalid Access Key for user" counts as
         * expired.
         */
        private fun isAccessCodeExpired(result: WebServiceResult<*>): Boolean {
            val error = result.error
            val test: String? = (if (result.body == null) result.errorMessage else result.body?.status) ?: ""
            return error == ErrorCode.EXPIRED_KEY
                    || error == ErrorCode.INVALID_KEY
                    || test!!.contains("code13_IK")
                    || test.contains("Invalid Key")
                    || test.contains("Invalid Access Key")
                    || test.contains("code25")
        }

        /**
         * A null body compares "" and so is never expired.
         */
        private fun isPasswordExpired(result: WebServiceResult<*>) =
                ((if (result.body == null) "" else result.body?.statusCode) == PASSWORD_EXPIRED_STATUS_CODE)

        /**
         * streetAddress and unit must be non-null. For example, "12 Oak St" with unit "4b" becomes
         * "12 OAK ST_4B" before conditioning; the prefix is then joined with "_" and the suffix
         * appended directly.
         */
        fun getFilename(propData: Property, fileTag: String, additionalFilePrefix: String?, suffix: String?): String {
            var filename = propData.streetAddress!!.uppercase(RepConstants.LOCALE)
            val unit = propData.unit!!.uppercase(RepConstants.LOCALE)
            if (unit.length > 0) {
                filename = "${filename}_$unit"
            }
            // One FileHelper is created lazily and shared by all calls.
            if (fileHelper == null) {
                fileHelper = FileHelper()
            }

            var conditionedFilename = fileHelper!!.conditionFilename(filename, fileTag)
            if (additionalFilePrefix != null) {
                conditionedFilename = "${conditionedFilename}_$additionalFilePrefix"
            }
            if (suffix != null) {
                conditionedFilename += suffix
            }

            return conditionedFilename
        }

        /**
         * Only these three status codes count as success; any other value, including an empty one,
         * is an error.
         */
        private fun isOK(statusCode: String?): Boolean {
            return statusCode == "OK" || statusCode == "MM" || statusCode == "NM"
        }

        /**
         * The result comes through callback: true only when a renewed key came back OK, telling
         * enqueueCall to resend; false in every other case. Passing retry as false skips renewal
         * entirely.
         */
        internal fun handleResponse(statusCode: String?, status: String?,
                                    result: WebServiceResult<*>,
                                    farm: Boolean, activity: FragmentActivity, retry: Boolean,
                                    callback: (Boolean?) -> Unit, failure: (Throwable) -> Unit) {
            logger = if (logger==null) RemoteLogger.Instance.getLogger(activity) else logger
            logger!!.info("handleResponse")

            if (processResponse(statusCode, status, result)) {
                if (retry && isAccessCodeExpired(result)) {
                    val keyResultCallback: (WebServiceResult<Authentication>?) -> Unit = { storedListener ->
                        if (storedListener!!.error == ErrorCode.TERMS) {
                            result.error = storedListener.error
                            result.errorMessage = storedListener.errorMessage
                            result.agreementHtml = storedListener.agreementHtml
                            result.agreementVersion = storedListener.agreementVersion
                            callback(false)
                        }
                        else if (storedListener.error == ErrorCode.EXPIRED_PASSWORD) {
                            // Requires a stored username and password, and prompts for a change
                            // instead of resending.
                            val settings = Settings(activity)
                            DialogUtils.getInstance().promptForPasswordChange(settings.username!!, settings.password!!, activity)
                            callback(false)
                        } else if (storedListener.error == ErrorCode.OK) {
                            callback(true)
                        } else {
                            callback(false)
                        }
                    }

                    val context: Context = activity
                    // farm selects which key is renewed, matching the client the request was sent
                    // on.
                    if (farm) {
                        LoginService(context).getFarmKey(context, keyResultCallback, failure)
                    } else {
                        LoginService(context).getProfileKey(context, keyResultCallback, failure)
                    }
                }
                else {
                    callback(false)
                }
            } else {
                callback(false)
            }
        }

        /**
         * Returns true only when statusCode is non-null and not OK. A null statusCode sets
         * WEB_SERVICE but returns false, so handleResponse attempts no key renewal.
         */
        fun processResponse(statusCode: String?, status: String?, result: WebServiceResult<*>): Boolean {
            if (statusCode == null) {
                result.error = ErrorCode.WEB_SERVICE
                result.errorMessage = status
            } else if (!isOK(statusCode)) {
                result.errorMessage = status

                var errorCode: ErrorCode? = null
                // Three passes, first match wins: keys contained in status, then a key equal to
                // statusCode, then keys contained in statusCode. For example, statusCode "code17x"
                // with status "Failure" matches "code17" in the third pass and gives LOGIN_WS.
                if (status != null) {
                    for (key in errorMap.keys) {
                        if (status.contains(key)) {
                            errorCode = errorMap[key]
                            break
                        }
                    }
                }
                else {
                    if (logger == null) {
                        // ApplicationCommon.application must be set before a null status arrives.
                        logger = RemoteLogger.Instance.getLogger(ApplicationCommon.application!!)
                    }
                    logger!!.severe("Null status from web service.  Status code = $statusCode")
                }
                if (errorCode == null) {
                    for (key in errorMap.keys) {
                        if (statusCode == key) {
                            errorCode = errorMap[key]
                            break
                        }
                    }
                }
                if (errorCode == null) {
                    for (key in errorMap.keys) {
                        if (statusCode.contains(key)) {
                            errorCode = errorMap[key]
                            break
                        }
                    }
                }
                // An unmatched code, such as statusCode "XX" with a null status, becomes
                // WEB_SERVICE.
                result.error = errorCode ?: ErrorCode.WEB_SERVICE
                return true
            }
            return false
        }

        /**
         * Keys are matched as substrings as well as exactly, so short keys such as "IR" match
         * inside any longer text that contains them.
         */
        init {
            errorMap["IK"] = ErrorCode.INVALID_KEY
            errorMap["Invalid Access Key"] = ErrorCode.INVALID_KEY
            errorMap["IR"] = ErrorCode.ACCOUNT
            errorMap["CR"] = ErrorCode.ACCOUNT
            errorMap["TERMS"] = ErrorCode.TERMS
            errorMap["File Not Found"] = ErrorCode.FILE_NOT_FOUND
            errorMap["code17"] = ErrorCode.LOGIN_WS
            errorMap["code18a"] = ErrorCode.LOGIN_WS
            errorMap[PASSWORD_EXPIRED_STATUS_CODE] = ErrorCode.EXPIRED_PASSWORD
        }
    }
}
