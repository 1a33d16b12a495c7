/*
 * Holds one group's network ID, name, numeric type, member user IDs and an expand/collapse flag
 * for display. addUser checks includesUser before appending, so the member list stays free of
 * duplicates as long as it is changed only through addUser and removeUser. The power-of-two PARAM
 * constants can be OR'ed into a bit mask.
 */
package evdalio;

import java.util.Vector;

/**
 * Class stores users list of group and network ID. It also stores
 * activity status if group should be expand or collapsed.
 *
 */
public class QPLounge {

	//group ID on net
	public int	 		m_ID;
	public String 		m_Name = "";

	// group type
	public int 	  		m_Type = -1;			//group type
	public String		m_Mod;
	public int 			m_NumOnline;
	public int 			m_NumOffline;

	public boolean		m_IsExpanded	= false;
	//group type variables
	public static final int  		TYPE_FREE						  = 0;
	public static final int  		TYPE_PRIVATE				  = 1;
	public static final int  		TYPE_COMMERCIAL 		  = 2;
	public static final int  		TYPE_USERLISTFREE		  = 3;

	//user list - user id's
	public Vector  		m_UserList 		= new Vector();

	/**
	 * Each flag is a distinct power of two, so any combination can be tested with a bitwise AND.
	 */
	public static final int 		_1_PARAM_NAME 			  = 1;
	public static final int 		_2_PARAM_TYPE 			  = 2;
	public static final int 		_3_PARAM_FEE 				  = 4;
	public static final int 		_4_PARAM_MOD				 	= 8;
	public static final int 		_5_PARAM_USERLIST 	  = 16;
	public static final int 		_6_PARAM_ONLINEOFFLINE= 32;
	/**
	 * The mask with all six flags set: 1|2|4|8|16|32 = 63.
	 */
	public static final int 		ALL_PARAMS 						= _1_PARAM_NAME | _2_PARAM_TYPE
																								| _3_PARAM_FEE | _4_PARAM_MOD | _5_PARAM_USERLIST | _6_PARAM_ONLINEOFFLINE;

	public QPLounge(int aID)
	{
		m_ID = aID;
	}

	public void setName(String aName)
	{
		m_Name = aName;
	}

	public void setType(int aType)
	{
		m_Type = aType;
	}

	/**
	 * Linear scan that compares stored Integer values with aID and returns false for an empty
	 * list. An element that is not an Integer throws ClassCastException, which is logged, and the
	 * scan goes on to the next element.
	 */
	public boolean includesUser(int aID)
	{
		for (int i = 0; i < m_UserList.size(); i++)
		{
			try
			{
				Integer userID = (Integer)m_UserList.elementAt(i);
				if(userID.intValue() != aID)
					continue;
				return true;
			}
			catch (Exception e)
			{
				System.out.println("Exception: in includesUser");
			}
		}
		return false;
	}

	public void addUser(int aUserID)
	{
		try
		{
			if(includesUser(aUserID))
				return;
		}
		catch (Exception e) {System.out.println("Error add User");}

		// The ID is boxed as an Integer, so includesUser's intValue comparison and removeUser's
		// equals-based removal both match it.
		m_UserList.addElement(new Integer(aUserID));
		System.out.println("User: "+aUserID+"is added");
	}

	public  void removeUser(int aUserID)
	{
		if (includesUser(aUserID) == false)
			return;

		// removeElement matches by equals, so a new Integer with the same value finds the stored
		// one; only the first occurrence is removed.
		m_UserList.removeElement(new Integer(aUserID));
	}

	public static String getClassName()
	{
		return "xmsproject.XMSGroup";
	}

}
