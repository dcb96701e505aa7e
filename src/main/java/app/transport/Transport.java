package app.transport;

import app.replica.AppDescriptor;
import app.result.TransferResult;

import java.io.File;

/**
 * One way of carrying replication packets to the server.
 */
public interface Transport {

    void setSettings(AppDescriptor settings);

    /**
     * Fetches one attached file into the given path; false when it could not be fetched.
     */
    boolean downloadFile(File destFile);

    /**
     * Sends one encoded packet and returns the decoded reply, or null when no host answered.
     */
    TransferResult send(byte[] data);
}
