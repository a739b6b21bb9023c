package com.melnovo.legion;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// SHADOW GE RENDERER CLASS -----------------------------------------------------------------------------

/**
 * Stand-in for the native engine, which is not rebuilt here: a Robolectric shadow of GERenderer's
 * native methods only. It records each call with its arguments in order; render answers
 * m_bRunning and back answers m_nBack, which a caller may set.
 */
@Implements(GERenderer.class)
public class ShadowGERenderer
{
	public final List<String> m_Calls = new ArrayList<String>();
	public boolean m_bRunning = true;
	public int m_nBack = 1;
	
	@Implementation
	protected void nativeOnInit()
	{
		m_Calls.add("init");
	}
	
	@Implementation
	protected void nativeOnResize(int nWidth, int nHeight, String strLocale)
	{
		m_Calls.add("resize " + nWidth + " " + nHeight + " " + strLocale);
	}
	
	@Implementation
	protected void nativeOnPause()
	{
		m_Calls.add("pause");
	}
	
	@Implementation
	protected void nativeOnResume(String strLocale)
	{
		m_Calls.add("resume " + strLocale);
	}
	
	@Implementation
	protected boolean nativeOnRender()
	{
		m_Calls.add("render");
		return m_bRunning;
	}
	
	@Implementation
	protected void nativeOnPressDown(int nButton, float fX, float fY)
	{
		m_Calls.add("down " + nButton + " " + fX + " " + fY);
	}
	
	@Implementation
	protected void nativeOnPressUp(int nButton, float fX, float fY)
	{
		m_Calls.add("up " + nButton + " " + fX + " " + fY);
	}
	
	@Implementation
	protected void nativeOnPressMove(int nButton, float fX, float fY)
	{
		m_Calls.add("move " + nButton + " " + fX + " " + fY);
	}
	
	@Implementation
	protected int nativeOnBack()
	{
		m_Calls.add("back");
		return m_nBack;
	}
	
	@Implementation
	protected void nativeSetKeyboardText(String strText)
	{
		m_Calls.add("keyboard " + strText);
	}
	
	@Implementation
	protected void nativeStopKeyboardEntry(boolean bOK)
	{
		m_Calls.add("stop entry " + bOK);
	}
}
