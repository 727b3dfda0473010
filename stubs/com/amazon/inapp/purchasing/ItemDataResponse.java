// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing), not rebuilt: the
// answer to an item data request, which the stand-in never makes.
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
	ItemDataResponse() {
	}
}
