/*
 * Stand-in for the app's download site (not the real one), on 127.0.0.1 only: version.json names
 * the newest versionCode, versionName, notes and package, and the package file itself is served
 * under that name. Point the app at it with -Dphonebuddy.update.base=<base>.
 */
package stubs

import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class UpdateSite(
    @Volatile var versionCode: Int = 38,
    @Volatile var versionName: String = "0.16.0",
    @Volatile var notes: List<String> = listOf("待命更省电", "看板加了提问体检"),
) {
    /** false: the site answers 503, as a site that is down for maintenance does. */
    @Volatile var online = true
    private val server = MockWebServer()
    val base get() = "http://127.0.0.1:${server.port}/xiaoyao/"

    fun start(port: Int = 7718): UpdateSite {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val apk = "xiaoyao-$versionName.apk"
                if (!online) return MockResponse().setResponseCode(503)
                return when (request.requestUrl?.encodedPath) {
                    "/xiaoyao/version.json" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                        JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                            .put("apk", apk).put("notes", JSONArray(notes)).toString())
                    // The package is 8 KiB made from its own name, so each version's file differs.
                    "/xiaoyao/$apk" -> MockResponse().setBody(Buffer().write(ByteArray(8192) { (apk[it % apk.length].code + it).toByte() }))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        println("update site stand-in at $base (versionCode $versionCode)")
        return this
    }

    fun stop() = server.shutdown()
}
