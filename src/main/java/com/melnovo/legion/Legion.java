/*
 * Hosts the game in one Android activity: it loads the "legion" native library, builds a
 * GERenderer sized to the display's pixel width and height, and shows it in a GLSurfaceView. Pause
 * and resume go to the surface view first and then to the renderer, while focus changes and
 * teardown go only to the renderer. Touches and the back key become GERenderer press codes
 * carrying a pointer id and coordinates.
 */
package com.melnovo.legion;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

// LEGION CLASS ----------------------------------------------------------------------------------------

public class Legion 
	extends Activity 
{
	// The native engine
	static 
	{
		// Runs once when the class loads, so the library is in place before onCreate builds the
		// renderer.
		System.loadLibrary("legion");
	}
	
	GERenderer m_Renderer;
	private GLSurfaceView m_SurfaceView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		m_Renderer = new GERenderer(this, metrics.widthPixels, metrics.heightPixels);
		
		m_SurfaceView = new GLSurfaceView(this);
		m_SurfaceView.setRenderer(m_Renderer);
		setContentView(m_SurfaceView);
		
		// Done
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		m_SurfaceView.onPause();
		m_Renderer.OnPause();
		
		// Done
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		m_SurfaceView.onResume();
		m_Renderer.OnResume();
		
		// Done
	}
	
	@Override
	public void onWindowFocusChanged(boolean bHasFocus)
	{
		super.onWindowFocusChanged(bHasFocus);
		m_Renderer.SetFocus(bHasFocus);
	}
	
	@Override
	protected void onDestroy()
	{
		m_Renderer.Destroy();
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// For pointer down and up events the action index picks the pointer that changed, and
		// getPointerId gives its stable id; a second finger going down reports id 1.
		int nIndex = event.getActionIndex();
		
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Down, event.getPointerId(nIndex), event.getX(nIndex), event.getY(nIndex));
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Up, event.getPointerId(nIndex), event.getX(nIndex), event.getY(nIndex));
				break;
				
			case MotionEvent.ACTION_MOVE:
				// A move carries every pointer that is down
				for (int nPointer = 0; nPointer < event.getPointerCount(); nPointer++)
				{
					m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Move, event.getPointerId(nPointer), event.getX(nPointer), event.getY(nPointer));
				}
				break;
		}
		
		// Done
		return true;
	}
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event)
	{
		// The engine answers the back press on the next frame
		if (nKeyCode == KeyEvent.KEYCODE_BACK)
		{
			m_Renderer.OnInput(GERenderer.enumPRESSTYPE_Back, 0, 0, 0);
			// Returning true consumes the key, so the system's own back handling never runs; other
			// keys fall through to the superclass.
			return true;
		}
		
		return super.onKeyDown(nKeyCode, event);
	}
}
