/*
 * Holds nothing; its constructor ignores the given context.
 */
package com.melnedor.locorun1;

import android.content.Context;

class NoopHelper {
    NoopHelper(Context context) {}
}
