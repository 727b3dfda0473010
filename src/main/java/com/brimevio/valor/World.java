/*
 * Moves between the player's cities. tabCity finds the current city in the "villages" list and
 * steps by tab with wraparound. switchCity saves the current city model to a cache file and loads
 * the target's; when no cached copy loads, the city is fetched from the server instead.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.HashMap;

public class World {
	public String name = null;
	
	public void tabCity(int tab)
	{
		ValorApplication app = ValorApplication.getApplication();

		ArrayList vids = (ArrayList)app.datalist.get("villages");
		
		if (vids != null) {
			for (int i = 0; i < vids.size(); i++) {
				if (app.getCityModel().getProperty("mVID").equals(vids.get(i).toString())) {
					// Wraps in both directions: with 3 villages at index 0, tab -1 gives -1 % 3 =
					// -1, which is corrected to 2.
					int id = i + tab;
					id %= vids.size();
					
					if (id < 0) {
						id += vids.size();
					}
					
					// Landing back on the same index, as with a single village, does nothing.
					if (id == i) {
						break;
					}
					
					if (this.switchCity(vids.get(id).toString()) == false) {
						PMActivity activity = app.currentActivity;
						HashMap<String,Object> data = new HashMap<String,Object>();
		
						data.put("vid", vids.get(id).toString());
						Connection connection = new Connection(activity.pmAdapter, "base_server", "village/get", data);
						
						ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
					} else {
						HashMap<String,Object> data = new HashMap<String,Object>();
		
						data.put("vid", app.getCityModel().getProperty("mVID"));
						data.put("no_vid_override", 1);
						app.currentActivity.refreshAction(data);
					}
					break;
				}
			}
		}
	}
	
	public boolean switchCity(String vid) {
		ValorApplication app = ValorApplication.getApplication();

		// The current city is written out before the target is read; files are named by cache dir,
		// saved world id, "-" and village id.
		app.getCityModel().encode(
			app.getCacheDir() + app.getSavedWID() + "-" + app.getCityModel().getProperty("mVID"));
		
		if (app.getCityModel().decode(app.getCacheDir() + app.getSavedWID() + "-" + vid)) {
			app.getCityModel().writeData(app.datalist);
			app.currentActivity.update();
			return true;
		}
		
		return false;
	}
}
