// Stand-in for the probe-log server, which can't be had here: not the app's code.
package com.jalvabex.stubs

import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Stand-in for the probe-log server (`<base>/api/obd/probe-log`), which can't be had here. It
 * takes the recording ProbeActivity uploads (JdmProbe.toJson), checks its shape, keeps it in
 * [logs] (and as a file in [dir] when one is given) and answers 201 with what it stored.
 */
class ProbeLogServer(private val dir: File? = null) : JsonServer("/api/obd/probe-log") {
    /** The recordings taken, oldest first. */
    val logs: MutableList<JSONObject> = ArrayList()

    override fun answer(body: String): Pair<Int, JSONObject> {
        val log = JSONObject(body)
        if (log.getString("token").isBlank()) throw JSONException("blank token")
        val meta = log.getJSONObject("meta")
        meta.getString("app")
        meta.getString("taken_at")
        val live = log.getJSONArray("live")
        val refused = log.getJSONArray("refused")
        val entries = log.getJSONArray("entries")
        // Each exchange is [t, cmd, reply].
        for (i in 0 until entries.length()) {
            val e = entries.getJSONArray(i)
            if (e.length() != 3) throw JSONException("entry $i is not [t, cmd, reply]")
            e.getLong(0)
        }
        val name = synchronized(logs) {
            logs.add(log)
            "probe-log-${logs.size}.json"
        }
        dir?.let { File(it.apply { mkdirs() }, name).writeText(body) }
        return 201 to JSONObject()
            .put("stored", name)
            .put("entries", entries.length())
            .put("live", live.length())
            .put("refused", refused.length())
    }
}
