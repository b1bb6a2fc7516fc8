package com.jalnetia.resmd;

/**
 * Represents a call back function that takes the specified parameter.
 *
 * @param <T> The type of the parameters dealt with by this callback.
 */
public interface ValueCallback<T>
{
	/**
	 * Executes the callback method.
	 * 
	 * @param value The value for the callback.
	 */
	public void onCallback(T value);

}
