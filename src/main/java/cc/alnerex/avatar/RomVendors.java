package cc.alnerex.avatar;

import cc.alnerex.util.DeviceUtils;

public class RomVendors {

	public enum Vendor {
		XIAOMI("XIAOMI"), SAMSUNG("SAMSUNG"), HUAWEI("HUAWEI"), ZTE("ZTE"), LG("LG"), DEFAULT("");
		
		private String marker;
		
		private Vendor(String marker) {
			this.marker = marker;
		}
		
		/**
		 * The first marker found in the upper-cased manufacturer wins. DEFAULT's empty marker
		 * matches everything, so it must stay last.
		 */
		public static Vendor detect() {
			String manufacturer = DeviceUtils.manufacturer.toUpperCase();
			for (Vendor vendor : vendors) {
				if (manufacturer.contains(vendor.marker)) {
					return vendor;
				}
			}
			return DEFAULT;
		}
	}
	
	private static Vendor[] vendors = new Vendor[] {Vendor.XIAOMI, Vendor.SAMSUNG, Vendor.HUAWEI, Vendor.ZTE, Vendor.LG, Vendor.DEFAULT};
	
}
