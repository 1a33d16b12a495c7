/*
 * Data holder for one chat user, with constants for its state, its type and bit flags for profile
 * parameters.
 */
package evdalio;

public class QPUser {


	public String m_NickName = "";
	public String m_number = "";
	public String m_email = "";
	public int m_ID;
	public int m_CurrentGroup = -1;
	/**
	 * A new user starts offline, of mobile type and in group -1.
	 */
	public int m_State = STATE_OFFLINE;
	public int m_Type = TYPE_MOBILE;
	public boolean m_IsWriting = false;


	// states
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_ONLINE = 1;
	public static final int STATE_AWAY = 2;
	public static final int STATE_BUSY = 3;
	public static final int STATE_DND = 4;

	// types
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MOBILE = 1;
	public static final int TYPE_UNKNOWN = 255;

	/**
	 * Each parameter flag is a distinct power of two, so several combine into one mask: NICK |
	 * STATE | TYPE = 1 + 2 + 8 = 11.
	 */
	public static final int _1_USER_PARAM_NICK = 1;
	public static final int _2_USER_PARAM_STATE = 2;
	public static final int _3_USER_PARAM_CURRENT_GROUP = 4;
	public static final int _4_USER_PARAM_TYPE = 8;
	public static final int _5_USER_PARAM_GENDER = 16;
	public static final int _6_USER_PARAM_BIRTHDAY = 32;
	public static final int _7_USER_PARAM_PROFESSION = 64;
	public static final int _8_USER_PARAM_GROUPS = 128;
	public static final int _9_USER_PARAM_ADDRESS = 256;
	public static final int _10_USER_PARAM_INTERESTS = 512;
	public static final int _11_USER_PARAM_PICTURE = 1024;
	public static final int _12_USER_PARAM_LANGUAGES = 2048;
	public static final int _13_USER_PARAM_COUNTRY = 4096;
	public static final int _14_USER_PARAM_ACCFLIRTING = 8192;
	public static final int _15_USER_PARAM_NUMBER = 16384;
	public static final int _16_USER_PARAM_MAILACCOUNT = 32768;


	public String toString()
	{
		return m_NickName;
	}

	public QPUser(int aID)
	{
		m_ID = aID;
	}

	public void setName(String aName)
	{
		m_NickName = aName;
	}

	public void setState(int aState)
	{
		m_State = aState;
	}

	/**
	 * Only STATE_ONLINE counts as online; away, busy and do-not-disturb all return false.
	 */
	public boolean Isonline()
	{
		if (m_State == STATE_ONLINE)
			return true;
		else
			return false;
	}
  
	public void setCurrentGroup(int aGroupId)
	{
		// -1 is ignored, so once a group is set this method cannot reset it to -1.
		if (aGroupId != -1)
			m_CurrentGroup = aGroupId;
	}

  
	public static String getClassName()
	{
		return "xmsproject.XMSUser";
	}
}
