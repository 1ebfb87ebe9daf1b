/*
 * Base for loaders tied to a service date. The date is kept as a month/day/year string, and a
 * helper turns it into the day of the week.
 */
package dorlaren.android.bus.tracker.services.remote;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ServiceDateParsibleRemoteDataService extends
        ExceptionHandlingRemoteDataService {

    protected String serviceDate;

    public ServiceDateParsibleRemoteDataService(Context context, String serviceDate) {
        super(context);
        this.serviceDate = serviceDate;
    }

    /**
     * Returns a Calendar.DAY_OF_WEEK value from 1 for Sunday to 7 for Saturday, whatever the
     * locale's first day of week. SimpleDateFormat is lenient by default, so out-of-range months
     * or days roll over instead of failing. A string that cannot be parsed is rethrown as an
     * unchecked RuntimeException.
     */
    protected int getDayOfWeek() {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        Date parsedDate = null;
        try {
            parsedDate = format.parse(serviceDate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        Calendar cal = Calendar.getInstance(); // locale-specific
        cal.setTime(parsedDate);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public void setServiceDate(String serviceDate) {
        this.serviceDate = serviceDate;
    }
}
