/*
 * Thin query builder over one SQLiteOpenHelper. A Query gathers conditions, bound arguments and
 * ordering, and tail() turns them into the shared FROM/WHERE/ORDER BY text used by reads and
 * aggregates. update and delete pass the WHERE text and arguments straight to SQLiteDatabase
 * instead. While the helper runs onCreate or onUpgrade, mOpening holds the database being opened,
 * so the handler's own calls on this object reuse it.
 */
package com.velsadex.slib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A SQLite database opened by name and version, queried table by table:
 * db.table("records").where("depoch", "=", "12").sum("ml"). Values always go in as parameters;
 * column names, operators and raw conditions come from the app's own code.
 */
public class SDbQuery {
    private final SQLiteOpenHelper mHelper;
    /**
     * The database being created or upgraded, while its handler runs.
     */
    private SQLiteDatabase mOpening;

    public static class OrderClause {
        final String column;
        final String direction;

        public OrderClause(String column, String direction) {
            this.column = column;
            this.direction = direction;
        }
    }

    public SDbQuery(Context context, String name, int version, SOnDbEventHandler handler) {
        mHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Calling getWritableDatabase from inside onCreate or onUpgrade would make
                // SQLiteOpenHelper throw for a recursive open, so db() returns this instance until
                // the handler finishes.
                mOpening = db;
                handler.onCreate(SDbQuery.this);
                mOpening = null;
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                mOpening = db;
                handler.onUpgrade(SDbQuery.this, oldVersion, newVersion);
                mOpening = null;
            }
        };
    }

    private SQLiteDatabase db() {
        return mOpening != null ? mOpening : mHelper.getWritableDatabase();
    }

    /**
     * IF NOT EXISTS lets onCreate or onUpgrade call this again for a table that already exists
     * without failing.
     */
    public void createTable(String name, String columns) {
        db().execSQL("CREATE TABLE IF NOT EXISTS " + name + " (" + columns + ")");
    }

    public Query table(String name) {
        return new Query(name);
    }

    public class Query {
        private final String mTable;
        /**
         * mConditions and mArgs are read together: the n-th ? across the joined conditions binds
         * the n-th argument.
         */
        private final List<String> mConditions = new ArrayList<>();
        private final List<String> mArgs = new ArrayList<>();
        private final List<OrderClause> mOrder = new ArrayList<>();
        private boolean mDistinct;

        Query(String table) {
            mTable = table;
        }

        /**
         * Only the value is bound as a parameter. The column and operator go into the SQL text as
         * given.
         */
        public Query where(String column, String op, String value) {
            mConditions.add(column + " " + op + " ?");
            mArgs.add(value);
            return this;
        }

        /**
         * A raw condition adds no argument, so it must hold no ? placeholder, or every later
         * argument would bind to the wrong place.
         */
        public Query where(String condition) {
            mConditions.add(condition);
            return this;
        }

        public Query orderBy(List<OrderClause> order) {
            mOrder.addAll(order);
            return this;
        }

        public Query orderBy(String column, String direction) {
            mOrder.add(new OrderClause(column, direction));
            return this;
        }

        public Query distinct() {
            mDistinct = true;
            return this;
        }

        /**
         * Null means no WHERE clause at all. For update and delete that reaches every row of the
         * table.
         */
        private String whereClause() {
            return mConditions.isEmpty() ? null : String.join(" AND ", mConditions);
        }

        private String[] args() {
            return mArgs.toArray(new String[0]);
        }

        /**
         * For example, table "records" with where("depoch", "=", "12") and orderBy("id", "DESC")
         * gives " FROM records WHERE depoch = ? ORDER BY id DESC".
         */
        private String tail() {
            String where = whereClause();
            StringBuilder sql = new StringBuilder(" FROM ").append(mTable);
            if (where != null) sql.append(" WHERE ").append(where);
            for (int i = 0; i < mOrder.size(); i++) {
                sql.append(i == 0 ? " ORDER BY " : ", ")
                        .append(mOrder.get(i).column).append(' ').append(mOrder.get(i).direction);
            }
            return sql.toString();
        }

        public List<HashMap<String, String>> get() {
            List<HashMap<String, String>> rows = new ArrayList<>();
            // With distinct set, DISTINCT applies to whole rows because every column is selected.
            // Each row becomes a map from column name to the column's string value.
            try (Cursor c = db().rawQuery("SELECT " + (mDistinct ? "DISTINCT " : "") + "*" + tail(), args())) {
                while (c.moveToNext()) {
                    HashMap<String, String> row = new HashMap<>();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.put(c.getColumnName(i), c.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }

        /**
         * Given distinct, count("ml") builds COUNT(DISTINCT ml). If the cursor has no first row,
         * the result is 0.
         */
        private int aggregate(String function, String column) {
            String expr = function + "(" + (mDistinct ? "DISTINCT " : "") + column + ")";
            try (Cursor c = db().rawQuery("SELECT " + expr + tail(), args())) {
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        }

        public int sum(String column) {
            return aggregate("SUM", column);
        }

        public int count(String column) {
            return aggregate("COUNT", column);
        }

        public int max(String column) {
            return aggregate("MAX", column);
        }

        private ContentValues values(Map<String, String> row) {
            ContentValues values = new ContentValues();
            for (Map.Entry<String, String> entry : row.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            return values;
        }

        /**
         * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
         */
        public long insert(Map<String, String> row) {
            return db().insert(mTable, null, values(row));
        }

        /**
         * All rows are committed together only if the loop ends without an exception. A thrown
         * exception skips setTransactionSuccessful, so endTransaction rolls every row back.
         */
        public void insert(List<? extends Map<String, String>> rows) {
            SQLiteDatabase db = db();
            db.beginTransaction();
            try {
                for (Map<String, String> row : rows) db.insert(mTable, null, values(row));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Only the columns in the map change, in the rows that the where conditions match. The
         * return value is the number of rows changed.
         */
        public int update(Map<String, String> row) {
            return db().update(mTable, values(row), whereClause(), args());
        }

        public int delete() {
            return db().delete(mTable, whereClause(), args());
        }
    }
}
