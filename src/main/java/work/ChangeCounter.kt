package work

import androidx.sqlite.SQLiteConnection

object ChangeCounter {
    /** Rows changed by the last INSERT, UPDATE or DELETE on [connection]. */
    fun changedRows(connection: SQLiteConnection): Int {
        val statement = connection.prepare("SELECT changes()")
        try {
            statement.step()
            return statement.getLong(0).toInt()
        } finally {
            statement.close()
        }
    }
}
