/*
 * Callbacks a FileUploader makes as its upload and record creation start, progress, finish or
 * fail.
 */
package com.talnotor.utils;

public interface FileUploaderDelegate 
{
	public void didStartUploading();
	public void didProgressWithUpload(double percent);
	public void didFinishS3Uploading();
	public void didFinishUploading();
	public void didStopWithError(String errorMsg); 
}
