package db;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * What StatementHolder compiles its statements on, handed in by its caller: a check that it may be
 * used now, and statement compilation.
 */
public interface StatementProvider {

    void checkState();

    SupportSQLiteStatement compileStatement(String sql);
}
