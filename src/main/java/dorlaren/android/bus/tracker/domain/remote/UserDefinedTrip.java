package dorlaren.android.bus.tracker.domain.remote;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Object to hold the properties of a user defined trip as selected by the user
 *
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserDefinedTrip 
	implements Parcelable	
{

	/**
	 * Because of ignoreUnknown, Jackson skips JSON properties this class does not declare.
	 */
	private String serviceDate;
	private int departureStopOffset = -1;
	private int destinationStopOffset = -1;
	/**
	 * Names default to empty strings because equals and hashCode call methods on them and fail on
	 * null.
	 */
	private String departureStopName = "";
	private String destinationStopName = "";
	private int departureTimeOffset = -1;
	private String departureTimeName = "";
	
	/**
	 * Constructor
	 */
	public UserDefinedTrip() 
	{
		
	}
	
	/**
	 * Instantiates a new user defined trip.
	 *
	 * @param parcel the parcel to use for construction
	 */
	public UserDefinedTrip(Parcel parcel) 
	{
    	// Fields must be read in exactly the order writeToParcel writes them, so any change must
    	// be made in both places.
    	serviceDate = parcel.readString();
    	departureStopOffset = parcel.readInt();
    	destinationStopOffset = parcel.readInt();
    	departureStopName = parcel.readString();
    	destinationStopName = parcel.readString();
    	departureTimeOffset = parcel.readInt();
    	departureTimeName = parcel.readString();
	}

	/**
	 * Instantiates a new user defined trip.
	 *
	 * @param serviceDate the service date of the trip
	 * @param departureStopOffset the departure stop offset
	 * @param departureStopName the departure stop name
	 * @param destinationStopOffset the destination stop offset
	 * @param destinationStopName the destination stop name
	 * @param departureTimeOffset the departure time offset
	 * @param departureTimeName the departure time name
	 */
	public UserDefinedTrip(String serviceDate, int departureStopOffset, String departureStopName,
							int destinationStopOffset, String destinationStopName,
							int departureTimeOffset, String departureTimeName) 
	{
		
		// The parameter order differs from the field and parcel order: the departure stop name
		// comes before the destination stop offset.
		this.serviceDate = serviceDate;
		this.departureStopOffset = departureStopOffset;
		this.destinationStopOffset = destinationStopOffset;
		this.departureStopName = departureStopName;
		this.destinationStopName = destinationStopName;
		this.departureTimeOffset = departureTimeOffset;
		this.departureTimeName = departureTimeName;
		
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
    @Override
    public int describeContents() 
    {
            return 0;
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
    	
	    // This order must match the Parcel constructor above.
	    dest.writeString(this.serviceDate);
	    dest.writeInt(this.departureStopOffset);
	    dest.writeInt(this.destinationStopOffset);
	    dest.writeString(this.departureStopName);
	    dest.writeString(this.destinationStopName);
	    dest.writeInt(this.departureTimeOffset);
	    dest.writeString(this.departureTimeName);
	    
    }
    
    /**
     * Used to regenerate the object.
     */
    public static final Parcelable.Creator<UserDefinedTrip> CREATOR
                            = new Parcelable.Creator<UserDefinedTrip>() 
   {
        // Android requires this field to be public, static and named CREATOR to rebuild instances
        // from a parcel.
        public UserDefinedTrip createFromParcel(Parcel in) 
        {
                return new UserDefinedTrip(in);
        }

        public UserDefinedTrip[] newArray(int size) 
        {
                return new UserDefinedTrip[size];
        }
   };
   
   /**
    * Gets the departure stop offset.
    *
    * @return the departure stop offset
    */
   public int getDepartureStopOffset() {
		return departureStopOffset;
	}

	/**
	 * Sets the departure stop offset.
	 *
	 * @param departureStopOffset the new departure stop offset
	 */
	public void setDepartureStopOffset(int departureStopOffset) {
		this.departureStopOffset = departureStopOffset;
	}

	/**
	 * Gets the destination stop offset.
	 *
	 * @return the destination stop offset
	 */
	public int getDestinationStopOffset() {
		return destinationStopOffset;
	}

	/**
	 * Sets the destination stop offset.
	 *
	 * @param destinationStopOffset the new destination stop offset
	 */
	public void setDestinationStopOffset(int destinationStopOffset) {
		this.destinationStopOffset = destinationStopOffset;
	}

	/**
	 * Gets the departure stop name.
	 *
	 * @return the departure stop name
	 */
	public String getDepartureStopName() {
		return departureStopName;
	}

	/**
	 * Sets the departure stop name.
	 *
	 * @param departureStopName the new departure stop name
	 */
	public void setDepartureStopName(String departureStopName) {
		this.departureStopName = departureStopName;
	}

	/**
	 * Gets the destination stop name.
	 *
	 * @return the destination stop name
	 */
	public String getDestinationStopName() {
		return destinationStopName;
	}

	/**
	 * Sets the destination stop name.
	 *
	 * @param destinationStopName the new destination stop name
	 */
	public void setDestinationStopName(String destinationStopName) {
		this.destinationStopName = destinationStopName;
	}

	/**
	 * Gets the departure time offset.
	 *
	 * @return the departure time offset
	 */
	public int getDepartureTimeOffset() {
		return departureTimeOffset;
	}

	/**
	 * Sets the departure time offset.
	 *
	 * @param departureTimeOffset the new departure time offset
	 */
	public void setDepartureTimeOffset(int departureTimeOffset) {
		this.departureTimeOffset = departureTimeOffset;
	}

	/**
	 * Gets the departure time name.
	 *
	 * @return the departure time name
	 */
	public String getDepartureTimeName() {
		return departureTimeName;
	}

	/**
	 * Sets the departure time name.
	 *
	 * @param departureTimeName the new departure time name
	 */
	public void setDepartureTimeName(String departureTimeName) {
		this.departureTimeName = departureTimeName;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		
		boolean isEqual = false;
		
		if(obj instanceof UserDefinedTrip)
		{
			UserDefinedTrip temp = (UserDefinedTrip)obj;
			
			// serviceDate is left out, so trips with the same stops and departure time on
			// different dates compare equal. The other trip's names are compared with equals and
			// must not be null.
			if((temp.getDepartureStopOffset() == this.departureStopOffset) &&
				(temp.getDestinationStopOffset() == this.destinationStopOffset) &&
				(temp.getDepartureTimeOffset() == this.departureTimeOffset) &&
				(temp.getDepartureStopName().equals(this.departureStopName)) &&
				(temp.getDestinationStopName().equals(this.destinationStopName)) &&
				(temp.getDepartureTimeName().equals(this.departureTimeName)))
			{
				isEqual = true;
			}
		}
		
		return isEqual;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		int hashCode = 0;
		
        // Sums the same fields used by equals and also skips serviceDate, so equal trips hash
        // alike. Overflow simply wraps.
        hashCode = this.departureStopOffset + this.destinationStopOffset +
        		this.departureTimeOffset + this.departureStopName.hashCode() + 
        		this.destinationStopName.hashCode() + this.departureTimeName.hashCode();
        
        return hashCode;
	}
   
}
