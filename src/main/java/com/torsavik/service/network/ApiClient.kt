package com.torsavik.service.network

/**
 * 平台 REST 接口地址。
 */
object ApiClient {

    /** Set this system property to point the app at a platform server. */
    const val BASE_PROPERTY = "torsavik.api"

    /** The platform's REST base URL, without a trailing slash; by default the local stand-in. */
    fun restBase(): String = System.getProperty(BASE_PROPERTY, "http://127.0.0.1:8480").trimEnd('/')
}
