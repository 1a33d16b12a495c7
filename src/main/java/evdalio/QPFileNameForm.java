/*
 * Form asking for a file or folder name in one text field holding up to 32 characters of any
 * input, with OK and Cancel commands; setQuestion sets label and default text, getInputText reads
 * the answer.
 */
package evdalio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

class QPFileNameForm extends Form { 

	private final TextField inputField = new TextField("Input", "", 32, TextField.ANY);
	
	
	public final Command cmdOk;
	public final Command cmdCancel;
	
	QPFileNameForm(XMS xms) {
		super("File/Folder Name");

		cmdOk = new Command(xms.Res.get("OK_key"), Command.OK, 1);
		cmdCancel = new Command(xms.Res.get("Cancel_key"), Command.CANCEL, 1);
		
		append(inputField);
		addCommand(cmdOk);
		addCommand(cmdCancel);
	}
	
	public void setQuestion(String label, String text) {
		inputField.setLabel(label);
		inputField.setString(text);
	}
	
	public String getInputText(){
		return inputField.getString();
	}
}
