/*
 * Holds one input event (press type, button and screen coordinates), written in a single Set call
 * and read back through getters. Set overwrites the same coordinate array each time.
 */
package com.melnovo.legion;

// GE PRESS CLASS ---------------------------------------------------------------------------------------

class GEPress
{
	private int m_nButton;
	private int m_nPressType;
	
	private float[] m_fPressCoords = new float[2];
	
	public void Set(int nPressType, int nButton, float fX, float fY)
	{
		m_fPressCoords[0] = fX;
		m_fPressCoords[1] = fY;
		
		m_nButton = nButton;
		m_nPressType = nPressType;
	}
	
	public int GetPressType()
	{
		return m_nPressType;
	}
	
	public float[] GetPressCoords()
	{
		return m_fPressCoords;
	}
	
	public int GetButton()
	{
		return m_nButton;
	}

}
