package com.brimevio.valor;

/**
 * observe this instance to be notified when there is a change on one of the objects fields.
 */
public interface ModelObserver 
{
	/**
	 * 
	 * @param model
	 * @param key
	 * @param value this is the new value that key was set to.
	 */
	public void onNotify(Model model, String key, Object value);
}
