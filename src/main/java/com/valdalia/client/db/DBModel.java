/*
 * Collects a table, columns, WHERE clauses with their arguments, values, order and limit through
 * chained calls. One of insert, update, delete or select then runs them against DBAdapter's
 * SQLiteDatabase. Every run clears all collected state in a finally block, even when it throws, so
 * the next chain starts empty.
 */
package com.valdalia.client.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valdalia.client.util.DBAdapter;

import java.util.ArrayList;

/**
 * Fluent statement builder over DBAdapter's shared handle. The state is reset after every
 * insert/update/delete/select, so one model can run a string of statements.
 */
public class DBModel {

	private DBAdapter adapter;
	private String table;
	private String[] columns;
	private StringBuilder where = new StringBuilder();
	private ArrayList<String> args = new ArrayList<String>();
	private ContentValues values;
	private String orderBy;
	private String limit;

	public DBModel(DBAdapter adapter) {
		this.adapter = adapter;
	}

	public DBModel setTable(String table) {
		this.table = table;
		return this;
	}

	public DBModel into(String table) {
		return setTable(table);
	}

	public DBModel from(String table) {
		return setTable(table);
	}

	public DBModel from(String table, String[] columns) {
		this.columns = columns;
		return setTable(table);
	}

	public DBModel where(String clause, String arg) {
		// Clauses are joined with AND, each in parentheses:
		// where("rid=?","5").where("owner=?","x") gives "(rid=?) AND (owner=?)" with args
		// ["5","x"]. Each call adds one argument, so each clause needs exactly one placeholder.
		if (where.length() > 0)
			where.append(" AND ");
		where.append('(').append(clause).append(')');
		args.add(arg);
		return this;
	}

	public DBModel values(ContentValues values) {
		this.values = values;
		return this;
	}

	public DBModel orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	public DBModel limit(int limit) {
		this.limit = String.valueOf(limit);
		return this;
	}

	public long insert() {
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
			return db().insert(table, null, values);
		} finally {
			reset();
		}
	}

	public int update() {
		try {
			return db().update(table, values, clause(), whereArgs());
		} finally {
			reset();
		}
	}

	public int delete() {
		try {
			return db().delete(table, clause(), whereArgs());
		} finally {
			reset();
		}
	}

	public Cursor select() {
		try {
			// Any query failure yields null rather than an exception; a returned cursor belongs to
			// the caller to close.
			return db().query(table, columns, clause(), whereArgs(), null, null, orderBy, limit);
		} catch (Exception e) {
			return null;
		} finally {
			reset();
		}
	}

	private SQLiteDatabase db() {
		return adapter.getSQLiteDB();
	}

	private String clause() {
		// With no where calls the clause is null, so update and delete then touch every row of the
		// table.
		return where.length() > 0 ? where.toString() : null;
	}

	private String[] whereArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	private void reset() {
		table = null;
		columns = null;
		where.setLength(0);
		args.clear();
		values = null;
		orderBy = null;
		limit = null;
	}
}
