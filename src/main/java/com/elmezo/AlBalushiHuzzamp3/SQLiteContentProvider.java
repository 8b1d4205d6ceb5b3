/*
 * Abstract content-provider base holding a per-thread boolean named for transaction state.
 */
package com.elmezo.AlBalushiHuzzamp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();
}
