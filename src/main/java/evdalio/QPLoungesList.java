/*
 * Keeps the client's list of lounges as QPLounge objects, rebuilt from a server event.
 * OnServerEventReceivedGroups clears the list, adds one lounge per index of three parallel arrays,
 * then tells the midlet the list is finished. Lookups by ID or name scan m_groupList in order and
 * return the first match or null. iNumbLounges is incremented by addGroup and reset by removeAll.
 * A separate ID-to-name Hashtable is read only by getGroupName.
 */
package evdalio;

import java.util.Hashtable;
import java.util.Vector;

public class QPLoungesList
{
	boolean 				m_bIsListUpdated = false;
	public boolean		busy		= false;
	public XMS			 	mMIDlet;

	//availableGroups: group id - group name
	public Hashtable 	m_availableGroupsMap = new Hashtable();

	//repository for groups
	public Vector 		m_groupList = new Vector();

	//current group data
	public int			  m_currentGroupID  	= -1;
	public String 		m_currentGroupName	= "";
	public int 		  	m_currentGroupType 	= -1;

	public int 		  	m_lastGroupType 		= -1;

	/**
	 * Equals m_groupList.size() as long as groups are added only through addGroup and cleared only
	 * through removeAll.
	 */
	public int 			iNumbLounges				=	0;


	public QPLoungesList(XMS aMidlet)
	{

		mMIDlet = aMidlet;

		m_availableGroupsMap = new Hashtable();

	}

	public void setCurrentGroup(int aGroup){
		m_currentGroupID = aGroup;
	}

	/**
	 * Returns "" when the ID is not in the map, because new String(null) throws into the catch.
	 */
	public String getGroupName(int ID)
	{
		try
		{
			return new String( (String)m_availableGroupsMap.get( new Integer(ID) ) );
		}
		catch (Exception e)
		{
			System.out.println( "Exception in getGroupName: "+e );
			return "";
		}
	}

	/**
	 * Appends without checking for an existing ID, so the same ID received twice produces two
	 * entries, and getGroupByID then returns the earlier one.
	 */
	public QPLounge addGroup(int aId, String sGroupName, int iType)
	{
		QPLounge group =  new QPLounge( aId );
		group.m_ID = aId;
		group.m_Name = sGroupName;
		group.m_Type = iType;
		System.out.println("[QPLounge: addGroup] groupID = "+ group.m_ID);
		System.out.println("[QPLounge: addGroup] groupName = "+ group.m_Name);
		System.out.println("[QPLounge: addGroup] groupType = "+ group.m_Type);
		m_groupList.addElement( group );
		iNumbLounges++;
		System.out.println("[QPLounge: addGroup] iNumbLounges = "+ iNumbLounges);
		return group;
	}

	public QPLounge getGroupByID(int aID)
	{
		System.out.println("getGroupByID:");
		for (int i = 0; i < m_groupList.size(); i++)
		{
			try
			{
				QPLounge group = (QPLounge)m_groupList.elementAt(i);
				if(group.m_ID != aID)
					continue;
				return group;
			}
			catch (Exception e)
			{
				System.out.println("getGroupByID "+e);
			}
		}
		return null;
	}

	/**
	 * Matching is exact and case-sensitive. A lounge whose m_Name is null throws in equals; this
	 * is logged and the scan continues.
	 */
	public QPLounge getGroupByName(String aName)
	{
		System.out.println("[QPLounge:getGroupByName]");

		for (int i = 0; i < m_groupList.size(); i++){
			try{
				QPLounge group = (QPLounge)m_groupList.elementAt(i);
				if(!group.m_Name.equals(aName))
					continue;
				return group;
        }
        catch (Exception e) {
          System.out.println(
              "[QPLounge:getGroupByName]" + e);
				}
		}
		return null;
  }
	/**
	 * Only the list, the counter and the current ID are reset; m_currentGroupName,
	 * m_currentGroupType and the name map keep their values.
	 */
	public void removeAll()
	{
		m_groupList.removeAllElements();
		iNumbLounges	= 0;
		m_currentGroupID= -1;
	}

	/**
	 * The arrays are read by the same index, so groupsNames and groupsTypes must be at least as
	 * long as groupsIDs; otherwise the loop throws after the old list has already been cleared.
	 * Empty arrays leave an empty list, and the midlet is still notified.
	 */
	public void OnServerEventReceivedGroups(int[] groupsIDs, String[] groupsNames, int[] groupsTypes) {
    removeAll();
		for (int i = 0; i< groupsIDs.length; i++)
		{
			addGroup(groupsIDs[i], groupsNames[i], groupsTypes[i]);
		}
		mMIDlet.onLoungesListFinished(0);
		return ;
	}
} // eof class
