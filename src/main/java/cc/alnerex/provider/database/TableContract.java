package cc.alnerex.provider.database;

import android.provider.BaseColumns;

/**
 * Marker interface implemented by the table schema classes; provides the
 * standard BaseColumns columns.
 */
public interface TableContract extends BaseColumns {
}
