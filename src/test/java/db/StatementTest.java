/*
 * Runs PooledStatement and StatementHolder against an in-memory SQLite database opened through the
 * androidx support helper, with one table t of five columns. open() also empties the static
 * PooledStatement.POOL, so each test starts with no pooled statements. The first test checks which
 * pooled statement obtain returns, that all five bind kinds reach the database through bindTo and
 * a query, and how many statements release keeps. The second test checks when StatementHolder
 * hands out its cached statement.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatementTest {

    SupportSQLiteDatabase db;

    @Before
    public void open() {
        // name(null) makes the database in memory, so nothing carries over between tests.
        SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(RuntimeEnvironment.getApplication()).name(null)
                        .callback(new SupportSQLiteOpenHelper.Callback(1) {
                            @Override
                            public void onCreate(SupportSQLiteDatabase db) {
                                // Columns without declared types keep each value with the type it
                                // was bound as.
                                db.execSQL("create table t (a, b, c, d, e)");
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                            }
                        }).build());
        db = helper.getWritableDatabase();
        PooledStatement.POOL.clear();
    }

    @Test
    public void pooledStatementReusesSmallestFitBindsAllKindsAndTrimsThePool() {
        PooledStatement two = PooledStatement.obtain("x", 2);
        PooledStatement five = PooledStatement.obtain("x", 5);
        two.release();
        five.release();
        // The pool holds capacities 2 and 5. For 3 bindings, 2 is too small, so the smallest one
        // that fits, the 5, comes back.
        PooledStatement insert = PooledStatement.obtain("insert into t values (?, ?, ?, ?, ?)", 3);
        assertSame(five, insert);
        // obtain was asked for 3 bindings, so the count is raised to 5 to match the five
        // placeholders.
        insert.bindCount = 5;
        // Indices start at 1, as in SQLite.
        insert.bindNull(1);
        insert.bindLong(2, 7);
        insert.bindDouble(3, 2.5);
        insert.bindString(4, "s");
        insert.bindBlob(5, new byte[]{1, 2});
        SupportSQLiteStatement statement = db.compileStatement(insert.getSql());
        insert.bindTo(statement);
        statement.executeInsert();

        PooledStatement query = PooledStatement.obtain("select * from t where b = ? and d = ?", 2);
        query.bindLong(1, 7);
        query.bindString(2, "s");
        Cursor cursor = db.query(query);
        assertTrue(cursor.moveToFirst());
        // Column a was bound null, c holds 2.5 and e holds the two-byte blob.
        assertTrue(cursor.isNull(0));
        assertEquals(2.5, cursor.getDouble(2), 0);
        assertArrayEquals(new byte[]{1, 2}, cursor.getBlob(4));
        cursor.close();

        PooledStatement.POOL.clear();
        // Releases capacities 1 to 16 into an empty pool. Size 10 with largest key 10 means
        // capacities 1 to 10 are kept and 11 to 16 are not.
        for (int capacity = 1; capacity <= 16; capacity++) {
            new PooledStatement(capacity).release();
        }
        assertEquals(10, PooledStatement.POOL.size());
        assertEquals(10, (int) PooledStatement.POOL.lastKey());
    }

    @Test
    public void statementHolderSharesItsStatementOnlyWhileFree() {
        // checkState does nothing here, statements are compiled on the test database, and
        // createSql supplies the one statement text.
        StatementHolder holder = new StatementHolder(new StatementProvider() {
            @Override
            public void checkState() {
            }

            @Override
            public SupportSQLiteStatement compileStatement(String sql) {
                return db.compileStatement(sql);
            }
        }) {
            @Override
            public String createSql() {
                return "delete from t";
            }
        };
        // The first acquire gets the cached statement. While it is out, the next acquire gets a
        // newly compiled one.
        SupportSQLiteStatement cached = holder.acquire();
        SupportSQLiteStatement busy = holder.acquire();
        assertNotSame(cached, busy);
        holder.release(busy);
        // Releasing the extra statement does not replace the cache: while the cached one is still
        // out, acquire compiles another.
        assertNotSame(cached, holder.acquire());
        holder.release(cached);
        // Once the cached statement is released, acquire hands out the same object again.
        assertSame(cached, holder.acquire());
    }
}
