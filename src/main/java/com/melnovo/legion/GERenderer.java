/*
 * Connects an Android GL surface to native code. Lifecycle callbacks and input events arrive from
 * outside; input is queued as press records. Each onDrawFrame drains that queue into native press
 * calls and then runs one native render step. Pause, focus and a delayed-resume counter decide
 * when frames and the native resume call run. The class also serves the native side with asset
 * reads, storage paths, a text-entry dialog, and browser and manual launching. The context is cast
 * to Activity and to Legion, so it must be such an activity.
 */
package com.melnovo.legion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GE RENDERER CLASS -----------------------------------------------------------------------------------

class GERenderer 
	implements GLSurfaceView.Renderer 
{
	// Presses
	static final int enumPRESSTYPE_Down = 0;
	/**
	 * Press type codes stored in GEPress and matched in onDrawFrame. A press with any other value
	 * is dropped without a native call.
	 */
	static final int enumPRESSTYPE_Up = 1;
	static final int enumPRESSTYPE_Move = 2;
	static final int enumPRESSTYPE_Back = 3;
	
	private static String TAG = "DEBUG";
	
	private Context m_context = null;
	private float[] m_fRPY = new float[3];
	
	/**
	 * Filled by OnInput and emptied by onDrawFrame and FlushInput. The capacity of 128 is only the
	 * initial size; the list grows past it.
	 */
	private ArrayList<GEPress> m_PressPool = new ArrayList<GEPress>( 128 );
	
	private String m_strAPKPath = new String();
	private String m_strLocale = "en";

	private String m_strLink = "";
	private String m_strPic = "";	
	private String m_strName = "";
	private String m_strCaption = "";
	private String m_strDescription = "";
	private String m_strMessage = "";
	
	/**
	 * Set true around each native init, resize and render call. While it is true, onDrawFrame
	 * returns at once and does not re-enter native code.
	 */
	private boolean m_bInNative    = false;
	private boolean m_bHasFocus    = true;
	private boolean m_bPaused      = false;
	protected boolean m_bExit      = false;
	
	/**
	 * Arms a delayed native resume. OnResume and SetFocus reset the counter, and onDrawFrame fires
	 * nativeOnResume only after the counter passes 100 frames.
	 */
	private boolean m_bResume      = false;
	private int m_nResumeCounter   = 0;
	
	private int m_nScreenWidth;
	private int m_nScreenHeight;
	
	public GERenderer(Context mainContext, int nWidth, int nHeight)
	{
		m_context  = mainContext;
		m_nScreenWidth = nWidth;
		m_nScreenHeight = nHeight;
		
		// Fixed here and refreshed on each delayed resume, so a language change made while paused
		// reaches native code through nativeOnResume.
		m_strLocale = GetLocale();
		
		CreateTextInputDialog();
		
		// Done
	}
	
	/**
	 * Maps the system language to one of five supported codes and falls back to English. For
	 * example "de" is returned as-is, while "pt" becomes "en".
	 */
	private String GetLocale()
	{
		String strLang = Locale.getDefault().getLanguage();
		
		if ( strLang.equals("en") || 
			 strLang.equals("fr") || 
			 strLang.equals("de") || 
			 strLang.equals("it") || 
			 strLang.equals("es") )
			return strLang;
		
		return "en";
	}
	
	public void OnPause()
	{	
		m_bPaused = true;
		// Cancels any resume still counting down, so a quick pause after resume never fires
		// nativeOnResume.
		m_bResume = false;
		
		nativeOnPause();
		
		// Done
	}
	
	public void OnResume()
	{	
		m_bPaused = false;
		
		// Resume is armed only with window focus. Without focus, a later SetFocus(true) arms it
		// instead, so both a resumed activity and focus are needed.
		if (m_bHasFocus)
		{
			m_bResume = true;
			m_nResumeCounter = 0;
		}
		
		// Done
	}
	
	public void SetFocus(boolean bFocus)
	{
		m_bHasFocus = bFocus;
		
		// Regaining focus while paused does nothing here; OnResume will arm the resume later.
		if (m_bHasFocus && !m_bPaused)
		{
			m_bResume = true;
			m_nResumeCounter = 0;		
		}
		
		// Done
	}
	
	public void Destroy()
	{	
		// Done
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{		
		m_bInNative = true;
		nativeOnInit();
		m_bInNative = false;
		
		// Sends the stored size and locale to native code straight after init, so native code has
		// dimensions before the first frame.
		onSurfaceChanged(gl, m_nScreenWidth, m_nScreenHeight);
		
		// Done		
	}	
	
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		m_nScreenWidth  = w;
		m_nScreenHeight = h;
		
		m_bInNative = true;
		nativeOnResize(w, h, m_strLocale);
		m_bInNative = false;	
		
		// Done
	}
		
	// Per frame processing
	@Override
	public void onDrawFrame(GL10 gl)
	{	
		// Skips the whole frame, including input delivery and clearing, while paused or already
		// inside a native call. Queued presses therefore wait for a later frame.
		if (m_bInNative || m_bPaused)
		{
			// Done
			return;
		}

		
		// Resume
		if (m_bResume)
		{
			m_nResumeCounter++;
			
			// The counter is reset to 0 and incremented once per frame, so it reaches 101 on the
			// 101st drawn frame after arming. That frame calls nativeOnResume and then goes on to
			// deliver input and render as usual.
			if (m_nResumeCounter > 100)
			{
				m_bResume = false;
				
				// get the locale
				m_strLocale = GetLocale();
				
				// Call native resume handle
				nativeOnResume(m_strLocale);
			}
		}
		
		// Cycle through presses, sending them down to native
		if (m_bHasFocus) 
		{
			// Presses are forwarded only with focus. Without focus they are still cleared below,
			// so they are discarded rather than delivered later.
			int nNumPresses = m_PressPool.size();
			
			for (int nPressIndex = 0; nPressIndex < nNumPresses; nPressIndex++)
			{
				GEPress gePress = m_PressPool.get(nPressIndex);
				
				if (gePress != null && gePress.GetPressCoords() != null)
				{
					final float fX = gePress.GetPressCoords()[0];
					final float fY = gePress.GetPressCoords()[1];
					int nButton = gePress.GetButton();
					
					// Presses go to native code in arrival order, one native call per queued
					// event.
					if (gePress.GetPressType() == enumPRESSTYPE_Up)
					{
						nativeOnPressUp(nButton, fX, fY);	
					}
					else if (gePress.GetPressType() == enumPRESSTYPE_Down)
					{
						nativeOnPressDown(nButton, fX, fY);
					}
					else if (gePress.GetPressType() == enumPRESSTYPE_Move)
					{
						nativeOnPressMove(nButton, fX, fY);
					}
					else if (gePress.GetPressType() == enumPRESSTYPE_Back)
					{
						// Back is handled here instead of in the activity so that native code
						// decides. A result of 1 moves the task to the background without
						// finishing it; any other value leaves the app in front.
						Legion main = (Legion)m_context;

						// Native call
						int nResult = nativeOnBack();
						if (nResult == 1)
						{
							main.moveTaskToBack(true);
						}
						
						// Done
					}
				}
			}
		}
		
		// Flush presses
		m_PressPool.clear();
		
		// Process the current frame
		m_bInNative = true;
		// nativeOnRender returning false means native code wants to quit. The flag then finishes
		// the activity after this frame.
		m_bExit = !nativeOnRender();
		m_bInNative = false;


        if (m_bExit)
        {
            ((Activity)m_context).finish();
        }

		
		// Done
	}
	
	public int GetScreenWidth()
	{
		return m_nScreenWidth;
	}
	
	public int GetScreenHeight()
	{
		return m_nScreenHeight;
	}
	
	/**
	 * Opening the asset as a file descriptor gives its length. Any IOException, such as a missing
	 * asset, is swallowed and reported as size 0.
	 */
	long FileSize(String strFilename)
	{
		AssetManager assman = m_context.getAssets();
		long length = 0;
		
	    // assume we have a packaged APK, so open it as a file descriptor and find out the length
	    try 
	    {
	    	AssetFileDescriptor assdesc = assman.openFd(strFilename);
	    	length = assdesc.getLength ();
	    	assdesc.close();
	    }
	    catch (IOException e) 
	    {
	    }
	    
	    // Done
	    return length;
	}
	
	
	/**
	 * Makes a single read call, so at most data.length bytes are read and the count may be less
	 * than the asset size. The result is the read count, -1 for an empty asset, or 0 when opening
	 * or reading throws.
	 */
	int LoadFile(String strFilename, byte[] data)
	{
		AssetManager assman = m_context.getAssets();
		int bytesread = 0;
		
	    // Read the asset into the given buffer
	    try
	    {
	    	InputStream instr = assman.open(strFilename, AssetManager.ACCESS_BUFFER);
	        bytesread = instr.read(data);
	        instr.close();
	    }
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    return bytesread;
	}

	/**
	 * Builds the text dialog once, from the constructor. Ok passes the typed text to native code
	 * and ends entry with true; Cancel ends entry with false. ShowKeyboard reconfigures and reuses
	 * this dialog.
	 */
	private void CreateTextInputDialog()
	{
		Activity mainActivity = (Activity)m_context;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
		m_TextInputWidget = new EditText(mainActivity);
		
		m_TextInputWidget.setInputType(InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		
		alertDialog.setView(m_TextInputWidget);
		alertDialog.setPositiveButton("Ok", 
				new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				nativeSetKeyboardText(m_TextInputWidget.getText().toString());
				nativeStopKeyboardEntry(true);
			}
		});
		
		alertDialog.setNegativeButton("Cancel", 
				new DialogInterface.OnClickListener() 
		{
		  public void onClick(DialogInterface dialog, int whichButton) 
		  {
			  nativeStopKeyboardEntry(false);
		    dialog.dismiss();
		  }
		});
		
		m_TextInputDialog = alertDialog.create();
	}
	
	/**
	 * Created by CreateTextInputDialog during construction and reused for every ShowKeyboard call.
	 */
	protected EditText m_TextInputWidget;
	protected AlertDialog m_TextInputDialog;
	
	public void  ShowKeyboard(String strText, int nMaxLength, boolean bObfuscate,String strTitle, String strHint)
	{
		Activity mainActivity = (Activity)m_context;
		
		// Dialog and view changes are posted to the UI thread, because Android views may only be
		// touched there.
		mainActivity.runOnUiThread(	new Runnable() 
		{
			public void run() 
			{
				m_TextInputDialog.setTitle(strTitle);
				m_TextInputWidget.setHint(strHint);
				
				// The length filter only changes when nMaxLength is positive.
				if (nMaxLength>0)
					m_TextInputWidget.setFilters(new InputFilter[] {new InputFilter.LengthFilter(nMaxLength)});
				
				// Input type is set on every call, so a password prompt does not carry over to the
				// next plain prompt.
				if (bObfuscate)
					m_TextInputWidget.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				else
					m_TextInputWidget.setInputType(InputType.TYPE_CLASS_TEXT);
				
				m_TextInputWidget.setText(strText);
				// Selecting the preset text lets the first keystroke replace it.
				m_TextInputWidget.selectAll();
				
				
				m_TextInputDialog.setCanceledOnTouchOutside(false);
				m_TextInputDialog.show();
				
				InputMethodManager inputMgr = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides any open soft keyboard and then toggles it, so the keyboard appears for
				// the dialog.
				inputMgr.hideSoftInputFromWindow(m_TextInputWidget.getWindowToken(), 0);
				inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				
				m_TextInputWidget.requestFocus();
				
				// Listeners are set again on each call. The IME Done action behaves like the Ok
				// button and also dismisses the dialog.
				m_TextInputWidget.setOnEditorActionListener(new TextView.OnEditorActionListener() 
				{

					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
						boolean bHandled = false;
						
				        if (actionId == EditorInfo.IME_ACTION_DONE) 
				        {
							nativeSetKeyboardText(m_TextInputWidget.getText().toString());
							nativeStopKeyboardEntry(true);
							m_TextInputDialog.dismiss();
				        	bHandled = true;
				        }
				        return bHandled;
					}
				});
				
				// Cancel, for example by the back key, ends native entry with false; touches
				// outside were disabled above.
				m_TextInputDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
				{
					

					public void onCancel(DialogInterface dialog) 
					{
						nativeStopKeyboardEntry(false);
						m_TextInputDialog.dismiss();
					}
				});
			}
		});
	}
	
	
	/**
	 * Copies the bundled manual into private app storage and opens it in a PDF viewer through the
	 * content URI, granting the viewer read access. Any failure is only logged.
	 */
	public void CopyReadManual()
	{
		final AssetManager assetManager = m_context.getAssets();
		final File file = new File(m_context.getFilesDir(), "manual.pdf");

		try 
		{
		    InputStream in = assetManager.open("DATA/manual.pdf");
		    OutputStream out = m_context.openFileOutput(file.getName(),
		            Context.MODE_PRIVATE);

		    copyFile(in, out);
		    in.close();
		    out.flush();
		    out.close();

		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // The viewer reads the copy in the files directory through ManualProvider, so the copy
		    // must finish first.
		    intent.setDataAndType(Uri.parse("content://" + m_context.getPackageName()
		                    + ".manual/manual.pdf"), "application/pdf");
		    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    m_context.startActivity(intent);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.getMessage());
		}
	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException 
	{
	    // Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the caller
	    // closes them.
	    final byte[] buffer = new byte[1024];
	    int read;

	    while ((read = in.read(buffer)) != -1) 
	    {
	        out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Returns the given path whatever mkdirs does, so the caller cannot tell whether the directory
	 * exists.
	 */
	public String CreateDirectory(String path)
	{
		File dir = new File(path);
		dir.mkdirs();
		
		return path;
	}
	
	public String GetExtStorageDir()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public String GetSavePath()
	{
		return m_context.getFilesDir().toString();
	}
	
	/**
	 * Always returns an empty string.
	 */
	public String GetExpansionPath()
	{
		return "";
	}	
	
	public String GetAPKPath()
	{
		PackageManager packMgmr = m_context.getPackageManager();
	    ApplicationInfo ai;
	    
		try 
		{
			// Looks the app up by this class's Java package name, so the path is found only when
			// that name matches the installed package. Otherwise a RuntimeException is thrown.
			ai = packMgmr.getApplicationInfo(this.getClass().getPackage().getName(), 0);
			
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
		    e.printStackTrace();
		
		    throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		m_strAPKPath = ai.sourceDir;
		
		return m_strAPKPath;
	}
	
	public boolean isMusicActive()
	{
		AudioManager audioman = (AudioManager)m_context.getSystemService(Context.AUDIO_SERVICE);
		
		return audioman.isMusicActive();
	}
	
	public String GetAppPath()
	{
		return  m_context.getFilesDir().toString();
	}
	
	public void LaunchBrowser(String url)
	{
		// Hand off to system browser
		Uri uriUrl = Uri.parse(url);
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		m_context.startActivity(launchBrowser);		
	}
	
	/**
	 * Each event gets its own GEPress, queued for delivery on the next frame that runs with focus.
	 */
	public void OnInput(int nCmd, int nButton, float fX, float fY)
	{
		// Temporary object
		GEPress gePress = new GEPress();
		
		gePress.Set(nCmd, nButton, fX, fY);
		
		// Add to the pool
		m_PressPool.add(gePress);
		
		// Done
	}
	
	/**
	 * Drops every queued press without sending it to native code.
	 */
	public void FlushInput()
	{
		// Flush presses
		m_PressPool.clear();
	}
	
	// Native calls
	public native void nativeStopKeyboardEntry(boolean bOK);
	public native void nativeSetKeyboardText(String strText);
	private native void nativeOnInit();
    private native void nativeOnResize(int nWidth, int nHeight, String strLocale);
    private native void nativeOnPause();
    private native void nativeOnResume(String strLocale);
    /**
     * Returns false to request exit; onDrawFrame then finishes the activity.
     */
    private native boolean nativeOnRender();
    private native void nativeOnPressDown(int nButton, float fX, float fY);
    private native void nativeOnPressUp(int nButton, float fX, float fY); 
    private native void nativeOnPressMove(int nButton, float fX, float fY); 
    private native void nativeOnKeyPressed(int nKeyCode);
    /**
     * A return of 1 sends the app to the background; onDrawFrame ignores other values.
     */
    private native int nativeOnBack();
}
