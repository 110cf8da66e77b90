package com.nordanix.plugins.gluanalytics;

/**
 * A stream that keeps saved records until they are submitted.
 */
public interface IRecordStream {

    void saveRecord(String record);

    void submitAllRecords();
}
