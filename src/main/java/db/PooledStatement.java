/*
 * Holds SQL text and bind arguments for androidx SupportSQLite queries, reusing instances through
 * a static pool keyed by capacity. obtain takes the smallest pooled instance whose capacity fits
 * the argument count, or builds a new one, and release returns it. Bind methods record a type code
 * and a value in parallel arrays indexed from 1, and bindTo replays them onto a real program.
 * obtain does not clear earlier bindings, so every argument must be bound or cleared before use.
 */
package db;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Keyed by capacity with one instance per key, so releasing a second instance of the same
     * capacity replaces the first in the pool.
     */
    public static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<Integer, PooledStatement>();
    public final int capacity;
    public volatile String sql;
    public int bindCount;
    public final int[] types;
    public final long[] longs;
    public final double[] doubles;
    public final String[] strings;
    public final byte[][] blobs;

    public static PooledStatement obtain(String sql, int bc) {
        synchronized (POOL) {
            // ceilingEntry picks the smallest capacity at or above bc. For bc 3 with pooled
            // capacities 2, 5 and 8, the 5 is taken and removed from the pool.
            Map.Entry<Integer, PooledStatement> e = POOL.ceilingEntry(bc);
            if (e != null) {
                POOL.remove(e.getKey());
                PooledStatement ret = e.getValue();
                ret.sql = sql;
                ret.bindCount = bc;
                return ret;
            }
        }
        // Built outside the lock when nothing fits, with capacity exactly bc.
        PooledStatement ret = new PooledStatement(bc);
        ret.sql = sql;
        ret.bindCount = bc;
        return ret;
    }

    public PooledStatement(int capacity) {
        this.capacity = capacity;
        // Each array has capacity + 1 slots because SQLite argument indexes start at 1, leaving
        // slot 0 unused.
        types = new int[capacity + 1];
        longs = new long[capacity + 1];
        doubles = new double[capacity + 1];
        strings = new String[capacity + 1];
        blobs = new byte[capacity + 1][];
    }

    public void release() {
        synchronized (POOL) {
            POOL.put(capacity, this);
            // Trim the pool back down to 10 entries once it grows past 15
            if (POOL.size() > 15) {
                // Removal walks the keys from largest to smallest, so the biggest capacities go
                // first. With 16 entries, the 6 largest are dropped and the 10 smallest stay.
                int toRemove = POOL.size() - 10;
                Iterator<Integer> it = POOL.descendingKeySet().iterator();
                while (toRemove-- > 0) {
                    it.next();
                    it.remove();
                }
            }
        }
    }

    @Override
    public String getSql() {
        return this.sql;
    }

    @Override
    public void close() {

    }

    public void bindNull(int index) {
        types[index] = 1;
    }

    public void bindLong(int index, long value) {
        types[index] = 2;
        longs[index] = value;
    }

    public void bindString(int index, String value) {
        types[index] = 4;
        strings[index] = value;
    }

    public void bindDouble(int index, double value) {
        types[index] = 3;
        doubles[index] = value;
    }

    public void bindBlob(int index, byte[] value) {
        types[index] = 5;
        blobs[index] = value;
    }

    public void clearBindings() {
        // Every slot gets code 1, so each one binds as null in bindTo.
        Arrays.fill(types, 1);
    }

    @Override
    public int getArgCount() {
        return bindCount;
    }

    @Override
    public void bindTo(SupportSQLiteProgram target) {
        // Only the first bindCount slots are sent, even when capacity is larger.
        for (int i = 1; i <= bindCount; i++) {
            // Codes: 1 null, 2 long, 3 double, 4 string, 5 blob. Any other code binds nothing.
            switch (types[i]) {
                case 1:
                    target.bindNull(i);
                    break;
                case 2:
                    target.bindLong(i, longs[i]);
                    break;
                case 3:
                    target.bindDouble(i, doubles[i]);
                    break;
                case 4:
                    target.bindString(i, strings[i]);
                    break;
                case 5:
                    target.bindBlob(i, blobs[i]);
                    break;
            }
        }
    }
}
