/*
 * Holds one gold pack built from server data: its display name, optional base, bonus and sale
 * lines, price text, gold quantity, image choice, and the SKU sent to billing.
 */
package com.brimevio.dungeons;

public class GoldOffer {
	String productName;		
	String baseText;
	String bonusText;
	String saleText;
	String price;
	int quantity;
	boolean coinsImage;
	String sku;
	
	public GoldOffer(String productTitle, 
					 String baseText, 
					 String bonusText,
					 String saleText,
					 String price, 
					 int quantity,
					 boolean coinsImage,
					 String sku) {
		this.productName = productTitle;
		this.baseText = baseText;
		this.bonusText = bonusText;
		this.saleText = saleText;
		this.price = price;
		this.quantity = quantity;
		this.coinsImage = coinsImage;
		this.sku = sku;
	}
	
	/**
	 * Returns null unless bonus or sale text exists. Otherwise the bonus and sale lines are joined
	 * by newlines, with the base text placed in front. For example, base "100", no bonus and sale
	 * "20%" give "100\n20%", while base text alone gives null.
	 */
	public String getSubtitle() {
		String subtitle = "";
		
		if(bonusText != null) {
			subtitle += ("".equals(subtitle) ? "": "\n")  + bonusText;
		}
		
		if(saleText != null) {
			subtitle += (subtitle.equals("") ? "": "\n") + saleText;
		}
		
		if(subtitle.equals("")) {
			return null;
		} else {
			return (baseText == null ? "" : baseText + "\n") + subtitle;
		}

	}
	
	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isCoinsImage() {
		return coinsImage;
	}

	public void setCoinsImage(boolean coinsImage) {
		this.coinsImage = coinsImage;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public String getSku() {
		return this.sku;
	}
}
