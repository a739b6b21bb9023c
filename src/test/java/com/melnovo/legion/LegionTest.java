package com.melnovo.legion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

// LEGION TEST CLASS ------------------------------------------------------------------------------------

@RunWith(RobolectricTestRunner.class)
public class LegionTest
{
	private ActivityController<Legion> m_Controller;
	private Legion m_Legion;
	private GERenderer m_Renderer;
	private ShadowGERenderer m_Engine;
	
	@Before
	public void Launch()
	{
		m_Controller = Robolectric.buildActivity(Legion.class).setup();
		m_Legion = m_Controller.get();
		m_Renderer = m_Legion.m_Renderer;
		m_Engine = Shadow.extract(m_Renderer);
		
		m_Renderer.onSurfaceCreated(null, null);
		m_Engine.m_Calls.clear();
	}
	
	private void DrawFrames(int nFrames)
	{
		for (int nFrame = 0; nFrame < nFrames; nFrame++)
		{
			m_Renderer.onDrawFrame(null);
		}
	}
	
	/** A touch event with pointers 0, 1, ... at the given x, y pairs. */
	private void Touch(int nAction, float... fXY)
	{
		int nCount = fXY.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[nCount];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[nCount];
		
		for (int nPointer = 0; nPointer < nCount; nPointer++)
		{
			properties[nPointer] = new MotionEvent.PointerProperties();
			properties[nPointer].id = nPointer;
			coords[nPointer] = new MotionEvent.PointerCoords();
			coords[nPointer].x = fXY[2 * nPointer];
			coords[nPointer].y = fXY[2 * nPointer + 1];
		}
		
		m_Legion.dispatchTouchEvent(MotionEvent.obtain(0, 0, nAction, nCount, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	
	@Test
	public void StartSendsInitResizeThenRenderPerFrame()
	{
		Legion legion = Robolectric.buildActivity(Legion.class).setup().get();
		ShadowGERenderer engine = Shadow.extract(legion.m_Renderer);
		DisplayMetrics metrics = legion.getResources().getDisplayMetrics();
		
		legion.m_Renderer.onSurfaceCreated(null, null);
		legion.m_Renderer.onDrawFrame(null);
		legion.m_Renderer.onDrawFrame(null);
		
		assertEquals(Arrays.asList("init", "resize " + metrics.widthPixels + " " + metrics.heightPixels + " en", "render", "render"), engine.m_Calls);
	}
	
	@Test
	public void TouchesReachEngineOnNextFrameInOrderUnlessFocusIsLost()
	{
		int nPointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		Touch(MotionEvent.ACTION_DOWN, 1, 2);
		Touch(MotionEvent.ACTION_POINTER_DOWN | nPointer1, 1, 2, 3, 4);
		Touch(MotionEvent.ACTION_MOVE, 5, 6, 7, 8);
		Touch(MotionEvent.ACTION_POINTER_UP | nPointer1, 5, 6, 7, 8);
		Touch(MotionEvent.ACTION_UP, 5, 6);
		assertTrue(m_Engine.m_Calls.isEmpty());
		
		DrawFrames(1);
		assertEquals(Arrays.asList("down 0 1.0 2.0", "down 1 3.0 4.0", "move 0 5.0 6.0", "move 1 7.0 8.0", "up 1 7.0 8.0", "up 0 5.0 6.0", "render"), m_Engine.m_Calls);
		
		m_Engine.m_Calls.clear();
		m_Legion.onWindowFocusChanged(false);
		Touch(MotionEvent.ACTION_DOWN, 1, 2);
		DrawFrames(1);
		m_Legion.onWindowFocusChanged(true);
		DrawFrames(1);
		assertEquals(Arrays.asList("render", "render"), m_Engine.m_Calls);
	}
	
	@Test
	public void BackMovesTaskToBackOnlyWhenEngineAnswersOne()
	{
		m_Engine.m_nBack = 0;
		m_Legion.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		DrawFrames(1);
		assertEquals(Arrays.asList("back", "render"), m_Engine.m_Calls);
		assertFalse(shadowOf(m_Legion).isTaskMovedToBack());
		
		m_Engine.m_nBack = 1;
		m_Legion.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		DrawFrames(1);
		assertTrue(shadowOf(m_Legion).isTaskMovedToBack());
	}
	
	@Test
	public void PauseSkipsFramesAndResumeComesOnThe101stFrameWithLocale()
	{
		DrawFrames(101);
		m_Engine.m_Calls.clear();
		
		m_Controller.pause();
		DrawFrames(5);
		assertEquals(Arrays.asList("pause"), m_Engine.m_Calls);
		
		Locale.setDefault(Locale.FRENCH);
		m_Controller.resume();
		DrawFrames(100);
		assertFalse(m_Engine.m_Calls.contains("resume fr"));
		DrawFrames(1);
		assertEquals("resume fr", m_Engine.m_Calls.get(101));
		
		Locale.setDefault(new Locale("ru"));
		m_Controller.pause().resume();
		DrawFrames(101);
		assertTrue(m_Engine.m_Calls.contains("resume en"));
	}
}
