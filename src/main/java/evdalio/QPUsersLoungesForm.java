/*
 * Builds a form titled "Q-Porter" holding two empty single-choice lists, one for lounges and one
 * for users. Each list is created by its getter on first request and appended once by the
 * constructor.
 */
package evdalio;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class QPUsersLoungesForm extends Form {
    	
	private XMS midlet;
	
	
	//La variable pour stocker et affichier la liste des Lounges
	private ChoiceGroup LoungeGroup = null;
	
	
	//La variable pour stocker et affichier la liste des Users
	private ChoiceGroup UsersGroup = null;
	
	
	public QPUsersLoungesForm(XMS Mid) {
		
		super("Q-Porter");

		
		midlet = Mid;
		append(get_LoungeGroup());
		append(get_UsersGroup());

	}		
	
	/**
	 * Creates the list on the first call with no entries, no selection flags and wrapped text,
	 * then returns that same instance to every caller.
	 */
	public ChoiceGroup get_LoungeGroup(){
		if (LoungeGroup == null) {
			LoungeGroup = new ChoiceGroup("", Choice.EXCLUSIVE, new String[0] , new Image[0]);
			LoungeGroup.setSelectedFlags(new boolean[0]);
			LoungeGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
			
		}
		return LoungeGroup;
	}	
	
	public ChoiceGroup get_UsersGroup(){
		if (UsersGroup == null) {
			UsersGroup = new ChoiceGroup("", Choice.EXCLUSIVE, new String[0] , new Image[0]);
			UsersGroup.setSelectedFlags(new boolean[0]);
			UsersGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
			
		}
		return UsersGroup;
	}
	
}
