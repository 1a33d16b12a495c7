/*
 * Lets the user confirm or replace the default dialing prefix stored in QPConfiguration before
 * moving on to the phone contact screen. The constructor builds a form whose text and commands
 * depend on whether a prefix is already stored. A nested form holds a numeric entry field and
 * reuses this form's Back and confirm commands and its listener, so commandAction handles every
 * screen in the flow, including the result alerts. A typed prefix is cleaned by clearNumber and
 * saved only when getCountry finds a country for it; otherwise a warning alert leads back to the
 * same entry form.
 */
package evdalio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class QPPrefixForm extends Form implements CommandListener {
	private XMS midlet = null;
	/**
	 * commandAction tells commands apart by object identity, so confirmChanges and prefixChangesOK
	 * stay separate objects even though both carry the Prefix_OK label.
	 */
	private Command confirmPrefix, changePrefix, backCommand, confirmChanges,
			prefixChangesOK, prefixChangesError;
	/**
	 * Null until Change is chosen; in that case the confirmChanges branch falls back to the
	 * session screen.
	 */
	private ChangePrefixForm changePrefixForm = null;

	/**
	 * Create the Prefix form, enabling "Change Prefix", "Confirm Prefix"
	 * "Back" User has a choice to set default prefix or confirm prefix that
	 * was seted on that device (based on QPConfiguration)
	 * 
	 * @param xms
	 *            QP object
	 */
	public QPPrefixForm(XMS xms) {
		super("Prefix");
		this.midlet = xms;

		backCommand = new Command(midlet.Res.get("Cancel_key"),
				Command.BACK, 1);

		changePrefix = new Command(midlet.Res.get("Change_key"),
				Command.ITEM, 1);

		confirmPrefix = new Command(midlet.Res.get("Confirm_key"),
				Command.OK, 1);

		confirmChanges = new Command(midlet.Res.get("Prefix_OK"),
				Command.OK,  1);

		prefixChangesOK = new Command(midlet.Res.get("Prefix_OK"),
				Command.OK,  1);

		prefixChangesError = new Command(midlet.Res.get("Again_key"),
				Command.OK,  1);

		// With no stored prefix there is nothing to confirm, so only Change and Back are offered;
		// otherwise the prefix is shown as a plus sign, the digits and the country name that
		// getCountry returns.
		if (QPConfiguration.getInstance().defaultPrefix.equals("")) {
			this
					.append(new StringItem("",
							"You do not have set default prefix. You have to set it if You want send invitations."));
			this.addCommand(changePrefix);
		} else {
			this.append(new StringItem("", "Default prefix is: +"
					+ QPConfiguration.getInstance().defaultPrefix + " "
					+ QPCountryPrefixes.getInstance().getCountry(QPConfiguration
							.getInstance().defaultPrefix)));
			this.append(new StringItem("", "You may change or confirm it."));
			this.addCommand(changePrefix);
			this.addCommand(confirmPrefix);
		}
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	/**
	 * Listen for buttons, commands etc.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			midlet.getDisplay().setCurrent(
					(Displayable) midlet.QPSession);
		} else if (command == confirmPrefix) {
			// Passes the already stored prefix back to propSetNewDefaultPrefix, then moves on to
			// the contact screen.
			QPConfiguration.getInstance().propSetNewDefaultPrefix(
					QPConfiguration.getInstance().defaultPrefix);
			showNext(this);
		} else if (command == changePrefix) {
			changePrefixForm = new ChangePrefixForm(this, this);
			midlet.getDisplay().setCurrent(changePrefixForm);
		} else if (command == confirmChanges) {
			if (changePrefixForm != null) {
				// Item 0 is the only item ChangePrefixForm appends, its numeric TextField.
				TextField temp = (TextField) changePrefixForm.get(0);
				String prefix = QPCountryPrefixes.getInstance().clearNumber(temp
						.getString());
				String country = QPCountryPrefixes.getInstance().getCountry(prefix);
				// An empty country string means getCountry matched nothing for the cleaned prefix,
				// and that is treated as invalid input.
				if (!country.equals("")) {
					QPConfiguration.getInstance().propSetNewDefaultPrefix(
							prefix);
					Alert prefixChanges = new Alert("New prefix",
							"New prefix: +" + prefix + " " + country
									+ " had been saved.", null,
							AlertType.CONFIRMATION);
					prefixChanges.addCommand(prefixChangesOK);
					prefixChanges.setCommandListener(this);
					// With FOREVER the alert stays up until its single command is pressed, so
					// control comes back through commandAction rather than an automatic dismissal.
					prefixChanges.setTimeout(Alert.FOREVER);
					midlet.getDisplay().setCurrent(prefixChanges);
				} else {
					Alert prefixChanges = new Alert("New prefix",
							"New prefix is incorrect. Enter it again.", null,
							AlertType.WARNING);
					prefixChanges.addCommand(prefixChangesError);
					prefixChanges.setCommandListener(this);
					prefixChanges.setTimeout(Alert.FOREVER);
					midlet.getDisplay().setCurrent(prefixChanges);
				}
			} else
				midlet.getDisplay().setCurrent(
						(Displayable) midlet.QPSession);
		} else if (command == prefixChangesOK) {
			showNext(this);
		} else if (command == prefixChangesError) {
			// Shows the same entry form object again, so the rejected text is still in its field
			// for editing.
			midlet.getDisplay().setCurrent(changePrefixForm);
		}
	}

	/**
	 * Go to phone contact
	 * @param current
	 *            Diplayable
	 */
	public void showNext(Displayable current) {
		QPPhoneContact.showInstance(midlet);
	}

	/**
	 * New prefix form class
	 *
	 */
	private static class ChangePrefixForm extends Form {
		private QPPrefixForm prefixForm = null;
		final private QPPrefixForm owner;

		/**
		 * Create new prefix form
		 * @param form  prefix form
		 * @param prefixForm prefix form whose commands and listener are used
		 */
		public ChangePrefixForm(QPPrefixForm form, QPPrefixForm prefixForm) {
			super("Change Prefix");
			owner = form;
			this.prefixForm = prefixForm;
			// A maximum size of 4 with the NUMERIC constraint limits entry to at most four digits,
			// without the plus sign that the messages add.
			this.append(new TextField("Prefix", "", 4, TextField.NUMERIC));
			this.addCommand(this.prefixForm.backCommand);
			this.addCommand(this.prefixForm.confirmChanges);
			// Routing commands to the outer form means QPPrefixForm.commandAction handles Back and
			// confirm and reads this form's field.
			this.setCommandListener(this.prefixForm);
		}
	}

}
