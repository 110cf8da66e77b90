// Stand-in for the AWS Mobile SDK for Android's Kinesis recorder (aws-android-sdk-kinesis), which
// is not served here. Saved records wait in "<stream>.pending" files in the recorder's folder,
// one record a line; submitAllRecords moves them to the local file "<stream>.stream" in the same
// folder, where the real recorder would put them to the Kinesis stream.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class KinesisRecorder {

    private static final String PENDING = ".pending";

    private final File mDirectory;

    public KinesisRecorder(File directory, Regions region, AWSCredentialsProvider provider) {
        mDirectory = directory;
    }

    private static void append(File file, byte[] data, boolean newLine) {
        try {
            final FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(data);
                if (newLine) {
                    out.write('\n');
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to write " + file, e);
        }
    }

    public synchronized void saveRecord(byte[] data, String streamName) {
        mDirectory.mkdirs();
        append(new File(mDirectory, streamName + PENDING), data, true);
    }

    public synchronized void submitAllRecords() {
        final File[] files = mDirectory.listFiles();
        if (files == null) {
            return;
        }
        for (File pending : files) {
            final String name = pending.getName();
            if (!name.endsWith(PENDING)) {
                continue;
            }
            final byte[] data = new byte[(int) pending.length()];
            try {
                final DataInputStream in = new DataInputStream(new FileInputStream(pending));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("Failed to read " + pending, e);
            }
            final String stream = name.substring(0, name.length() - PENDING.length());
            append(new File(mDirectory, stream + ".stream"), data, false);
            pending.delete();
        }
    }
}
