// Stand-in for the pen SDK's PenPacket (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

/**
 * One 16-byte frame received from the pen.
 */
class PenPacket {
    byte[] data;

    PenPacket(byte[] data) {
        this.data = data;
    }
}
