/*
 * Swing implementation of the UI helper: it hosts each program window as a component on one
 * Desktop, which sits in a panel placed in a container from a pluggable factory, with a borderless
 * "screen" window underneath that carries the error line. initialize() runs lazily from most entry
 * points: it joins a filtered event queue shared by all managers, routes key and input-method
 * events aimed at the desktop into a KeyboardBuffer served by a daemon thread, and builds the
 * desktop; deinitialize() undoes those steps. Static state is shared across managers: the pushed
 * event queue and its client count, the swapped focus manager with its own counter, and a weak map
 * from desktop children back to their manager. display and displayln switch to overlay mode and
 * print to standard output, while the window and display calls switch back.
 */
package com.zaltefen.fc.ix.swing.application;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.input.BaseInput;
import com.zaltefen.fc.ix.input.Construct;
import com.zaltefen.fc.ix.input.Input;
import com.zaltefen.fc.ix.input.Menu;
import com.zaltefen.fc.ix.input.Prompt;
import com.zaltefen.fc.ix.input.event.CommandListener;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.input.BasicInput;
import com.zaltefen.fc.ix.swing.input.InputArray;
import com.zaltefen.fc.ix.swing.input.event.CommandAdapter;
import com.zaltefen.fc.ix.swing.input.event.InputChangedListener;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.Desktop;
import com.zaltefen.fc.ix.swing.ui.FieldRef;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormFieldAdapter;
import com.zaltefen.fc.ix.swing.ui.FormFieldList;
import com.zaltefen.fc.ix.swing.ui.HelpWindow;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.Scrollable;
import com.zaltefen.fc.ix.swing.ui.XYLayout;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.DefaultUIHelper;
import com.zaltefen.fc.ix.ui.Field;
import com.zaltefen.fc.ix.ui.KeyImpl;
import com.zaltefen.fc.ix.ui.UIHelper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Keeps per-application state in inherited flags read through getFlag and setFlag, such as
 * WM_INITIALIZED_FLAG and OVERLAY_MODE_FLAG.
 */
public class WindowManager extends DefaultUIHelper
	implements UIHelper { 
	
	@Override
	protected void setKey(KeyImpl k, String name){
		// Looks the key up by name in the UIManager defaults; only a KeyStroke value is passed on,
		// so a missing or differently typed entry leaves k as it was.
		Object tmp=UIManager.get(name);
		if (tmp!=null&&tmp instanceof KeyStroke) {
			super.setKey(k, (KeyStroke)tmp);
		}
	}
	
	/**
	 * First setting wins for all managers because the field is static; this returns false once any
	 * factory is present, including one that getContainerFactory loaded on its own.
	 */
	static public boolean setContainerFactory(ContainerFactory factory){
		if(containerFactory==null){
			containerFactory=factory;
			return true;
		}
		return false; 
	}
	private static ContainerFactory containerFactory;

	@Override
	public void setApplication(Application application) { 
		super.setApplication(application);
		// The application must be set first, because initWindowManager reads its properties.
		initWindowManager(application);
	}

	/**
	 * Reads the five line positions into the inherited lines array, in the order comment, form,
	 * menu, message, prompt; an absent property takes the matching default, so a missing
	 * options.formline gives lines[1]=2. A present but non-numeric line value throws
	 * NumberFormatException out of this method.
	 */
	public void initWindowManager(Application app) {  
		String[] slines=new String[6];
		String[] snames={"options.commentline","options.formline","options.menuline","options.messageline","options.promptline"};
		int[] idef={-1,2,0,1,0};
		
		for(int i=0;i<5;i++){
			slines[i]=app.getProperty(snames[i]); 
			if(Str.isNull(slines[i])) {
				lines[i]=idef[i];
			}else {
				lines[i]=Integer.parseInt(slines[i]);
			}
		}

		// The error line changes only when the property is set; otherwise the inherited value
		// stays.
		String s=app.getProperty("options.errorline");  
		if(!Str.isNull(s)){
			errorLine=Integer.parseInt(s); 
		}

		setFlag(MOUSE_CONSTRAINED_FLAG,true);
		
		s=app.getProperty(GUIApplication.APP_DESKTOP_COLUMNS); 
		// Integer.parseInt(null) throws NumberFormatException, so a missing or malformed desktop
		// size keeps the 84-column and 25-row defaults.
		try{
			desktopCols=Integer.parseInt(s);
		}catch (NumberFormatException err) {}

		s=app.getProperty(GUIApplication.APP_DESKTOP_ROWS); 
		try{
			desktopRows=Integer.parseInt(s);
		}catch (NumberFormatException err) {}
	}

	@Override
	public Application getApplication() {   
		return application; 
	}

	@Override
	public void addImpl(com.zaltefen.fc.ix.ui.Window w,int x,int y) { 
		// The bare Point carries a position only; the constraints overload below rejects it for a
		// window that has no form.
		addImpl(w,new Point(x,y));
	}
	
	@Override
	public void addImpl(com.zaltefen.fc.ix.ui.Window w,int x,int y,int width,int height) { 
		// A Rectangle gives position and size, so this form is accepted even for a window without
		// a form.
		addImpl(w,new Rectangle(x,y,width,height));
	} 

	@Override
	public void addImpl(final com.zaltefen.fc.ix.ui.Window window,final Object constraints) { 
		// Every window handled here must be an AbstractWindow; any other implementation fails with
		// ClassCastException.
		final AbstractWindow w=(AbstractWindow)window;  
		if(w instanceof com.zaltefen.fc.ix.swing.ui.Window) {
			((com.zaltefen.fc.ix.swing.ui.Window)w).
				initLines(getFormLine(),getMenuLine(),getPromptLine(),getCommentLine(),getMessageLine());
		}
		// Built first, the screen lies under the program's windows and never becomes current later.
		getScreen();
		// Must run before the window becomes current, so that forms added to or removed from its
		// container later clear overlay mode.
		setupModeVerifier(w);  
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() {
				w.getComponent().setVisible(true);
				desktop.invalidate();
				// Inserted at index 0 of the window layer, handed to the dispatch thread through
				// GUIUtilities like every other desktop change here.
				desktop.add(w.getComponent(),constraints,Desktop.WINDOW_LAYER,0); 
				desktop.validate();
				desktop.repaint();
			}
		});
		
		// A window added by (x,y) must already hold a form.
		if(window.getCurrentForm()==null&&constraints instanceof Point) {
			throw new IllegalArgumentException("Can't add a window without form using just (x,y) coordinates");
		}
		// Enables the new window's component and disables the one that was current.
		setCurrentWindow(w);	  
		if(w.getCurrentForm()!=null) {
			checkWindowMode();
		}
	}
	
	protected void setupModeVerifier(AbstractWindow w) {
		w.getContainer().addContainerListener(getModeVerifier());		
	}	

	/**
	 * Created once and then reused, so the instance that removeImpl detaches is the same one that
	 * setupModeVerifier attached. Adding a Form, or removing any child, clears overlay mode.
	 */
	protected ContainerListener getModeVerifier() { 
		if(modeVerifier==null) {
			modeVerifier=new ContainerListener(){
				@Override
				public void componentAdded(ContainerEvent e) { 
					if(e.getChild() instanceof Form) {
						checkWindowMode();
					}
				}

				@Override
				public void componentRemoved(ContainerEvent e) {  
					checkWindowMode();
				}
			};
		}
		return modeVerifier;
	}	
	
	
	@Override
	public void removeImpl(com.zaltefen.fc.ix.ui.Window window) { 
		final AbstractWindow w=(AbstractWindow)window;
		// Overlay mode is cleared and the verifier detached before the component leaves the
		// desktop.
		checkWindowMode();
		w.getContainer().removeContainerListener(getModeVerifier());		
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() {
				removeWindow(w);

			}
		});
	}

	/**
	 * Hides the component before removing it, then revalidates and repaints the desktop so the
	 * area beneath is redrawn.
	 */
	private void removeWindow(final AbstractWindow w) { 
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() {
				w.getComponent().setVisible(false);
				desktop.invalidate();
				desktop.remove(w.getComponent()); 
				desktop.validate();
				desktop.repaint();
			}
		});
	}
	
	public void packExternalWindow() {
		Runnable rr=new Runnable(){
			@Override
			public void run() {
				// getParentWindow initializes the manager if needed, so this also works before any
				// window exists.
				getParentWindow().pack();
			}
		};
		GUIUtilities.inDispatchThread(true,rr); 
	}
		
	/**
	 * errorManager is created in initialize(container), and getScreen guarantees both that and the
	 * screen it writes on; trailing spaces are trimmed before display.
	 */
	public void error(final Color fore,final Color back,final String str) {  
		checkWindowMode();
		// The error line is on the screen, which a program's first statement has to build.
		getScreen();

		errorManager.display(Str.rTrim(str),fore,back,null);
	}

	public void message(final Color fore,final Color back,final String msg) {  
		checkWindowMode();
		if(!getFlag(WM_INITIALIZED_FLAG)) {
			initialize();
		}

		
		// getCurrentWindow also initializes; when the current window has no message manager the
		// message is dropped.
		AbstractWindow.MessageManager m=((AbstractWindow)getCurrentWindow()).getMessageManager();
		if(m!=null){
			m.display(Str.rTrim(msg),fore,back,null);
		}
	}

	
	public void clearMessage() {  
		if(!getFlag(WM_INITIALIZED_FLAG)) {
			initialize();
		}

		AbstractWindow.MessageManager m=((AbstractWindow)getCurrentWindow()).getMessageManager();
		if(m!=null){
			m.clear();
		}
	}
	
	public void clearError() {  
		// Ensures the manager and screen exist, because errorManager is null before
		// initialization.
		getScreen();
		errorManager.clear();
	}
	
	public void clearComment() {  
		if(!getFlag(WM_INITIALIZED_FLAG)) {
			initialize();
		}

		AbstractWindow.MessageManager m=((AbstractWindow)getCurrentWindow()).getCommentManager();
		if(m!=null){
			m.clear();
		}
	}

	/**
	 * Linear search of the inherited stack by component name: the first match wins, null means no
	 * match, and a null name throws NullPointerException.
	 */
	public com.zaltefen.fc.ix.ui.Window getWindow(String name) { 
		Iterator it=stack.iterator();
		AbstractWindow w;
		while(it.hasNext()){
			w=(AbstractWindow)it.next();
			if(name.equals(w.getComponent().getName())) {
				return w;
			}
		}
		return null;
	}

	@Override
	public com.zaltefen.fc.ix.ui.Window getCurrentWindow() {
		if(!getFlag(WM_INITIALIZED_FLAG)) { 
			initialize();
		}
		// Any lookup of the current window leaves overlay mode, so each display and field call
		// below also ends overlay output.
		setFlag(OVERLAY_MODE_FLAG,false);
		return super.getCurrentWindow();
	}

	@Override
	public com.zaltefen.fc.ix.ui.Window getScreen() { 
		// Built on first call only: it initializes, then creates a borderless "screen" window and
		// adds it through the inherited add.
		if(screen==null) { 
			initialize();
			screen=new com.zaltefen.fc.ix.swing.ui.Window("screen");
			((com.zaltefen.fc.ix.swing.ui.Window)screen).setCommentLine(-2);
			if(screen instanceof com.zaltefen.fc.ix.swing.ui.Window){
				((com.zaltefen.fc.ix.swing.ui.Window)screen).setBorder(null);
			}
			// Grid cell 0,0 with width and height REMAINDER, anchored top-left and filling both
			// directions, so the screen spans the desktop.
			add(screen,new GridBagConstraints(0,0,0,0,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
			((com.zaltefen.fc.ix.swing.ui.Window)screen).setCommentLine(-2); 
			GUIUtilities.inDispatchThread(true,new Runnable(){
				@Override
				public void run() {
					((com.zaltefen.fc.ix.swing.ui.Window)screen).getComponent().setRequestFocusEnabled(true);
					// Adds a one-shot listener that moves focus to the screen when the top-level
					// window first opens.
					getParentWindow().addWindowListener(defaultFocuser);   
					// initCounter counts managers that have built a screen; only the first swaps
					// in BasicInput's focus manager and saves the previous one, which deinitialize
					// restores when the count falls back to zero.
					if(initCounter++==0) {
						AccessController.doPrivileged(new PrivilegedAction(){ 
							@Override
							public Object run() { 
								previousManager=FocusManager.getCurrentManager();
								FocusManager.setCurrentManager(BasicInput.getInputFocusManager());
								return null;
							} 
						});
					}
				}
			});  
		}
		return super.getScreen();
	}
	

	protected Desktop desktop;
	/**
	 * Desktop size in rows and columns; properties or setInitialDesktopSize can replace these
	 * before initialization builds the Desktop.
	 */
	protected int desktopRows=25;
	protected int desktopCols=84;
	
	public Desktop getDesktop() {
		// The desktop exists only after initialization, so this call creates it when needed.
		if (desktop==null) {
			initialize();
		}
		return desktop;
	} 

	public void setCurrent(com.zaltefen.fc.ix.ui.Window w) { 
		final AbstractWindow window = (AbstractWindow)w; 
		checkWindowMode();
		// Selecting the window that is already current changes nothing.
		if(currentWindow!=window){
			setCurrentWindow(window);
			if(!isOverlayMode()) { 
				GUIUtilities.inDispatchThread(true,new Runnable(){
					@Override
					public void run() {
						desktop.invalidate();
						// Raises the component within the desktop before super.setCurrent runs.
						desktop.moveToFront(window.getComponent());
						desktop.validate();
						desktop.repaint();
					}
				});
				super.setCurrent(w); 
			} 
		} 
	}

	/**
	 * Reads currentWindow on the dispatch thread when the task runs; only w's component is left
	 * enabled among the two, so input reaches the current window.
	 */
	protected void setCurrentWindow(final AbstractWindow w) {  
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() {
				if(currentWindow!=null) {
					((com.zaltefen.fc.ix.swing.ui.Window)currentWindow).getComponent().setEnabled(false);
				}
				w.getComponent().setEnabled(true);
			}
		}); 
	}

	public void setInitialDesktopSize(int rows,int cols){
		// Ignored after initialization because the Desktop has already been built with the old
		// size.
		if(!getFlag(WM_INITIALIZED_FLAG)){
			desktopRows=rows;
			desktopCols=cols;
		}
	} 

	public void showHelp(int code) {
		// A null-marked code shows nothing. With no help bundle, an empty help name reports error
		// -1123 and any other name reports -1120 with that name.
		if(!Int.isNull(code)) {
			if(helpBundle==null) {
				if(helpName.equals("")) {
					error(application.getErrorHandler().getErrorText(-1123,null));
				}else {
					error(application.getErrorHandler().getErrorText(-1120,new String[]{helpName}));
				}
			}else {
				// The bundle key is the decimal code, so code 42 is looked up as "42"; any
				// exception from the lookup or the window is reported as coded error -1121 with
				// that key.
				String helpKey=Integer.toString(code);
				try {
					String helpText=helpBundle.getString(helpKey);
					if(helpText!=null){
						java.awt.Window root=getParentWindow();
						// The help window gets the top-level as owner only when it is a Frame;
						// otherwise it has none.
						HelpWindow hw=new HelpWindow(root instanceof Frame?(Frame)root:null);
						hw.setHelpText(helpText);
						hw.display();
					}
				}catch(Exception e) {
					application.getErrorHandler().handleException(new com.zaltefen.fc.ix.lang.CodedException(-1121,helpKey));
				}
			}
		}
	}

	
	
	//  INPUT  //
	
	private ArrayList listeners=new ArrayList();
	/**
	 * Created in initialize and stopped in deinitialize; it buffers the key and input-method
	 * events that DefaultFilter diverts.
	 */
	private KeyboardBuffer keyboardBuffer;
	/**
	 * Handle returned when this manager registered on the shared queue; setFilter and getFilter go
	 * through it, so both need initialization first.
	 */
	private FilteredEventQueue.FilterData filterData;
	/**
	 * Static because the focus manager is global: it holds the manager that was active before the
	 * first screen was built.
	 */
	private static FocusManager previousManager;
	private static int initCounter;
	
	
	/**
	 * Listeners live in a plain list: duplicates are kept and fireInputChangedListeners calls them
	 * in the order added.
	 */
	public void addInputChangedListener(InputChangedListener icl) {
		listeners.add(icl);
	}

	public void removeInputChangedListener(InputChangedListener icl) {
		listeners.remove(icl);
	}
	
	public void fireInputChangedListeners(BaseInput newInput,BaseInput oldInput) {
		Iterator i=listeners.iterator();
		while(i.hasNext())
			((InputChangedListener)i.next()).inputChanged(newInput,oldInput);
	}
	
	
	//  UI  //
	
	
	protected ContainerModel 									container; 
	/**
	 * BorderLayout panel holding the desktop in its centre, created on the dispatch thread and
	 * added to the container model.
	 */
	protected 	Container										innerContainer; 
	/**
	 * Cached by getParentWindow after the first lookup and not looked up again.
	 */
	protected java.awt.Window 									parentWindow;
	
	/**
	 * Column target raised by goToColumn while the manager is initialized; it only grows.
	 */
	protected int xColumn;

	/**
	 * Index of the overlay flag in the inherited flag set: display and displayln set it, while
	 * checkWindowMode and getCurrentWindow clear it.
	 */
	static final int OVERLAY_MODE_FLAG=7;

	protected ContainerListener modeVerifier;

	/**
	 * Takes effect only if set before initialize; otherwise the container factory supplies one.
	 */
	public void setContainer(ContainerModel container) {
		this.container=container;
	}

	public ContainerModel getContainer() {
		return container;
	}
	
	public Container getInnerContainer() {
		this.initialize();
		return innerContainer;
	}
	
	public java.awt.Window getParentWindow() {
		if(!getFlag(WM_INITIALIZED_FLAG)){
			initialize(); 
		}
		if(parentWindow==null) {
			// Found by walking up from the inner container, so it is the window that the factory's
			// container placed the panel in.
			parentWindow=GUIUtilities.getParentWindow(innerContainer);
		}
		return parentWindow;
	}
	
	/**
	 * Reverses initialize: it drops the focus listener, clears the flag and the weak
	 * self-reference, restores the focus manager when the last manager leaves, stops the keyboard
	 * buffer, releases the shared queue and takes the panel out of the container.
	 */
	public void deinitialize() {
		if(getFlag(WM_INITIALIZED_FLAG)) { 
			getParentWindow().removeWindowListener(defaultFocuser);
			setFlag(WM_INITIALIZED_FLAG,false);
			if(weakThis!=null) {
				// Once cleared, getWindowManager returns null for this manager's components.
				weakThis.clear();
			}
			synchronized(getClass()) {
				if(--initCounter==0) {
					AccessController.doPrivileged(new PrivilegedAction(){ 
						@Override
						public Object run() { 
							FocusManager.setCurrentManager(previousManager);
							return null;
						} 
					});
				}
			}			
			keyboardBuffer.stop();
			// releaseEventQueue returns the queue captured before any pop, so the filter is
			// unregistered from the queue it was registered on even when this manager was the last
			// client.
			releaseEventQueue().unregisterFilter(filterData);
			if(container!=null&&innerContainer!=null) {
				GUIUtilities.inDispatchThread(false,new Runnable(){
					@Override
					public void run() {
						container.remove(innerContainer);
						innerContainer.setVisible(false); 								
					}
				});
			}
		}
	}
	
	@Override
	public synchronized void initialize() {
		// The flag is set only inside initialize(container), so every step before it runs once per
		// initialization; the method is synchronized, so a concurrent caller waits and then finds
		// the flag set.
		if(!getFlag(WM_INITIALIZED_FLAG)){ 					
			UIManager.put("Form.designerMode",false);
			try{
				// On failure the current look and feel stays.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}catch (Exception exc) {}
			
			// The queue must be joined before setFilter, which writes into the filterData
			// registered here.
			FilteredEventQueue eventQueue=getEventQueue(this);
			filterData=eventQueue.registerFilter(null);
		    keyboardBuffer=new KeyboardBuffer(eventQueue);
		    setFilter(new DefaultFilter());
			Thread t=(Thread)AccessController.doPrivileged(new PrivilegedAction(){ 
				@Override
				public Object run() { 
					// A daemon thread, so the keyboard buffer does not keep the JVM alive on its
					// own.
					Thread t=new Thread(keyboardBuffer,"Keyboard-Buffer");
					t.setDaemon(true);
			        return t; 
				} 
			});
			t.start();

			super.initialize(); 
			setKey(enableFieldsKey,"enablefields.key");
			setKey(copyScreenKey,"screencopy.key");
			// A container set through setContainer takes priority over the factory.
			if(container==null){
				setContainer(getContainerFactory().createContainer());	
			}
			initialize(container);
		}
	}
	
	/**
	 * Diverts key and input-method events whose target lies inside the desktop into the keyboard
	 * buffer; events aimed at components outside it, or at non-component sources, pass through.
	 */
	class DefaultFilter extends BasicEventFilter {
		protected boolean isFilterableImpl(AWTEvent event) {
			Class eventClass=event.getClass();
			// Exact class comparison, so subclasses of these event classes are not matched.
			if(eventClass==KeyboardBuffer.KEY_EVENT_CLASS
					||eventClass==KeyboardBuffer.INPUT_METHOD_EVENT_CLASS) {
				return true; 
			}
			return false;
		}

		protected AWTEvent filterEventImpl(Object source,AWTEvent event) {
			keyboardBuffer.bufferEvent(event);
			// The event goes to the buffer and null is returned in its place.
			return null;
		}
		
		@Override
		protected boolean isFilterableImpl(Object source) {
			return false;
		}

		@Override
		protected boolean isFilterableImpl(Component c) {
			Component p;
			// Walks up the parent chain until it reaches the desktop or runs out.
			for(p=c;p!=null&&p!=desktop;p=p.getParent());
			if(p==desktop) {
				return true;
			}
			return false;
		}
	}
	
	public void setFilter(FilteredEventQueue.EventFilter filter) {
		filterData.setFilter(filter);
	}
	
	public FilteredEventQueue.EventFilter getFilter(){
		return filterData.getFilter();
	}
	
	public KeyboardBuffer getKeyboardBuffer() {
		return keyboardBuffer;
	}
	
	/**
	 * The factory is static and loaded once: the container.factory.class property, or the frame
	 * container factory by default, instantiated through its no-argument constructor. A failure
	 * prints the stack trace and returns null, and the next call tries again.
	 */
	public synchronized ContainerFactory getContainerFactory(){
		if(containerFactory==null){
			String prop=application.getProperty("container.factory.class");
			if(Str.isNull(prop)){
				prop="com.zaltefen.fc.ix.swing.ui.container.FrameContainerFactory";
			}
			try{
				containerFactory=(ContainerFactory)Class.forName(prop).newInstance();
			}catch(Exception e){e.printStackTrace();}
			
		}
		return containerFactory;
	}
	
	
	protected void initialize(ContainerModel container) {
		if(!getFlag(WM_INITIALIZED_FLAG)){
			// Set before anything else, because installCopyScreenAction calls getParentWindow,
			// which would otherwise start initialize again.
			setFlag(WM_INITIALIZED_FLAG,true);
			desktop=new Desktop(desktopRows,desktopCols);
			// Every component later added to the desktop is recorded in the static map, so
			// getWindowManager can find this manager from it.
			desktop.addContainerListener(containerTracker);		
			GUIUtilities.inDispatchThread(true,new Runnable(){
				@Override
				public void run() {
					innerContainer=new JPanel(new BorderLayout());
					desktop.setVisible(true); 
					innerContainer.add(desktop,BorderLayout.CENTER);
					container.add(application,innerContainer);
					// get focus for desktop by default
					desktop.setRequestFocusEnabled(true); 
					desktop.requestFocus();
					desktop.setRequestFocusEnabled(false);
				}
			}); 
			
			// Replaces any manager set earlier through setErrorManager, because this assignment
			// always runs on initialization.
			errorManager=createDefaultErrorManager();
			installCopyScreenAction();
		}
	} 
	
	/**
	 * Static map shared by all managers, keyed by desktop children and holding weak references to
	 * their managers; weak keys let removed components be collected.
	 */
	private static WeakHashMap applicationWindows=new WeakHashMap();
	
	private WeakReference weakThis;
	private ContainerListener 									containerTracker=new ContainerAdapter(){
		@Override
		public void componentAdded(ContainerEvent e) {  
			// Created once per manager and shared by all its entries, so clearing it in
			// deinitialize disconnects them all together.
			if(weakThis==null) {
				weakThis=new WeakReference(WindowManager.this);
			}
			applicationWindows.put(e.getChild(),weakThis);  
		}
	};
	/**
	 * One-shot: on the first open of the top-level window it focuses the screen and then
	 * unregisters itself.
	 */
	private WindowListener 										defaultFocuser		=new WindowAdapter(){
		@Override
		public void windowOpened(WindowEvent event) {
			((com.zaltefen.fc.ix.swing.ui.Window)screen).getComponent().requestFocus();
			getParentWindow().removeWindowListener(this);
		} 
	};
	
	
	
	public static WindowManager getWindowManager(Component source){
	   Object ref=null;
	   // Walks up from the component; the first registered ancestor wins. Only direct desktop
	   // children are registered, so a field finds its manager through the window that contains
	   // it.
	   for(Component parent=source;parent!=null;parent=parent.getParent()){         
	      if((ref=applicationWindows.get(parent))!=null) {
	         break;
	      }
	   }
	   // Null when no ancestor is registered, or when the manager was collected or deinitialized.
	   return ref==null?null:(WindowManager)((WeakReference)ref).get();
	}	
	
	//
	// Overlay mode support (screen IO !)
	//
	
	
	public void display(String item){
		// Overlay output goes to standard output; textColumn tracks its position, so "abc" moves
		// it from 0 to 3.
		setFlag(OVERLAY_MODE_FLAG,true);
		System.out.print(item);
		textColumn+=item.length();
	}
	
	public void displayln(){
		setFlag(OVERLAY_MODE_FLAG,true);
		System.out.println();
		textColumn=0;
	}
	
	protected int textColumn=0;
	
	public void checkWindowMode(){
		setFlag(OVERLAY_MODE_FLAG,false);
	}
	
    public boolean isOverlayMode(){
		return getFlag(OVERLAY_MODE_FLAG);
	} 
    
	/**
	 * Columns are counted from 1. When initialized, xColumn only rises to col. Otherwise, with
	 * textColumn 3 and col 10, Str.spaces(6) is printed and textColumn becomes 9, so the next item
	 * starts at column 10; a target at or before the current position prints nothing.
	 */
	public void goToColumn(int col){
		if(getFlag(WM_INITIALIZED_FLAG)){
			if(xColumn<col){
				xColumn=col;
			}
		}else
		if(textColumn<col-1){
			System.out.print(Str.spaces(col-textColumn-1));
			textColumn=col-1;
		}
	}
	
	
	public boolean isInitialized(){
		return getFlag(WM_INITIALIZED_FLAG);
	}
	
	/**
	 * True only when the current input is a Swing AbstractInput and the resolved component either
	 * has focus or is the input's focused field; an unresolvable reference, or a CodedException
	 * while resolving it, gives false.
	 */
	public boolean inField(Field field) {
		BaseInput currentInput=getCurrentInput();
		if(currentInput instanceof com.zaltefen.fc.ix.swing.input.AbstractInput){
			try{
				Component fld=((FieldRef)field).getField((com.zaltefen.fc.ix.swing.input.AbstractInput)currentInput);
				if(fld==null){
					return false;
				}
				if(!fld.hasFocus()&&fld!=((com.zaltefen.fc.ix.swing.input.AbstractInput)currentInput).getFocusedField().getComponent()){
					return false;
				}
				return true;
			}catch(CodedException ce){}
		}
		return false;
	}
	
	
	/**
	 * With any other kind of current input, these accessors give false, Str.getNull() or null.
	 */
	public boolean isFieldModified(Field field) {
		if(getCurrentInput() instanceof com.zaltefen.fc.ix.swing.input.AbstractInput) {
			return ((com.zaltefen.fc.ix.swing.input.AbstractInput)getCurrentInput()).isFieldTouched((FieldRef)field);
		}
		return false;
	}
	
	
	public String getFieldValue(Field field) {
		if(getCurrentInput() instanceof com.zaltefen.fc.ix.swing.input.AbstractInput) {
			return ((com.zaltefen.fc.ix.swing.input.AbstractInput)getCurrentInput()).getFieldValue((FieldRef)field);
		}
		return Str.getNull();
	}
	
	public Record getFieldsValues(Field field) {
		if(getCurrentInput() instanceof com.zaltefen.fc.ix.swing.input.AbstractInput) {
			return ((com.zaltefen.fc.ix.swing.input.AbstractInput)getCurrentInput()).getFieldsValues((FieldRef)field);
		}
		return null;
	}	
	
	/**
	 * getCurrentWindow initializes and leaves overlay mode; the form is then read from the
	 * currentWindow field.
	 */
	public Component[] solveFieldRef(FieldRef ... refs) {
		if(getCurrentWindow()!=null) {
			return ((Form)currentWindow.getCurrentForm()).getFields(refs);
		}
		return null;
	}
				
							
	public void displayTo(Object[] values,Field ... fields) { 
		checkWindowMode();		
		Form f=(Form)getCurrentWindow().getCurrentForm();
		try{
			Component[] comps=f.getFields(fields);
			BaseInput currentInput=getCurrentInput();
			// During an input array, a list field is swapped for its row at arrayLine when that
			// row is the very component the input array holds under the same name, so values land
			// on the row being edited. c is assigned before c.getName() runs because Java
			// evaluates the left operand first.
			if(currentInput instanceof com.zaltefen.fc.ix.swing.input.InputArray){
				InputArray ia=(InputArray)currentInput;
				int len=comps.length;
				for(int i=0;i<len;i++) {
					if(comps[i] instanceof FormFieldList) {
						FormFieldList ffl=(FormFieldList)comps[i];
						Component c;
						if(arrayLine<ffl.getFieldCount()&&(c=ffl.get(arrayLine))==ia.getField(c.getName())) {
							comps[i]=c;
						}
					}
				}
			}
			f.displayTo(comps,values);
		}catch( RuntimeException error ){     
			if(application==null||application.getValue("application.errorListener")!=null){ 
				throw error;
			}
		}
	}

	public void displayTo(Color fore,Color back,Object[] values,Field ... fields) { 
		checkWindowMode();
		Form f=(Form)getCurrentWindow().getCurrentForm();
		// Unlike the plain form, this one neither substitutes array rows nor catches errors.
		f.displayTo(f.getFields(fields),values,fore,back);
	}

	public void displayAt(Color fore,Color back,int x,int y,String ... items) {
		displayAt(fore,back,null,x,y,items);
	}
	
	public void displayAt(Font f,int x,int y,String ... items) {
		checkWindowMode();
		AbstractWindow.DisplayManager d=((AbstractWindow)getCurrentWindow()).getDisplayManager();
		if(d!=null) {
			// An empty last item means clear to the end of the line after the others, so
			// "ab","cd","" at x=5 draws at 5 and 7 and then clears from 9. An empty items array
			// throws ArrayIndexOutOfBoundsException.
			boolean clearToEOL=items[items.length-1].toString().equals("");
			int l=clearToEOL?items.length-1:items.length;
			for(int i=0;i<l;i++){
				// A single String picks the fixed-arity overload below, so this is not recursion;
				// x moves on by each item's length in character columns.
				displayAt(f,x,y,items[i]);
				x+=items[i].length(); 
			}
			if(clearToEOL){
				d.clearToEndOfLine(y,x);
			}
		}
	}
	

	public void displayAt(Color fore,Color back,Font f,int x,int y, String ... items) {
		checkWindowMode();
		AbstractWindow.DisplayManager d=((AbstractWindow)getCurrentWindow()).getDisplayManager();
		if(d!=null) {
			boolean clearToEOL=items[items.length-1].equals("");
			int l=clearToEOL?items.length-1:items.length;
			for(int i=0;i<l;i++){
				// Resolves to the fixed-arity Color, Font overload for each item.
				displayAt(fore,back,f,x,y,items[i]);
				x+=items[i].length(); 
			}
			if(clearToEOL){
				d.clearToEndOfLine(y,x);
			}
		}
	} 
	
	public void displayAt(Font f,int x,int y,String item) {
		checkWindowMode();
		AbstractWindow.DisplayManager d=((AbstractWindow)getCurrentWindow()).getDisplayManager();
		if(d!=null) {
			// An empty item clears from x to the end of line y instead of drawing; with no display
			// manager nothing happens.
			if(item.equals("")){
				d.clearToEndOfLine(y,x);
			}else{
				d.displayAt(x,y,item,f); 
			}
		}
	} 
	
	public void displayAt(Color fore,Color back,int x,int y,String item) {
		checkWindowMode();
		AbstractWindow.DisplayManager d=((AbstractWindow)getCurrentWindow()).getDisplayManager();
		if(d!=null) { 
			if(item.equals("")){
				d.clearToEndOfLine(y,x);
			}else{
				d.displayAt(x,y,item,fore,back);
			}
		}
	}

	public void displayAt(Color fore,Color back,Font f,int x,int y,String item) {
		checkWindowMode();
		AbstractWindow.DisplayManager d=((AbstractWindow)getCurrentWindow()).getDisplayManager();
		if(d!=null) { 
			if(item.equals("")){
				d.clearToEndOfLine(y,x);
			}else{
				d.displayAt(x,y,item,fore,back,f);
			}
		}
	}
	
	public void clearField(Field field) {
		checkWindowMode();
		clearField(((FieldRef)field).getField((Form)getCurrentWindow().getCurrentForm()));
	}
	
	public void clearFields(Field ... fields) {
		checkWindowMode();
		Form cf=(Form)getCurrentWindow().getCurrentForm();
		int len=fields.length;
		for(int i=0;i<len;i++){
			clearField(((FieldRef)fields[i]).getField(cf));
		}
	}
	
	/**
	 * A screen record clears every member; for a field list only its first entry, index 0, is
	 * cleared.
	 */
	void clearField(Component c){
		if(c instanceof ScreenRecord){
			Component[] fields=((ScreenRecord)c).getFields();
			int len=fields.length;
			for(int i=0;i<len;i++){
				FormFieldAdapter.getFormField(fields[i]).getAdapter().clear();
			}
			return;
		}
		if(c instanceof FormFieldList){
			c=((FormFieldList)c).get(0);
		}
		FormFieldAdapter.getFormField(c).getAdapter().clear();
	}
	
	
	public void scroll(final Field field,final int count,final boolean up){
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() { 
				Component c=((FieldRef)field).getField((Form)getCurrentWindow().getCurrentForm());
				// A Scrollable component scrolls itself; a screen record scrolls each Scrollable
				// member, and any other component is left alone.
				if(c instanceof Scrollable){
					((Scrollable)c).scroll(count,up);
				}else{
					if(c instanceof ScreenRecord){
						Component[] fields=((ScreenRecord)c).getFields();
						int len=fields.length;
						for(int i=0;i<len;i++){
							Component cc=fields[i];
							if(cc instanceof Scrollable){
								((Scrollable)cc).scroll(count,up);
							}
						}
					}
				} 
			}
		});
	}
	
	/**
	 * Number of managers holding the shared queue; keepEventQueue keeps it pushed even when this
	 * count reaches zero.
	 */
	private static int clientCount=0;
	static private boolean keepEventQueue=false;
	
	static synchronized FilteredEventQueue getEventQueue(final WindowManager wm) { 
		// The first manager's createEventQueue decides the queue type for every later manager; the
		// queue is pushed above the system queue on the dispatch thread inside a privileged
		// action.
		if(eventQueue==null) {
			GUIUtilities.inDispatchThread(true,new Runnable(){
				@Override
				public void run() { 
					AccessController.doPrivileged(new PrivilegedAction(){ 
						@Override
						public Object run() { 
							EventQueue systemEventQueue=Toolkit.getDefaultToolkit().getSystemEventQueue();						
							FilteredEventQueueImp imp=wm.createEventQueue();
							eventQueue=imp; 
							systemEventQueue.push(imp);
							return null;
						} 
					});
				}
			});
		}
		// Counted on every call, even when the queue already existed, to balance
		// releaseEventQueue.
		clientCount++;
		return eventQueue;
	}
     
	static synchronized FilteredEventQueue releaseEventQueue(){
		clientCount--;
		FilteredEventQueue tmp=eventQueue;
		if(!keepEventQueue){
			// Two managers raise the count to 2; the first release leaves 1 and pops nothing, the
			// second reaches 0 and pops unless the queue is pinned.
			if(clientCount==0){
				popEventQueue();
			}
		}
		return tmp;
	}
	
	static public synchronized void keepFirstEventQueue(){
		keepEventQueue=true;
	}
		
	static public synchronized void releaseFirstEventQueue(){
		keepEventQueue=false;
		// Unpinning pops at once only when no client remains; otherwise the last release pops it.
		if(clientCount==0){
			popEventQueue();
		}
	}

	/**
	 * Pops the shared queue on the dispatch thread, as getEventQueue pushes it. Popped from another
	 * thread while the idle dispatch thread shuts down, the queue below keeps that ended thread as
	 * its own, and no event posted after that is dispatched.
	 */
	private static void popEventQueue(){
		final FilteredEventQueueImp queue=eventQueue;
		if(queue==null) {
			return;
		}
		// Nulled before the pop is queued, so a second call returns early and the next
		// getEventQueue pushes a fresh queue.
		eventQueue=null;
		GUIUtilities.inDispatchThread(true,new Runnable(){
			@Override
			public void run() {
				queue.pop();
			}
		});
	}
	
	/**
	 * Hook for subclasses to supply their own queue; only the manager that creates the shared
	 * queue has this called.
	 */
	protected FilteredEventQueueImp createEventQueue(){
		return new FilteredEventQueueImp();
	}
	 
	static FilteredEventQueueImp eventQueue; 
	
	protected class FilteredEventQueueImp extends FilteredEventQueue{
		protected void pop(){
			super.pop();
		}
	}
	
	
	public Input createInput(boolean withoutDefaults,Object[] variables,Field ... fields) {
		return new com.zaltefen.fc.ix.swing.input.Input(this,variables,fields,withoutDefaults);
	}
    
	public com.zaltefen.fc.ix.input.InputArray createInputArray(boolean withoutDefaults,Object arrayVar,Field arrayField) {
		return new com.zaltefen.fc.ix.swing.input.InputArray(this,arrayVar,arrayField,withoutDefaults);
	}
	
	public com.zaltefen.fc.ix.input.DisplayArray createDisplayArray(Object arrayVar,Field arrayField) {
		return new com.zaltefen.fc.ix.swing.input.DisplayArray(this,arrayVar,arrayField);
	}
	
	public Construct createConstruct(String[] columns,Field ... fields) {
		return new com.zaltefen.fc.ix.swing.input.Construct(this,columns,fields);
	}
	
	public Menu createMenu(String title) {
		return new com.zaltefen.fc.ix.swing.input.Menu(this,title,false);
	}
	   
	public Prompt createPrompt(String label,boolean forChar) { 
		return new com.zaltefen.fc.ix.swing.input.Prompt(this,label,forChar);
	}
	
	//
	// Window creation
	//

	public com.zaltefen.fc.ix.ui.Window createWindow(String name,com.zaltefen.fc.ix.ui.Form form) {
		// The form must be the Swing Form; any other implementation throws ClassCastException.
		return new com.zaltefen.fc.ix.swing.ui.Window(name,(com.zaltefen.fc.ix.swing.ui.Form)form);
	}

	public com.zaltefen.fc.ix.ui.Window createWindow(String name) {
		return new com.zaltefen.fc.ix.swing.ui.Window(name);
	}
	
	
	//
	//Error manager 
	// 
	
	private AbstractWindow.MessageManager errorManager;
	
	protected AbstractWindow.MessageManager createDefaultErrorManager() {
		// A class named by options.error.manager in the UIManager defaults replaces the built-in
		// manager; if it can't be loaded or instantiated, the built-in one is used without notice.
		String managerClass=(String)UIManager.get("options.error.manager");
		if(managerClass!=null) {
			try {
				return (AbstractWindow.MessageManager)Class.forName(managerClass).newInstance();
			}catch(Exception e) {}
		}
		
		return new AbstractWindow.MessageManager(){
			public void display(String str,Color fore,Color back,Font font) {
				str=Str.rTrim(str);
				// Empty text clears the line, then the write, the clear and the beep still follow.
				if(Str.length(str)==0) {
					clear();
				}
				AbstractWindow.DisplayManager dm=((com.zaltefen.fc.ix.swing.ui.Window)screen).getDisplayManager();
				int line=getLine();
				dm.displayAt(0,line,str,fore,back,font);
				// Clears the rest of the line past the text, then sounds the system beep.
				dm.clearToEndOfLine(line,str.length());
				Toolkit.getDefaultToolkit().beep();
			}
			
			int getLine() {
				int line=getErrorLine();
				// A negative error line counts from the bottom: with -1 it gives 24 for an
				// XYLayout reporting 25 rows, and 25 rows are assumed for any other layout.
				if(line<0) {
					LayoutManager lm=((com.zaltefen.fc.ix.swing.ui.Window)screen).getContainer().getLayout();
					if(lm instanceof XYLayout) {
						line+=((XYLayout)lm).getRows(((com.zaltefen.fc.ix.swing.ui.Window)screen).getContainer());
					}else {
						line+=25;
					}
				}
				return line;
			}
			
			public void clear() {
				((com.zaltefen.fc.ix.swing.ui.Window)screen).getDisplayManager().clearToEndOfLine(getLine(),0);
			}
		};
	}	
	
	public void setErrorManager(AbstractWindow.MessageManager m) {
		// Only survives if set after initialization, since initialize(container) overwrites
		// errorManager.
		errorManager=m;
	}
	
	
	public void flush() {
		// empty
	}

	public void addMessage(String message) {
		// message skipped
	}
	

	/**
	 * Default copy-screen key is Ctrl+Shift+C; a KeyStroke under screencopy.key in the UIManager
	 * defaults replaces it during initialization.
	 */
	private KeyImpl						copyScreenKey			=new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_C,InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK),true);
	public KeyImpl getEnableFieldsKey() {
		return enableFieldsKey;
	}

	public void setEnableFieldsKey(KeyImpl enableFieldsKey) {
		this.enableFieldsKey = enableFieldsKey;
	}
	/**
	 * Default enable-fields key is Ctrl+Shift+E, replaceable through enablefields.key.
	 */
	private KeyImpl						enableFieldsKey			=new KeyImpl(KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_MASK|InputEvent.SHIFT_MASK),true);
	
	public KeyImpl getCopyScreenKey() {
		return copyScreenKey;
	}

	public void setCopyScreenKey(KeyImpl copyScreenKey) {
		this.copyScreenKey = copyScreenKey;
	}
	

	/**
	 * Returns null unless enablefields.enabled in the UIManager defaults is Boolean true; in that
	 * case it may replace the key and returns a new, unbound action on each call.
	 */
	public AbstractAction getEnableFieldsAction() {
		AbstractAction action=null;
		boolean enabled=false;
		Object o=UIManager.get("enablefields.enabled");
		if(o!=null&&o instanceof Boolean) {
			enabled=(Boolean)o;
		}
		if(enabled) {
			Object key=UIManager.get("enablefields.key");
			if(key!=null&&key instanceof KeyStroke) {
				setEnableFieldsKey(KeyImpl.getKey((KeyStroke)key));
			}
			action=createEnableFieldsAction();
		}
		return action;
	}
	
	
	protected AbstractAction createEnableFieldsAction(){
		final WindowManager wm=this;
		return new AbstractAction(){ 
			public void actionPerformed(ActionEvent e) { 
				CopyUtils.enableFields(wm);
			}
		};
	}
	
	protected AbstractAction createCopyScreenAction(){
		return new AbstractAction(){ 
			public void actionPerformed(ActionEvent e) {
				// Puts the current form's text on the system clipboard as a plain string with no
				// clipboard owner.
				Clipboard clipboard=Toolkit.getDefaultToolkit().getSystemClipboard();
				String newText=CopyUtils.formToText((Form)getCurrentWindow().getCurrentForm());
				StringSelection selection=new StringSelection(newText); 
				clipboard.setContents(selection,null);
			}
		};
	}	

	protected void installCopyScreenAction() {
		boolean copyEnabled=false;
		Object o=UIManager.get("screencopy.enabled");
		if(o!=null&&o instanceof Boolean) {
			copyEnabled=(Boolean)o;
		}
		// Bound with WHEN_IN_FOCUSED_WINDOW on the root pane, so the key works from any focused
		// component in the frame; the top-level window must be a JFrame or the cast fails.
		if(copyEnabled) {
			Object key=UIManager.get("screencopy.key");
			if(key!=null&&key instanceof KeyStroke) {
				setCopyScreenKey(KeyImpl.getKey((KeyStroke)key));
			} 
			((JFrame)getParentWindow()).getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(getCopyScreenKey().getKeyStroke(),"copyScreenToClipboard");
			((JFrame)getParentWindow()).getRootPane().getActionMap().put("copyScreenToClipboard",createCopyScreenAction());
		}		
	}	
	
	
	public CommandListener createCommand(String option,String description,int help) {
		return new CommandAdapter(option,description,help);
	}
	public CommandListener createCommand(String option,String description) {
		return new CommandAdapter(option,description);
	}
	public CommandListener createCommand(String option) {
		return new CommandAdapter(option);
	}
	public CommandListener createCommand() {
		return new CommandAdapter();
	}
	
	
	public FieldRef getFldRef(String fld) {
		// Each reference helper delegates to the static Form method with the same arguments.
		return Form.getFldRef(fld);
	}
	public FieldRef getFldRef(String rec,String fld) {
		return Form.getFldRef(rec,fld);
	}
	public FieldRef getFldRef(String rec,String fld,int index) {
		return Form.getFldRef(rec,fld,index);
	}
	public FieldRef getRecRef(String record) {
		return Form.getRecRef(record);
	}
	public FieldRef getRecRef(String record,int index) {
		return Form.getRecRef(record,index);
	}
	public FieldRef getRecRef(String record,String field1,String field2) {
		return Form.getRecRef(record,field1,field2);
	}
	public FieldRef getRecRef(String record,int index,String field1,String field2) {
		return Form.getRecRef(record,index,field1,field2);
	}
	public FieldRef getArrRef(String arrayName) {
		return Form.getArrRef(arrayName);
	}	
	
	
	
	public com.zaltefen.fc.ix.ui.Form getForm(String className){
		try{
			// Initializes before loading, then instantiates the form class through its no-argument
			// constructor; any failure, including a class that is not a Form, is reported with the
			// same "not found" message.
			if(!getFlag(WM_INITIALIZED_FLAG)){
				initialize();
			}
			return (com.zaltefen.fc.ix.ui.Form)Class.forName(className).newInstance();
		}catch(Exception error){
			throw new RuntimeException("Form '"+className+"' not found in classPath"); 
		}
	}	
}
