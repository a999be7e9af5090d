package com.zenlelor.nusdk.livetuning;

/**
 * Hears each chunk Decompress.unzip writes: the buffer, the bytes of it written, and the size the
 * archive records for the entry (-1 when it records none).
 */
interface DecompressListener {
    void onProgressChanged(byte[] buffer, int size, long entrySize);
}
