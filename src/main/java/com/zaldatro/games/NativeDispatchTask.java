/*
 * Delivers a string argument to a target chosen by action: a result or an error goes to a
 * MainActivity.Native bridge, and any other action passes the string to
 * MainActivity.handleMessage.
 */
package com.zaldatro.games;

public final class NativeDispatchTask implements Runnable {
            public final int action;
            public final Object target;
            public final String argument;

            public NativeDispatchTask(Object target, String argument, int action) {
                this.action = action;
                this.target = target;
                this.argument = argument;
            }

            @Override
            public void run() {
                switch (action) {
                    case 0:
                        // target is cast according to action, so it must be a Native for 0 and 1
                        // and a MainActivity otherwise, or run throws ClassCastException.
                        MainActivity.Native.deliverResult((MainActivity.Native) target, argument);
                        return;
                    case 1:
                        MainActivity.Native.deliverError((MainActivity.Native) target, argument);
                        return;
                    default:
                        MainActivity.handleMessage((MainActivity) target, argument);

                }
            }
        }
