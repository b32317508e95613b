package cn.jpush.im.android.api.content;

/** A message's media: its id on the storage server, its local copy and the checksums of its data. */
public abstract class MediaContent extends MessageContent {
	private String mediaID;
	private String localPath;
	private long crc;
	private String hash;

	public String getMediaID() {
		return mediaID;
	}

	public void setMediaID(String mediaID) {
		this.mediaID = mediaID;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public long getCrc() {
		return crc;
	}

	public String getHash() {
		return hash;
	}
}
