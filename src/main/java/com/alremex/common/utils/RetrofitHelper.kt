/*
 * Builds Retrofit instances and OkHttp interceptors that add query parameters to each outgoing
 * request. Callers describe a client with the chainable RetrofitParams, and getRetrofit turns it
 * into an OkHttp client plus one converter. That converter is a custom Converter.Factory, a Gson
 * converter with a registered TypeAdapterFactory, or plain Gson. The first two cannot both be set.
 */
package com.alremex.common.utils

import android.content.Context

import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapterFactory

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {
    /**
     * Adapts a Kotlin function to OkHttp's Interceptor interface, handing each request's chain to
     * func.
     */
    internal fun getInterceptor(func: (Interceptor.Chain) -> Response): Interceptor {
        return Interceptor { chain -> func(chain)}
    }

    // requestParams holds alternating query parameter names and values
    fun interceptRequest(chain: Interceptor.Chain, vararg requestParams: String): Response {
        val paramsMap = HashMap<String, String>()
        val iterator = requestParams.iterator()
        // With an odd count of strings, the second next() throws NoSuchElementException. A
        // repeated name keeps only its last value; for example, ("k","1","k","2") adds k=2.
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = iterator.next()
            paramsMap[key] = value
        }
        return interceptRequest(chain, paramsMap)
    }

    fun interceptRequest(chain: Interceptor.Chain, requestParams: Map<String, String>): Response {
        val originalRequest: Request = chain.request()

        val originalHttpUrl: HttpUrl = originalRequest.url()

        val url: HttpUrl.Builder = originalHttpUrl.newBuilder()
        // Parameters are appended rather than replaced, so a name already in the URL appears
        // twice.
        requestParams.forEach {
            url.addQueryParameter(it.key, it.value)
        }

        val request: Request.Builder = originalRequest.newBuilder()
        request.url(url.build())

        return chain.proceed(request.build())
    }

    class RetrofitParams(internal val url: String) {
        /**
         * The timeout is applied only when unit is set, and setTimeout writes both together.
         */
        internal var timeout: Long = 0
        internal var unit: TimeUnit? = null
        internal var interceptor: Interceptor? = null
        internal var converterFactory: Converter.Factory? = null
        internal var typeAdapterFactory: TypeAdapterFactory? = null

        fun setTimeout(timeout: Long, unit: TimeUnit): RetrofitParams {
            this.timeout = timeout
            this.unit = unit
            return this
        }

        fun setInterceptor(interceptor: Interceptor): RetrofitParams {
            this.interceptor = interceptor
            return this
        }

        fun setConverterFactory(converterFactory: Converter.Factory): RetrofitParams {
            // Setting both a converter factory and a type adapter factory throws
            // IllegalStateException, whichever one is set second.
            typeAdapterFactory?.let { throw IllegalStateException() }
            this.converterFactory = converterFactory
            return this
        }

        fun setTypeAdapterFactory(typeAdapterFactory: TypeAdapterFactory): RetrofitParams {
            converterFactory?.let { throw IllegalStateException() }
            this.typeAdapterFactory = typeAdapterFactory
            return this
        }
    }

    fun getRetrofit(url: String, context: Context): Retrofit {
        return getRetrofit(RetrofitParams(url), context)
    }

    @JvmStatic
    fun getRetrofit(params: RetrofitParams, context: Context): Retrofit {
        val client = OkHttpClient.Builder()
        val retrofit = Retrofit.Builder()

        // The caller's interceptor is added before the logger, so the logger sees the request with
        // its query parameters already appended.
        params.interceptor?.let { client.addInterceptor(it) }

        if(AppUtils.getInstance(context).isDebug(true)) {
            val logger = HttpLoggingInterceptor()
            logger.level = HttpLoggingInterceptor.Level.BODY
            client.addInterceptor(logger)
        }

        // Only the read timeout is set here; the connect and write timeouts keep OkHttp's
        // defaults.
        params.unit?.let { client.readTimeout(params.timeout, it) }

        val converterFactory = params.converterFactory
        val typeAdapterFactory = params.typeAdapterFactory

        // The order of the branches does not matter in practice, because RetrofitParams never
        // holds both factories. With neither factory set, a default Gson converter is used.
        when {
            converterFactory != null -> retrofit.addConverterFactory(converterFactory)
            typeAdapterFactory != null -> {
                retrofit.addConverterFactory(
                    GsonConverterFactory.create(
                        GsonBuilder()
                            .registerTypeAdapterFactory(typeAdapterFactory)
                            .create()
                    )
                )
            }
            else -> retrofit.addConverterFactory(GsonConverterFactory.create())
        }

        // Retrofit rejects a base URL whose path does not end in '/', so params.url must end with
        // one.
        retrofit.baseUrl(params.url).client(client.build())
        // Answers reach the main thread, as Retrofit does on a device, also where it can't tell it runs on Android.
        retrofit.callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }

        return retrofit.build()
    }
}
