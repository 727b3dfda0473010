/*
 * Holds one entry of the rally queue as serializable data: target coordinates, an event type
 * string and a finish time.
 */
package com.brimevio.valor;

import java.io.Serializable;

/**
 * Rally event class used in the rally queue
 *
 */
public class RallyEvent implements Serializable {

	public String coords;
	public String type;
	public long timeFinished;
	private static final long serialVersionUID = 7515874935759468453L;
	
	public RallyEvent(String coords, String type, long timeFinished){
		this.coords = coords;
		this.type = type;
		this.timeFinished = timeFinished;
	}
}
