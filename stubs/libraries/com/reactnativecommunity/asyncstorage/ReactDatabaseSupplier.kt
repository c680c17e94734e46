/*
 * Small working replacement for AsyncStorage's database (the React Native library is not served
 * here): a real SQLite database, RKStorage, with the table catalystLocalStorage(key, value) that
 * the JS side writes its persisted state into.
 */
package com.reactnativecommunity.asyncstorage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ReactDatabaseSupplier private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "RKStorage", null, 1) {
  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

  fun get(): SQLiteDatabase = writableDatabase

  companion object {
    private var instance: ReactDatabaseSupplier? = null

    /** One database per application, as in a process. */
    @Synchronized
    fun getInstance(context: Context): ReactDatabaseSupplier {
      val appContext = context.applicationContext
      return instance?.takeIf { it.context === appContext }
          ?: ReactDatabaseSupplier(appContext).also { instance = it }
    }
  }
}
