/*
 * Abstract ContentProvider base holding a per-thread batch flag.
 */
package com.telvoto.malayalamradionews;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inBatch = new ThreadLocal<Boolean>();
}
