/*
 * Keeps one compiled statement per subclass SQL and lends it to one caller at a time through the
 * inUse flag. A caller arriving while it is lent gets a freshly compiled statement instead.
 * createSql supplies the text, and StatementProvider checks state and compiles.
 */
package db;

import java.util.concurrent.atomic.AtomicBoolean;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class StatementHolder {

    public final StatementProvider provider;
    public final AtomicBoolean inUse = new AtomicBoolean(false);
    public volatile SupportSQLiteStatement stmt;

    public StatementHolder(StatementProvider provider) {
        this.provider = provider;
    }

    public abstract String createSql();

    // Hands out the cached statement when it is free, otherwise compiles a new one
    public SupportSQLiteStatement acquire() {
        provider.checkState();
        if (inUse.compareAndSet(false, true)) {
            // Compiled on the first acquire and kept for later ones.
            if (stmt == null) {
                String sql = createSql();
                stmt = this.provider.compileStatement(sql);
            }
            return stmt;
        } else {
            String sql = createSql();
            return this.provider.compileStatement(sql);
        }
    }

    public void release(SupportSQLiteStatement s) {
        // Only the cached statement clears the flag; extra statements handed out while it was busy
        // are ignored here.
        if (s == stmt) {
            inUse.set(false);
        }
    }
}
