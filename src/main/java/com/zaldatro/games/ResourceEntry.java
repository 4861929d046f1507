/*
 * Immutable value holder: both fields are set once by the constructor, and the class has no
 * setters or logic.
 */
package com.zaldatro.games;

import java.io.File;

// 一个缓存资源：MIME 类型 + 本地文件。
public final class ResourceEntry {
    public final String mimeType;
    public final File file;

    public ResourceEntry(String mimeType, File file) {
        this.mimeType = mimeType;
        this.file = file;
    }
}
