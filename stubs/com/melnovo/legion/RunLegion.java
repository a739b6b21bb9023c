package com.melnovo.legion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

// RUN LEGION CLASS -------------------------------------------------------------------------------------

/**
 * The start: with no GPU or EGL here, this plays the part of GLSurfaceView's render thread only.
 * It launches Legion, creates the surface, draws frames until the engine's resume has come, and
 * prints what the engine stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunLegion
{
	@Test
	public void run()
	{
		Legion legion = Robolectric.buildActivity(Legion.class).setup().get();
		ShadowGERenderer engine = Shadow.extract(legion.m_Renderer);
		
		// Unlike GLSurfaceView, this passes null for GL10 and EGLConfig and never calls
		// onSurfaceChanged.
		legion.m_Renderer.onSurfaceCreated(null, null);
		
		while (engine.m_Calls.stream().noneMatch(strCall -> strCall.startsWith("resume")))
		{
			legion.m_Renderer.onDrawFrame(null);
		}
		
		System.out.println("Engine received: " + engine.m_Calls);
	}
}
