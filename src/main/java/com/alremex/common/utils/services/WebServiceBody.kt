package com.alremex.common.utils.services

/**
 * A reply body that carries only the common status fields.
 */
class WebServiceBody : AbstractWebServiceBody()
