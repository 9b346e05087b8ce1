package com.ralrito.ionport.serialization;

import java.util.Date;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Date class with nanosecond precision. Joda time is backing.
 *
*/
public class DateWithNanoseconds {

	private DateTime dateTime;

	/**
	 * Every constructor and setter keeps nanoseconds / MS_IN_NS equal to the millis-of-second of
	 * dateTime, so the -1 start value never survives construction.
	 */
	private int nanoseconds = -1; // only nanoseconds-of-second -- 0-999999999

	/**
	 * Nanoseconds per millisecond, used to convert between millis-of-second and
	 * nanoseconds-of-second.
	 */
	public static final int MS_IN_NS = 1000*1000;
	public static final int MAX_NS = 999999999; // max nanoseconds of a second

	public long getTime()
	{
		return dateTime.getMillis();
	}

	/**
	 * Default constructor, creates a DateTimeWithNanoseconds with the current date/time.
	 */
	public DateWithNanoseconds()
	{
		dateTime = new DateTime();
		syncNanosecondsFromBaseTime();
	}

	/**
	 * Copy constructor
	 *
	 * @param dateWithNanoseconds date/time with nanoseconds to copy from
	 */
	public DateWithNanoseconds(DateWithNanoseconds dateWithNanoseconds)
	{
		// new DateTime(long) uses the default zone, so a copy does not carry over a zone set by
		// convertToUTC.
		dateTime = new DateTime(dateWithNanoseconds.getTime());
		nanoseconds = dateWithNanoseconds.nanoseconds;
		// Millis-of-second is re-derived from the copied nanoseconds so the two fields agree.
		syncBaseTimeFromNanoseconds();
	}

	/**
	 * Constructor with epoch time in milliseconds.
	 *
	 * @param epochTime  epoch time, milliseconds
	 */
	public DateWithNanoseconds(long epochTime)
	{
		dateTime = new DateTime(epochTime);
		syncNanosecondsFromBaseTime();
	}

	/**
	 * Constructor with epoch time in milliseconds plus nanoseconds-of-second (-epoch-milliseconds) precision
	 *
	 * @param epochTime  epoch time, milliseconds
	 * @param nanoseconds  nanoseconds past the second
	 */
	public DateWithNanoseconds(long epochTime, int nanoseconds)
	{
		dateTime = new DateTime(epochTime);
		this.nanoseconds = nanoseconds;
		// The millis-of-second of epochTime are replaced by nanoseconds / MS_IN_NS, e.g. 1500 with
		// 250000000 gives 1250 ms; Joda throws for quotients above 999.
		syncBaseTimeFromNanoseconds();
	}

	/**
	 * Constructor with date/time but no nanoseconds precision.
	 *
	 * @param date date to copy from.
	 */
	public DateWithNanoseconds(Date date)
	{
		dateTime = new DateTime(date.getTime());
		syncNanosecondsFromBaseTime();
	}

	/**
	 * Constructor with date/time and nanoseconds precision
	 *
	 * @param date date to copy seconds/milliseconds from
	 * @param nanoseconds  nanoseconds (only nanos)
	 */
	public DateWithNanoseconds(Date date, int nanoseconds)
	{
		dateTime = new DateTime(date.getTime());
		this.nanoseconds = nanoseconds;
		syncBaseTimeFromNanoseconds();
	}

	/**
	 * Getter for the nanoseconds-of-second
	 * @return nanoseconds-of-second
	 */
	public int getNanoseconds() {
		return nanoseconds;
	}

	/**
	 * Setter for the nanoseconds-of-second
	 *
	 * @param nanoseconds the new nanoseconds value
	 */
	public void setNanoseconds(int nanoseconds)
	{
		// Only 0 to MAX_NS is accepted, which keeps the millis-of-second between 0 and 999.
		if ((nanoseconds < 0) || (nanoseconds > MAX_NS))
			throw new IllegalArgumentException();

		this.nanoseconds = nanoseconds;
		syncBaseTimeFromNanoseconds();
	}

	/** Private method to sync nanoseconds from joda time base time **/
	private void syncNanosecondsFromBaseTime()
	{
		// Sub-millisecond digits become zero: millis-of-second 250 gives 250000000.
		nanoseconds = dateTime.getMillisOfSecond() * MS_IN_NS;
	}

	/** Private method to sync joda time base time from nanoseconds **/
	private void syncBaseTimeFromNanoseconds()
	{
		// Integer division truncates, so 123456789 ns gives 123 ms; DateTime is immutable, so the
		// returned copy must be reassigned.
		dateTime = dateTime.millisOfSecond().setCopy(nanoseconds / MS_IN_NS);
	}

	/**
	 * Convert the current date/time to UTC
	 */
	public void convertToUTC() {
		// The instant is unchanged; only the zone used by the field getters differs, so getTime,
		// equals and hashCode are unaffected.
		if (dateTime.getZone() != DateTimeZone.UTC)
			dateTime = dateTime.toDateTime(DateTimeZone.UTC);
	}

	/**
	 * Accessor for year
	 *
	 * @return year
	 */
	public int getYear() {
		return dateTime.getYear();
	}

	/**
	 * Accessor for month of year (1-12; 1 == January)
	 *
	 * @return month of year
	 */
	public int getMonthOfYear() {
		return dateTime.getMonthOfYear();
	}

	/**
	 * Accessor for day of month (1-31)
	 *
	 * @return day of month
	 */
	public int getDayOfMonth() {
		return dateTime.getDayOfMonth();
	}

	/**
	 * Accessor for hour of day (0-23; 0 == midnight/12:00am)
	 *
	 * @return hour of day
	 */
	public int getHourOfDay() {
		return dateTime.getHourOfDay();
	}

	/**
	 * Accessor for minute of hour (0-59)
	 *
	 * @return minute of hour
	 */
	public int getMinuteOfHour() {
		return dateTime.getMinuteOfHour();
	}

	/**
	 * Accessor for second of minute (0-59)
	 *
	 * @return second of minute
	 */
	public int getSecondOfMinute() {
		return dateTime.getSecondOfMinute();
	}

	/**
	 * Accessor for millisecond of second (0-999; <b>NOTE:</b> more precise nanoseconds is via getNanoseconds())
	 *
	 * @return millisecond of second
	 */
	public int getMillisOfSecond() {
		return dateTime.getMillisOfSecond();
	}

	/**
	 * {@inheritDoc}
	 * <br /><b>NOTE:</b> Incorporates nanoseconds.
	 */
	@Override
	public int hashCode()
	{
		// Built from the same two values that equals compares for DateWithNanoseconds arguments.
		HashCodeBuilder b = new HashCodeBuilder(33,55);
		b.append(getTime()).append(getNanoseconds());
		return b.toHashCode();
	}

	/**
	 * {@inheritDoc}
	 * <br /><b>NOTE:</b> Incorporates nanoseconds.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// These checks run only when assertions are enabled with -ea.
		assert(nanoseconds >= 0);
		assert((nanoseconds/MS_IN_NS) == dateTime.getMillisOfSecond());  // sanity

		if (obj == null)
			return false;

		// default to just comparing date seconds/milliseconds when passed a plain Java Date
		if (obj instanceof Date)
			return new EqualsBuilder().append(dateTime.getMillis(), ((Date)obj).getTime()).isEquals();
		if (obj instanceof DateWithNanoseconds == false)
			return false;

		DateWithNanoseconds anotherDateTimeWithNanoseconds = (DateWithNanoseconds) obj;

		return new EqualsBuilder()
            .append(dateTime.getMillis(), anotherDateTimeWithNanoseconds.dateTime.getMillis())
            .append(nanoseconds, anotherDateTimeWithNanoseconds.getNanoseconds())
            .isEquals();
	}

	/**
	 * Compares by milliseconds, then by nanoseconds.
	 * <br /><b>NOTE:</b> Incorporates nanoseconds.
	 */
	public int compareTo(DateWithNanoseconds anotherDateTimeWithNanoseconds)
	{
		assert(nanoseconds >= 0);
		assert((nanoseconds/MS_IN_NS) == dateTime.getMillisOfSecond());  // sanity
		assert(anotherDateTimeWithNanoseconds.getNanoseconds() >= 0);

		// Milliseconds decide first; nanoseconds only break ties within the same millisecond, e.g.
		// 250000001 sorts after 250000000.
		return new CompareToBuilder()
            .append(dateTime.getMillis(), anotherDateTimeWithNanoseconds.dateTime.getMillis())
            .append(nanoseconds, anotherDateTimeWithNanoseconds.getNanoseconds())
            .toComparison();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Joda prints milliseconds only, so digits below a millisecond do not appear.
		return dateTime.toString();
	}
}
