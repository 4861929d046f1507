/*
 * Listener object that hands each insets dispatch to MainActivity.applyWindowInsets and returns
 * whatever insets that method returns.
 */
package com.zaldatro.games;

import android.view.View;
import android.view.WindowInsets;

// Forwards window insets to MainActivity (setOnApplyWindowInsetsListener).
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return MainActivity.applyWindowInsets(view, insets);
    }
}
