/*
 * Finds a computer's service on the local network over NSD (DNS-SD). find() first stops any
 * earlier search, then stores the manager and a new discovery listener in the object's fields,
 * which is where stop() reads them from. Each found service whose type contains "_xiaoyao" is
 * resolved with its own resolve listener. The first result that has a host address sets the
 * per-call done flag, stops discovery and reports the IP and port. Errors that arrive before that
 * go to onFail.
 */
package com.solvevex.phonebuddy

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * 通过 NSD（mDNS/DNS-SD）在局域网中查找电脑端服务。
 * 找到并解析成功后停止搜索，失败时回调原因，由手动填地址兜底。
 */
object MdnsFinder {
    const val SERVICE_TYPE = "_xiaoyao._tcp"
    private var nsd: NsdManager? = null
    private var listener: NsdManager.DiscoveryListener? = null

    fun stop() {
        // The field is cleared before stopping, so a second call returns early. Any exception from
        // stopServiceDiscovery is swallowed.
        val l = listener ?: return
        listener = null
        try { nsd?.stopServiceDiscovery(l) } catch (_: Exception) {}
    }

    /** onFound(ip, port, 第三参数目前恒为空串) 或 onFail(reason) */
    fun find(context: Context, onFound: (String, Int, String) -> Unit, onFail: (String) -> Unit) {
        // This ends a previous search, so only one discovery listener stays registered through the
        // shared field.
        stop()
        val manager = context.applicationContext
            .getSystemService(Context.NSD_SERVICE) as? NsdManager
        if (manager == null) { onFail("这台手机不支持自动发现"); return }
        nsd = manager
        // Every listener built in this call shares this flag. Once it is set, later callbacks from
        // this call do nothing.
        var done = false

        // 找到服务本体后解析出 IP:端口；每个服务一个新的监听器，同一个不能同时解析两次
        fun resolve() = object : NsdManager.ResolveListener {
            override fun onResolveFailed(si: NsdServiceInfo, code: Int) {
                if (!done) onFail("找到电脑但解析失败（错误码 $code）")
            }
            override fun onServiceResolved(si: NsdServiceInfo) {
                if (done) return
                // A result with no host or address returns without setting done, so another
                // service's resolution can still report.
                val hostAddr = si.host ?: return
                val ip = hostAddr.hostAddress ?: return
                done = true
                stop()
                onFound(ip, si.port, "")
            }
        }

        // 每收到一个匹配的服务就去解析地址
        val disc = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onServiceFound(si: NsdServiceInfo) {
                if (done) return
                // This is a substring match, so type strings with extra characters around
                // "_xiaoyao" also pass.
                if (si.serviceType?.contains("_xiaoyao") != true) return
                // If resolveService throws, that service is skipped and discovery goes on.
                try { manager.resolveService(si, resolve()) } catch (_: Exception) {}
            }
            override fun onServiceLost(si: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, code: Int) {
                if (!done) onFail("无法开始搜索（错误码 $code，可手动填地址）")
            }
            override fun onStopDiscoveryFailed(serviceType: String, code: Int) {}
        }
        // The listener is stored before discovery starts, so stop() can unregister it from any
        // callback.
        listener = disc
        try {
            manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, disc)
        } catch (e: Exception) {
            onFail("搜索启动失败：${e.message}")
        }
    }
}
