/*
 * Stand-in for the outside trial SDK com.fourthpass.billing.midp, which no registry serves: a trial on
 * launches, counted in a RecordStore. It answers unpaid: no purchase, key, setting or date passes it,
 * only launches not yet used up.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {
	/** The launches the trial allows. */
	public static final int LAUNCHES = 5;
	private static final String STORE = "TrialOnLaunches";

	/** True once LAUNCHES launches have been counted. */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		return launches() >= LAUNCHES;
	}

	/** Counts this launch. */
	public static void aptxsCheckedExpiration() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			byte[] count = { (byte) (launches(store) + 1) };
			if (store.getNumRecords() == 0) {
				store.addRecord(count, 0, 1);
			} else {
				store.setRecord(1, count, 0, 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static int launches() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			int count = launches(store);
			store.closeRecordStore();
			return count;
		} catch (Exception e) {
			// a store that cannot be read counts as used up
			return LAUNCHES;
		}
	}

	private static int launches(RecordStore store) throws Exception {
		return store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
	}
}
