package com.valreVel.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQueryBuilder;

public final class SQLiteUtils {
	/**
	 * Set by the static initializer below; stays false when the library fails to load.
	 */
	public static boolean nativeLoaded = false;
	
	/**
	 * getTableSql filters on SCHEMA_TYPES[0], so it only finds entries whose type is table.
	 */
	public static final String SCHEMA_TYPES[] = { "table", "index", "view", "trigger" }; 

	static {
		try {
			// UnsatisfiedLinkError is caught so that loading this class still succeeds without the
			// native library.
			System.loadLibrary("sqlite-utils");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError err) {
			Log.e("SQLiteUtils", "error loading native SQLite library");
		}
	}
	
	// checks to see if a table's column had a particular option (eg. "not null")
	static public boolean columnHasOption(SQLiteDatabase db, String tableName, String columnName, String optionName) throws SQLiteException {
		String sqlQuery = getTableSql(db, tableName);
		if (sqlQuery == null)
			throw new SQLiteException("could not get sql for table: " + tableName);
		
		// The first '(' and the last ')' bound the column list. For example, "CREATE TABLE t (id
		// INTEGER PRIMARY KEY, name TEXT NOT NULL)" yields "id INTEGER PRIMARY KEY, name TEXT NOT
		// NULL".
		final int indexStart = sqlQuery.indexOf('(');
		final int indexEnd = sqlQuery.lastIndexOf(')');
		if (indexStart == -1 || indexEnd == -1)
			throw new SQLiteException("invald sql for table: " + tableName);
		
		sqlQuery = sqlQuery.substring(indexStart + 1, indexEnd);
		
		// Each comma-separated piece is split on single spaces. "name TEXT NOT NULL" becomes
		// tokens name, TEXT, NOT, NULL; the first token is compared exactly with columnName, and
		// each later single token is compared with optionName ignoring case.
		final String columnDefinitions[] = sqlQuery.split(",");
		for (String column : columnDefinitions) {
			column = column.trim();
			final String capabilities[] = column.split(" ");
			
			if (capabilities[0].equals(columnName)) {
				for (int i = 1; i < capabilities.length; ++i)
					if (capabilities[i].equalsIgnoreCase(optionName))
						return true;
					
				// The first definition whose name matches decides the result; later definitions
				// are not examined.
				return false;
			}
		}
		
		throw new SQLiteException("table '" + tableName + "' does not have column " + columnName);
	}
	
	// adds a column to a db if it wasn't created before
	static public void addColumnIfMissing(SupportSQLiteDatabase db, String tableName, String columnName, String columnType) {
		// One row is enough because the cursor's column names come from the table schema, even
		// when the table is empty.
		final Cursor c = db.query(SupportSQLiteQueryBuilder.builder(tableName).limit("1").create());
		if (c != null) {
			try {
				if (c.getColumnIndex(columnName) == -1) {
					Log.d("SQLiteUtils", "altering table to add column");
					// columnType is inserted verbatim, so it may carry constraints such as
					// "INTEGER DEFAULT 0".
					db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnType));
				} else
					Log.d("SQLiteUtils", "already has column");
			} finally {
				// The cursor is closed in finally even if the ALTER statement throws.
				c.close();
			}
		} else
			Log.d("SQLiteUtils", "no cursor");
	}

    // adds a column to a db if it wasn't created before
    static public void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        // Same check as the SupportSQLiteDatabase overload, using the framework query with a limit
        // of "1".
        final Cursor c = db.query(tableName, null, null, null, null, null, null, "1");
        if (c != null) {
            try {
                if (c.getColumnIndex(columnName) == -1) {
                    Log.d("SQLiteUtils", "altering table to add column");
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s %s", tableName, columnName, columnType));
                } else
                    Log.d("SQLiteUtils", "already has column");
            } finally {
                c.close();
            }
        } else
            Log.d("SQLiteUtils", "no cursor");
    }

	// executes an asset file that's basically just a series of sql commands
	static public boolean executeAssetScript(Context context, SupportSQLiteDatabase db, String assetPath) {
		boolean ret = true;
		// If an IOException occurs or a SQLiteException propagates, endTransaction runs without
		// setTransactionSuccessful, so every statement already run is rolled back. An IOException
		// returns false; a SQLiteException reaches the caller.
		db.beginTransaction();
		try {
			final InputStream inputStream = context.getAssets().open(assetPath);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			try {
			String line;
			StringBuilder b = new StringBuilder();
			// Once a line contains BEGIN, a semicolon no longer ends the statement until a line
			// contains END;. For example, "CREATE TRIGGER x AFTER INSERT ON a BEGIN", "UPDATE b
			// SET n=1;", "END;" runs as one execSQL call.
			boolean isTrigger = false;
			while (true) {
				line = reader.readLine();
				if (line == null) {
					// Buffered text with no terminator at end of file is logged and never
					// executed.
					if (b.length() > 0)
						Log.d("SQLiteUtils", "WARNING: trailing characters in sql program");
					break;
				}
	
				// ignore comments
				line = line.trim();
				// Only whole lines that start with -- after trimming are skipped; a comment after
				// code on the same line stays in the statement.
				if (line.startsWith("--"))
					continue;
				
				b.append(line);
				b.append("\n");
				
				// handle statements with semicolons for triggers
				if (line.contains("BEGIN"))
					isTrigger = true;
				if ((!isTrigger && line.endsWith(";")) || line.contains("END;")) {
					final String sql = b.toString();
					try {
						db.execSQL(sql);
					} catch (SQLiteException err) {
						// A failed ADD COLUMN for a column that already exists is ignored, so the
						// script continues past it; any other SQLiteException aborts the script.
						boolean isDuplicateColumn = 
							(sql.startsWith("ALTER TABLE") &&
							sql.contains("ADD COLUMN") && 
							err.getMessage().contains("duplicate column name"));
						if (!isDuplicateColumn)
							throw err;
					}
					// Resetting the buffer and the trigger flag starts the next statement fresh.
					b.setLength(0);
					isTrigger = false;
				}
			}
			} finally {
				reader.close();
			}
			// Reached only after every statement has run without an uncaught exception.
			db.setTransactionSuccessful();
		} catch (IOException err) {
			Log.e("SQLiteUtils", "couldn't read sql file", err);
			ret = false;
		} finally {
			db.endTransaction();
		}
		return ret;
	}

    // executes an asset file that's basically just a series of sql commands
    static public boolean executeAssetScriptInTransaction(Context context, SQLiteDatabase db, String assetPath) {
        boolean ret = true;
        db.beginTransaction();
        try {
            final InputStream inputStream = context.getAssets().open(assetPath);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
            String line;
            StringBuilder b = new StringBuilder();
            boolean isTrigger = false;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    if (b.length() > 0)
                        Log.d("SQLiteUtils", "WARNING: trailing characters in sql program");
                    break;
                }

                // ignore comments
                line = line.trim();
                if (line.startsWith("--"))
                    continue;

                b.append(line);
                b.append("\n");

                // handle statements with semicolons for triggers
                if (line.contains("BEGIN"))
                    isTrigger = true;
                if ((!isTrigger && line.endsWith(";")) || line.contains("END;")) {
                    final String sql = b.toString();
                    try {
                        db.execSQL(sql);
                    } catch (SQLiteException err) {
                        boolean isDuplicateColumn =
                                (sql.startsWith("ALTER TABLE") &&
                                        sql.contains("ADD COLUMN") &&
                                        err.getMessage().contains("duplicate column name"));
                        if (!isDuplicateColumn)
                            throw err;
                    }
                    b.setLength(0);
                    isTrigger = false;
                }
            }
            } finally {
                reader.close();
            }
            db.setTransactionSuccessful();
        } catch (IOException err) {
            Log.e("SQLiteUtils", "couldn't read sql file", err);
            ret = false;
        } finally {
            db.endTransaction();
        }
        return ret;
    }
	
	/**
	 * Rows are copied with SELECT *, so newDefinition must have the same number of columns in the
	 * same order as the existing table. The temporary table is dropped at the end.
	 */
	static public void rebuildTable(SQLiteDatabase db, String tableName, String newDefinition) {
		// create a temp table with the new definition and insert data into it
		db.execSQL(String.format("CREATE TEMPORARY TABLE %s_Temp (%s)", tableName, newDefinition));
		db.execSQL(String.format("INSERT INTO %s_Temp SELECT * FROM %s", tableName, tableName));
		db.execSQL(String.format("DROP TABLE %s", tableName));
		db.execSQL(String.format("CREATE TABLE %s (%s)", tableName, newDefinition));
		db.execSQL(String.format("INSERT INTO %s SELECT * FROM %s_Temp", tableName, tableName));
		db.execSQL(String.format("DROP TABLE %s_Temp", tableName));
	}
	
	// checks to see if a table exists (needs at least one field, but does not matter what this field is)
	static public boolean tableExists(SQLiteDatabase db, String tableName) {
	    // table_info returns one row per column and no rows for an unknown table, so a row count
	    // above zero means the table exists.
	    final Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
	    if (cursor != null) {
	    	try {
	    		// The finally block closes the cursor even though the return happens inside try.
	    		return cursor.getCount() > 0;
	    	} finally {
	    		cursor.close();
	    	}
	    }
	    return false;
	}

	// returns the sql query for a particular table
	static public String getTableSql(SQLiteDatabase database, String tableName) {
	    // The sql column holds the table's CREATE statement text; null is returned when no row
	    // matches. String.valueOf turns a null tableName into the literal "null".
	    final Cursor c = database.rawQuery("SELECT sql FROM sqlite_master WHERE type=? AND name=?",
	            new String[] { SCHEMA_TYPES[0], String.valueOf(tableName) });
	    if (c != null) {
	    	try {
	    		if (c.moveToFirst())
	    			return c.getString(0);
	    	} finally {
  		        c.close();
	    	}
	    }
	    return null;		    
	}
}
