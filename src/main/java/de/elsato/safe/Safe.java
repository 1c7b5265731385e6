/*
 * A MIDlet that keeps title/content entries in a record store named "safe", each field encrypted
 * separately with IDEA in CBC mode with padding and written as a hex string with writeUTF. A
 * second store, "md5", holds one record: the hex MD5 of the password text decoded as hex digits.
 * startApp runs initialize, which shows either a setup form or a login form; from then on
 * commandAction dispatches by comparing the pressed Command with the fields created when each
 * screen was built. After login the password text sits in key and is hex-decoded into the cipher
 * key on every read and write. refreshSafeList rebuilds the List together with idDatabase, which
 * maps list positions to record IDs.
 */
package de.elsato.safe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.PaddedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Registers itself as the CommandListener of every screen it builds; each screen-building step
 * creates new Command objects and assigns them to fields, so the identity checks in commandAction
 * match only the most recently built instances.
 */
public class Safe extends MIDlet implements CommandListener {
	
	// Database Element constraints
	final int titleLength = 30;
	/**
	 * Limits are passed as maximum sizes to the TextFields and checked again in the ok and modify
	 * branches before anything is written.
	 */
	final int contentLength = 256;
	final int passwordLength = 256;
	
	// ID Database
	int[] idDatabase;
	
	// Reference to Display object
	private Display midletDisplay;
	
	// Commands for control
	private Command changePassword, newEntry, deleteEntry, ok, okpassword, okchangepassword, cancelchangepassword, cancel, back, modify, delete;

	// Screens
	private TextBox textBox;
	/**
	 * Rebuilt from scratch by refreshSafeList; the delete branches read its selected index.
	 */
	private List safeList = null;
	private String teststring;
	/**
	 * Record ID of the entry opened through SELECT_COMMAND; the modify branch deletes this record
	 * after writing the edited copy.
	 */
	private int seeID;
	/**
	 * The form currently shown; error alerts use it as the screen to return to, so the user's
	 * input stays in place.
	 */
	private Form form;
	private TextField title;
	private TextField content;
	private TextField password;
	private TextField newPassword;
	private TextField verifyPassword;
	private TextField oldPassword;
	private Alert error;
	
	// Enrypt data
	private boolean doneEncrypt = false;
	/**
	 * Replaced by a new padded CBC IDEA cipher on every performEncrypt and performDecrypt call, so
	 * no state carries over from one field to the next.
	 */
	private BufferedBlockCipher cipher = null;
	/**
	 * key holds the password as typed and is hex-decoded at each use; md5 is the stored hex hash,
	 * and null means no password exists yet, which selects the setup branch for okpassword.
	 */
	private String key, md5;
	
	/**
	 * Only the Display is fetched here; the first screen is built when startApp calls initialize.
	 */
	public Safe() {
		md5 = null;
		// initiate Display object
		midletDisplay = Display.getDisplay(this);
	}
	
	/**
	 * Encodes the text with the platform default charset and sizes the output with getOutputSize
	 * so the padding block fits. A CryptoException from doFinal is printed and the buffer is
	 * returned anyway. Example: IDEA works on 8-byte blocks, so a 5-character title pads to 8
	 * bytes and an 8-character title pads to 16.
	 */
	private final byte[] performEncrypt(byte[] key, String plain) {

		byte[] input = plain.getBytes();
		
		cipher = new PaddedBlockCipher(new CBCBlockCipher(new IDEAEngine()));
		
		cipher.init(true, new KeyParameter(key));
		byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
		int outputLen = cipher.processBytes(input, 0, input.length, cipherText, 0);
		try {
			cipher.doFinal(cipherText, outputLen);
		} catch (CryptoException ce) {
			System.out.println("Exception: "+ce.toString());
		}
		return(cipherText);
	}

	/**
	 * The buffer comes from getOutputSize of the ciphertext length, so it can be longer than the
	 * unpadded text; the unused bytes stay zero and trim() removes them. trim() also strips
	 * leading and trailing whitespace that belonged to the stored text.
	 */
	private final String performDecrypt(byte[] key, byte[] cipherText) {
		
		cipher = new PaddedBlockCipher(new CBCBlockCipher(new IDEAEngine()));
		
		cipher.init(false, new KeyParameter(key));
		byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];
		int outputLen = cipher.processBytes(cipherText, 0, cipherText.length, plainText, 0);
		try {
			cipher.doFinal(plainText, outputLen);
		} catch (CryptoException ce) {
			System.out.println("Exception: "+ce.toString());
		}
		return(new String(plainText).trim());
	}
	
	/**
	 * Each start goes through initialize, so the entries are only listed after the password form
	 * has been passed.
	 */
	public void startApp() {
		// Init password
		initialize();
	}
	
	/**
	 * Chooses the first screen by the number of records in "md5": one record leads to the login
	 * form after loading the hash into md5, and zero leads to the setup form. Any other count
	 * builds neither form.
	 */
	public void initialize() {
		// initiate the RecordStore object
		try {
			RecordStore md5database = RecordStore.openRecordStore("md5", true);
			
			// The hash is read from record ID 1, the ID that the first addRecord into a new store
			// receives.
			if (md5database.getNumRecords() == 1) { // the user has to enter the password
				ByteArrayInputStream bais = new ByteArrayInputStream(md5database.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				// Reads the string written with writeUTF in the okpassword and okchangepassword
				// branches.
				md5 = dis.readUTF();
				form = new Form("Safe - Password");
				password = new TextField("Enter Password:",null,passwordLength,TextField.PASSWORD);;
				form.append(password);
				okpassword = new Command("Ok", Command.OK, 1);
				changePassword = new Command("Change Password", Command.SCREEN, 1);
				form.addCommand(okpassword);
				form.addCommand(changePassword);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			}
			
			if (md5database.getNumRecords() == 0) { // the user has to enter a new password
				form = new Form("Safe - Welcome");
				StringItem welcome = new StringItem("Welcome:", "Please enter your new global password - don't forget it!");
				newPassword = new TextField("New Password:",null,passwordLength,TextField.PASSWORD);;
				verifyPassword = new TextField("Verify Password:",null,passwordLength,TextField.PASSWORD);;
				form.append(welcome);
				form.append(newPassword);
				form.append(verifyPassword);
				okpassword = new Command("Ok", Command.OK, 1);
				form.addCommand(okpassword);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			}
			
			// close the RecordStore
			md5database.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error in MD5: " + e.toString());
			Alert error = new Alert("Error", "MD5 error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			midletDisplay.setCurrent(error);
		}
	}

	/**
	 * Builds a new List with a New command, decrypts only the first UTF field (the title) of each
	 * record for display, and stores each record's ID in idDatabase at the same index as its list
	 * item. It does not make the list current; callers do that.
	 */
	public void refreshSafeList() {
		safeList = null;
		safeList = new List("Safe", List.IMPLICIT);
		newEntry = new Command("New", Command.SCREEN, 1);
		safeList.addCommand(newEntry);
		// initiate the RecordStore object
		try {
			RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
			RecordEnumeration re = safedatabase.enumerateRecords(null, null, false);
			// resize data array if needed
			if (re.numRecords() > 0) {
				idDatabase = new int[re.numRecords()];
			}
			int i = 0;
			// The enumeration has no filter or comparator, so list order is whatever order it
			// yields; the SELECT_COMMAND branch relies on a fresh enumeration returning the same
			// order.
			while(re.hasNextElement()) {
				int id = re.nextRecordId();
				idDatabase[i] = id;
				i++;
				ByteArrayInputStream bais = new ByteArrayInputStream(safedatabase.getRecord(id));
				DataInputStream dis = new DataInputStream(bais);
				// Each field is stored as hex text and is decoded back to ciphertext bytes before
				// decryption.
				byte[] cipherText = Hex.decode(dis.readUTF().getBytes());
				String plain = performDecrypt(Hex.decode(key.getBytes()), cipherText);
				safeList.append(plain, null);
			}
			// close the RecordStore
			safedatabase.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error in refreshSafeList: " + e.toString());
			Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
			error.setTimeout(Alert.FOREVER);
			// The list shown after the alert holds only the entries read before the failure.
			midletDisplay.setCurrent(error, safeList);
		}
		// Delete appears only when there is at least one entry to select.
		if (safeList.size() > 0) {
			deleteEntry = new Command("Delete", Command.SCREEN, 1);
			safeList.addCommand(deleteEntry);
		}
		// set the MIDlet as the CommandListener for the List
		safeList.setCommandListener(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
	
	/**
	 * The TextField limits keep input within titleLength and contentLength; the ok and cancel
	 * commands return control to commandAction.
	 */
	public void newEntry() {
		form = new Form("Safe - New Entry");
		title = new TextField("Title", null, titleLength, 0);
		content = new TextField("Content", null, contentLength, 0);
		form.append(title);
		form.append(content);
		ok = new Command("Ok", Command.OK, 1);
		cancel = new Command("Cancel", Command.CANCEL, 1);
		form.addCommand(ok);
		form.addCommand(cancel);
		form.setCommandListener(this);
		midletDisplay.setCurrent(form);
	}
	
	/**
	 * Encrypts title and content separately and writes them as two hex strings, title first, into
	 * a new record. Example: an 8-character title pads to 16 bytes of ciphertext, which becomes 32
	 * hex characters. After logging, the exception is rethrown so that callers can show an alert.
	 */
	public void writeRecord(SafeElement safeelement) throws Exception {
		//open record store 
		try{ 	
			RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] cipherText = performEncrypt(Hex.decode(key.getBytes()), safeelement.getTitle());
			dos.writeUTF(new String(Hex.encode(cipherText)));
			cipherText = performEncrypt(Hex.decode(key.getBytes()), safeelement.getContent());
			dos.writeUTF(new String(Hex.encode(cipherText)));
			byte[] b = baos.toByteArray();
			safedatabase.addRecord(b, 0, b.length);
			safedatabase.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error in writeRecord: " + e.toString());
			throw e;
		}
	}
	
	/**
	 * Any failure, including an unknown ID, is swallowed and the store is left as it was.
	 */
	public void deleteRecord(int id) {
		//open record store 
		try{ 	 
			RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
			safedatabase.deleteRecord(id);
			safedatabase.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the two fields in the order writeRecord wrote them; any failure returns null.
	 */
	public SafeElement getRecord(int id) {
		SafeElement safeelement = null;
		//open record store
		try{ 	
			RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
			ByteArrayInputStream bais = new ByteArrayInputStream(safedatabase.getRecord(id));
			DataInputStream dis = new DataInputStream(bais);
			safeelement = new SafeElement(performDecrypt(Hex.decode(key.getBytes()), 
			Hex.decode(dis.readUTF().getBytes())), performDecrypt(Hex.decode(key.getBytes()), Hex.decode((dis.readUTF().getBytes()))));
			safedatabase.closeRecordStore();
		} catch (Exception e) {
		}
		return safeelement;
	}
	
	/**
	 * The branches are separate ifs rather than else-ifs, so each command field is tested in turn
	 * against c.
	 */
	public void commandAction(javax.microedition.lcdui.Command c, Displayable disp) {
		if (c == okpassword) {
			// md5 is still null only when initialize showed the setup form.
			if (md5 == null) {
				if (newPassword.getString().equals(verifyPassword.getString())) {
					// compute hash
					byte[] keyword = Hex.decode(newPassword.getString());
					Digest hash = new MD5Digest();
					hash.update(keyword, 0, keyword.length);
					byte[] result = new byte[hash.getDigestSize()];
					hash.doFinal(result, 0);
					md5 = new String(Hex.encode(result));
					// key keeps the raw text; every cipher call decodes it again.
					key = newPassword.getString();
					try{ 	
						RecordStore md5database = RecordStore.openRecordStore("md5", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeUTF(md5);
						byte[] b = baos.toByteArray();
						// The store was empty on the setup path, so this record gets ID 1, the one
						// initialize reads.
						md5database.addRecord(b, 0, b.length);
						md5database.closeRecordStore();
						refreshSafeList();
						midletDisplay.setCurrent(safeList);
					} catch (Exception e) {
						System.out.println("Error in command==okpassword: " + e.toString());
						Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						refreshSafeList();
						midletDisplay.setCurrent(error, safeList);
					}
				} else {
					Alert error = new Alert("Error", "\"New Password\" and \"Verify Password\" are not equal.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					// The alert returns to the same setup form with both fields still filled.
					midletDisplay.setCurrent(error, form);
				}
			} else {
				// compute hash
				byte[] keyword = Hex.decode(password.getString());
				Digest hash = new MD5Digest();
				hash.update(keyword, 0, keyword.length);
				byte[] result = new byte[hash.getDigestSize()];
				hash.doFinal(result, 0);
				// Compared as lowercase hex strings, which is the form in which the hash was
				// stored.
				if (md5.equals(new String(Hex.encode(result)))) {
					key = password.getString();
					refreshSafeList();
					midletDisplay.setCurrent(safeList);
				} else {
					Alert error = new Alert("Error", "Password incorrect. Retry.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			}
		}
		// Builds the change-password form; its Ok and Cancel commands are handled by the next two
		// branches.
		if (c == changePassword) {
			form = new Form("Safe - Change Password");
			StringItem welcome = new StringItem("Warning:", "Please enter your old and your new global password - don't forget it!\nPlease standby while reencrypting ...");
			oldPassword = new TextField("Old Password:",null,passwordLength,TextField.PASSWORD);
			newPassword = new TextField("New Password:",null,passwordLength,TextField.PASSWORD);;
			verifyPassword = new TextField("Verify Password:",null,passwordLength,TextField.PASSWORD);;
			form.append(welcome);
			form.append(oldPassword);
			form.append(newPassword);
			form.append(verifyPassword);
			okchangepassword = new Command("Ok", Command.OK, 1);
			cancelchangepassword = new Command("Cancel", Command.CANCEL, 1);
			form.addCommand(okchangepassword);
			form.addCommand(cancelchangepassword);
			form.setCommandListener(this);
			midletDisplay.setCurrent(form);
		}
		// Runs three steps in a fixed order: check the old password against md5, check that the
		// new and verify fields match, then re-encrypt the records and only afterwards replace key
		// and the stored hash.
		if (c == okchangepassword) {
			// compute hash
			byte[] keyword = Hex.decode(oldPassword.getString());
			Digest hash = new MD5Digest();
			hash.update(keyword, 0, keyword.length);
			byte[] result = new byte[hash.getDigestSize()];
			hash.doFinal(result, 0);
			if (md5.equals(new String(Hex.encode(result)))) {
				if (newPassword.getString().equals(verifyPassword.getString())) {
					
					// key is set to the old password so that performDecrypt below uses the key the
					// records were written with.
					key = oldPassword.getString();
					
					//open record store 
					try{ 	
						
						RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
						
						RecordEnumeration re = safedatabase.enumerateRecords(null, null, false);
						int id = 0;
						// Each record is decrypted with the old key and encrypted again with the
						// new one, then written back under the same ID, so record IDs and list
						// positions do not change.
						while(re.hasNextElement()) {
							
							id = re.nextRecordId();
							ByteArrayInputStream bais = new ByteArrayInputStream(safedatabase.getRecord(id));
							DataInputStream dis = new DataInputStream(bais);
							String title = dis.readUTF();
							String content = dis.readUTF();
							
							byte[] cipherText = Hex.decode(title.getBytes());
							title = performDecrypt(Hex.decode(key.getBytes()), cipherText);
							System.out.println("Title: "+title);
							
							cipherText = Hex.decode(content.getBytes());
							content = performDecrypt(Hex.decode(key.getBytes()), cipherText);
							
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							
							cipherText = performEncrypt(Hex.decode(newPassword.getString().getBytes()), title);
							dos.writeUTF(new String(Hex.encode(cipherText)));
							cipherText = performEncrypt(Hex.decode(newPassword.getString().getBytes()), content);
							dos.writeUTF(new String(Hex.encode(cipherText)));
							byte[] b = baos.toByteArray();
							
							safedatabase.setRecord(id, b, 0, b.length);
						}
						
						safedatabase.closeRecordStore();
					} catch (Exception e) {
						System.out.println("Error in command==okchangepassword: " + e.toString());
						Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
						// Returning here leaves key and md5 at their old values, because both are
						// only changed after the loop.
						return;
					}
					// key switches to the new password only after every record has been rewritten.
					key = newPassword.getString();
					// compute hash
					keyword = Hex.decode(newPassword.getString());
					hash = new MD5Digest();
					hash.update(keyword, 0, keyword.length);
					result = new byte[hash.getDigestSize()];
					hash.doFinal(result, 0);
					md5 = new String(Hex.encode(result));
					// set new md5 value
					try{ 	
						RecordStore md5database = RecordStore.openRecordStore("md5", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);
						dos.writeUTF(md5);
						byte[] b = baos.toByteArray();
						
						// Overwrites the single hash record that was created at setup.
						md5database.setRecord(1, b, 0, b.length);
						md5database.closeRecordStore();
						refreshSafeList();
						midletDisplay.setCurrent(safeList);
					} catch (Exception e) {
						System.out.println("Error in command==okchangepassword md5:" + e.toString());
						Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						midletDisplay.setCurrent(error, form);
						return;
					}
					refreshSafeList();
					midletDisplay.setCurrent(safeList);
				} else {
					Alert error = new Alert("Error", "\"New Password\" and \"Verify Password\" not equal. Retry.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			} else {
				Alert error = new Alert("Error", "Old Password incorrect. Retry.", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				midletDisplay.setCurrent(error, form);
			}
		}
		// Goes back through initialize, which with one hash record shows the login form, so the
		// password has to be entered again.
		if (c == cancelchangepassword) {
			initialize();
		}
		if (c == newEntry) {
			newEntry();
		}
		if (c == deleteEntry) {
			// The selected list index is mapped to a record ID through idDatabase, which
			// refreshSafeList filled for this same list; the title is only fetched to show it in
			// the confirmation text.
			SafeElement safeelement = getRecord(idDatabase[safeList.getSelectedIndex()]);
			form = new Form("Safe - Delete entry");
			StringItem warning = new StringItem("Warning:", "Do you really want delete the \"" + safeelement.getTitle() + "\" entry?");
			form.append(warning);
			delete = new Command("Delete", Command.SCREEN, 1);
			cancel = new Command("Cancel", Command.CANCEL, 1);
			form.addCommand(delete);
			form.addCommand(cancel);
			form.setCommandListener(this);
			midletDisplay.setCurrent(form);
		}
		if (c == delete) {
			// safeList is not rebuilt while the confirmation form is shown, so its selected index
			// still points at the entry that was confirmed.
			deleteRecord(idDatabase[safeList.getSelectedIndex()]);
			refreshSafeList();
			midletDisplay.setCurrent(safeList);
		}
		if (c == ok) {
			try {
				SafeElement safeelement = new SafeElement(title.getString(), 
									  content.getString());
				// Repeats the TextField limits before saving; if both limits are exceeded, both
				// alerts are set and the content alert is the one shown.
				if ((safeelement.getTitle().length() <= titleLength) && (safeelement.getContent().length() <= contentLength)) {
					writeRecord(safeelement);
					refreshSafeList();
					midletDisplay.setCurrent(safeList);
				} else {
					if (safeelement.getTitle().length() > titleLength) {
						Alert error = new Alert("Error", "Title length is to long. Maximum "+titleLength+" characters.", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						refreshSafeList();
						midletDisplay.setCurrent(error, form);
					}
					if (safeelement.getContent().length() > contentLength) {
						Alert error = new Alert("Error", "Content length is to long. Maximum "+contentLength+" characters.", null, AlertType.ERROR);
						error.setTimeout(Alert.FOREVER);
						refreshSafeList();
						midletDisplay.setCurrent(error, form);
					}
				}
			} catch (Exception e) {
				System.out.println("Error in command==ok: " + e.toString());
				Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				refreshSafeList();
				midletDisplay.setCurrent(error, form);
			}
		}
		if (c == cancel) {
			refreshSafeList();
			midletDisplay.setCurrent(safeList);
		}
		// Finds the record by walking a new enumeration one step past the selected index. Example:
		// for index 2 the loop calls nextRecordId three times, for i = 0, 1 and 2, and id ends as
		// the third ID.
		if (c == List.SELECT_COMMAND) {
			//open record store to read the selected record
			try{ 	
				int id = 0;
				RecordStore safedatabase = RecordStore.openRecordStore("safe", true);
				RecordEnumeration re = safedatabase.enumerateRecords(null, null, false);
				int i = 0;
				while(re.hasNextElement() && (safeList.getSelectedIndex() >= i)) { // advance to the selected entry
					id = re.nextRecordId();
					i++;
				}
				seeID = id;
				ByteArrayInputStream bais = new ByteArrayInputStream(safedatabase.getRecord(seeID));
				DataInputStream dis = new DataInputStream(bais);
				SafeElement safeelement = new SafeElement(performDecrypt(Hex.decode(key.getBytes()), 
						Hex.decode(dis.readUTF().getBytes())), performDecrypt(Hex.decode(key.getBytes()), 
								Hex.decode((dis.readUTF().getBytes()))));
				form = new Form("Safe - "+safeelement.getTitle());
				// The fields are prefilled with the decrypted values; the modify branch reads back
				// whatever the user edits here.
				title = new TextField("Title", safeelement.getTitle(), titleLength, 0);
				content = new TextField("Content", safeelement.getContent(), contentLength, 0);
				form.append(title);
				form.append(content);
				back = new Command("Back", Command.BACK, 1);
				modify = new Command("Modify", Command.SCREEN, 1);
				form.addCommand(back);
				form.addCommand(modify);
				form.setCommandListener(this);
				midletDisplay.setCurrent(form);
			} catch (Exception e) {
				System.out.println("Error in ->: " + e.toString());
				Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
				error.setTimeout(Alert.FOREVER);
				refreshSafeList();
				midletDisplay.setCurrent(error, safeList);
			}
		}
		if (c == back) {
			refreshSafeList();
			midletDisplay.setCurrent(safeList);
		}
		// Saves the edited values as a new record and then deletes the old one by seeID, so the
		// entry gets a new record ID. If writeRecord throws, deleteRecord is never reached and the
		// old record stays unchanged.
		if (c == modify) {
			SafeElement safeelement = new SafeElement(title.getString(), 
					  							  	content.getString());
			if ((safeelement.getTitle().length() <= titleLength) && (safeelement.getContent().length() <= contentLength)) {
				try {
					writeRecord(safeelement);
					deleteRecord(seeID);
					refreshSafeList();
					midletDisplay.setCurrent(safeList);
				} catch (Exception e) {
					System.out.println("Error in command==modify: " + e.toString());
					Alert error = new Alert("Error", "Database error", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					midletDisplay.setCurrent(error, form);
				}
			} else {
				if (safeelement.getTitle().length() > titleLength) {
					Alert error = new Alert("Error", "Title length is to long. Maximum "+titleLength+" characters.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					refreshSafeList();
					midletDisplay.setCurrent(error, form);
				}
				if (safeelement.getContent().length() > contentLength) {
					Alert error = new Alert("Error", "Content length is to long. Maximum "+contentLength+" characters.", null, AlertType.ERROR);
					error.setTimeout(Alert.FOREVER);
					refreshSafeList();
					midletDisplay.setCurrent(error, form);
				}
			}
			
		}
	}
}
