/*
 * A single-method callback that performs an operation on a given View.
 */
package com.brimevio.valor;

import android.view.View;

public interface ViewOp { abstract void doViewOp(View v);
}
