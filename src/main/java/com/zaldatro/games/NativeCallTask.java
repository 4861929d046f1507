/*
 * Sends one of three notifications to a MainActivity.Native bridge as a Runnable, chosen by an int
 * action.
 */
package com.zaldatro.games;

public final class NativeCallTask implements Runnable {
            public final int action;
            public final MainActivity.Native nativeBridge;

            public NativeCallTask(MainActivity.Native nativeBridge, int action) {
                this.action = action;
                this.nativeBridge = nativeBridge;
            }

            @Override
            public void run() {
                switch (action) {
                    case 0:
                        MainActivity.Native.notifyShown(nativeBridge);
                        return;
                    case 1:
                        MainActivity.Native.notifyHidden(nativeBridge);
                        return;
                    // Any action other than 0 or 1 counts as a reset, so an unknown value still
                    // calls notifyReset.
                    default:
                        MainActivity.Native.notifyReset(nativeBridge);

                }
            }
        }
