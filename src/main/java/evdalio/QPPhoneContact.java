/*
 * Address-book screen for sending invitations. showInstance builds a single instance; its
 * constructor shows a progress screen and starts a thread that reads the PIM contact list. Each
 * mobile number of a named contact becomes a UserContact in ContList and a one-entry
 * multiple-choice group on the form. Both are inserted at the same alphabetical index, so form
 * item i always belongs to ContList element i. Invite counts the ticked boxes and asks for
 * confirmation; Yes sends one invitation packet per ticked item. Search jumps to the first
 * matching name, and New opens QPNewNumberField.
 */
package evdalio;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

import evdalio.NetPackets.QPNetPacket;

class QPPhoneContact extends Form
implements CommandListener, Runnable {


	private static QPPhoneContact instance = null;
	private Command backCommand;
	private Command inviteCommand;
	private Command searchCommand;
	private Command newCommand;
	private XMS midlet = null;
	private Vector ContList = new Vector();
	private Alert inviteAlert;

	/**
	 * The first call builds the form, and its constructor displays the progress screen. Later
	 * calls show the existing form, so contacts are read only once.
	 */
	public static void showInstance(XMS amidlet) {
		if (instance == null) {
			instance = new QPPhoneContact(amidlet);
		} else {
			instance.midlet.getDisplay().setCurrent(instance);
		}
	}

	private QPPhoneContact(XMS amidlet) {
		super("Contact List");
		midlet = amidlet;
		backCommand = new Command(midlet.Res.get("Cancel_key"), Command.BACK, 1);
		inviteCommand = new Command(midlet.Res.get("Invite_key"), Command.ITEM, 1);
		searchCommand = new Command(midlet.Res.get("Search_key"), Command.ITEM, 1);
		newCommand = new Command(midlet.Res.get("New_key"), Command.ITEM, 1);
		addCommand(backCommand);
		addCommand(inviteCommand);
		addCommand(searchCommand);
		addCommand(newCommand);
		setCommandListener(this);

		// retrieve contacts
		midlet.splash = QPProgressScreen.getInstance(midlet, "Loading address book...", midlet.getDisplay(), this);
		midlet.getDisplay().setCurrent(midlet.splash);
		// Contacts are loaded on a separate thread; run stops the progress screen after loading
		// ends or throws an Exception.
		new Thread(this).start();
	}

	public void run()
	{
		//sleep just for best displaying splash screen
		try
		{
			U.sleep(1);
			retrieveContacts();
		}
		catch (Exception e) {
			U.log(this, "while retrieving contacts: " +e);
		}

		midlet.splash.Stop();
	}

	private void retrieveContacts() throws Exception
   {
		PIM pim = PIM.getInstance();

		ContactList cl = null;

		try
		{
			// The list is opened read-only. If access is refused (SecurityException) or the list
			// cannot be opened (PIMException), loading stops and the form stays empty.
			cl = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		} catch (PIMException e) {
			U.netlog(this, "Error accessing database - aborting action");
			return;
		} catch (SecurityException e) {
			U.netlog(this, "Ok, this application won't get contacts");
			return;
		}

		try {
			Enumeration contacts = cl.items();
			if (contacts == null) {
				U.log(this, "contacts  is null");
				return;
			}

			while (contacts.hasMoreElements()) {

				Contact contact = (Contact)contacts.nextElement();

				UserContact uc= new UserContact();

				int telCount 	  = contact.countValues(Contact.TEL);
				int emailcount   = contact.countValues(Contact.EMAIL); //get only 1 is enough

				int nameCount 	= 0;
				int nameParam =0;

				// A non-empty FORMATTED_NAME is preferred. The structured NAME field is used only
				// when the formatted name is unsupported or has no value. If neither field is
				// supported, nameParam stays 0 and nameCount stays 0, so the contact is skipped.
				if (cl.isSupportedField(Contact.FORMATTED_NAME))
				{
					nameCount = contact.countValues(Contact.FORMATTED_NAME);
					nameParam = Contact.FORMATTED_NAME;
				}

				if (cl.isSupportedField(Contact.NAME) && nameCount == 0)
				{
					nameCount = contact.countValues(Contact.NAME);
					nameParam = Contact.NAME;
				}

				// Contacts with no phone number or no name are skipped entirely.
				if (telCount > 0 && nameCount > 0) {

					if(nameParam == Contact.FORMATTED_NAME)
						uc.SetFormattedName(contact.getString(Contact.FORMATTED_NAME, 0));
					else if(nameParam == Contact.NAME)
					{
						// The NAME value is an array indexed by NAME_FAMILY, NAME_GIVEN and
						// related constants. Each element is read only when the list supports it
						// and U.isStringGood accepts it.
						String	[] nameTemp = contact.getStringArray(Contact.NAME,0);
						if (cl.isSupportedArrayElement(Contact.NAME, Contact.NAME_FAMILY)
						          && U.isStringGood(nameTemp[Contact.NAME_FAMILY]))
							uc.setFamilyName(nameTemp[Contact.NAME_FAMILY]);
						if (cl.isSupportedArrayElement(Contact.NAME, Contact.NAME_GIVEN)
						          && U.isStringGood(nameTemp[Contact.NAME_GIVEN]))
							uc.setName(nameTemp[Contact.NAME_GIVEN]);

					}

					if (emailcount > 0) {
						uc.setEmail(contact.getString(Contact.EMAIL, 0)); //get only first
					}

					for (int i = 0; i < telCount; i++) {
						int telAttributes = contact.getAttributes(Contact.TEL, i);
						String telNumber = contact.getString(Contact.TEL, i);

						// normalize number to international format
						telNumber = prepareTelNumber(telNumber);
						
						// Only numbers marked as mobile are listed, and only when the contact has
						// a non-empty name. Each listed number gets a UserContact of its own.
						if(cl.isSupportedAttribute(Contact.TEL,Contact.ATTR_MOBILE))
						{
							if ((telAttributes & Contact.ATTR_MOBILE) != 0 && 
								!uc.GetFullContactName().equals(""))
							{
								//add phone and add to list
								UserContact named = uc;
								// A fresh UserContact is made for each listed number, copying the
								// name parts and email. The formatted name is copied separately
								// because the constructor does not take it. Later numbers of the
								// same contact copy from this copy, so they carry the same names.
								uc = new UserContact(named.m_Name, named.m_FamilyName, named.m_email, telNumber);
								uc.SetFormattedName(named.m_FormattedName);
								
								//add contact+telephone number to GUI
								ChoiceGroup temp = new ChoiceGroup("",Choice.MULTIPLE);
								temp.setFitPolicy(Choice.TEXT_WRAP_ON);
								temp.append(uc.GetFullContactName() + " " + uc.GetPhoneNumber(), null);
								// The same index is used for ContList and for the form, which
								// keeps them aligned. For example, with "anna" and "carl" already
								// listed, "Bob" gets index 1 and lands between them.
								if (ContList.size() == 0)
								{
									ContList.addElement(uc);
									this.append(temp);
								} else { //insert sorted user by alphabet  					              		
									int index = getSortedIndex(uc.GetFullContactName());
									ContList.insertElementAt(uc,index);
									this.insert(index, temp);
								} //end of else
							} //end of if
						}
					} //end of For
				} //end of if
			} //end while

		} catch (Exception e) {
   	U.netlog(this, ("retrieveContacts(): " + e));
		} finally
		{
			// The list is closed in finally, so it is released even if iteration throws.
			if (cl != null)
				cl.close();
		}
	}

	/**
	 * Returns the index of the first entry whose lowercased name sorts after newName, or the list
	 * size when none does. A name equal to an existing one is therefore placed after it.
	 */
	private int getSortedIndex(String newName){
		int i;
		for (i = 0; i<ContList.size() ;i++)
		{
			UserContact temp = (UserContact)ContList.elementAt(i);
			if(temp.GetFullContactName().toLowerCase().compareTo(newName.toLowerCase()) > 0)
				break;
		}
		return i;
	}    	
	
	/**
	 * Converts to "+" international form. For example, with prefix "49": "00441234" becomes
	 * "+441234", "0301234" becomes "+49301234", "301234" becomes "+49301234", and "+441234" is
	 * left unchanged.
	 */
	private String prepareTelNumber(String number){
		if(number.startsWith("00")) {
			number = "+" + number.substring(2);
		} else if(number.startsWith("0")){
			// local number - change leading 0 to current prefix
			number = "+" + QPConfiguration.getInstance().defaultPrefix 
			                 + number.substring(1);
		} else if (!number.startsWith("+")){
			// local number without leading 0 - without prefix 
			number = "+" + QPConfiguration.getInstance().defaultPrefix + number;
		}
		return number;
	}

	/**
	 * 
	 * @param index of element
	 * @return UserContact
	 */
	public UserContact getUserContactbyIndex(int index){
		// Returns null only when the list is empty; for a non-empty list, an out-of-range index
		// throws.
		if (ContList.size() > 0)
		{
			return (UserContact)ContList.elementAt(index);
		}
		return null;
	}	

	/**
	 * 
	 * @param name full contact name
	 * @return UserContact
	 */
	public UserContact getUserContactbyName(String name){
		// Exact, case-sensitive match on GetFullContactName; the first match is returned.
		if (ContList.size() > 0)
		{
			for (int i = 0; i < ContList.size(); i++ )
			{
				UserContact uc = (UserContact)ContList.elementAt(i);
				if(uc.GetFullContactName().equals(name)){
					return uc;
				}
			}
		}
		return null;
	}	

	public void searchContact() {
	}

	/**
	 * Returns the index of the first name that starts with searchValue, ignoring case, or -1 if
	 * none does. Because ContList is sorted, this is the alphabetically first match. An empty
	 * searchValue matches index 0 when the list is non-empty.
	 */
	public int searchContact(String searchValue) {

		int result = -1;
		for (int i = 0; i < ContList.size(); i++) {
			UserContact uc = this.getUserContactbyIndex(i);
			if (uc.GetFullContactName().toLowerCase().startsWith(searchValue.toLowerCase())) {
				result=i;
				break;
			}
		}
		return result;
	}


	public void commandAction(Command c, Displayable d) {

		if (c == backCommand) {
			midlet.getDisplay().setCurrent(midlet.QPSession); 
		} else if (c == inviteCommand) {
			// The alert has no timeout and uses this form as its listener, so the Yes and No
			// choices come back to this method. When nothing is ticked, the form is simply shown
			// again.
			int selectedContacts = countSelectedContacts();
			if (selectedContacts > 0) {
				inviteAlert = new Alert(midlet.Res.get("inviteAlert_Title"), 
						midlet.Res.get("inviteAlert_Msg1") + " " +
						selectedContacts + midlet.Res.get("inviteAlert_Msg2")
						, null, AlertType.INFO);
				inviteAlert.addCommand(midlet.get_NoCommand());
				inviteAlert.addCommand(midlet.get_YesCommand());
				inviteAlert.setCommandListener(this);
				inviteAlert.setTimeout(Alert.FOREVER);
				//workaround for Nokia N70 
				if (midlet.getModel().equals("N70")) {
					inviteAlert.removeCommand(midlet.get_NoCommand());
					inviteAlert.addCommand(Alert.DISMISS_COMMAND);
				}
				midlet.getDisplay().setCurrent(inviteAlert);  
			} else {
				midlet.getDisplay().setCurrent(this);
			}
		} else if (c == midlet.get_YesCommand()) {
			// Form item i is paired with ContList element i by the insertion rule in
			// retrieveContacts. Each item holds exactly one choice, so a one-element flags array
			// is enough.
			for (int i = 0; i < size(); i++) {
				int sendSMS= 1;
	          	ChoiceGroup temp = (ChoiceGroup) this.get(i);
	          	boolean[] temp_array = new boolean[1];
	          	temp.getSelectedFlags(temp_array);
	          	if (temp_array[0] == true) {
	          		UserContact uc = this.getUserContactbyIndex(i);
	          		if (uc != null) {
	 	          		System.out.println("invitation send to: " +uc.GetPhoneNumber());
	 	          		// 220: send invitation packet
	 	          	    midlet.mConnection.sendMessageToServer(new QPNetPacket(QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REQUEST,midlet.mQPUsersList.m_currentUserID,sendSMS,prepareNumberToPrefix(uc.GetPhoneNumber())));           	

	          		}
	          	}
	          }
			midlet.getDisplay().setCurrent(midlet.QPSession); 
		} else if (c == searchCommand) {
			midlet.getDisplay().setCurrent(new SearchField(this, this));
		} else if (c == midlet.get_NoCommand() || c == Alert.DISMISS_COMMAND) {
			midlet.getDisplay().setCurrent(this);
		} else if (c == newCommand) {
			midlet.getDisplay().setCurrent(new QPNewNumberField(this, midlet));
		}
	}

	/**
	 * Each form item is a single-choice ChoiceGroup, so reading its one flag tells whether that
	 * contact is ticked.
	 */
	private int countSelectedContacts() {
		int result = 0;
		for (int i = 0; i < size(); i++) {
			ChoiceGroup temp = (ChoiceGroup) this.get(i);
			boolean[] temp_array = new boolean[1];
			temp.getSelectedFlags(temp_array);
			if (temp_array[0] == true) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Produces the digits-only form sent in the invitation packet, with no leading "+" or "00".
	 * For example, with prefix "49": "+441234" becomes "441234", "00441234" becomes "441234",
	 * "0301234" becomes "49301234", and "301234" becomes "49301234".
	 */
	public static String prepareNumberToPrefix(String number){
		if(number.startsWith("+")) {
			number = number.substring(1);
			return number;
		} else if(number.startsWith("00")) {
			number = number.substring(2);
			return number;
		} else if(number.startsWith("0")) {
			number = number.substring(1);
		}
		return QPConfiguration.getInstance().defaultPrefix + number;
	}


	private class UserContact {

		public String m_Name = "";
		public String m_FamilyName = "";
		public String m_email	= "";
		public String m_FormattedName = "";
		public String m_phoneNumber;

		public UserContact() {
		}

		public UserContact(String aName, String aFamiliyName, String aemail, String aphonenumber) {
			m_Name = aName;
			m_FamilyName = aFamiliyName;
			m_email	= aemail;
			m_phoneNumber = aphonenumber;
		}

		public void setName(String value){
			m_Name = value;
		}

		public void setFamilyName(String value){
			m_FamilyName = value;
		}

		public void setEmail(String value){
			m_email = value;
		}

		public void setTel(String value) {
			m_phoneNumber = value;
		}

		public String GetPhoneNumber(){
			return m_phoneNumber;
		}
		/**
		 * Uses the formatted name when U.isStringGood accepts it. Otherwise it joins the family
		 * name and given name with a space, leaving out any part that fails the check: family "F"
		 * and given "G" give "F G". Returns "" when all parts fail, and such contacts are not
		 * listed.
		 */
		public String GetFullContactName(){
			StringBuffer sb = new StringBuffer();
			
			if (U.isStringGood(m_FormattedName)) {
				sb.append(m_FormattedName);
			} else {
				if (U.isStringGood(m_FamilyName)) {
					sb.append(m_FamilyName);
				}
				if (U.isStringGood(m_Name)) {
					if (sb.length() > 0) 
						sb.append(" ");
					sb.append(m_Name);
				}
					
			}
			
			return sb.toString();
		}
		public String GetFamilyName(){
			return m_FamilyName ;
		}
		public String GetContactName(){
			return m_Name ;
		}
		public String GetEmail(){
			return m_email ;
		}
		
		public void SetFormattedName(String formatName){
			m_FormattedName = formatName;
		}

		/**
		 * 
		 * @return  "|"+m_FamilyName+"|"+m_Name+"|"+m_FormattedName+"|"+m_phoneNumber+"|"+m_email+"|"
		 */
		public String toString(){
			return ("|"+m_FamilyName+"|"+m_Name+"|"+m_FormattedName+"|"+m_phoneNumber+"|"+m_email+"|");
		}
	}

	/**
	 * Both constructor arguments are the same QPPhoneContact when created from commandAction.
	 * owner supplies the midlet, and phoneContact is searched and shown again.
	 */
	private static class SearchField extends Form
      implements CommandListener {

		private QPPhoneContact phoneContact=null;
		private Command searchCommand;
		private Command backCommand;
		private final QPPhoneContact owner;

		public SearchField(QPPhoneContact contact,  
				QPPhoneContact phoneContact) {
			super("Search");
			owner = contact;
			this.phoneContact = phoneContact;
			this.append(new TextField("Search", "", 20, TextField.ANY));

			searchCommand = new Command(contact.midlet.Res.get("Search_key"), Command.OK, 1);
			backCommand = new Command(contact.midlet.Res.get("Cancel_key"), Command.BACK, 1);
			this.addCommand(searchCommand);
			this.addCommand(backCommand);
			this.setCommandListener(this);
		}

		public void commandAction(Command c, Displayable d) {

			if (c == backCommand) {
				owner.midlet.getDisplay().setCurrent(phoneContact);
			} else if (c == searchCommand) {
				TextField searchField = (TextField)this.get(0);
				int select = phoneContact.searchContact(searchField.getString());
				owner.midlet.getDisplay().setCurrent(phoneContact);
				if (select >= 0) {
					// The returned index is also a valid form item index, because ContList and the
					// form items share the same order.
					owner.midlet.getDisplay().setCurrentItem(phoneContact.get(select));
				}
			}
		}
	}

}
