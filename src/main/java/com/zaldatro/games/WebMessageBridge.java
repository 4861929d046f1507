/*
 * Answers each accepted page message by sending back its id, the part before the first newline,
 * together with the mark Guard computes for the rest.
 */
package com.zaldatro.games;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

// 页面发来 "编号\n请求串"，宿主算出标记后回传 "编号\n标记"。
public final class WebMessageBridge extends WebMessagePort.WebMessageCallback {
    public final MainActivity activity;

    public WebMessageBridge(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMessage(WebMessagePort port, WebMessage message) {
        String data = message == null ? null : message.getData();
        int sep = data == null ? -1 : data.indexOf('\n');
        // The id must be 1 to 12 characters, otherwise the message is dropped; for "42\nq|ab" sep
        // is 2, the id is "42" and "q|ab" goes to computeMark.
        if (sep <= 0 || sep > 12) {
            return;
        }
        String body = data.substring(sep + 1);
        String mark = Guard.computeMark(activity, body);
        try {
            port.postMessage(new WebMessage(data.substring(0, sep) + "\n" + mark));
        } catch (Exception ignore) {
        }
    }
}
