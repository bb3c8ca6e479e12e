// Stand-in for the pen SDK's DiRecord (the SDK's own file is not in the repo).
package com.jalvelin.ebeam.pen.sdk;

/**
 * One record of the pen's stored-data listing: creation date, label (time) and code.
 */
class DiRecord {
    String created;
    String label;
    int code;

    DiRecord(String created, String label, int code) {
        this.created = created;
        this.label = label;
        this.code = code;
    }
}
