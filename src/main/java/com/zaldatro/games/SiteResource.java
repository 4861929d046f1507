package com.zaldatro.games;

import java.io.File;

// 一个网页文件的来源：自带版本的 assets 路径，或 blobs/ 里下载的文件（只有一个不为 null）。
public final class SiteResource {
    public final String assetPath;
    public final File file;

    public SiteResource(String assetPath, File file) {
        this.assetPath = assetPath;
        this.file = file;
    }
}
