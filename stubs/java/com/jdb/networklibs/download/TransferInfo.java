// Stand-in for the outside download library, written from its callers.
package com.jdb.networklibs.download;

public class TransferInfo {
    private final int id;
    private String localPath;
    private String transferPath;
    private String fileName;
    private volatile TransferStatus status = TransferStatus.Waiting;

    public TransferInfo(int id) {
        this.id = id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getTransferPath() {
        return transferPath;
    }

    public void setTransferPath(String transferPath) {
        this.transferPath = transferPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public TransferStatus getStatus() {
        return status;
    }

    void setStatus(TransferStatus status) {
        this.status = status;
    }
}
