package dns

import android.net.Uri
import com.obsatec.streaming.model.DnsExt
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Host failover for every backend and stream URL, fed by the session's DnsExt map: a URL whose host is a
 * map key is sent to that entry's current alternate, and a host that fails moves its entry on to the next
 * alternate. An alternate is a host name, or a whole origin such as "http://10.0.0.5:8080".
 */
object DnsRepository {
    private var dnsMap: Map<String, DnsExt> = emptyMap()

    fun getInstance() = this

    @Synchronized
    fun setDnsMap(map: Map<String, DnsExt>?) {
        dnsMap = map ?: emptyMap()
    }

    @Synchronized
    fun clear() {
        dnsMap = emptyMap()
    }

    @Synchronized
    fun rewrite(url: String): String {
        val httpUrl = url.toHttpUrlOrNull() ?: return url
        val ext = dnsMap[httpUrl.host]?.takeIf { it.altList.isNotEmpty() } ?: return url
        val alt = ext.altList[ext.index % ext.altList.size]
        val target = if (alt.contains("://")) alt.toHttpUrl() else httpUrl.newBuilder().host(alt).build()
        return httpUrl.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build().toString()
    }

    @Synchronized
    fun markUnreachable(host: String, unreachable: Boolean) {
        val ext = dnsMap[host] ?: return
        if (unreachable && ext.altList.isNotEmpty()) ext.index = (ext.index + 1) % ext.altList.size
    }

    fun resolve(url: String): Uri = Uri.parse(rewrite(url))

    fun reportError(url: String) {
        url.toHttpUrlOrNull()?.let { markUnreachable(it.host, true) }
    }
}
