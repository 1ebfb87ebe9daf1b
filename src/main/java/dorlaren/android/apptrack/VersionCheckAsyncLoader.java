package dorlaren.android.apptrack;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Date;

import org.json.JSONException;

import dorlaren.android.backend.remote.HTTPForbiddenAccessException;

/**
 * Loads the RequiredVersion for one bundle on a background thread. A failure is not thrown. It is
 * kept in error and the result is null, so callers check hasFatalException,
 * hasAuthorizationException or getError after delivery.
 */
public class VersionCheckAsyncLoader extends AsyncTaskLoader<Object> {

	private RequiredVersion mRequiredVersion;
	private Throwable error = null;
	private String bundleIdentifier;
	private long startTime;
	private String tdsUser;
	
	
	public VersionCheckAsyncLoader(Context context, String bundleIdentifier, String tdsUser) {
		super(context);
		
		this.bundleIdentifier = bundleIdentifier;
		this.tdsUser = tdsUser;
	}
	
	
	@Override 
	 public RequiredVersion loadInBackground() {
		//keep track of the start time
		RequiredVersion version = null;
		startTime = new Date().getTime();
		
		try {
			// A null result with no error means the server sent an empty body.
			version = VersionData.getRequiredVersion(bundleIdentifier, tdsUser);
			// Cleared on success so an error from an earlier load does not outlive a later good
			// result.
			error = null;
		} catch (Exception e) {
			error = e;
		}
		return version;
		 
	 }

	 /* Runs on the UI thread */
	 @Override 
	 public void deliverResult(Object data) {
		 if (isReset()) {
			 /* 
			  * An async query came in while the loader is stopped.  We 
			  * don't need the result.
			  */
			 onReleaseResources(data);
			 return;
		 }
		 RequiredVersion oldRequiredVersion = mRequiredVersion;
		 if (isStarted()) {
			 /* 
			  * If the Loader has been started, deliver the result.
			  */
			 super.deliverResult(data);
		 }
		 /* At this point we can release the resources associated with
		  *'oldRequiredVersion' if needed; now that the new result has been delivered.
		  */
		 if (oldRequiredVersion != null) {
			 // The old result is released only when it differs from the new one, since
			 // onStartLoading can deliver the same object again.
			 if (oldRequiredVersion != data){
				 onReleaseResources(oldRequiredVersion);
			 }
		 }
	 } 

	 @Override 
	 protected void onStartLoading() {
		 if (mRequiredVersion != null) {
			 deliverResult(mRequiredVersion);
		 }
		 
		 if (takeContentChanged() || mRequiredVersion == null) {
			 /*
			  * If the observer to the data set against which this Loader
			  *is registered signals a change, or no result currently
			  *exists, start loading.
			  */
			 forceLoad();
		 } 
	 } 
	 
	/* Runs on the UI thread */ 
	 @Override
	 protected void onStopLoading() {
		 cancelLoad();
	 } 

	 @Override 
	 protected void onReset() {
		 onStopLoading();
		 if (mRequiredVersion != null) {
			 onReleaseResources(mRequiredVersion);
			 mRequiredVersion = null;
		 }	
	 }

	 @Override
	 public void onCanceled(Object data) { 
		 super.onCanceled(data);
		 onReleaseResources(data); 
	 } 

	 protected void onReleaseResources(Object data) {
		 /* Nothing to release for a RequiredVersion.
		  *All resource associated with the Loader 
		  *should be released here.
		 */ 
	 }
	 
	 public boolean hasFatalException() {
		// Only a JSONException counts as fatal. VersionData throws it when a field is missing from
		// a parsable response, while an unparsable body arrives as ServerConnectionException.
		return (error != null && (error instanceof JSONException));
	 }
	 
	 public boolean hasAuthorizationException() {
		 return (error != null && (error instanceof HTTPForbiddenAccessException));
	 }

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}
	 
	 
	
}
