/*
 * Its one method is given the storage key, bucket and secret, and sends the file.
 */
package cn.jpush.im.android.upload;

/** Sends an upload's file to a storage service with the credentials given. */
interface Uploader {
	void upload(String apiKey, String bucket, String secret);
}
