package evdalio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// -------------------------------------------------------------------------------
//  QPUsersList
// Liste de toutes les entités présentement connues du serveur.
//


public class QPUsersList
{
	
	boolean m_bIsListUpdated = false;
	public boolean busy = false;
	
	public XMS mMIDlet;
	
	public Hashtable m_usersMap = new Hashtable();
	public Hashtable m_availableGroupsMap = new Hashtable();
	
	public String m_userCurrentGroup[] = null;
	public String m_usersListOnGroup[] = null;
	
	//toutes les groupes dans la lounge
	public Vector m_groupList = new Vector();
	//tous les usagers dans la lounge
	public Vector m_usersList = new Vector();
	
	public int m_currentUserID = -1;
	public int m_currentGroupID = -1;
	public String m_currentUserName = "";
	public int m_currentUserCredit;
	public String m_currentGroupName = "";
	public int m_currentGroupType = -1;
	public int m_lastGroupType = -1;
	
	//Le nombre des users qui sont online
	public int NBUsersOnline = 0;
	
	//Le nombre de total des user
	public int NBUsers = 0;
	
	//***********************************
	//Constructeur de la classe
	//***********************************
	
	public QPUsersList(XMS mMIDlet)
	{
		
		this.mMIDlet = mMIDlet;

		m_usersMap = new Hashtable();
		m_availableGroupsMap = new Hashtable();
				
	}

	//cette methode set current group par group id
	public void setCurrentGroup(int aGroup) {
		m_currentGroupID = aGroup;
	}
	
	//cette methode set current user par user id
	public void setUserId(int aId) {
		m_currentUserID = aId;
	}

	//cette methode retourne user name par user id
	public String getUserName(int ID) {

						
		try {
			// A missing id makes the String copy throw, so an unknown id logs and returns an empty
			// string instead of null.
			return new String((String)m_usersMap.get(new Integer(ID)));
		}	
		catch (Exception E) {
			System.out.println("Exception in getUserName: " + E); // write exception
			return "";
		} 				
		
							
	}
		

	//cette methode retourne group name par group id
	public String getGroupName(int ID) {

		try{
			// Same as getUserName: an unknown group id yields an empty string, never null.
			return new String((String)m_availableGroupsMap.get(new Integer(ID)));
		} 
		catch (Exception E) {
			System.out.println("Exception in getGroupName: " + E); // write exception
			return "";
		} 
	}
		
	
	/**
	 * Adds only ids not already present, so a duplicate id leaves the counters and the list
	 * unchanged.
	 */
	private void addUser(int aId, String sUserName, int iState, int iType) {
		
		//m_usersList est une "Vector" qui contien tous les usagers, m_groupList est une "Vector" qui contien tous les groupes
		QPUser user = getUserByID(aId);
		if (user == null) {
			user = new QPUser(aId);
			user.m_NickName = sUserName;
			user.m_State = iState;

			// NBUsersOnline must be bumped before insertion, because addUserToUsersList uses it to
			// bound the online block.
			if(iState == QPUser.STATE_ONLINE)
				NBUsersOnline++;

			user.m_Type = iType;
			addUserToUsersList(user);
		
			NBUsers++;
		}
	}
	
	/**
	 * Adjusts the online count only when the state really changes, then moves the user to its
	 * place for the new state.
	 */
	private void updateUser(QPUser user, int userState) {
		int oldState = user.m_State; 
		user.m_State = userState;
		
		// Only STATE_ONLINE counts as online, as in addUser.
		if(oldState != userState) {
			if(oldState == QPUser.STATE_ONLINE)
				NBUsersOnline--;
			else if(userState == QPUser.STATE_ONLINE)
				NBUsersOnline++;
		}
		
		int n = m_usersList.size();
    	for (int i = 0; i < n; i++) {
    		QPUser tmp = (QPUser)m_usersList.elementAt(i);
    		
    		if(user == tmp) {
    			//il faut remover ce user de Vector l'ancient place
    			m_usersList.removeElementAt(i);
    			break;
    		}    		
    	}
    	
    	addUserToUsersList(user);
	}
	
	//cette methode retourne group par group ID
	public QPLounge getGroupByID( int aID )
	{
		QPLounge group = null;
		for ( int i = 0; i < m_groupList.size(); i++ )
			try
			{
				group = (QPLounge)m_groupList.elementAt( i );
				if ( group.m_ID != aID ) continue;
				return group;
			}
			catch( Exception E )
			{	
			}
		return null;
	}

	//cette methode retourne group par group name
	public QPLounge getGroupByName( String aName)
	{
		QPLounge group = null;
		for ( int i = 0; i < m_groupList.size(); i++ )
			try
			{
				group = (QPLounge)m_groupList.elementAt( i );
				if ( !group.m_Name.equals(aName) ) continue;
				return group;
			}
			catch( Exception E )
			{
				mMIDlet.onplaymsg( "getGroupByName " + E );
			} 
		return null;
	}

	//cette methode retourne user par user ID
	public QPUser getUserByID( int aID )
	{
		QPUser user = null;
		for ( int i = 0; i < m_usersList.size(); i++ )
			try
			{
				user = (QPUser)m_usersList.elementAt( i );
				if ( user.m_ID != aID ) continue;
				return user;
			}
			catch( Exception E )
			{
				mMIDlet.onplaymsg( "getUserByID " + E );
			}
		return null;
	}

	//cette methode retourne user par user name
	public QPUser getUserByName( String aName )
	{
		QPUser user = null;
		for ( int i = 0; i < m_usersList.size(); i++ )
			try
			{
				user = (QPUser)m_usersList.elementAt( i );
				System.out.println( "user.m_NickName:" + user.m_NickName );
				// Compares toString() of the user, not m_NickName, against the name.
				if ( !user.toString().equals( aName )) continue;
				return user;
			}
			catch( Exception e )
			{
				mMIDlet.onplaymsg( "getUserByName Exception " + e );
			}
		return null;
	}

	//************************************************************
	//Cette methode remove user par user id
	//************************************************************
	public void removeUser( int aId )
	{
		int i;
		QPLounge g;
		
		for ( i = 0; i < m_groupList.size(); i++ )
		{			
			g = (QPLounge)m_groupList.elementAt( i );
			g.removeUser( aId );					
			
		}
	}

	//************************************************************
	//Cette methode update user par information
	//************************************************************
	public void setUserState( int aUserID, String Username, int aState )
	{
		QPUser m_user = getUserByID(aUserID);
		
		if(m_user != null) {
			m_user.setState(aState);
			System.out.println("UPDATE USER " +aUserID +" STATE TO " +aState);
		}
		else System.out.println("!!!BUG!!!");
	}

	//Update current user id, current group id
	public void SetAdditionalInfo( int UserID, int Amount, int GroupID )
	{
		m_currentGroupID = GroupID;
		m_currentUserID = UserID;
	}

	//Update current group info
	public void SetCurrentUserInfo( int GroupID, String GroupName, int GroupType )
	{
		m_currentGroupID = GroupID;
		m_currentGroupName = GroupName;
		m_currentGroupType = GroupType;
		
		
	}

	//Update current user and group info
	public void SetCurrentUserInfo( int UserID, String UserName, int GroupID, String GroupName, int GroupType )
	{
		m_currentUserID = UserID;
		m_currentUserName = UserName;
		m_currentGroupID = GroupID;
		m_currentGroupName = GroupName;
		m_currentGroupType = GroupType;
		
	}

	////************************************************************
	//Cette methode update list de group name, group ID, group type, lits de user id, user name, user state, user type.
	////************************************************************
	public void  OnServerReceivedGroupParams( int GroupID, String GroupName, int GroupType, int usersIDs[], String[] usersNames, int[] usersStates, int[] usersTypes )
	{
		
		// Replies for any group other than the current one are ignored, so setCurrentGroup must
		// run first.
		if (GroupID != m_currentGroupID)
			return;
		
		if (usersIDs == null)
			return;
		
			// The list and both counters are rebuilt from scratch; all four arrays must be at
			// least as long as usersIDs.
			m_usersList.removeAllElements();
			NBUsersOnline = 0;
			NBUsers = 0;
			for (int i = 0; i < usersIDs.length; i++ )
				addUser(usersIDs[i], usersNames[i], usersStates[i], usersTypes[i]);
		
			
			 mMIDlet.onUserListFinished(0);
			 
	}


	//Ajoute les usagers inconnus, met a jour l'etat des usagers deja connus
	public void OnServerReceivedUserParam( int usersIDs[], String[] usersNames, int[] usersStates, int groupsIDs[], int[] usersTypes )
	{
		int i;
		
		for ( i = 0; i < usersIDs.length; i++ )
		{
			QPUser user = getUserByID(usersIDs[i] );
			if ( user == null )
				addUser( usersIDs[i], usersNames[i], usersStates[i],usersTypes[i] );
			else
				updateUser( user, usersStates[i] );
		}
	}

	public void UpdateGroupList()
	{
		int count = 0;
		
		// Array order follows the Hashtable enumeration, so group names come out in no fixed
		// order.
		m_userCurrentGroup = new String[m_availableGroupsMap.size()];
		Enumeration e = m_availableGroupsMap.keys();
		while (e.hasMoreElements()) {
			String item = (String)m_availableGroupsMap.get(e.nextElement());
			m_userCurrentGroup[count] = item;
			count++;
		}
	}

	//Insere l'usager en ordre alphabetique: les usagers online d'abord, puis les autres
	private void addUserToUsersList(QPUser user) {
		int offset = 0;
		int limit = 0;
		boolean insert = false;
		
		if(m_usersList.isEmpty() == false) {
			if(user.m_State == QPUser.STATE_ONLINE)
			{
				if(NBUsersOnline > 0)
					limit = NBUsersOnline -1;
			}
			else
			{
				if(NBUsersOnline > 0)
					offset = NBUsersOnline;
				// An offline user is searched from the end of the online block to the end of the
				// list.
				limit = m_usersList.size();
			}
			
			for (int i = offset; i < limit; i++) {
				QPUser temp = (QPUser)m_usersList.elementAt(i);
				if(temp.m_NickName.compareTo(user.m_NickName)>0)
				{m_usersList.insertElementAt(user, i);
                                            insert = true;
                                            break;}
			}
			if(insert == false) {
				// No larger nickname found: an online user goes at the end of the online block,
				// index NBUsersOnline-1.
				if(user.m_State == QPUser.STATE_ONLINE) {
					if(NBUsersOnline > 1)
						m_usersList.insertElementAt(user, NBUsersOnline -1);
					else if(NBUsersOnline == 1)
						m_usersList.insertElementAt(user, 0);
				}
				else {
					m_usersList.addElement(user);            		
				}
			}
		}
		else {
			m_usersList.addElement(user);
		}
	}

}
