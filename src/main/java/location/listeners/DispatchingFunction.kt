/*
 * A single function type that switches on typeId to run one small action, using targetObject and
 * extraData as captured values and param as the call argument. Id 0 sends a location, or null, as
 * a map to a pending method channel result. Id 1 removes a runnable from a handler, and id 2
 * cancels a job and forwards an event to a producer channel. Ids 3 to 6, 9 and every other id
 * write a record through a DAO adapter on the given SQLite connection. Ids 7 and 8 run direct
 * UPDATE statements on workspec. Each cast must match its id, or a ClassCastException is thrown.
 */
package location.listeners

import android.location.Location
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkTypeConverters.stateToInt
import events.ResultEvent
import handlers.HandlerHolder
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import workdb.DependencyDao
import workdb.DependencyRecord
import workdb.NameDao
import workdb.NameRecord
import workdb.ProgressDao
import workdb.ProgressRecord
import workdb.SystemIdDao
import workdb.SystemIdRecord
import workdb.TagDao
import workdb.TagRecord
import workdb.WorkSpecDao
import workdb.WorkSpecFields

/**
 * Single-argument function whose behaviour is selected by [typeId]
 */
class DispatchingFunction(
    val typeId: Int,
    val targetObject: Any,
    val extraData: Any,
) : (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(param: Any?): Any? {
        when (typeId) {
            0 -> {
                val result = targetObject as MethodChannel.Result
                val plugin = extraData as LocationPlugin
                val location = param as Location?
                result.success(if (location != null) plugin.toMap(location) else null)
                return Unit
            }

            1 -> {
                val holder = targetObject as HandlerHolder
                val runnable = extraData as Runnable
                holder.handler.removeCallbacks(runnable)
                return Unit
            }

            2 -> {
                val job = targetObject as Job
                val channel = extraData as ProducerScope<ResultEvent>
                val result = param as ResultEvent
                // The job is cancelled before the event is offered. trySend does not suspend, so
                // if the channel cannot take the event it is dropped without throwing.
                job.cancel(null)
                channel.trySend(result)
                return Unit
            }

            3 -> {
                val dao = targetObject as ProgressDao
                val entity = extraData as ProgressRecord
                val connection = param as SQLiteConnection
                // The write uses whatever connection the caller passes in, so this branch opens no
                // transaction of its own; ids 4, 5, 6, 9 and the fallback follow the same pattern.
                dao.adapter.write(connection, entity)
                return Unit
            }

            4 -> {
                val dao = targetObject as TagDao
                val entity = extraData as TagRecord
                val connection = param as SQLiteConnection
                dao.adapter.write(connection, entity)
                return Unit
            }

            5 -> {
                val dao = targetObject as SystemIdDao
                val entity = extraData as SystemIdRecord
                val connection = param as SQLiteConnection
                dao.adapter.write(connection, entity)
                return Unit
            }

            6 -> {
                val dao = targetObject as NameDao
                val entity = extraData as NameRecord
                val connection = param as SQLiteConnection
                dao.adapter.write(connection, entity)
                return Unit
            }

            7 -> {
                val state = targetObject as WorkInfo.State
                val id = extraData as String
                val connection = param as SQLiteConnection
                // Parameters bind from index 1, and the finally block closes the statement even if
                // binding or stepping throws.
                val statement = connection.prepare("UPDATE workspec SET state=? WHERE id=?")
                try {
                    statement.bindLong(1, stateToInt(state).toLong())
                    statement.bindText(2, id)
                    statement.step()
                    // This branch alone returns a count: the number of rows the UPDATE changed,
                    // which is 0 when no workspec row has this id.
                    return getTotalChangedRows(connection)
                } finally {
                    statement.close()
                }
            }

            8 -> {
                val data = targetObject as Data
                val id = extraData as String
                val connection = param as SQLiteConnection
                val statement = connection.prepare("UPDATE workspec SET output=? WHERE id=?")
                try {
                    // The output Data is stored as its serialised byte form in a blob column.
                    statement.bindBlob(1, Data.toByteArrayInternalV1(data))
                    statement.bindText(2, id)
                    statement.step()
                    return Unit
                } finally {
                    statement.close()
                }
            }

            9 -> {
                val dao = targetObject as WorkSpecDao
                val update = extraData as WorkSpecFields
                val connection = param as SQLiteConnection
                dao.adapter.write(connection, update)
                return Unit
            }

            else -> {
                val dao = targetObject as DependencyDao
                val entity = extraData as DependencyRecord
                val connection = param as SQLiteConnection
                dao.adapter.write(connection, entity)
                return Unit
            }
        }
    }
}
