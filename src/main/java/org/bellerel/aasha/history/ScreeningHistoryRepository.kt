package org.bellerel.aasha.history

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.bellerel.aasha.ml.Tier

class ScreeningHistoryRepository(private val context: Context) {

    private val historyFile: File
        get() = File(context.filesDir, "screening_history.json")

    /**
     * Add a new screening run to permanent storage JSON array file.
     * @param customDateStr Optional historical date passed by the user. If null or blank, uses system time.
     */
    @Synchronized
    fun saveRecord(
        patientName: String,
        patientAge: Int,
        tier: Tier,
        positiveVotes: Int?,
        customDateStr: String? = null
    ): ScreeningRecord {
        // The whole file is read, changed and rewritten. Only calls on this same instance are
        // serialized.
        val records = getHistory().toMutableList()
        val now = System.currentTimeMillis()
        val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
        val timeStr = timeFormat.format(Date(now))

        // The custom date is stored verbatim with the current time appended. timestamp stays the
        // current time, so it can disagree with formattedDate.
        val formattedDate = if (!customDateStr.isNullOrBlank()) {
            "$customDateStr, $timeStr"
        } else {
            SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(Date(now))
        }

        val newRecord = ScreeningRecord(
            id = "SCR_${now}",
            patientName = patientName.takeIf { it.isNotBlank() }?.trim() ?: "Anonymous",
            patientAge = patientAge,
            timestamp = now,
            formattedDate = formattedDate,
            tier = tier,
            positiveVotes = positiveVotes
        )

        // The list is kept newest first.
        records.add(0, newRecord) // Insert at the top as the most recent
        writeHistoryToFile(records)
        return newRecord
    }

    /**
     * Fetch all historical screening records, parsed from the JSON array storage.
     */
    @Synchronized
    fun getHistory(): List<ScreeningRecord> {
        if (!historyFile.exists()) return emptyList()
        // A bad entry, such as a missing key or an unknown tier name, is skipped, so the others
        // still load. A file that cannot be read or parsed at all gives an empty list.
        return try {
            val jsonString = historyFile.readText()
            val jsonArray = JSONArray(jsonString)
            val list = mutableListOf<ScreeningRecord>()
            for (i in 0 until jsonArray.length()) {
                try {
                    val obj = jsonArray.getJSONObject(i)
                    list.add(
                        ScreeningRecord(
                            id = obj.getString("id"),
                            patientName = obj.getString("patientName"),
                            patientAge = obj.getInt("patientAge"),
                            timestamp = obj.getLong("timestamp"),
                            formattedDate = obj.getString("formattedDate"),
                            tier = Tier.valueOf(obj.getString("tier")),
                            positiveVotes = if (obj.has("positiveVotes") && !obj.isNull("positiveVotes")) obj.getInt("positiveVotes") else null
                        )
                    )
                } catch (e: Exception) {
                    // The entry is left out; see above.
                }
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Delete a single historical record by its ID.
     */
    @Synchronized
    fun deleteRecord(recordId: String) {
        // An unknown id leaves the list unchanged, but the file is still rewritten.
        val records = getHistory().filter { it.id != recordId }
        writeHistoryToFile(records)
    }

    /**
     * Clear all historical records from local device storage.
     */
    @Synchronized
    fun clearAllHistory() {
        if (historyFile.exists()) {
            historyFile.delete()
        }
    }

    private fun writeHistoryToFile(records: List<ScreeningRecord>) {
        try {
            val jsonArray = JSONArray()
            for (r in records) {
                val obj = JSONObject().apply {
                    put("id", r.id)
                    put("patientName", r.patientName)
                    put("patientAge", r.patientAge)
                    put("timestamp", r.timestamp)
                    put("formattedDate", r.formattedDate)
                    // Tier is stored by enum name. Renaming a constant makes older entries fail
                    // Tier.valueOf.
                    put("tier", r.tier.name)
                    put("positiveVotes", r.positiveVotes ?: JSONObject.NULL)
                }
                jsonArray.put(obj)
            }
            historyFile.writeText(jsonArray.toString(2))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
