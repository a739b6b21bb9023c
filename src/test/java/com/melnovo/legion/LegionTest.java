/*
 * Drives Legion under Robolectric with GERenderer's native methods shadowed by ShadowGERenderer,
 * which logs each call as a string, so every test asserts on that ordered log. Launch builds the
 * activity through resume, simulates the GL thread creating the surface, and then clears the log.
 * Frames are driven by calling onDrawFrame directly, and the tests check that input, back, pause
 * and resume reach the engine only from inside a frame. The rest cover the renderer's Java helpers
 * for assets, the manual, text entry, paths, the browser and audio.
 */
package com.melnovo.legion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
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
	/**
	 * Holds the call log and the values that render and back answer with, which tests set before
	 * drawing.
	 */
	private ShadowGERenderer m_Engine;
	
	@Before
	public void Launch()
	{
		m_Controller = Robolectric.buildActivity(Legion.class).setup();
		m_Legion = m_Controller.get();
		m_Renderer = m_Legion.m_Renderer;
		m_Engine = Shadow.extract(m_Renderer);
		
		m_Renderer.onSurfaceCreated(null, null);
		// Drops the init and resize entries from surface creation, so assertions see only what the
		// test caused.
		m_Engine.m_Calls.clear();
	}
	
	private void DrawFrames(int nFrames)
	{
		for (int nFrame = 0; nFrame < nFrames; nFrame++)
		{
			// Each call counts as one frame; queued input, back and resume are delivered from
			// inside it.
			m_Renderer.onDrawFrame(null);
		}
	}
	
	/** A touch event with pointers 0, 1, ... at the given x, y pairs. */
	private void Touch(int nAction, float... fXY)
	{
		// Values pair up by pointer in order, so Touch(ACTION_MOVE, 5, 6, 7, 8) puts pointer 0 at
		// (5, 6) and pointer 1 at (7, 8); an odd trailing value is dropped.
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
		
		// Uses zero times, no meta or button state and precision 1 for x and y; dispatching
		// through the activity reaches Legion.onTouchEvent.
		m_Legion.dispatchTouchEvent(MotionEvent.obtain(0, 0, nAction, nCount, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
	
	@Test
	public void StartSendsInitResizeThenRenderPerFrame()
	{
		// Builds its own activity rather than using the one from Launch, because Launch clears the
		// init and resize entries checked here.
		Legion legion = Robolectric.buildActivity(Legion.class).setup().get();
		ShadowGERenderer engine = Shadow.extract(legion.m_Renderer);
		DisplayMetrics metrics = legion.getResources().getDisplayMetrics();
		
		legion.m_Renderer.onSurfaceCreated(null, null);
		legion.m_Renderer.onDrawFrame(null);
		legion.m_Renderer.onDrawFrame(null);
		
		// Resize carries the display pixel size from onCreate and the language, en under the
		// default test locale.
		assertEquals(Arrays.asList("init", "resize " + metrics.widthPixels + " " + metrics.heightPixels + " en", "render", "render"), engine.m_Calls);
	}
	
	@Test
	public void TouchesReachEngineOnNextFrameInOrderUnlessFocusIsLost()
	{
		// Shifting 1 into the pointer-index bits makes the POINTER_DOWN and POINTER_UP below refer
		// to the second pointer, id 1.
		int nPointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		
		Touch(MotionEvent.ACTION_DOWN, 1, 2);
		Touch(MotionEvent.ACTION_POINTER_DOWN | nPointer1, 1, 2, 3, 4);
		Touch(MotionEvent.ACTION_MOVE, 5, 6, 7, 8);
		Touch(MotionEvent.ACTION_POINTER_UP | nPointer1, 5, 6, 7, 8);
		Touch(MotionEvent.ACTION_UP, 5, 6);
		// Nothing reaches the engine between frames; Legion's calls are only queued until then.
		assertTrue(m_Engine.m_Calls.isEmpty());
		
		DrawFrames(1);
		// One frame delivers all five events in arrival order, with the move expanding to one
		// entry per pointer, and then the render call.
		assertEquals(Arrays.asList("down 0 1.0 2.0", "down 1 3.0 4.0", "move 0 5.0 6.0", "move 1 7.0 8.0", "up 1 7.0 8.0", "up 0 5.0 6.0", "render"), m_Engine.m_Calls);
		
		m_Engine.m_Calls.clear();
		m_Legion.onWindowFocusChanged(false);
		Touch(MotionEvent.ACTION_DOWN, 1, 2);
		DrawFrames(1);
		m_Legion.onWindowFocusChanged(true);
		DrawFrames(1);
		// The touch made while focus was lost never reaches the engine, not even after focus
		// returns.
		assertEquals(Arrays.asList("render", "render"), m_Engine.m_Calls);
	}
	
	@Test
	public void BackMovesTaskToBackOnlyWhenEngineAnswersOne()
	{
		// With 0 the back press is handled inside the game and the task stays; with 1 the activity
		// moves its task to the back.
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
		// Drawing 101 frames lets the resume queued by the launch's onResume arrive, so it is
		// cleared and can't be mistaken for the one checked below.
		DrawFrames(101);
		m_Engine.m_Calls.clear();
		
		m_Controller.pause();
		DrawFrames(5);
		// While paused, the five frames make no render call and only the pause is logged.
		assertEquals(Arrays.asList("pause"), m_Engine.m_Calls);
		
		Locale.setDefault(Locale.FRENCH);
		m_Controller.resume();
		DrawFrames(100);
		assertFalse(m_Engine.m_Calls.contains("resume fr"));
		DrawFrames(1);
		// Pause sits at index 0 and the 100 earlier renders at 1 to 100, so the 101st frame logs
		// its resume at 101, before its own render.
		assertEquals("resume fr", m_Engine.m_Calls.get(101));
		
		// Under ru the resume reports en while fr above passed through, so only some languages
		// reach the engine unchanged.
		Locale.setDefault(new Locale("ru"));
		m_Controller.pause().resume();
		DrawFrames(101);
		assertTrue(m_Engine.m_Calls.contains("resume en"));
	}
	
	@Test
	public void EngineAnsweringFalseToRenderFinishesTheActivity()
	{
		// A false answer from render makes the renderer finish the activity within that frame.
		m_Engine.m_bRunning = false;
		DrawFrames(1);
		assertTrue(m_Legion.isFinishing());
	}
	
	private byte[] ManualBytes() throws Exception
	{
		// Reads the packaged asset directly to get the expected bytes for comparisons.
		try (InputStream in = m_Legion.getAssets().open("DATA/manual.pdf"))
		{
			return in.readAllBytes();
		}
	}
	
	@Test
	public void ManualIsCopiedToFilesAndOpenedAsPdf() throws Exception
	{
		m_Renderer.CopyReadManual();
		
		File manual = new File(m_Legion.getFilesDir(), "manual.pdf");
		assertArrayEquals(ManualBytes(), Files.readAllBytes(manual.toPath()));
		Intent intent = shadowOf(m_Legion).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		// The copy stays private; the viewer is lent read access to it through ManualProvider.
		assertEquals("content", intent.getData().getScheme());
		// The flag lends the viewer read access, and reading the URI back through the resolver
		// checks that ManualProvider serves the copied bytes.
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream in = m_Legion.getContentResolver().openInputStream(intent.getData()))
		{
			assertArrayEquals(ManualBytes(), in.readAllBytes());
		}
	}
	
	@Test
	public void AssetsGiveSizeAndBytesAndZeroWhenMissing() throws Exception
	{
		byte[] expected = ManualBytes();
		// FileSize sets the buffer length so LoadFile fills it exactly; a missing asset gives 0
		// from both.
		byte[] data = new byte[(int)m_Renderer.FileSize("DATA/manual.pdf")];
		
		assertEquals(expected.length, data.length);
		assertEquals(expected.length, m_Renderer.LoadFile("DATA/manual.pdf", data));
		assertArrayEquals(expected, data);
		assertEquals(0, m_Renderer.FileSize("DATA/missing.pdf"));
		assertEquals(0, m_Renderer.LoadFile("DATA/missing.pdf", data));
	}
	
	@Test
	public void TextEntryPassesTextOnOkOrDoneAndEndsFalseOnCancel()
	{
		AlertDialog dialog = m_Renderer.m_TextInputDialog;
		
		// The 4 caps the text, as the logged Anna from Annabel shows; false asks for plain text
		// input.
		m_Renderer.ShowKeyboard("Ann", 4, false, "Name", "Your name");
		assertTrue(dialog.isShowing());
		assertEquals("Name", shadowOf(dialog).getTitle());
		assertEquals("Your name", m_Renderer.m_TextInputWidget.getHint());
		assertEquals("Ann", m_Renderer.m_TextInputWidget.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT, m_Renderer.m_TextInputWidget.getInputType());
		m_Renderer.m_TextInputWidget.setText("Annabel");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the button handler run before the log is
		// checked.
		idleMainLooper();
		assertEquals(Arrays.asList("keyboard Anna", "stop entry true"), m_Engine.m_Calls);
		
		m_Engine.m_Calls.clear();
		m_Renderer.ShowKeyboard("", 0, true, "Password", "");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, m_Renderer.m_TextInputWidget.getInputType());
		// Cancel sends stop entry false and no keyboard text.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleMainLooper();
		assertFalse(dialog.isShowing());
		assertTrue(m_Engine.m_Calls.contains("stop entry false"));
		assertFalse(m_Engine.m_Calls.toString().contains("keyboard"));
		
		m_Engine.m_Calls.clear();
		m_Renderer.ShowKeyboard("Bob", 0, false, "Name", "");
		// The Done action on the edit field commits like OK and also closes the dialog.
		m_Renderer.m_TextInputWidget.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idleMainLooper();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("keyboard Bob", "stop entry true"), m_Engine.m_Calls);
	}
	
	@Test
	public void PathsAndDirectories()
	{
		String strFiles = m_Legion.getFilesDir().toString();
		String strNested = strFiles + "/saves/slot1";
		
		// The missing parent saves is created too, and the given path is returned.
		assertEquals(strNested, m_Renderer.CreateDirectory(strNested));
		assertTrue(new File(strNested).isDirectory());
		// The save and app paths are both the files directory, and the APK path names an existing
		// file.
		assertEquals(strFiles, m_Renderer.GetSavePath());
		assertEquals(strFiles, m_Renderer.GetAppPath());
		assertTrue(new File(m_Renderer.GetAPKPath()).isFile());
	}
	
	@Test
	public void BrowserOpensTheUrl()
	{
		m_Renderer.LaunchBrowser("https://example.com/legion");
		
		Intent intent = shadowOf(m_Legion).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/legion", intent.getDataString());
	}
	
	@Test
	public void MusicActiveFollowsTheAudioManager()
	{
		AudioManager audio = (AudioManager)m_Legion.getSystemService(Context.AUDIO_SERVICE);
		
		// The flag is read again on each call, so toggling it changes the very next answer.
		shadowOf(audio).setIsMusicActive(true);
		assertTrue(m_Renderer.isMusicActive());
		shadowOf(audio).setIsMusicActive(false);
		assertFalse(m_Renderer.isMusicActive());
	}
}
