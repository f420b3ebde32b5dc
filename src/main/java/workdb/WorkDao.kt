/*
 * Writes single rows into WorkManager's tables with raw SQLite statements. Each Dao holds an
 * EntityAdapter that pairs one SQL string with a lambda binding a record's fields to positional
 * parameters, starting at 1. Each write prepares a statement, binds it, steps it once and closes
 * it. Progress and system-id rows use INSERT OR REPLACE, so a conflicting row is overwritten.
 * Tags, names and dependencies use INSERT OR IGNORE, so an existing conflicting row is kept.
 * WorkSpecDao updates only the state and attempt count of an existing workspec.
 */
package workdb

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkTypeConverters

/**
 * Writes one entity through [sql], a prepared statement whose parameters [bind] fills from it.
 * The tables are those of resources/workdb/schema.sql.
 */
class EntityAdapter<T>(private val sql: String, private val bind: (SQLiteStatement, T) -> Unit) {
    fun write(connection: SQLiteConnection, entity: T) {
        // Prepared again on every call; no statement is kept between writes.
        val statement = connection.prepare(sql)
        try {
            bind(statement, entity)
            statement.step()
        } finally {
            // Runs even when bind or step throws, so a failed write still releases its statement.
            statement.close()
        }
    }
}

class ProgressRecord(val workSpecId: String, val progress: Data)

class ProgressDao {
    val adapter = EntityAdapter<ProgressRecord>(
        "INSERT OR REPLACE INTO workprogress (work_spec_id, progress) VALUES (?, ?)"
    ) { statement, record ->
        statement.bindText(1, record.workSpecId)
        // The progress Data is stored as the byte array produced by toByteArrayInternalV1.
        statement.bindBlob(2, Data.toByteArrayInternalV1(record.progress))
    }
}

class TagRecord(val tag: String, val workSpecId: String)

class TagDao {
    val adapter = EntityAdapter<TagRecord>(
        "INSERT OR IGNORE INTO worktag (tag, work_spec_id) VALUES (?, ?)"
    ) { statement, record ->
        statement.bindText(1, record.tag)
        statement.bindText(2, record.workSpecId)
    }
}

class SystemIdRecord(val workSpecId: String, val generation: Int, val systemId: Int)

class SystemIdDao {
    val adapter = EntityAdapter<SystemIdRecord>(
        "INSERT OR REPLACE INTO systemidinfo (work_spec_id, generation, system_id) VALUES (?, ?, ?)"
    ) { statement, record ->
        statement.bindText(1, record.workSpecId)
        // Int values are widened because SQLite binds integers as Long.
        statement.bindLong(2, record.generation.toLong())
        statement.bindLong(3, record.systemId.toLong())
    }
}

class NameRecord(val name: String, val workSpecId: String)

class NameDao {
    val adapter = EntityAdapter<NameRecord>(
        "INSERT OR IGNORE INTO workname (name, work_spec_id) VALUES (?, ?)"
    ) { statement, record ->
        statement.bindText(1, record.name)
        statement.bindText(2, record.workSpecId)
    }
}

class DependencyRecord(val workSpecId: String, val prerequisiteId: String)

class DependencyDao {
    val adapter = EntityAdapter<DependencyRecord>(
        "INSERT OR IGNORE INTO dependency (work_spec_id, prerequisite_id) VALUES (?, ?)"
    ) { statement, record ->
        statement.bindText(1, record.workSpecId)
        statement.bindText(2, record.prerequisiteId)
    }
}

/** The fields an update sets on the workspec row with [id]. */
class WorkSpecFields(val id: String, val state: WorkInfo.State, val runAttemptCount: Int)

class WorkSpecDao {
    val adapter = EntityAdapter<WorkSpecFields>(
        "UPDATE workspec SET state = ?, run_attempt_count = ? WHERE id = ?"
    ) { statement, fields ->
        statement.bindLong(1, WorkTypeConverters.stateToInt(fields.state).toLong())
        statement.bindLong(2, fields.runAttemptCount.toLong())
        // The id is bound last to match the WHERE placeholder; no row changes if the id does not
        // exist.
        statement.bindText(3, fields.id)
    }
}
