/*
 * Checks the register form of a phone started without a server port; one form, opened once, is
 * reused by every test. Each submit fills login, password and number, presses the form's last item
 * and reads the alert the checks produce. The tests cover each field's parse error, the country
 * prefix question with its commands, and the licence and privacy pages reached from items near the
 * end of the form.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The register form's checks and its licence, terms and privacy pages. */
public class RegisterFormTest {
    static Phone phone;
    static Form form;

    @BeforeClass
    public static void openRegisterForm() throws Exception {
        phone = new Phone().start();
        phone.awaitScreen(Form.class, "Login");
        phone.command("Register");
        form = phone.awaitScreen(Form.class, "Q - REGISTER");
    }

    private String submit(String login, String password, String number) {
        // The previous alert or page replaced the form, so it is shown again and awaited before
        // its fields are filled.
        phone.getDisplay().setCurrent(form);
        phone.awaitScreen(Form.class, "Q - REGISTER");
        ((TextField) form.get(1)).setString(login);
        ((TextField) form.get(2)).setString(password);
        ((TextField) form.get(3)).setString(number);
        // The last item submits; whatever the outcome, it is read from the next Alert, with any
        // title.
        phone.select(form.get(form.size() - 1));
        return phone.awaitScreen(Alert.class, null).getString();
    }

    @Test
    public void badFieldsGiveTheirParseError() {
        assertEquals("Login can contain only letters and digits", submit("al_ice", "secret1", "+491701234567"));
        // The parse errors come in an alert titled "Parse error".
        assertEquals("Parse error", phone.current().getTitle());
        // "al1" has 3 characters, under the minimum of 5.
        assertEquals("Login too short. Minimum length is 5 characters", submit("al1", "secret1", "+491701234567"));
        assertEquals("Login has to contain at least one letter", submit("123456", "secret1", "+491701234567"));
        assertEquals("Password can contain only letters and digits", submit("alice1", "sec ret", "+491701234567"));
        assertEquals("Password too short. Minimum length is 5 characters", submit("alice1", "abc", "+491701234567"));
        // A lone "+" leaves no digits, so it counts as empty.
        assertEquals("Phone number cannot be empty", submit("alice1", "secret1", "+"));
        assertEquals("Phone number can contain only digits and + at the beginnig", submit("alice1", "secret1", "+49*170"));
    }

    @Test
    public void goodFormAsksToConfirmTheCountryPrefix() {
        // "+503" and "+504" are told apart by their third digit, while Germany matches on two
        // digits, "+49".
        assertEquals("Is your country prefix +49 Germany", submit("alice1", "secret1", "+491701234567"));
        assertEquals("Is your country prefix +503 El Salvador", submit("alice1", "secret1", "+50371234567"));
        assertEquals("Is your country prefix +504 Honduras", submit("alice1", "secret1", "+50491234567"));
        assertTrue(phone.commands().containsAll(java.util.Arrays.asList("Correct", "Correct it")));
        // "+2800123" matches no known prefix, so only "Correct it" is offered, as the next
        // assertion checks.
        assertEquals("Unknown country prefix. Please enter your number with its country prefix.",
                submit("alice1", "secret1", "+2800123"));
        assertEquals(java.util.Arrays.asList("Correct it"), phone.commands());
        // Leaves the alert so that the next test starts from the form.
        phone.command("Correct it");
    }

    private String page(String title) {
        // Item 1 of each page holds its text.
        return ((StringItem) phone.awaitScreen(Form.class, title).get(1)).getText();
    }

    @Test
    public void licencePagesGoOnWithNextAndBackReturnsToTheForm() {
        phone.getDisplay().setCurrent(form);
        // The licence and privacy items are found by their place from the end of the form: sixth
        // last and second last.
        Item licence = form.get(form.size() - 6);
        phone.select(licence);
        StringBuilder text = new StringBuilder(page("Licence"));
        assertTrue(text.toString().startsWith("XMS licence"));
        int pages = 1;
        // Pages are followed while a Next command is offered. The joined text must start and end
        // as the licence does, and each page must be non-empty, so no page is lost.
        while (phone.commands().contains("Next")) {
            phone.command("Next");
            String next = page("Licence");
            assertFalse(next.isEmpty());
            text.append(next);
            pages++;
        }
        assertTrue("pages: " + pages, pages > 1);
        assertTrue(text.toString().endsWith("Thank you for using XMS.\n"));
        phone.command("Back");
        phone.awaitScreen(Form.class, "Q - REGISTER");

        Item privacy = form.get(form.size() - 2);
        phone.select(privacy);
        assertTrue(page("Privacy").startsWith("XMS privacy policy"));
        phone.command("Back");
        phone.awaitScreen(Form.class, "Q - REGISTER");
    }
}
