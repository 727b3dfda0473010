/*
 * Stores current and pending amounts for three resource types in parallel arrays indexed by type;
 * any type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
 */
package com.brimevio.valor;

public class MarketResources {

		int[] mNumResources = new int[3];
		int[] mPendingResources = new int[3];
		
		public int getCurrentResources(int type) {
			return mNumResources[type];
		}

		public void setCurrentResources(int type, int amount) {
			mNumResources[type] = amount;
		}
		
		public int getPendingResources(int type) {
			return mPendingResources[type];
		}
		
		public void setPendingResources(int type, int amount) {
			mPendingResources[type] = amount;
		}
}
