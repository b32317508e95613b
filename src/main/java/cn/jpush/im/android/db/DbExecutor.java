package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.ConversationManager;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.Logger;

import java.util.concurrent.Callable;

/**
 * The library's one SQLite database. A statement that fails (bad SQL, an empty table name, more
 * arguments than parameters) is logged and reported as the callers
 * expect: a null cursor, false, -1.
 */
public final class DbExecutor {
	private static final String TAG = "DbExecutor";
	private static final String DB_NAME = "im.db";
	private static SQLiteOpenHelper helper;
	private static Context helperContext;

	/** Work on the database that runs in one transaction. */
	public interface DbCallback {
		Task<Void> execute();
	}

	private DbExecutor() {
	}

	static synchronized SQLiteDatabase database() {
		if (helper == null || helperContext != ConversationManager.appContext) {
			helperContext = ConversationManager.appContext;
			helper = new SQLiteOpenHelper(helperContext, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					ConversationDb.createTable(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having) {
		try {
			return checked(database().query(table, columns, selection, selectionArgs, groupBy, having, null));
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "query failed: " + e.getMessage());
			return null;
		}
	}

	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return checked(database().rawQuery(sql, selectionArgs));
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "query failed: " + e.getMessage());
			return null;
		}
	}

	/** Runs the query now, so that its failure shows here and not in the caller's reading. */
	private static Cursor checked(Cursor cursor) {
		try {
			cursor.getCount();
			return cursor;
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			cursor.close();
			throw e;
		}
	}

	/** The new row's id, or -1. */
	public static long insert(String table, ContentValues values) {
		try {
			return database().insertOrThrow(table, null, values);
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "insert failed: " + e.getMessage());
			return -1;
		}
	}

	/** True when a row was changed. */
	public static boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return database().update(table, values, whereClause, whereArgs) > 0;
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "update failed: " + e.getMessage());
			return false;
		}
	}

	/** True when a row was deleted. */
	public static boolean delete(String table, String whereClause, String[] whereArgs) {
		try {
			return database().delete(table, whereClause, whereArgs) > 0;
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "delete failed: " + e.getMessage());
			return false;
		}
	}

	public static Task<Cursor> rawQueryAsync(final String sql, final String[] selectionArgs) {
		return Task.call(new Callable<Cursor>() {
			@Override
			public Cursor call() {
				return rawQuery(sql, selectionArgs);
			}
		}, Task.BACKGROUND_EXECUTOR);
	}

	public static Task<Long> insertAsync(final String table, final ContentValues values) {
		return Task.call(new Callable<Long>() {
			@Override
			public Long call() {
				return insert(table, values);
			}
		}, Task.BACKGROUND_EXECUTOR);
	}

	public static Task<Boolean> updateAsync(final String table, final ContentValues values,
			final String whereClause, final String[] whereArgs) {
		return Task.call(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return update(table, values, whereClause, whereArgs);
			}
		}, Task.BACKGROUND_EXECUTOR);
	}

	/** Runs the callback's work in one transaction; false (and nothing kept) when it fails. */
	public static boolean runInTransaction(DbCallback callback) {
		SQLiteDatabase db = database();
		db.beginTransaction();
		try {
			callback.execute();
			db.setTransactionSuccessful();
			return true;
		} catch (SQLException | IllegalArgumentException | IllegalStateException e) {
			Logger.warn(TAG, "transaction failed: " + e.getMessage());
			return false;
		} finally {
			db.endTransaction();
		}
	}
}
