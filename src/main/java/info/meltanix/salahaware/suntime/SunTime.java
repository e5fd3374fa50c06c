package info.meltanix.salahaware.suntime;

import android.content.Context;

/** A SunTime object represents a sun time or prayer time. */
public class SunTime {
	
	/**
	 * Identity rests on this index alone: equals and hashCode use nothing else.
	 */
	private final int index;
	
	protected SunTime(int identifier)
	{
		index = identifier;
	}
	
	/** @return the index */
	public int getIndex()
	{
		return index;
	}
	
	/** @return the corresponding salat name */
	public String getCorrespondingSalatName()
	{
		return SunTimesList.getSalatName(this);
	}
	
	/** @return the time name */
	public String getName(Context context)
	{
		return SunTimesList.getSunTimeName(context, this);
	}
	
	/** @return the time info */
	public String getInfo()
	{
		return SunTimesList.getSunTimeInfo(this);
	}
	
	/** @return next sun time */
	public SunTime getNext()
	{
		return SunTimesList.getSunTimeAt(SunTimesList.getNextSunTimeIndex(this));
	}

	/** @return previous sun time */
	public SunTime getPrevious()
	{
		return SunTimesList.getSunTimeAt(SunTimesList.getPreviousSunTimeIndex(this));
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Gives 31 + index, so equal indices always produce equal hashes.
		result = prime * result + index;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes are compared exactly, a subclass instance never equals a SunTime with
		// the same index.
		if (getClass() != obj.getClass())
			return false;
		SunTime other = (SunTime) obj;
		if (index != other.index)
			return false;
		return true;
	}
}
