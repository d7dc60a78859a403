/*
 * Groups plain value holders; CallQualitySettings is a mutable bean whose setters store each value
 * exactly as given, with no range or consistency checks between the fields.
 */
package com.oblezo.ws.manager;

/**
 * Value objects built from CMS attributes (CmsAttributeWrapper).
 */
public class AttributeObjects {

	/** The call quality monitor's settings; absent numbers are -1. */
	public static class CallQualitySettings {
		private boolean enableCallQualitySettings;
		private int qosIntervalSec;
		private int treshold;
		private int messageIntervalSec;
		/**
		 * The array is stored and returned by reference, so a caller that changes its elements
		 * after setting or getting it changes these settings too.
		 */
		private int[] packetLossLevels;

		public boolean isEnableCallQualitySettings() {
			return enableCallQualitySettings;
		}

		public void setEnableCallQualitySettings(boolean enable) {
			this.enableCallQualitySettings = enable;
		}

		public int getQosIntervalSec() {
			return qosIntervalSec;
		}

		public void setQosIntervalSec(int qosIntervalSec) {
			this.qosIntervalSec = qosIntervalSec;
		}

		public int getTreshold() {
			return treshold;
		}

		public void setTreshold(int treshold) {
			this.treshold = treshold;
		}

		public int getMessageIntervalSec() {
			return messageIntervalSec;
		}

		public void setMessageIntervalSec(int messageIntervalSec) {
			this.messageIntervalSec = messageIntervalSec;
		}

		public int[] getPacketLossLevels() {
			return packetLossLevels;
		}

		public void setPacketLossLevels(int[] packetLossLevels) {
			this.packetLossLevels = packetLossLevels;
		}
	}
}
