package com.talnotor.uploadservice;

/**
 * Names the broadcast that reports an upload's status to AbstractUploadServiceReceiver.
 */
public class UploadService {

    public static String NAMESPACE = "com.talnotor";

    public static String getActionBroadcast() {
        return NAMESPACE + ".uploadservice.broadcast.status";
    }
}
