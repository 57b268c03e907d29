/*
 * Stand-in for the Android engine of ktor-client-android, which no registry here serves. It keeps
 * the name that data/Api.kt asks for and hands every request on to Ktor's CIO engine.
 */
package io.ktor.client.engine.android

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.HttpClientEngineFactory
import io.ktor.client.engine.cio.CIO

object Android : HttpClientEngineFactory<HttpClientEngineConfig> {
    override fun create(block: HttpClientEngineConfig.() -> Unit): HttpClientEngine = CIO.create(block)
}
