package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartShowsTheLoginForm() throws Exception {
        Phone phone = new Phone().start();
        Form login = phone.awaitScreen(Form.class, "Login");
        assertEquals("Name", ((TextField) login.get(1)).getLabel());
        assertEquals("", ((TextField) login.get(1)).getString());
        assertTrue(phone.commands().containsAll(java.util.Arrays.asList("Exit", "Login", "Register")));
    }
}
