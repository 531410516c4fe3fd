/*
 * Gates a MIDlet on a launch count kept in an RMS record store. expirationOnLaunches opens or
 * creates the store, and isExpired either reports expiry with a message form or replaces the
 * newest record with the count plus one. Until setIsCheckedExpiration runs, setCurrent only
 * remembers the latest screen, which is shown once the check completes. All state is static and
 * shared.
 */
package com.brabetix.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Counts application launches in a record store and shows an expiry message
 * once the configured number of launches is reached.
 */
public class TrialOnLaunches implements CommandListener {

	/** Last status message */
	protected static String _statusMessage;

	/** Reference to original MIDlet */
	protected static MIDlet _originalMidlet;

	protected static final boolean DEBUG_ENABLED = false;

	/** Name of record store holding the launch counter */
	protected static String _recordStoreName = "MASAPPEXP";

	/** Command to exit Midlet */
	protected static Command _okCommand;

	protected static void log(final String message) {
		_statusMessage = message;
	}
	
	public static String MAS_PERMITRUN_URL = MasUrl.MAS_PERMITRUN_URL;

	public static String DISPLAY_MESSAGE = MasUrl.DISPLAY_MESSAGE;

	/**
	 * While false, setCurrent stores screens instead of showing them.
	 */
	private static boolean _isCheckedExpiration = false;

	private static Displayable _displayable = null;

	private static Display _display = null;

	private static Alert _alert = null;

	/**
	 * Returns to deferred mode and forgets any pending screen.
	 */
	public static void clearIsCheckedExpiration() {
		_isCheckedExpiration = false;
		_display = null;
		_displayable = null;
		_alert = null;
	}

	/**
	 * Shows the pending screen only if both display and displayable were recorded; a recorded
	 * alert appears first, then yields to the displayable. The flag is set even when nothing was
	 * pending.
	 */
	public static void setIsCheckedExpiration() {
		if (!_isCheckedExpiration && _display != null
				&& _displayable != null) {
			if (_alert != null) {
				_display.setCurrent(_alert, _displayable);
			} else {
				_display.setCurrent(_displayable);
			}
		}
		_isCheckedExpiration = true;
	}

	/**
	 * Before the check completes, each call overwrites the previous pending screen, so only the
	 * last one is shown.
	 */
	public static void setCurrent(final Display display, final Alert alert, final Displayable displayable) {
		if (!_isCheckedExpiration) {
			_display = display;
			_displayable = displayable;
			_alert = alert;
		} else {
			display.setCurrent(alert, displayable);
		}
	}

	public static void setCurrent(final Display display, final Displayable displayable) {
		if (!_isCheckedExpiration) {
			_display = display;
			_displayable = displayable;
			// Drops an alert left by an earlier deferred call so it is not shown later.
			_alert = null;
		} else {
			display.setCurrent(displayable);
		}
	}

	/**
	 * Exits the MIDlet.
	 */
	public void commandAction(final Command cmd, final Displayable disp) {
		// Every command on these forms ends the MIDlet.
		_originalMidlet.notifyDestroyed();
	}

	/**
	 * Needs _originalMidlet, which expirationOnLaunches sets.
	 */
	public static void displayExpiredMessage() {
		final Form form = new Form("");
		form.append(DISPLAY_MESSAGE);
		// Add the OK Command
		_okCommand = new Command("好的", Command.SCREEN, 1);
		form.addCommand(_okCommand);
		form.setCommandListener(new TrialOnLaunches());

		Display.getDisplay(_originalMidlet).setCurrent(form);
	}

	public static void displayMessage(final String message) {
		final Form form = new Form("");
		form.append(message);
		// Add the OK Command
		form.addCommand(new Command("好的", Command.SCREEN, 1));
		form.setCommandListener(new TrialOnLaunches());

		Display.getDisplay(_originalMidlet).setCurrent(form);
	}

	public static boolean isExpired(final RecordStore record) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(4);
		DataOutputStream output = new DataOutputStream(baos);
		try {
			// Each update adds a record and deletes the old one, so the highest ID holds the
			// count. In a new store the next ID is 1, so ID 0 is requested and throws
			// InvalidRecordIDException, which starts the first-run branch.
			final int counter = record.getNextRecordID() - 1;
			final DataInputStream input = new DataInputStream(
					new ByteArrayInputStream(record
							.getRecord(counter)));
			final int launches = input.readInt();
			if (launches >= MasUrl.MAS_EXPIRATION_LAUNCHES) {
				record.closeRecordStore();
				displayMessage("阿明，谢谢！");
				return true;
			}
			output.writeInt(launches + 1);

			final byte[] data = baos.toByteArray();

			// Adding before deleting keeps a count present even if the delete then fails.
			record.addRecord(data, 0, data.length);
			record.deleteRecord(counter);

			record.closeRecordStore();
			return false;
		} catch (final InvalidRecordIDException ex) {
			// No counter record yet: start counting at one
			try {
				// Failures here are ignored and the launch still proceeds.
				output.writeInt(1);
				final byte[] data = baos.toByteArray();
				record.addRecord(data, 0, data.length);
			} catch (final Exception ex2) {
			}
			try {
				record.closeRecordStore();
			} catch (final Exception ex3) {
			}
			return false;
		} catch (final Exception ex0) {
			// Any other failure, such as an unreadable record, shows the exception text and counts
			// as expired.
			try {
				record.closeRecordStore();
			} catch (final Exception ex3) {
			}
			displayMessage(ex0.toString());
			return true;
		}
	}

	/**
	 * Returns true when the caller should stop. Opening without create first detects the first
	 * launch; the store is then created empty, and isExpired starts the count at 1.
	 */
	public static boolean expirationOnLaunches(final MIDlet om) {

		RecordStore record = null;
		_originalMidlet = om;
		try {
			record = RecordStore.openRecordStore(_recordStoreName, false);
			return isExpired(record);
		} catch (final RecordStoreNotFoundException ex1) {
			try {
				record = RecordStore.openRecordStore(_recordStoreName, true);
				return isExpired(record);
			} catch (final Exception ex2) {
				return true;
			}
		} catch (final Exception ex0) {
			return true;
		}
	}

}
