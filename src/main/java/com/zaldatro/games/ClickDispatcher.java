/*
 * One click listener class whose kind, fixed at construction, picks the MainActivity handler: kind
 * 0 goes to onSearchClick, any other value to onMenuClick, each given the clicked view.
 */
package com.zaldatro.games;

import android.view.View;

// Routes View clicks to MainActivity.
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;

    public final MainActivity activity;

    public ClickDispatcher(MainActivity target, int kind) {
        this.kind = kind;
        this.activity = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                MainActivity.onSearchClick(activity, view);
                return;
            default:
                MainActivity.onMenuClick(activity, view);
                return;
        }
    }
}
