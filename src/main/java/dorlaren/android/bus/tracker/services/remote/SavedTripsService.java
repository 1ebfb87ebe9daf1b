/*
 * Keeps each client's saved trips as one JSON array in a private app file. The file is named from
 * a fixed prefix and the client id, for example "trackedtrips_42". loadExistingSavedTrips reads
 * and maps the whole file, and saveTrips replaces it with the array the caller built. Subclasses
 * combine the two for load-modify-save updates. Each update rewrites the file completely.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

import dorlaren.android.backend.remote.ServerConnectionException;
import dorlaren.android.bus.tracker.domain.remote.UserDefinedTrip;

public abstract class SavedTripsService extends ExceptionHandlingRemoteDataService {
	private static String TRACKED_TRIPS_FILENAME = "trackedtrips";
	/**
	 * Forms the per-client part of the file name, so each client id has its own separate list.
	 */
	private Long clientId;
	
	public SavedTripsService(Context context, Long clientId) {
		super(context);
		this.clientId = clientId;
	}

	protected UserDefinedTrip[] loadExistingSavedTrips() throws FileNotFoundException, ServerConnectionException {
		UserDefinedTrip[] allTrips = null;
		FileInputStream inputStream = null;
		BufferedReader reader = null;
		try {
			// openFileInput throws FileNotFoundException when this client has never saved; the
			// outer catch turns that into a null result.
			inputStream = context.openFileInput(TRACKED_TRIPS_FILENAME + "_" + clientId);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			reader = new BufferedReader(inputStreamReader, 8192);
			ObjectMapper mapper = new ObjectMapper();
			try {
				allTrips = mapper.readValue(reader, UserDefinedTrip[].class);
			} catch (JsonMappingException jme) {
				// Parsing problems in the local file are reported as ServerConnectionException,
				// which hasFatalException treats as non-fatal.
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException e) {
				throw new ServerConnectionException(e);
			} finally
			{
				// Close failures are swallowed so they cannot replace the result or the exception
				// in flight. Closing the reader also closes the stream beneath it.
				try
				{
					reader.close();
				} catch (Throwable t) {}
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					} catch (Throwable t) {}
				}
			}	
		} catch (FileNotFoundException fnfe) {
			// Nothing to load.
		}
		// Null here means either that no file exists yet or that the file held a JSON null.
		return allTrips;
	}
	
	protected void saveTrips(UserDefinedTrip[] trips) throws FileNotFoundException, ServerConnectionException
	{
		FileOutputStream outputStream = null;
		BufferedWriter writer = null;
		// MODE_PRIVATE truncates any existing file, so the array written below fully replaces the
		// previous list. A failure to open propagates to the caller.
		outputStream = context.openFileOutput(TRACKED_TRIPS_FILENAME + "_" + clientId, Context.MODE_PRIVATE);
	    
	    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
		writer = new BufferedWriter(outputStreamWriter, 8192);
		ObjectMapper mapper = new ObjectMapper();
		try {
			mapper.writeValue(writer, trips);
		} catch (JsonMappingException jme) {
			throw new ServerConnectionException(jme);
		} catch (JsonParseException jpe) {
			throw new ServerConnectionException(jpe);
		} catch (IOException e) {
			// Write errors become ServerConnectionException, matching how load failures are
			// reported.
			throw new ServerConnectionException(e);
		} finally
		{
			try 
			{
				writer.close();
			} catch (Throwable t) {}
			if (outputStream != null)
			{
				try 
				{
					outputStream.close();
				} catch (Throwable t) {}
			}
		}	
	}
	
}
