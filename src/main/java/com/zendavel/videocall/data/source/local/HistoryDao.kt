/*
 * Room queries over the call_history table. truncate empties the whole table, while deleteAll
 * removes only the rows whose status is 'missedCall'. update rewrites a row's fields, matched by
 * callLogId.
 */
package com.zendavel.videocall.data.source.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.zendavel.videocall.data.History

@Dao
interface HistoryDao {
    @Query("SELECT * FROM call_history")
    fun getHistory(): List<History>

    @Query("DELETE FROM call_history")
    fun truncate()

    @Query("DELETE from call_history WHERE status == 'missedCall'")
    fun deleteAll()

    @Insert
    fun insert(history: History?)

    @Query("UPDATE call_history SET callTime = (:callTime), partnerList = (:partnerList), callType = (:callType), status = (:status) WHERE callLogId IN (:callLogId)")
    fun update(callLogId: String?, callTime: String?, partnerList: String?, callType: String?, status: String?)
}
