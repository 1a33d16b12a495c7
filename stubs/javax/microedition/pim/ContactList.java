/*
 * Stand-in for the JSR-75 ContactList type, which MicroEmulator lacks: only the members the MIDlet calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * Unlike JSR-75, not a PIMList subtype.
 */
public interface ContactList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    boolean isSupportedAttribute(int field, int attribute);

    void close() throws PIMException;
}
