/*
 * Stand-in for the JSR-75 Contact type, which MicroEmulator lacks: only the members the MIDlet calls.
 */
package javax.microedition.pim;

/**
 * Unlike JSR-75, not a PIMItem subtype.
 */
public interface Contact {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int ATTR_MOBILE = 16;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
