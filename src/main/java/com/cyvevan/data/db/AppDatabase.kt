/*
 * Defines the Room database that holds the tests, associations, folders and multi_analyses tables
 * at schema version 12, and opens it from a file in app storage. build registers a chain of
 * migrations, one per version step from 1 to 12. Room runs them in order from the version found on
 * disk, so an old install is upgraded step by step and keeps its rows. Each migration adds tables
 * or columns, or fills values into existing rows. The migrations are top-level values that only
 * build refers to.
 */
package com.cyvevan.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.FolderEntity
import com.cyvevan.data.entity.TestEntity

/**
 * AppDatabase — single Room database. Bump the version and add a migration when entities change.
 */
@Database(
    entities = [TestEntity::class, AssociationEntity::class, FolderEntity::class, MultiAnalysisEntity::class],
    version = 12,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass, and each abstract getter returns the DAO that runs queries
 * against this one database.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun testDao(): TestDao
    abstract fun associationDao(): AssociationDao
    abstract fun folderDao(): FolderDao
    abstract fun multiAnalysisDao(): MultiAnalysisDao

    companion object {
        /**
         * Uses the application context so the database does not keep an Activity alive. Every call
         * opens a new instance, so callers should share one. No destructive fallback is
         * configured, so Room fails on open if any step from the on-disk version to 12 is missing
         * from this list.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "n16ass.db")
                .addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4,
                    MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7,
                    MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11, MIGRATION_11_12,
                )
                .build()
    }
}

/**
 * Both columns are nullable, so existing tests read NULL until an analysis is stored.
 */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tests ADD COLUMN aiAnalysis TEXT")
        db.execSQL("ALTER TABLE tests ADD COLUMN aiAnalysisAt INTEGER")
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tests ADD COLUMN remoteId TEXT")
        // SQLite needs a DEFAULT to add a NOT NULL column to a table that has rows, so existing
        // tests start as not pending sync.
        db.execSQL("ALTER TABLE tests ADD COLUMN pendingSync INTEGER NOT NULL DEFAULT 0")
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // With no WHERE clause, every test, deleted ones included, is queued for upload. strftime
        // gives seconds, which are scaled to milliseconds, so 5 s becomes 5000.
        db.execSQL("UPDATE tests SET pendingSync = 1, updatedAt = CAST(strftime('%s','now') AS INTEGER) * 1000")
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The column set must match what Room expects for the folders entity, because Room checks
        // the schema after migrating. IF NOT EXISTS keeps the statement from failing if the table
        // is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS folders (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL, deletedAt INTEGER, remoteId TEXT, pendingSync INTEGER NOT NULL DEFAULT 0)")
        // Nullable, so every existing test starts outside any folder.
        db.execSQL("ALTER TABLE tests ADD COLUMN folderId INTEGER")
    }
}

val MIGRATION_5_6: Migration = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tests ADD COLUMN sourceShareToken TEXT")
    }
}

val MIGRATION_6_7: Migration = object : Migration(6, 7) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tests ADD COLUMN sourceLabel TEXT")
    }
}

val MIGRATION_7_8: Migration = object : Migration(7, 8) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The empty-string default only satisfies NOT NULL. The UPDATEs below replace it straight
        // away.
        db.execSQL("ALTER TABLE tests ADD COLUMN clientUid TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE folders ADD COLUMN clientUid TEXT NOT NULL DEFAULT ''")
        // randomblob runs once per row, so each row gets its own value: 16 random bytes become 32
        // lowercase hex characters.
        db.execSQL("UPDATE tests   SET clientUid = lower(hex(randomblob(16))) WHERE clientUid = ''")
        db.execSQL("UPDATE folders SET clientUid = lower(hex(randomblob(16))) WHERE clientUid = ''")
    }
}

val MIGRATION_8_9: Migration = object : Migration(8, 9) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE tests ADD COLUMN pendingAnalysisJobId TEXT")
    }
}

val MIGRATION_9_10: Migration = object : Migration(9, 10) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Rows are keyed by a text id rather than a generated integer.
        db.execSQL("CREATE TABLE IF NOT EXISTS multi_analyses (id TEXT NOT NULL PRIMARY KEY, structuredJson TEXT NOT NULL, programsCsv TEXT NOT NULL, testCount INTEGER NOT NULL, createdAt INTEGER NOT NULL)")
    }
}

val MIGRATION_10_11: Migration = object : Migration(10, 11) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing rows get an empty JSON array, the same as the entity's default for testsJson.
        db.execSQL("ALTER TABLE multi_analyses ADD COLUMN testsJson TEXT NOT NULL DEFAULT '[]'")
    }
}

val MIGRATION_11_12: Migration = object : Migration(11, 12) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE folders ADD COLUMN remoteOwnerLabel TEXT")
        db.execSQL("ALTER TABLE folders ADD COLUMN sharedPermission TEXT")
        // The default of 0 makes every existing folder count as the user's own rather than
        // received.
        db.execSQL("ALTER TABLE folders ADD COLUMN is_foreign INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE tests ADD COLUMN ownerLabel TEXT")
        db.execSQL("ALTER TABLE tests ADD COLUMN is_foreign INTEGER NOT NULL DEFAULT 0")
    }
}
