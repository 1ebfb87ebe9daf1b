/*
 * Holds one app's version requirement as read from the server's JSON reply.
 * VersionData.getRequiredVersion fills five of its fields through the setters, and each value is
 * kept as the raw string, with no parsing or checks.
 */
package dorlaren.android.apptrack;

public class RequiredVersion {
	private String bundleIdentifier;
	/**
	 * Kept as text; nothing here compares it with currentVersion, so the caller decides how the
	 * two versions are ordered.
	 */
	private String requiredVersion;
	private String platform;
	private String requiredMessage;
	private String currentVersion;
	private String playStoreVersion;
	
	public String getPlayStoreVersion() {
		return playStoreVersion;
	}
	public void setPlayStoreVersion(String playStoreVersion) {
		this.playStoreVersion = playStoreVersion;
	}
	public String getCurrentVersion() {
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}
	public String getRequiredMessage() {
		return requiredMessage;
	}
	public void setRequiredMessage(String requiredMessage) {
		this.requiredMessage = requiredMessage;
	}
	public String getBundleIdentifier() {
		return bundleIdentifier;
	}
	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}
	public String getRequiredVersion() {
		return requiredVersion;
	}
	public void setRequiredVersion(String requiredVersion) {
		this.requiredVersion = requiredVersion;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	
	
}
