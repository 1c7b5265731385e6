/*
 * Runs the Safe MIDlet in MicroEmulator's headless host and checks it through the screens and
 * commands a user would use. The host starts once per class. Before each test its in-memory record
 * stores are wiped and a new Safe is started, so each test begins on a first-start screen. The
 * helpers act on whatever screen is current: fill writes form text fields, press and act fire
 * commands, and shown waits for the next screen before anything reads it. Each test chains these
 * in a user's order and checks the screens reached through titles, alert and field.
 */
package de.elsato.safe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/** Drives the Safe MIDlet in MicroEmulator's headless host as its user does. */
public class SafeTest {
	
	/**
	 * Thirty-two characters; welcome() enters it as both new and verify password.
	 */
	static final String PASSWORD = "00112233445566778899aabbccddeeff";
	static final String NEW_PASSWORD = "ffeeddccbbaa99887766554433221100";
	
	@BeforeClass
	public static void startHost() {
		// Set before the host starts, so AWT is not asked for a real display.
		System.setProperty("java.awt.headless", "true");
		// "--rms memory" makes the record store manager the MemoryRecordStoreManager that
		// firstStart casts and clears.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "de.elsato.safe.Safe"});
	}
	
	/** A fresh install: the host starts a new Safe with empty record stores. */
	@Before
	public void firstStart() throws Exception {
		((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
		// startMidlet is not public on Common, so reflection with setAccessible is needed to
		// launch a new Safe for each test.
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		startMidlet.invoke(MIDletBridge.getMicroEmulator(), Safe.class, MIDletBridge.getMIDletAccess());
		// Waits until any screen is current, at most about 2 s.
		shown(null);
	}
	
	// --- fill, press, read ---
	
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	static Displayable current() {
		return display().getCurrent();
	}
	
	/** The host shows a screen asynchronously: wait until it has replaced the one acted on. */
	static void shown(Displayable screen) throws Exception {
		// Polls every 10 ms and gives up after 200 tries (about 2 s) without failing; the caller's
		// next assertion then reports the wrong screen.
		for (int i = 0; i < 200 && current() == screen; i++) {
			Thread.sleep(10);
		}
	}
	
	static void act(Command command, Displayable screen) throws Exception {
		// Delivers the command as if the user pressed it on that screen.
		display().commandAction(command, screen);
		shown(screen);
	}
	
	static void restart() throws Exception {
		Displayable screen = current();
		// Calls startApp again on the running MIDlet; the tests expect this to return to the
		// password screen.
		MIDletBridge.getMIDletAccess().startApp();
		shown(screen);
	}
	
	static void fill(String... values) throws Exception {
		Form form = (Form) current();
		// f counts only text fields, so values map to them in form order and other items are
		// skipped; too few values throws ArrayIndexOutOfBoundsException.
		for (int i = 0, f = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				((TextField) form.get(i)).setString(values[f++]);
			}
		}
	}
	
	static void press(String label) throws Exception {
		Displayable screen = current();
		// Displayable has no public getter for its commands, so the Vector is read by reflection.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		// The first command whose label matches is fired.
		for (Object command : (Vector<?>) getCommands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				act((Command) command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen.getTitle());
	}
	
	static String alert() throws Exception {
		Alert alert = (Alert) current();
		act(Alert.DISMISS_COMMAND, alert);
		// The Alert object still holds its text after being dismissed.
		return alert.getString();
	}
	
	static String[] titles() throws Exception {
		List list = (List) current();
		// Asserting the title also proves the main list was reached.
		assertEquals("Safe", list.getTitle());
		String[] titles = new String[list.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = list.getString(i);
		}
		return titles;
	}
	
	static void select(String title) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(title)) {
				// Every matching row is selected; with no match the old selection stays and
				// SELECT_COMMAND still fires.
				list.setSelectedIndex(i, true);
			}
		}
		act(List.SELECT_COMMAND, list);
	}
	
	static String field(int index) throws Exception {
		Form form = (Form) current();
		// Any item that is neither TextField nor StringItem throws ClassCastException.
		return form.get(index) instanceof TextField ? ((TextField) form.get(index)).getString() : ((StringItem) form.get(index)).getText();
	}
	
	static void add(String title, String content) throws Exception {
		press("New");
		fill(title, content);
		press("Ok");
	}
	
	static void unlock(String password) throws Exception {
		restart();
		assertEquals("Safe - Password", current().getTitle());
		fill(password);
		press("Ok");
	}
	
	static void welcome() throws Exception {
		fill(PASSWORD, PASSWORD);
		press("Ok");
	}
	
	// --- one test a job ---
	
	@Test
	public void firstStartSetsThePassword() throws Exception {
		assertEquals("Safe - Welcome", current().getTitle());
		fill(PASSWORD, NEW_PASSWORD);
		press("Ok");
		assertEquals("\"New Password\" and \"Verify Password\" are not equal.", alert());
		assertEquals("Safe - Welcome", current().getTitle());
		welcome();
		assertArrayEquals(new String[0], titles());
	}
	
	@Test
	public void laterStartAsksForThePassword() throws Exception {
		welcome();
		add("bank", "pin 1234");
		// Restarting with the wrong password must alert and stay on the password screen.
		unlock(NEW_PASSWORD);
		assertEquals("Password incorrect. Retry.", alert());
		assertEquals("Safe - Password", current().getTitle());
		unlock(PASSWORD);
		assertArrayEquals(new String[] {"bank"}, titles());
	}
	
	@Test
	public void changePasswordReencryptsEveryEntry() throws Exception {
		welcome();
		add("bank", "pin 1234");
		add("mail", "secret");
		// Restart lands on the password screen, where Change Password is offered.
		restart();
		press("Change Password");
		press("Cancel");
		assertEquals("Safe - Password", current().getTitle());
		press("Change Password");
		// Values fill old, new and verify fields in that order.
		fill(NEW_PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
		press("Ok");
		assertEquals("Old Password incorrect. Retry.", alert());
		fill(PASSWORD, NEW_PASSWORD, PASSWORD);
		press("Ok");
		assertEquals("\"New Password\" and \"Verify Password\" not equal. Retry.", alert());
		fill(PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
		press("Ok");
		// A successful change goes straight to the list, still holding both entries.
		assertEquals(2, titles().length);
		unlock(PASSWORD);
		assertEquals("Password incorrect. Retry.", alert());
		unlock(NEW_PASSWORD);
		// Both entries opening under the new password shows each one was rewritten.
		select("mail");
		assertEquals("Safe - mail", current().getTitle());
		assertEquals("secret", field(1));
		press("Back");
		select("bank");
		assertEquals("pin 1234", field(1));
	}
	
	@Test
	public void newEntryIsListed() throws Exception {
		welcome();
		add("bank", "pin 1234");
		assertArrayEquals(new String[] {"bank"}, titles());
		press("New");
		fill("mail", "secret");
		// Cancel must discard the filled form.
		press("Cancel");
		assertArrayEquals(new String[] {"bank"}, titles());
	}
	
	@Test
	public void selectShowsTheEntry() throws Exception {
		welcome();
		add("bank", "pin 1234");
		add("mail", "secret");
		select("bank");
		assertEquals("Safe - bank", current().getTitle());
		assertEquals("bank", field(0));
		assertEquals("pin 1234", field(1));
		press("Back");
		assertEquals(2, titles().length);
	}
	
	@Test
	public void modifySavesTheEntry() throws Exception {
		welcome();
		add("bank", "pin 1234");
		add("mail", "secret");
		select("bank");
		// The entry screen's fields are editable; Modify saves them and returns to the list.
		fill("bank", "pin 5678");
		press("Modify");
		select("bank");
		assertEquals("pin 5678", field(1));
		press("Back");
		select("mail");
		assertEquals("secret", field(1));
	}
	
	@Test
	public void deleteAsksThenRemovesTheSelectedEntry() throws Exception {
		welcome();
		add("bank", "pin 1234");
		add("mail", "secret");
		add("shop", "login");
		((List) current()).setSelectedIndex(1, true);
		// The title is read from index 1, so the test does not depend on list order.
		String selected = ((List) current()).getString(1);
		press("Delete");
		assertEquals("Do you really want delete the \"" + selected + "\" entry?", field(0));
		press("Cancel");
		assertEquals(3, titles().length);
		((List) current()).setSelectedIndex(1, true);
		press("Delete");
		// The first Delete opens the confirmation, the second confirms it.
		press("Delete");
		String[] titles = titles();
		assertEquals(2, titles.length);
		assertFalse(Arrays.asList(titles).contains(selected));
	}
	
	@Test
	public void storesHoldNoPlainText() throws Exception {
		welcome();
		add("bank", "pin 1234");
		RecordStore safe = RecordStore.openRecordStore("safe", false);
		// Reads the first record of the "safe" store as text.
		String record = new String(safe.getRecord(safe.enumerateRecords(null, null, false).nextRecordId()));
		safe.closeRecordStore();
		for (String plain : new String[] {"bank", "pin 1234"}) {
			assertFalse(record.contains(plain));
			// The content must be neither plain nor lowercase hex-encoded.
			assertFalse(record.contains(new String(Hex.encode(plain.getBytes()))));
		}
		RecordStore md5 = RecordStore.openRecordStore("md5", false);
		// The "md5" store's first record must not hold the password as typed.
		assertFalse(new String(md5.getRecord(1)).contains(PASSWORD));
		md5.closeRecordStore();
	}
}
