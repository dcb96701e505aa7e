/*
 * Passes the outcome of one HTTP file download to ReplicaFilesTask, along with the cancel flag,
 * file row and target path given at construction. Response and progress events just call the
 * interface defaults.
 */
package app.replica;

import http.HttpErrorResponse;
import http.ResponseHandler;

import app.transfer.ReplicaFileRow;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReplicaFileDownloadHandler implements ResponseHandler {	
	
	public final ReplicaFilesTask downloader;
	public final AtomicBoolean cancelFlag; 
	public final ReplicaFileRow syncRecord;
	public final String path;
	
	public ReplicaFileDownloadHandler(ReplicaFilesTask downloader, AtomicBoolean cancelFlag, ReplicaFileRow syncRecord, String path) {
		this.downloader = downloader;
		this.cancelFlag = cancelFlag;
		this.syncRecord = syncRecord;
		this.path = path;
    }

	@Override
    public void onResponse(HttpErrorResponse hrm) {
	    ResponseHandler.super.onResponse(hrm);
    }

	@Override
	public final void onComplete(Exception e, HttpErrorResponse hrm, Object resultData) {
		// resultData is cast to File here, so a result of another type throws ClassCastException
		// before the task is reached.
		downloader.handleDownloadResult(cancelFlag, syncRecord, path, e, hrm, (File) resultData);
    }

	@Override
    public void onProgress(HttpErrorResponse hrm, long loaded, long max) {
	    ResponseHandler.super.onProgress(hrm, loaded, max);		 
    }
}
