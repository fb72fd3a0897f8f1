/*
 * Resolves a latitude/longitude pair or a free-text place name to a single Address, using the
 * platform Geocoder first and falling back to web geocoding services. Each public call runs its
 * lookup on an AsyncTask: doInBackground gathers addresses and records any web-service IOException
 * in the task's error field, then onPostExecute hands both to handleResults, which invokes exactly
 * one of the success or failure callbacks. Web fallback goes through one shared loop over the
 * services list. getFromAddress flattens an existing Address into text and reuses the name lookup.
 */
package com.alremex.common.utils.mapping

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import com.alremex.common.utils.logging.RemoteLogger
import java.io.IOException
import java.util.logging.Level

class GeocoderDelegate(ctx: Context) {
    private val logger: RemoteLogger
    private val geocoder: Geocoder
    private val services: MutableList<GeocodeService> = mutableListOf()

    init {
        logger = RemoteLogger.getLogger(ctx)
        geocoder = Geocoder(ctx)
        // Order matters: getFromWeb asks services in list order, so MapBox is tried before
        // MapQuest.
        services.add(MapBoxGeocodeService(ctx))
        services.add(MapQuestGeocodeService(ctx))
    }

    /**
     * Falls back to the web when no Geocoder backend is present, when it returns an empty list, or
     * when it throws IOException; execute() uses AsyncTask's default executor.
     */
    fun getFromLocation(lat: Double, lon: Double, success: (address: Address) -> Unit, failure: (cause: Throwable) -> Unit ) {
        object : AsyncTask<Void, Void, MutableList<Address>>() {
            /**
             * Set on the background thread and read in onPostExecute; stays null unless a web
             * service threw IOException.
             */
            private var error: Exception? = null
            override fun doInBackground(vararg params: Void?): MutableList<Address> {
                var addresses = mutableListOf<Address>()
                if ( Geocoder.isPresent() ) {
                    try {
                        // Only one result is requested because handleResults uses just the first
                        // address.
                        addresses = geocoder.getFromLocation( lat, lon, 1 )
                        if ( addresses.size == 0 ) {
                            // Web results are appended into this same list, so the list returned
                            // below carries them.
                            error = getFromWeb(lat, lon, addresses)
                        }
                    } catch (e: IOException) {
                        error = getFromWeb( lat, lon, addresses )
                    }

                } else {
                    error = getFromWeb( lat, lon, addresses )
                }
                return addresses
            }

            override fun onPostExecute(addresses: MutableList<Address>)
                = handleResults(addresses, error, success, failure)

        }.execute()
    }

    /**
     * Gives an error priority over any addresses; otherwise it reports the first address, and an
     * empty list fails with IllegalStateException.
     */
    private fun handleResults(addresses: MutableList<Address>, error: Throwable?, success: (address: Address) -> Unit, failure: (cause: Throwable) -> Unit ) {
        if ( error == null ) {
            var address: Address? = null
            if ( addresses.isNotEmpty() ) {
                for ( addr in addresses ) {
                    if (address == null) {
                        address = addr
                    }
                }
            }
            if (address == null) {
                failure( IllegalStateException("Geocoder returned no non-null addresses") )
            } else {
                success(address)
            }
        } else {
            failure(error)
        }
    }

    /**
     * Same fallback chain as getFromLocation, but logged, and run on AsyncTask's thread pool
     * executor.
     */
    fun getFromLocationName(locationName: String, success: (address: Address) -> Unit, failure: (cause: Throwable) -> Unit) {
        object : AsyncTask<Void, Void, MutableList<Address>>() {
            private var error: Exception? = null
            override fun doInBackground(vararg params: Void?): MutableList<Address> {
                var addresses = mutableListOf<Address>()
                if ( Geocoder.isPresent() ) {
                    try {
                        addresses = geocoder.getFromLocationName( locationName, 1 )
                        logger.info("Got ${addresses.size} results from built in geocoder")
                        if ( addresses.size == 0 ) {
                            error = getFromWeb( locationName, addresses )
                        }
                    } catch (e: IOException) {
                        logger.warning("Error from built in geocoder", e)
                        error = getFromWeb( locationName, addresses )
                    }
                } else {
                    error = getFromWeb( locationName, addresses )
                }
                return addresses
            }

            override fun onPostExecute(addresses: MutableList<Address>)
                = handleResults(addresses, error, success, failure)

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null)
    }

    private fun getFromWeb(locationName: String, addresses: MutableList<Address>): Exception? {
        return getFromWeb( addresses,
                           { service -> service.geocodingSupported() },
                           { service -> service.getFromName( locationName, 1 ) } )
    }

    private fun getFromWeb( lat: Double, lon: Double, addresses: MutableList<Address> ) : Exception? {
        return getFromWeb( addresses,
                           { service -> service.reverseGeocodingSupported() },
                           { service -> service.getFromPoint( lat, lon, 1 ) } )
    }

    /**
     * Returns the first IOException from any service, stopping there without trying later ones;
     * other services are skipped when supportedFcn rejects them.
     */
    private fun getFromWeb( addresses: MutableList<Address>, supportedFcn: (svc: GeocodeService) -> Boolean, valueFcn: (svc: GeocodeService) -> List<Address>? ):Exception? {
        for ( service in services ) {
            if ( supportedFcn(service) ) {
                try {
                    addresses.addAll( valueFcn(service).orEmpty() )
                    // Stops at the first service that yields any addresses; one with no results
                    // lets the next service be tried.
                    if (addresses.size > 0 ) {
                        logger.info("Got ${addresses.size} results from ${service.getApiName()}")
                        break
                    }
                } catch ( e: IOException ) {
                    logger.log(Level.WARNING, "Error from ${service.getApiName()}", e)
                    return e  //  Don't try other services if we get one error.
                }
            }
        }

        // Null even when every service returned nothing, in which case handleResults reports the
        // empty list.
        return null

    }

    fun getFromAddress(address: Address, success: (address: Address) -> Unit, failure: (cause: Throwable) -> Unit) {
        var addressString = address.getAddressLine(0) + " "
        addressString += ( if (address.getAddressLine(1) == null) "" else address.getAddressLine(1) ) + " "
        addressString += address.locality.orEmpty()  + " "
        addressString += address.adminArea.orEmpty()  + " "
        addressString += address.postalCode.orEmpty()
        getFromLocationName(addressString, success, failure)
    }
}
