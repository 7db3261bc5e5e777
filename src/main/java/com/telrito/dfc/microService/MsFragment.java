/*
 * Serializable chunk of a file in transfer, holding a temp file name, the chunk's byte offset, the
 * total size and the chunk bytes.
 */
package com.telrito.dfc.microService;

import java.io.Serializable;

public class MsFragment implements Serializable {

    private static final long serialVersionUID = 8701628184079303712L;
    String tmpFile;       // 临时文件
    /**
     * Offset is an int, so it can only address positions below 2^31 bytes.
     */
    int offset;           // 字节偏移量
    long totalSize;              // 总共大小
    byte[] data;          // 数据

    public MsFragment() {
    }

    public String getTmpFile() {
        return tmpFile;
    }

    public void setTmpFile(String tmpFile) {
        this.tmpFile = tmpFile;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long size) {
        this.totalSize = size;
    }

    /**
     * Writes the same totalSize field as setTotalSize, widening the int argument to long.
     */
    public void setSize(int size) {
        this.totalSize = size;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
