// Stand-in for the outside download library, written from its callers.
package com.jdb.networklibs.download;

public interface DownloadListener {
    void sendMessage(TransferInfo info);
}
