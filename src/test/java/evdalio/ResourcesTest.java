package evdalio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The text resources: a line longer than the reading buffer keeps the lines after it apart. */
public class ResourcesTest {

    @Test
    public void aLongLineEndsAtItsNewlineOrItsCrLf() throws Exception {
        // 450 characters, longer than the reading buffer.
        String value = new String(new char[450]).replace('\0', 'a');
        // Both endings are checked, and the file is rewritten for each.
        for (String end : new String[] { "\n", "\r\n" }) {
            // on the class path, where the MIDlet's resources are
            Files.write(new File("target/test-classes/long.properties").toPath(),
                    ("first=" + value + end + "second=two" + end).getBytes());
            // This reads /long.properties from the class path.
            QPRessources res = new QPRessources("/", "long", "properties");
            assertEquals(value, res.get("first"));
            assertEquals("two", res.get("second"));
        }
    }
}
