/*
 * Stand-in for the phone's address book (JSR-75 PIM), which MicroEmulator lacks. Its one contact
 * list is read from a plain text file named by the system property "pim.contacts": one contact a
 * line, "formatted name;mobile number", with more ";mobile number" after it for a contact that has
 * several. Only the members the MIDlet calls.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads the file named by pim.contacts anew on each openPIMList call, keeping only lines with a
 * name before the first semicolon.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public ContactList openPIMList(int pimListType, int mode) throws PIMException {
        String file = System.getProperty("pim.contacts");
        if (pimListType != CONTACT_LIST || mode != READ_ONLY || file == null)
            throw new PIMException("no such list");
        final Vector contacts = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null;) {
                int sep = line.indexOf(';');
                if (sep > 0)
                    contacts.addElement(new FileContact(line.substring(0, sep), line.substring(sep + 1).trim().split(";")));
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return new ContactList() {
            public Enumeration items() {
                return contacts.elements();
            }

            public boolean isSupportedField(int field) {
                return field == Contact.FORMATTED_NAME || field == Contact.TEL;
            }

            public boolean isSupportedArrayElement(int field, int element) {
                return false;
            }

            public boolean isSupportedAttribute(int field, int attribute) {
                return field == Contact.TEL && attribute == Contact.ATTR_MOBILE;
            }

            public void close() {
            }
        };
    }

    private static class FileContact implements Contact {
        private final String name;
        private final String[] mobiles;

        FileContact(String name, String[] mobiles) {
            this.name = name;
            this.mobiles = mobiles;
        }

        public int countValues(int field) {
            return field == TEL ? mobiles.length : field == FORMATTED_NAME ? 1 : 0;
        }

        public String getString(int field, int index) {
            // Any field but TEL gives the name here, where JSR-75 throws for a field that is not a
            // string field.
            return field == TEL ? mobiles[index] : name;
        }

        public String[] getStringArray(int field, int index) {
            throw new IllegalArgumentException("unsupported field " + field);
        }

        public int getAttributes(int field, int index) {
            return field == TEL ? ATTR_MOBILE : 0;
        }
    }
}
