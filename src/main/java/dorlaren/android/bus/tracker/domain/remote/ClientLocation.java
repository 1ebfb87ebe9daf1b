/*
 * Holds one client record that Jackson fills from JSON, skipping keys it does not know, and that
 * can cross Android component boundaries as a Parcel. writeToParcel and the Parcel constructor are
 * a pair that must list the fields in the same order with matching Parcel calls; CREATOR hands
 * that constructor to the framework.
 */
package dorlaren.android.bus.tracker.domain.remote;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One client of the company, as the server's client location list gives it
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class ClientLocation 
	implements Parcelable
{

	private Long clientID;
	private String clientName;
	private String website;
	private String phoneNumber;
	private Long companyLocationId;
	private boolean visible;

	/**
	 * Jackson needs this no-argument constructor to create the object before calling the setters.
	 */
	public ClientLocation() 
	{
		
	}

	public ClientLocation(Parcel parcel) 
	{
		// Read in the order writeToParcel writes.
		clientID = (Long) parcel.readValue(Long.class.getClassLoader());
		clientName = parcel.readString();
		website = parcel.readString();
		phoneNumber = parcel.readString();
		companyLocationId = (Long) parcel.readValue(Long.class.getClassLoader());
		// The boolean travels as 1 or 0; any other int would read as false.
		visible = parcel.readInt() == 1;
	}

	@Override
	public int describeContents() 
	{
		// Nothing written is a file descriptor, so no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeValue(clientID);
		dest.writeString(clientName);
		dest.writeString(website);
		dest.writeString(phoneNumber);
		dest.writeValue(companyLocationId);
		dest.writeInt(visible ? 1 : 0);
	}

	public static final Parcelable.Creator<ClientLocation> CREATOR
			= new Parcelable.Creator<ClientLocation>() 
	{
		public ClientLocation createFromParcel(Parcel in) 
		{
			return new ClientLocation(in);
		}

		public ClientLocation[] newArray(int size) 
		{
			return new ClientLocation[size];
		}
	};

	public Long getClientID() {
		return clientID;
	}

	public void setClientID(Long clientID) {
		this.clientID = clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Long getCompanyLocationId() {
		return companyLocationId;
	}

	public void setCompanyLocationId(Long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
