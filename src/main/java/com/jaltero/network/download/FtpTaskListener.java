/*
 * Bridges ftp4j transfer events to a DownloadTask2. started stamps the start time, and each
 * transferred chunk adds to the task's byte count and progress fields. The terminal callbacks push
 * the matching status or error code to the task. The listener writes the task's fields directly
 * rather than through its own state.
 */
package com.jaltero.network.download;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import com.jaltero.util.Logger;

import java.io.IOException;

class FtpTaskListener implements FTPDataTransferListener {
	final FTPClient client;
	final DownloadTask2 task;
	
	FtpTaskListener(DownloadTask2 task,FTPClient client) {
		this.task = task;
		this.client = client;
	}
	
	@Override
	public void started() {
		Logger.debug("GoodPlayerDownloadTask","ftp download started");
		task.startTime = System.currentTimeMillis();
		task.updateStatus(1);
	}
	
	@Override
	public void transferred(int bytes) {
		// abort the transfer once the task has been cancelled
		if(task.cancelled) {
			// Errors from aborting are only printed; either way the return keeps bytes of a
			// cancelled transfer out of the count.
			try {
				client.abortCurrentDataTransfer(true);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (FTPIllegalReplyException e) {
				e.printStackTrace();
			}
			return;
		}		
		task.downloadedBytes += bytes;
		task.taskInfo.setDownloadedSize(task.downloadedBytes);
		task.readCount++;		
		// With a total size of zero or less (unknown) only completed() sets status 3.
		if(task.taskInfo.getTotalSize() <= 0 || task.downloadedBytes < task.taskInfo.getTotalSize()) {	
			task.taskInfo.setSpeed(task.currentSpeed());
			task.taskInfo.setRemainingTime(task.formatRemainingTime(task.taskInfo.getTotalSize(),
					  task.taskInfo.getDownloadedSize()));
			
			// Speed and remaining time refresh on every chunk, but status 2 is pushed only on
			// every second one. For example, with total 1000 and 400-byte chunks, the second chunk
			// (800) pushes status 2 and resets the counter, and the third (1200) reaches the else
			// branch.
			if(task.readCount >= 2){
				task.updateStatus(2);
				task.readCount = 0;				
			}
		}else {
			Logger.info("GoodPlayerDownloadTask","TASK_STATUS_COMPLETED");
			task.updateStatus(3);
		}				
	}			
	 
	@Override
	public void failed() {
		Logger.debug("GoodPlayerDownloadTask","ftp download failed");
		task.setError(3);
	}
	
	@Override
	public void completed() {
		Logger.debug("GoodPlayerDownloadTask","ftp download completed");
		task.updateStatus(3);
	}
	
	@Override
	public void aborted() {
		Logger.debug("GoodPlayerDownloadTask","ftp download aborted");
		task.updateStatus(6);
	}	
	
}
