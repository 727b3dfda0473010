/*
 * Holds a named, typed value that can be serialized, with a lazily created list of observers. set
 * accepts only non-null values of the current value's class or a subclass and returns whether the
 * value changed; notifying observers is a separate call. The observer list is transient, so after
 * deserialization it starts empty.
 */
package com.brimevio.valor;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class Property<T> implements Serializable {
	private static final long	serialVersionUID	= -4776766626970113069L;
	private String 				mName;
	private T 					mValue;
	transient private List<ModelObserver> 
								mObservers = null;
	
	public Property(final String inName, final T inValue)
	{
		super();
		mName = inName;
		mValue = inValue;
	}

	public String toString() 
	{
		return super.toString() + " name:" + mName + " value:" + mValue;
	}
	
	public List<ModelObserver> getObservers()
	{
		// Created on first use, which also rebuilds the list after deserialization, when the
		// transient field comes back null.
		if(mObservers == null) mObservers = new LinkedList<ModelObserver>();
		return mObservers;
	}
	
	@SuppressWarnings("unchecked")
	public boolean set(final Object inValue)
	{
		if (isValidValue(inValue)) 
		{
			// Returns true only on a real change; an equal value leaves mValue as it is and
			// returns false. mValue must be non-null here.
			if(!mValue.equals(inValue))
			{
				mValue = (T)inValue;
				return true;
			}
			return false;
		}
		else 
		{
			try 
			{
				// An invalid value is logged through a printed stack trace rather than thrown, so
				// the caller only sees false.
				throw new Exception("invalid value "+inValue+" for property "+mName);
			} catch (Exception e) {e.printStackTrace();}
		}
		return false;
	}

	public T get()
	{
		return mValue;
	}

	public Class<T> getType()
	{
		return (Class<T>) mValue.getClass();
	}

	private boolean isValidValue(final Object inValue) 
	{
		Class<?> valueClass = mValue.getClass();
		if (inValue != null) 
		{			
			// A property holding an Integer accepts another Integer but rejects a Long or a
			// String; null is always rejected.
			if (( inValue.getClass() == valueClass) || (valueClass.isAssignableFrom(inValue.getClass())))
			{
				return true;
			}
		}
		return false;
	}

	public void addObs(ModelObserver obs)
	{
		getObservers().add(obs);
	}
	
	public void removeObs(ModelObserver obs)
	{
		getObservers().remove(obs);
	}
	
	protected void notify(Model inModel, String inKey, Object inValue)
	{
		for(ModelObserver obs : getObservers())
		{
			obs.onNotify(inModel, inKey, inValue);
		}
	}
}
