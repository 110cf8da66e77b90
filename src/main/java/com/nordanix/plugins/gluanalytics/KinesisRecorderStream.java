/*
 * Adapts a Kinesis recorder to IRecordStream. create builds a Cognito caching credentials provider
 * and a recorder that stores records under the app's files directory. Both interface methods post
 * their work to a handler on the given looper, which runs posts in order, so a save posted before
 * a submit is stored before that submit runs. Runtime errors from the recorder are logged with the
 * stream name and dropped, so callers get no failure signal.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.File;
import java.nio.charset.Charset;

/**
 * A record stream over a Kinesis recorder whose saved records wait in a folder of the app's
 * files. Saving and submitting run on the looper, off the caller's thread.
 */
public class KinesisRecorderStream implements IRecordStream {

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());
    private final Handler mHandler;
    private final KinesisRecorder mRecorder;
    /**
     * Every record from this instance goes to this one stream name.
     */
    private final String mStreamName;

    private KinesisRecorderStream(Handler handler, KinesisRecorder recorder, String streamName) {
        mHandler = handler;
        mRecorder = recorder;
        mStreamName = streamName;
    }

    public static KinesisRecorderStream create(Context context, Looper looper, String streamName,
            AwsProperties aws, String dirName) {
        // The region name is converted once and shared by the credentials provider and the
        // recorder.
        final Regions region = Regions.fromName(aws.region);
        final CognitoCachingCredentialsProvider credentials = new CognitoCachingCredentialsProvider(
                context, aws.accountId, aws.identityPoolId, aws.unauthenticatedRoleArn,
                aws.authenticatedRoleArn, region);
        // The constructor is private, so an instance is made only through create.
        return new KinesisRecorderStream(new Handler(looper),
                new KinesisRecorder(new File(context.getFilesDir(), dirName), region, credentials),
                streamName);
    }

    @Override
    public void saveRecord(final String record) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Records are stored as UTF-8 bytes in the recorder's directory until a submit
                    // sends them.
                    mRecorder.saveRecord(record.getBytes(Charset.forName("UTF-8")), mStreamName);
                } catch (RuntimeException e) {
                    // Catching here stops a failing save from escaping the runnable, which would
                    // end the looper's thread and lose the work posted after it.
                    YLoggers.error(mLog, e, "KINESIS", "SAVE", "s", mStreamName);
                }
            }
        });
    }

    @Override
    public void submitAllRecords() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends every record stored so far; this is network work, which is why it runs
                    // on the looper and not on the caller's thread.
                    mRecorder.submitAllRecords();
                } catch (RuntimeException e) {
                    YLoggers.error(mLog, e, "KINESIS", "SUBMIT", "s", mStreamName);
                }
            }
        });
    }
}
