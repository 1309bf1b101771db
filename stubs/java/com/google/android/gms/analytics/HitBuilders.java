package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders: an event hit is a map of its fields.
 */
public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> map = new LinkedHashMap<String, String>();

		public EventBuilder setCategory(String category) {
			// Keys here are plain field names; Google Analytics uses its parameter keys, such as
			// &ec.
			map.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			map.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			map.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			map.put("value", String.valueOf(value));
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(map);
		}
	}
}
