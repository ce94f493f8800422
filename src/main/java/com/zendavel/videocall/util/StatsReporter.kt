/*
 * Watches connection stats for the session and reports which kind of network path carries the
 * call. For each active ICE candidate pair it looks up the local candidate. When that candidate's
 * type differs from the last one seen for the report's remote, it maps the type and sends it
 * through CallManager.updateCall.
 */
package com.zendavel.videocall.util

import android.content.Context
import android.util.Log
import app.peer.CallManager
import app.peer.ResultCallback
import com.zendavel.rtc.room.StatsReport
import timber.log.Timber
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StatsReporter(private val context: Context, private val session: String) {
    /**
     * Holds the last raw candidate type recorded for each remote id, so that only changes are
     * sent.
     */
    private val candidateTypes: HashMap<String, String> = HashMap()

    /**
     * For "relayed" the result is {"traffic":[{"connection":"relay"}]}, and unmapped types give
     * null.
     */
    private fun buildReportJson(candidateType: String): JSONObject? {
        var candidateType = candidateType
        candidateType = mapCandidateType(candidateType)
        if (candidateType.isEmpty()) return null

        val connection = JSONObject()
        connection.put("connection", candidateType)

        val traffic = JSONArray()
        traffic.put(connection)

        val report = JSONObject()
        report.put("traffic", traffic)

        return report
    }

    private fun mapCandidateType(candidateType: String): String {
        return when (candidateType) {
            "serverreflexive", "peerreflexive" -> "stun"
            "host" -> "local"
            "relayed" -> "relay"
            else -> ""
        }
    }

    private fun sendReport(candidateType: String) {
        var reportJson: JSONObject? = null
        try {
            reportJson = buildReportJson(candidateType)
        } catch (e: JSONException) {
            Timber.e(Log.getStackTraceString(e))
        }

        if (reportJson == null) return

        Timber.d("report: $reportJson")
        // The update is asynchronous, and its result and errors are only logged.
        CallManager.updateCall(
            context,
            session,
            reportJson,
            object : ResultCallback<JSONObject> {
                override fun onResult(result: JSONObject) {
                    Timber.d("report onResult: $result")
                }

                override fun onError(caught: Throwable) {
                    Timber.e(Log.getStackTraceString(caught))
                }
            }
        )
    }

    fun processStatsReport(report: StatsReport) {
        for (pairStats in report.iceCandidatePairStats) {
            if (!pairStats.activeCandidatePair) continue

            val stats = report.iceCandidateStats[pairStats.localCandidateId] ?: continue

            // For example, "host" for a remote sends "local", a later "host" is skipped, and a
            // switch to "relayed" sends "relay". The type is recorded before sending, so an
            // unmapped type or a failed send is not retried for that same type.
            if (candidateTypes.containsKey(report.remoteId) &&
                candidateTypes[report.remoteId] == stats.candidateType) continue

            candidateTypes[report.remoteId] = stats.candidateType
            sendReport(stats.candidateType)
        }
    }
}
