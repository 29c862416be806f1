package com.jaltero.network.download;

import a.a.a.b_2;
import a.a.a.j;
import a.a.a.n;

import com.jaltero.util.Logger;

import java.io.IOException;

class FtpTaskListener implements j {
	final b_2 client;
	final DownloadTask2 task;
	
	FtpTaskListener(DownloadTask2 task,b_2 client) {
		this.task = task;
		this.client = client;
	}
	
	@Override
	public void a() {
		Logger.debug("GoodPlayerDownloadTask","ftp download started");
		task.startTime = System.currentTimeMillis();
		task.updateStatus(1);
	}
	
	@Override
	public void a(int bytes) {
		// abort the transfer once the task has been cancelled
		if(task.cancelled) {
			try {
				client.b(true);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (n e) {
				e.printStackTrace();
			}
		}		
		// Bytes are still counted after an abort request, because the cancel branch does not
		// return from this method.
		task.downloadedBytes += bytes;
		task.taskInfo.setDownloadedSize(task.downloadedBytes);
		task.readCount++;		
		// A total size of zero or less takes the else branch on the first read and sets status 3.
		if(task.downloadedBytes < task.taskInfo.getTotalSize()) {	
			task.taskInfo.setSpeed(task.currentSpeed());
			task.taskInfo.setRemainingTime(task.formatRemainingTime(task.taskInfo.getTotalSize(),
					  task.taskInfo.getDownloadedSize()));
			
			// Status 2 is posted on every second read only, so the counter restarts at 0 after
			// each post.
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
	public void b() {
		Logger.debug("GoodPlayerDownloadTask","ftp download failed");
		task.handleTransferFailure(3);
	}
	
	@Override
	public void c() {
		Logger.debug("GoodPlayerDownloadTask","ftp download completed");
		task.updateStatus(3);
	}
	
	@Override
	public void d() {
		Logger.debug("GoodPlayerDownloadTask","ftp download aborted");
		task.updateStatus(6);
	}	
	
}
