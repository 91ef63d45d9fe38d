/*
 * Builds a Swing menu that shows command options either as a horizontally scrolling row of buttons
 * with a title, arrow scrollers and a help line, or as a single button that opens a popup of menu
 * items. Callers register command listeners with optional keys through addCommandListener.
 * initializeOptions then wraps each listener in a MenuAction, binds its keys and creates its
 * button, while setMnemonics maps typed characters to the same actions through mainContainer's
 * input and action maps. componentWithFocus and componentIndex hold the current selection, which
 * keyboard navigation, focus handling, help and the hide/show calls all share. Each command run
 * disables the buttons, executes, then re-enables them and refreshes focus and mnemonics.
 */
package com.zaltefen.fc.ix.swing.input;

import com.zaltefen.fc.ix.input.event.CommandListener;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.event.CommandAdapter;
import com.zaltefen.fc.ix.swing.input.event.MenuCommandListener;
import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;
import com.zaltefen.fc.ix.ui.Key;
import com.zaltefen.fc.ix.ui.KeyImpl;

import java.awt.ActiveEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalButtonUI;

public class Menu extends BasicInput implements com.zaltefen.fc.ix.input.Menu {
	protected String title;
	/**
	 * Registered listeners in registration order; this order sets the button order, the
	 * componentIndex positions and the insert positions used by showOption.
	 */
	protected ArrayList cmdListeners = new ArrayList();
	/**
	 * Maps each listener to the Key array it was registered with, which may be null;
	 * initializeOptions reads it for bindings and setMnemonics reads it for reserved characters.
	 */
	protected HashMap cmdKeys = new HashMap();
	protected JPanel mainContainer;
	protected JPopupMenu pullDownMenu;
	protected JScrollPane scrollingContainer;
	protected JPanel controlContainer;
	protected JToolBar buttonContainer;
	protected ScrollListener scrollListener;
	protected ArrowButton buttonLeft;
	protected ArrowButton buttonRight;
	protected JButton pullDownButton;
	protected Timer scrollTimer;
	/**
	 * Help line below the buttons; only createButtonMenu creates it, so it stays null in pull-down
	 * style and showHelpMessage then returns at once.
	 */
	protected JLabel message;
	private Color foreground;
	private Color background;

	private int red = 0x33, green = 0x66, blue = 0xCC;

	private boolean pullDownStyle;

	private Font font;
	private Font menuTitleFont;
	private Font messageFont;
	private JLabel menuTitle;
	/**
	 * Currently selected option component: an option button in button style, or the pull-down
	 * button in pull-down style; hideOption(OPTION_ALL) sets it to null in button style.
	 */
	private Component componentWithFocus;
	/**
	 * Position of componentWithFocus in cmdListeners, or -1 when it must be recomputed with
	 * findButton before use; focusGained, MenuAction.dispatch and nextOption reset it to -1
	 * whenever they change the selection.
	 */
	private int componentIndex = -1;

	public Menu(WindowManager wm, String title, boolean pullDownStyle) {
		super(new JPanel(new BorderLayout()), wm, true);
		mainContainer = (JPanel)getOwner();
		mainContainer.setName(title);
		
		this.title = title;

		this.pullDownStyle = pullDownStyle;
		
		configureUI();
		
		// The displayer is later attached to every option button: when a button's model becomes
		// armed, as focusGained makes it, the button's tooltip text shows in the help line.
		setTooltipDisplayer(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AbstractButton b;
				
				if ((b = (AbstractButton)e.getSource()).getModel().isArmed()) {
					showHelpMessage(b);
				}
				
			}
		});
	}

	/**
	 * Shows the button's tooltip text, or a single space when there is none, so the label keeps
	 * its text line instead of collapsing to an empty string.
	 */
	protected void showHelpMessage(AbstractButton b) {
		String s = b.getToolTipText();
		
		if (message == null) {
			return;
		}
		
		if (s != null && s.length() != 0) {
			message.setText(s);
		}
		else {
			message.setText(" ");
		}
	}

	@Override
	protected void postEventFire(int eventCode) {
		WindowManager wm = getWindowManager();
		wm.checkWindowMode();
		
		// For event code 1006 the menu rebinds to the window manager's current window if that
		// differs from its own, before the base class handles the event; checkWindowMode runs for
		// every code.
		if (eventCode == 1006) {
			if (wm.getCurrentWindow() != getWindow()) {
				setWindow((AbstractWindow) wm.getCurrentWindow());
			}
		}
		
		super.postEventFire(eventCode);
	}

	private final static Color DEFAULT_BACKGROUND = Color.white;
	private final static Color DEFAULT_FOREGROUND = Color.black;
	private final static Font DEFAULT_FONT = new Font("Monospaced", Font.PLAIN, 12);
	
	/**
	 * Reads colours and fonts from UIManager "RingMenu" keys, with fallbacks of black on white and
	 * 12-point plain Monospaced for both the items and the title.
	 */
	private void configureUI() {
		foreground = (Color)UIManager.get("RingMenu.foreground");
		background = (Color)UIManager.get("RingMenu.background");
		font = UIManager.getFont("RingMenu.font");
		menuTitleFont = UIManager.getFont("RingMenu.title.font");
		messageFont = UIManager.getFont("RingMenu.message.font");
		
		if (foreground == null)
			foreground = DEFAULT_FOREGROUND;

		if (background == null)
			background = DEFAULT_BACKGROUND;
		
		if (font == null)
			font = DEFAULT_FONT;
		
		if (menuTitleFont == null)
			menuTitleFont = DEFAULT_FONT;

		// The message font falls back first to the tooltip font, then to 90 percent of the item
		// font; a 12-point font gives 10.8 points.
		if (messageFont == null) {
			messageFont = UIManager.getFont("ToolTip.font");
			
			if (messageFont == null)
				messageFont = font.deriveFont(font.getSize() * 0.9F);
		}
	}
	
	@Override
	protected void loadDefaultKeyboardBindings(KeyHandler.KeyboardMap map, List defaultKeys) {
    	super.loadDefaultKeyboardBindings(map, defaultKeys);
    	
    	WindowManager windowManager = getWindowManager();
    	
		// The accept key is always dropped from the default map. Interrupt and quit are dropped
		// here only when the window manager defers them, which is the reverse of what
		// loadUserBindings removes, so each of those keys is kept on only one side.
		map.remove(windowManager.getAcceptKey());
		
		if (windowManager.isDeferInterrupt()) {
			map.remove(windowManager.getInterruptKey());
		}
		
		if (windowManager.isDeferQuit()) {
			map.remove(windowManager.getQuitKey());
		}
		
		// Button style adds its own navigation. Tab and Shift+Tab map to a no-op action. Up, Left
		// and Backspace select the previous option, Down, Right and Space select the next one, and
		// Enter runs the selected option.
		if (!pullDownStyle) {
			ActionListener previousOptionAction = new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					selectPreviousButton();
				}};
	
			ActionListener nextOptionAction = new ActionListener(){
				public void actionPerformed(ActionEvent e) {
					selectNextButton();
				}};
					
				ActionListener dummyAction = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// do nothing
					}			};
					
				map.put(KeyImpl.getKey(KeyEvent.VK_TAB, 0), dummyAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK), dummyAction);
				
				map.put(KeyImpl.getKey(KeyEvent.VK_UP, 0), previousOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_LEFT, 0), previousOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_BACK_SPACE, 0), previousOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_DOWN, 0), nextOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_RIGHT, 0), nextOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_SPACE, 0), nextOptionAction);
				map.put(KeyImpl.getKey(KeyEvent.VK_ENTER, 0), new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						executeSelectedOption();
					}				});
			}
			
		// The defaultKeys list passed in is emptied after the map is filled.
		defaultKeys.clear();
    }
    
	@Override
    protected void loadUserBindings(KeyHandler.KeyboardMap map, KeyHandler.KeyboardMap userBindings) {
    	// Option keys go into userBindings first, so the interrupt and quit removals below also
    	// strip those keys from any option bound to them when they are not deferred; only then
    	// does the base class receive the bindings.
    	initializeOptions(userBindings);
    	
    	WindowManager windowManager = getWindowManager();
    	
		if (!windowManager.isDeferInterrupt()) {
			userBindings.remove(windowManager.getInterruptKey());
		}

		if (!windowManager.isDeferQuit()) {
			userBindings.remove(windowManager.getQuitKey());
		}
    	
    	super.loadUserBindings(map, userBindings);
    }

    @Override
    protected boolean isFilterableImpl(Component c) {
    	AbstractWindow w;
    	
    	// A component is filterable when it is the menu window's own component, or when the base
    	// class accepts it.
    	if ((w = getWindow()) != null && w.getComponent() == c || super.isFilterableImpl(c)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

	/**
	 * For every listener this wraps it in a MenuAction and stores that action in mainContainer's
	 * action map, keyed by the listener object itself, which is the same value setMnemonics puts
	 * into the input map. It then maps each registered Key to the action and creates a button only
	 * if the listener has an option. Listeners without an option act through keys alone.
	 */
	private void initializeOptions(KeyHandler.KeyboardMap map) {
		KeyStroke spacePressedKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, false);
		KeyStroke spaceReleasedKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true);
		
		Iterator iterator = cmdListeners.iterator();
		AbstractButton button;
		FocusListener focusListener = null;
		MouseListener mouseListener = null;
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		new MetalButtonUI();
	
		while (iterator.hasNext()) {
			CommandAdapter cl = (CommandAdapter)iterator.next();
			MenuAction action = this.new MenuAction(cl);
			ActionMap actionContainerMC = mainContainer.getActionMap();
			actionContainerMC.put(cl, action);
			
			Key[] keys;
			if ((keys = (Key[])cmdKeys.get(cl)) != null) {
				int len = keys.length;
				for (int i = 0; i < len; i++) {
					map.put(keys[i], action);
				}
			}
			
			if (cl.getOption() != null) {
				// Pull-down style appends a JMenuItem to the popup; button style appends to the
				// toolbar a JButton with its text centred below its icon.
				if (pullDownStyle) {
					button = new JMenuItem();
					pullDownMenu.add((JMenuItem)button);
				} else {
					button = new JButton();
					((JButton) button).setVerticalTextPosition(SwingConstants.BOTTOM);
					((JButton) button).setHorizontalTextPosition(SwingConstants.CENTER);
					((JButton) button).setIcon((Icon)cl.getValue(Action.SMALL_ICON));
					button.setName(cl.getOption());
					// Space is removed from the button's own keyboard actions and its focused
					// input map loses its parent, so Space reaches the menu's key map (next
					// option) instead of clicking the button.
					button.unregisterKeyboardAction(spacePressedKeyStroke);
					button.unregisterKeyboardAction(spaceReleasedKeyStroke);
					button.getInputMap(JComponent.WHEN_FOCUSED).setParent(new InputMap());
					button.setBackground(buttonContainer.getBackground());
					
					// One focus listener and one mouse listener are created lazily and shared by
					// all the buttons built in this call.
					if (focusListener == null) {
						focusListener = createFocusListener();
					}
					button.addFocusListener(focusListener);
					
					if (mouseListener == null) {
						mouseListener = createMouseListener();
					}
					button.addMouseListener(mouseListener);

					buttonContainer.add(button);
					buttonContainer.invalidate();
				}
				
				// The listener keeps its button; setMnemonics, enableButtons and
				// MenuAction.propertyChange read it back through getButton.
				cl.setButton(button);
				button.addActionListener(action);
				button.setCursor(cursor);
				button.addChangeListener(tooltipDisplayer);
			}
		}
	}

	/**
	 * focusLost disarms the button. focusGained arms it, which makes the tooltip displayer show
	 * its help. It also records the button as the selection with componentIndex marked stale, and
	 * scrolls the viewport so the whole button is visible.
	 */
	protected FocusListener createFocusListener() {
		return new FocusListener() {
			public void focusLost(FocusEvent fe) {
				Component source = fe.getComponent();
				((AbstractButton)source).getModel().setArmed(false);
				source.getFont();
			}
			public void focusGained(FocusEvent fe) {
				Component source = fe.getComponent();

				((AbstractButton)source).getModel().setArmed(true);
					
				componentWithFocus = source;
				componentIndex = -1;

				source.getFont();
				
				resetRGB();
				
				int sourceX = source.getX();
				int sourceWidth = source.getWidth();
				
				Rectangle r = scrollingContainer.getViewport().getViewRect();
				
				int viewVisible = r.x + r.width;
				
				// A button starting at or left of the view's left edge is aligned to that edge,
				// and one ending past the right edge is aligned to the right edge. Example: view x
				// 100 and width 300 (right edge 400); a button at x 380 with width 60 ends at 440,
				// so the view moves to 440 - 300 = 140.
				if (sourceX <= r.x) {
					scrollingContainer.getViewport().setViewPosition(new Point(sourceX, 0));
				}
				else
				if (sourceX + sourceWidth > viewVisible) {
					scrollingContainer.getViewport().setViewPosition(new Point(sourceX + sourceWidth - r.width, 0));
				}
			}
		};
	}
	
	/**
	 * Installed on each button when initializeOptions creates it, so replacing it later does not
	 * affect buttons that already exist.
	 */
	ChangeListener tooltipDisplayer;
	public void setTooltipDisplayer(ChangeListener cl) {
		tooltipDisplayer = cl;
	}
	
	/**
	 * While the menu is enabled, hovering an option button gives it keyboard focus, so the mouse
	 * and the keyboard share one selection through focusGained.
	 */
	protected MouseListener createMouseListener() {
		return new MouseAdapter(){
			public void mouseEntered(MouseEvent me) {
				if (isEnabled()) {
					me.getComponent().requestFocus();
				}
			}}
		;
	}

	/**
	 * Moves the selection to the nearest visible option before componentIndex, then wraps around
	 * to search from the last option down to just after the current one; the current option is
	 * never picked again. Only componentWithFocus and componentIndex change here; focus actually
	 * moves when callers such as postDispatch or refresh pass componentWithFocus to
	 * setComponentWithFocus.
	 */
	private void selectPreviousButton() {

		if (componentIndex == -1) {
			componentIndex = findButton(componentWithFocus);
		}
		
		if (!findBackward(componentIndex - 1, 0)) {
			findBackward(cmdListeners.size() - 1, componentIndex + 1);
		}
	}

	/**
	 * Forward counterpart of selectPreviousButton. Example with four options and index 2: index 3
	 * is tried, then 0 to 1; if none is visible, the selection stays unchanged.
	 */
	private void selectNextButton() {
		if (componentIndex == -1) {
			componentIndex = findButton(componentWithFocus);
		}
		
		if (!findForward(componentIndex + 1, cmdListeners.size() - 1)) {
			findForward(0, componentIndex - 1);
		}
	}
	
	/**
	 * Returns the index of the listener whose button is c, or 0 when no button matches, including
	 * c null or the pull-down button, so callers never get -1 from it.
	 */
	private int findButton(Component c) {
		int len = cmdListeners.size();
		for (int i = 0; i < len; i++) {
			if (((MenuCommandListener)cmdListeners.get(i)).getButton() == c) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Scans from start down to end inclusive; when start is below end, it returns false at once.
	 * The first option with a non-null visible button becomes the selection.
	 */
	private boolean findBackward(int start, int end) {
		Component current;
		
		for (int i = start; i >= end; i--) {
    		current = ((MenuCommandListener)cmdListeners.get(i)).getButton();
    		
    		if (current != null && current.isVisible()) {
    			componentWithFocus = current;
    			componentIndex = i;
    			return true;
    		}
    	}
    	
    	return false;
	}

	/**
	 * Scans from start up to end inclusive, with the same rules as findBackward.
	 */
	private boolean findForward(int start, int end) {
		Component current;
		
		for (int i = start; i <= end; i++) {
    		current = ((MenuCommandListener)cmdListeners.get(i)).getButton();
    		
    		if (current != null && current.isVisible()) {
    			componentWithFocus = current;
    			componentIndex = i;
    			return true;
    		}
    	}
    	
    	return false;
	}

	/**
	 * Runs the selected option through its listener, with an ActionEvent whose source is the
	 * focused component, whose id is CommandListener.ON_COMMAND and whose command is the option
	 * text. While it runs, the buttons are disabled and the last key is UNDEFINED; the finally
	 * block re-enables them and refreshes even if the command throws.
	 */
	private void executeSelectedOption() {
		if (componentWithFocus != null) {
			if (componentIndex == -1) {
				componentIndex = findButton(componentWithFocus);
			}
			
			if (componentIndex != -1) {
				try {
					CommandAdapter cl = (CommandAdapter)cmdListeners.get(componentIndex);
					
					enableButtons(false);
					
					getWindowManager().setLastKey(KeyImpl.UNDEFINED);
					
					cl.actionPerformed(new ActionEvent(
																componentWithFocus, 
																CommandListener.ON_COMMAND, 
																cl.getOption()));
				}
				finally {
					enableButtons(true);
					refresh();
				}
			}
		}
	}
	
	/**
	 * The if controls the inDispatchThread call below, so focus is requested on the dispatch
	 * thread only for a non-null component that lacks it.
	 */
	void setComponentWithFocus(final Component component) {
		if (component != null && !component.hasFocus())

		GUIUtilities.inDispatchThread(true, new Runnable(){
			public void run() {
				component.requestFocus();
			}});
	}
	
	/**
	 * Only when mainContainer has no parent: adds it to the window's container at the menu
	 * constraint, invalidating layout before the add and validating after it, then refocuses the
	 * selected option.
	 */
	private void setMenu() {
		if (mainContainer.getParent() == null) {
			GUIUtilities.inDispatchThread(true, new Runnable(){
				public void run() {
					Container container = getWindow().getContainer(); 

					container.invalidate();
					container.add(mainContainer, AbstractWindow.MENU_CONSTRAINT);
					container.validate();
					container.repaint();
					
					if (componentWithFocus != null) {
						setComponentWithFocus(componentWithFocus);
					}
				}});
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (enabled) {
			if (!isEnabled()) {
				setMenu();
			}
		}
		else {
			if (isEnabled()) {
				final Container c;
				
				if ((c = mainContainer.getParent()) != null) {
				
					GUIUtilities.inDispatchThread(true, new Runnable(){
						public void run() {
							c.invalidate();
							c.remove(mainContainer);
							c.validate();
							c.repaint();
						}});
				}
			}
		}
		
		super.setEnabled(enabled);
	}
	
	@Override
	protected void initialize() {
		// initializeUI comes first because initializeOptions adds buttons to pullDownMenu or
		// buttonContainer, which initializeUI creates.
		initializeUI();
		super.initialize();
	}
	
	@Override
	protected void restoreApplicationFocus() {
		// Pull-down style always refocuses its button. Button style refocuses the selection, or
		// the first visible option when there is none; with no visible option, nothing is focused.
		if (pullDownStyle) {
			pullDownButton.requestFocus();
		}
		else
		if (componentWithFocus != null || findForward(0, cmdListeners.size() - 1)) {
			setComponentWithFocus(componentWithFocus);
		}
	}
	
	@Override
	protected void beforeDispatchLoop() {
		super.beforeDispatchLoop();
		
		// Before the loop starts, the panel is attached, then refresh computes mnemonics and
		// focus.
		setMenu();
		refresh();
	}

	@Override
	protected void postDispatch(ActiveEvent e) {
		super.postDispatch(e);

		// After every dispatched event, the menu is enabled again (which reattaches it) or, if it
		// is already enabled, reattached if something removed it. It is then made visible, and its
		// selection is refocused if it lost focus.
		if (!isEnabled()) {
			setEnabled(true);
		}
		else {
			setMenu();
		}

		if (!mainContainer.isVisible()) {
			mainContainer.setVisible(true);
		}
		
		if (componentWithFocus != null) {
			if (!componentWithFocus.hasFocus()) {
				setComponentWithFocus(componentWithFocus);
			}
		}
	}

    /**
     * Sets the enabled state of every option button. When disabling, a button that has focus is
     * skipped in the loop and disabled last, after all the others.
     */
    void enableButtons(boolean flag) {
    	AbstractButton button;
 
    	Component focused = null;
    	
    	for (int i = 0, len = cmdListeners.size(); i < len; i++) {
    		button = ((MenuCommandListener)cmdListeners.get(i)).getButton();
    		if (button != null) {
    			if (!flag && button.hasFocus()) {
    				focused = button;
    			}
    			else {
	    			button.setEnabled(flag);
    			}
    		}
    	}
    	
    	if (focused != null) {
			focused.setEnabled(flag);
    	}
    }

    @Override
    protected void showHelp() {
		// Shows the selected option's help through the window manager. A stale componentIndex is
		// recomputed first; because findButton falls back to 0, an unmatched component shows the
		// first option's help.
		if (componentWithFocus != null) {
			if (componentIndex == -1) {
				componentIndex = findButton(componentWithFocus);
			}

			getWindowManager().showHelp(((CommandAdapter)cmdListeners.get(componentIndex)).getHelp());
		}
    }
    
	public String getTitle() {
		return title;
	}
	
	/**
	 * Only stores the colour. initializeUI reads background and createButtonMenu reads foreground,
	 * so a change after the UI is built does not alter existing widgets.
	 */
	public void setBackground(Color background) {
		this.background = background;
	}
	
	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}
	
	/**
	 * Restores the default colour components; focusGained calls it each time a button gains focus.
	 */
	private void resetRGB() {
		red = 0x33;
		green = 0x66;
		blue = 0xCC;
	}
	
	private void initializeUI() {
		mainContainer.invalidate();
		mainContainer.setBackground(background);
		
		String t = " ";
		
		// A null or blank title becomes a single space; otherwise the title goes through Str.rTrim
		// and gets one trailing space. createButtonMenu then adds a leading space and upper-cases
		// it.
		if (title != null && title.trim().length() > 0) {
			t = new StringBuilder(Str.rTrim(title)).append(" ").toString();
		}
		
		if (pullDownStyle) {
			createPulldownMenu(t);
		}
		else {
			createButtonMenu(t);
		}
		
		mainContainer.validate();
	}

	/**
	 * Builds the pull-down style: one button labelled with the title, which toggles a popup of
	 * option items below it. Opening the popup removes the button's Enter binding and focuses the
	 * first item. When the popup closes, its listener restores the binding and returns focus to
	 * the button.
	 */
	private void createPulldownMenu(String title) {
		pullDownMenu = new JPopupMenu();
		pullDownButton = new JButton(title);
		// In this style the pull-down button is the permanent selection.
		componentWithFocus = pullDownButton;
		pullDownButton.setFont(font);
		final KeyStroke enterKS = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		Action buttonAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				if (!pullDownMenu.isVisible()) {
					pullDownButton.getInputMap(JComponent.WHEN_FOCUSED).remove(enterKS);
					
					pullDownMenu.show(pullDownButton, 0, pullDownButton.getHeight());
					if (pullDownMenu.getComponentCount() != 0) {
						pullDownMenu.getComponent(0).requestFocus();
					}
				}
				else
					pullDownMenu.setVisible(false);
			}
		};
		
		pullDownButton.getActionMap().put("menu-button", buttonAction);
		pullDownButton.getInputMap(JComponent.WHEN_FOCUSED).put(enterKS, "menu-button");
		pullDownButton.addActionListener(buttonAction);
		
		pullDownMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}
			
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				pullDownButton.getInputMap(JComponent.WHEN_FOCUSED).put(enterKS, "menu-button");
				setComponentWithFocus(componentWithFocus);
			}
		});
		
		mainContainer.add(pullDownButton, BorderLayout.CENTER);
		
		pullDownButton.requestFocus();
	}

	private void createButtonMenu(String title) {
		// Button style layout: the title label, the left arrow, a scroll pane holding a horizontal
		// toolbar of option buttons, and the right arrow form one row at the top, with the help
		// line filling the centre below it. Both scroll bars are off; scrolling comes only from
		// the arrows and from focusGained.
		buttonContainer = new JToolBar(null);
		buttonContainer.setLayout(new BoxLayout(buttonContainer, BoxLayout.X_AXIS));
		
		scrollingContainer = new JScrollPane();
		scrollingContainer.setBorder(null);
		// Emptying the parent of the scroll pane's ancestor input map keeps its inherited
		// scrolling keys from acting while a button inside it has focus.
		scrollingContainer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(new InputMap());
		scrollingContainer.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollingContainer.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		scrollingContainer.setBorder(BorderFactory.createEmptyBorder());
		scrollingContainer.getViewport().add(buttonContainer, null);
		scrollingContainer.invalidate();

		menuTitle = new JLabel(new StringBuilder(" ").append(title.toUpperCase()).toString());
		menuTitle.setForeground(foreground);
		menuTitle.setFont(menuTitleFont);

		scrollListener = new ScrollListener();
		
		// While the mouse rests on an arrow, the timer fires every 60 ms after an 80 ms first
		// delay, and each tick scrolls at most 10 pixels. The timer stops when the mouse leaves
		// the arrow or when scrolling reaches either end.
		scrollTimer = new Timer(60, scrollListener);
		
		scrollTimer.setInitialDelay(80);
		
		MouseAdapter buttonListener = new MouseAdapter() { 	
			public void mouseEntered(MouseEvent e) {
				scrollListener.setDirection(
						e.getSource() == buttonLeft ? 
								ScrollListener.TO_LEFT : ScrollListener.TO_RIGHT);
				
				scrollTimer.start();
			}
			
			public void mouseExited(MouseEvent e) {
				scrollTimer.stop();
			}
		}; 
		
		buttonLeft = new ArrowButton(SwingConstants.WEST);
		buttonLeft.addMouseListener(buttonListener);
		
		buttonRight = new ArrowButton(SwingConstants.EAST);
		buttonRight.addMouseListener(buttonListener);

		controlContainer = new JPanel(null);
		controlContainer.setLayout(new BoxLayout(controlContainer, BoxLayout.X_AXIS));
		controlContainer.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
		controlContainer.add(menuTitle, null);
		controlContainer.add(buttonLeft, null);
		controlContainer.add(scrollingContainer, null);
		controlContainer.add(buttonRight, null);
		controlContainer.invalidate();

		mainContainer.add(controlContainer, BorderLayout.NORTH);
		
		message = new JLabel();
		message.setFont(messageFont);
		message.setForeground(foreground);
		message.setText(" ");

		mainContainer.add(message, BorderLayout.CENTER);

		menuTitle.setFont(menuTitleFont);
	}

	/**
	 * Revalidates the panel and rebuilds the mnemonics. In button style it then refocuses the
	 * selection or the first visible option. With none visible, mainContainer is briefly allowed
	 * to take focus so the request can land on it, then blocked again.
	 */
	private void refresh() {
			GUIUtilities.inDispatchThread(true, new Runnable(){
				public void run() {
					mainContainer.validate();
					mainContainer.repaint();
				}});

		setMnemonics();
		
		if (!pullDownStyle) {
			if (componentWithFocus != null || findForward(0, cmdListeners.size() - 1)) {
				setComponentWithFocus(componentWithFocus);
			}
			else {
				mainContainer.setRequestFocusEnabled(true);
				setComponentWithFocus(mainContainer);
				mainContainer.setRequestFocusEnabled(false);
			}
		}
	}

	/**
	 * Action used for each option's keys, mnemonics and button clicks. It posts through the base
	 * wrapper and mirrors the listener's action property changes onto the listener's button.
	 */
	private class MenuAction extends KeyHandler.PostingWrapperAction implements PropertyChangeListener {
		private CommandAdapter action;

		private MenuAction(CommandAdapter action) {
			super(action);
			this.action = action;
			addPropertyChangeListener(this);
		}

		@Override
		protected void dispatch(ActionEvent e) {
			// Hidden options ignore the action. Otherwise the buttons are disabled, and then
			// either the popup is closed or the option's button becomes the focused selection with
			// its help shown. The last key is reset and the base dispatch runs; the finally block
			// re-enables the buttons and refreshes, even on failure.
			if (!action.isHidden()) {
				try {
					AbstractButton button;
					
					enableButtons(false);

					if (pullDownStyle) {
						pullDownMenu.setVisible(false);
					}
					else
					if ((button = action.getButton()) != null) {
						showHelpMessage(button);
						componentWithFocus = button;
						componentIndex = -1;
						setComponentWithFocus(componentWithFocus);
					}
					
					getWindowManager().setLastKey(KeyImpl.UNDEFINED);
					
					super.dispatch(e);
				}
				finally {
					enableButtons(true);
					refresh();
				}
			}
		}

		@Override
		public boolean isEnabled() {
			// Enabled only when both the wrapped action and the whole menu are enabled.
			if (super.isEnabled() && Menu.this.isEnabled()) {
				return true;
			}
			else {
				return false;
			}
		}

		/**
		 * Copies name, tooltip, enabled state, icon and mnemonic changes onto the button. When the
		 * listener has no button, this listener instead removes itself from the event source on
		 * the first change it sees.
		 */
		public void propertyChange(PropertyChangeEvent e) {
			String propertyName = e.getPropertyName();
			
			AbstractButton button = action.getButton();

			if (button == null) {
				Action action = (Action)e.getSource();
				action.removePropertyChangeListener(this);
			}
			else if (e.getPropertyName().equals(Action.NAME)) {
				String text = (String) e.getNewValue();

				button.setText(text);
				button.repaint();
			} 
			else if (e.getPropertyName().equals(Action.SHORT_DESCRIPTION)) {
				String text = (String) e.getNewValue();
				button.setToolTipText(text);
			} 
			else if (propertyName.equals("enabled")) {
				Boolean enabledState = (Boolean) e.getNewValue();
				button.setEnabled(enabledState.booleanValue());
				button.repaint();
			} 
			else if (e.getPropertyName().equals(Action.SMALL_ICON)) {
				Icon icon = (Icon) e.getNewValue();
				button.setIcon(icon);
				button.invalidate();
				button.repaint();
			}
			else if (e.getPropertyName().equals(Action.MNEMONIC_KEY)) {
				Integer mn = (Integer) e.getNewValue();
				button.setMnemonic(mn.intValue());
				button.invalidate();
				button.repaint();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////

	private class ScrollListener implements ActionListener {
		public static final int TO_LEFT = 1;
		public static final int TO_RIGHT = 2;

		private int direction = TO_LEFT;

		public void setDirection(int direction) {
			this.direction = direction;
		}

		/**
		 * Moves the viewport by at most 10 pixels per tick and stops the timer at either end.
		 * Example: a toolbar 500 wide in a 300 viewport at x 195 steps by min(10, 200 - 195) = 5
		 * to reach 200, and the next tick stops the timer. Moving left from x 4 steps by -4 to 0,
		 * and the next tick stops the timer. When the toolbar fits its viewport, the right
		 * direction never moves and never stops the timer.
		 */
		public void actionPerformed(ActionEvent ae) {
			int position = 0;
			
			JViewport jv = scrollingContainer.getViewport();
		
			Point p = jv.getViewPosition();
		
			if (direction == TO_LEFT) {
				if (p.x > 0) {
					position = -Math.min(10, p.x);
				} else {
					position = 0;
					scrollTimer.stop();
				}
			} else {
				int containerWidth = buttonContainer.getWidth();
				int viewportWidth = jv.getExtentSize().width;
		
				if (containerWidth - viewportWidth > 0) {
					if (p.x < containerWidth - viewportWidth) {
						position = Math.min(10, containerWidth - viewportWidth - p.x);
					} else {
						position = 0;
						scrollTimer.stop();
					}
				}
			}
		
			p.translate(position, 0);
			jv.setViewPosition(p);
		}
	};

	
	/**
	 * Small 18 by 18 arrow that cannot take focus and scrolls the toolbar. It paints only a
	 * triangle: blue while hovered and the menu is enabled, black otherwise.
	 */
	private class ArrowButton extends AbstractButton implements javax.swing.SwingConstants {
		
		private boolean mouseEntered = false;
		
		private int direction;
		
		ArrowButton(int direction){
			setRequestFocusEnabled(false);
			setOpaque(true);
			this.direction = direction;
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent me) {
					if (Menu.this.isEnabled()) {
						mouseEntered = true;
						getParent().repaint();
					}
				}
			  
				public void mouseExited(MouseEvent me) {
					if (Menu.this.isEnabled()) {
						mouseEntered = false;
						getParent().repaint();
					}
				}
			});
		}
		
		public int getDirection() { return direction; }
		
		public void setDirection(int direction) { this.direction = direction; }
		
		/**
		 * The triangle size is a third of the smaller side, at least 2, and the triangle is
		 * centred; at 18 by 18 it is 6 and is drawn from (6, 6).
		 */
		public void paint(Graphics g){
			int w = getSize().width;
			int h = getSize().height;
		
			// Draw the arrow
			int size = Math.min(h / 3, w / 3);
		
			size = Math.max(size, 2);
		
			paintTriangle(g, (w - size) / 2, (h - size) / 2, size, direction);
		}
		
		public Dimension getPreferredSize() {
			return new Dimension(18, 18);
		}
		
		public Dimension getMinimumSize() {
			return new Dimension(18, 18);
		}
		
		public Dimension getMaximumSize() {
			return new Dimension(18, 18);
		}
		
		@Override
		public boolean isFocusTraversable() {
			return false;
		}
		
		/**
		 * Draws size lines, each extending one pixel further at both ends than the previous one.
		 * WEST and NORTH draw them widening away from the tip, while EAST and SOUTH draw the same
		 * lines in reverse order. The Graphics origin and colour are restored afterwards.
		 */
		public void paintTriangle(Graphics g, int x, int y, int size, int direction) {
			Color oldColor = g.getColor(); int j = 0;
			size = Math.max(size, 2); int mid = (size / 2);
		
			g.translate(x,y);
		
			if (mouseEntered) {
				g.setColor(new Color(0x33, 0x66, 0xCC));
			}
			else {
				g.setColor(Color.black);
			}
		
			switch (direction) {
				case NORTH:
					for (int i = 0; i < size; i++) { g.drawLine(mid - i, i, mid + i, i); }
					break;
		
				case SOUTH:
					j = 0;
					for (int i = size-1; i >= 0; i--) { g.drawLine(mid - i, j, mid + i, j); j++; }
					break;
		
				case WEST:
					for (int i = 0; i < size; i++) { g.drawLine(i, mid - i, i, mid + i); }
					break;
		
				case EAST:
					j = 0;
					for (int i = size-1; i >= 0; i--) { g.drawLine(j, mid - i, j, mid + i); j++; }
					break;
			}
			
			g.translate(-x,-y);
			g.setColor(oldColor);
		}
		

	}


    /**
     * Rebuilds mainContainer's ancestor input map, which maps typed characters to the listener
     * objects that initializeOptions registered as action-map keys. The first pass reserves the
     * characters of bound keys in both cases: digits with no modifier, and letters with no
     * modifier or Shift only. KeyEvent's VK_0 to VK_9 and VK_A to VK_Z equal the characters '0' to
     * '9' and 'A' to 'Z'.
     */
    protected void setMnemonics() {
		InputMap inputMapMC = mainContainer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		Iterator iterator;
		
		HashSet mnemonics = new HashSet();

		{
			iterator = cmdKeys.values().iterator();
			while (iterator.hasNext()) {
				Key[] keys = (Key[])iterator.next();
				if (keys != null) {
					int len = keys.length;
					for (int i = 0; i < len; i++) {
						KeyStroke ks = keys[i].getKeyStroke();

						int code = ks.getKeyCode();
						int modif = ks.getModifiers();
						char c;
						if (modif == 0 && code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
							mnemonics.add(new Character(Character.toLowerCase(
								c = (char)code)));

							mnemonics.add(new Character(Character.toUpperCase(c)));

						}						
						else
						if (modif <= InputEvent.SHIFT_MASK && code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z) {
							mnemonics.add(new Character(Character.toLowerCase(c = (char)code)));

							mnemonics.add(new Character(Character.toUpperCase(c)));
						}
					}
				}
			}
		}
		
		
		// The second pass clears the map and, for each listener with an option, refreshes it and
		// picks a mnemonic from its button text.
		iterator = cmdListeners.iterator();
		
		MenuCommandListener cl;
		inputMapMC.clear();
		
		nextListener:
		while (iterator.hasNext()) {
			String text;
			int len;
			char mnemonic;
			cl = (MenuCommandListener)iterator.next();
			cl.refresh();
			if (cl.getOption() != null) {
				text = cl.getButton().getText();
				
				Key[] keys = (Key[])cmdKeys.get(cl);
				
				if (keys != null) {
					len = keys.length;
					for (int i = 0; i < len; i++) {
						Key k = keys[i];
						KeyStroke ks = k.getKeyStroke();
						int code = ks.getKeyCode();

						// If a bound letter or digit key appears in the button text in either
						// case, it becomes the mnemonic. Both typed cases map to the listener, the
						// bound stroke itself maps to "_DUMMY_KEY_", and the text search is
						// skipped.
						if (
							code >= KeyEvent.VK_0 && 
							code <= KeyEvent.VK_9 ||
							code >= KeyEvent.VK_A && 
							code <= KeyEvent.VK_Z) {
								
							char c = (char)code;
							
							if (text.indexOf(Character.toLowerCase(c)) != -1 ||
												text.indexOf(Character.toUpperCase(c)) != -1) {

								inputMapMC.put(KeyStroke.getKeyStroke(Character.toUpperCase(c)), cl);
								inputMapMC.put(KeyStroke.getKeyStroke(Character.toLowerCase(c)), cl);
								
								if (!ks.isOnKeyRelease() && ks.getKeyChar() == '\0') {
									
								}

								inputMapMC.put(ks, "_DUMMY_KEY_");

								cl.getButton().setMnemonic(c);

								// a bound key already gives this option its mnemonic
								continue nextListener;
							}
						}
					}
				}

				// Otherwise, the first non-blank character of the text that is not yet taken
				// becomes the mnemonic and is reserved; a letter binds and reserves both cases.
				// Example with "Add" then "Append" and no keys: "Add" takes A and a, so "Append"
				// skips them and takes p and P. If every character is taken, the option gets no
				// mnemonic.
				len = text.length();
				
				for (int i = 0; i < len; i++) {
					if (!Character.isSpaceChar(mnemonic = text.charAt(i)) && 
											!Character.isWhitespace(mnemonic)) {
						if (!mnemonics.contains(new Character(mnemonic))) {
							
							mnemonics.add(new Character(mnemonic));

							cl.getButton().setMnemonic(mnemonic);

							inputMapMC.put(KeyStroke.getKeyStroke(mnemonic), cl);
							
							if (Character.isLetter(mnemonic)) {
								inputMapMC.put(KeyStroke.getKeyStroke(
													mnemonic = Character.toUpperCase(mnemonic)), cl);
								
								mnemonics.add(new Character(mnemonic));

								inputMapMC.put(KeyStroke.getKeyStroke(
													mnemonic = Character.toLowerCase(mnemonic)), cl);

								mnemonics.add(new Character(mnemonic));
							}
							
							break;
						}
					}
				}				
			}			
		}
	}

	/**
	 * These overloads all lead to the varargs form, and a listener given no keys stores null.
	 * Listeners are later cast to CommandAdapter and MenuCommandListener, so they need to be of
	 * those types.
	 */
	public CommandListener addCommandListener(
			CommandListener cl, 
			com.zaltefen.fc.ix.input.event.InputAction action) {
		return addCommandListener(cl, action, (Key[])null);
	}

	public CommandListener addCommandListener(
			CommandListener cl, 
			com.zaltefen.fc.ix.input.event.InputAction action, 
			Key key) {
		return addCommandListener(cl, action, new Key[]{key});
	}
	
	public CommandListener addCommandListener(
			CommandListener cl, 
			com.zaltefen.fc.ix.input.event.InputAction action, 
			Key... keys) {
		// The listener receives its action and is appended; registering the same listener again
		// adds a second list entry and replaces its keys in cmdKeys.
		cl.setAction(action);
		cmdListeners.add(cl);
		cmdKeys.put(cl, keys);
		
		return cl;
	}
	
	/**
	 * Finds the first option whose text matches after Str.rTrim on both sides, ignoring case. In
	 * button style that option becomes the focused selection; in pull-down style, or with no
	 * match, nothing changes.
	 */
	public void nextOption(String option) {
		option = Str.rTrim(option);

		Iterator iterator = cmdListeners.iterator();
		
		String opt;
		MenuCommandListener cl;
		AbstractButton button;
		while (iterator.hasNext()) {
			cl = (MenuCommandListener)iterator.next();
			if ((opt = cl.getOption()) != null && Str.rTrim(opt).equalsIgnoreCase(option)) {
				if (!pullDownStyle) {
					button = cl.getButton();
					componentWithFocus = button;
					componentIndex = -1;
					setComponentWithFocus(componentWithFocus);
				}

				break;
			}
		}
	}

	public void showOption(int option) {
		// Only OPTION_ALL is handled. Each hidden option not marked invisible is unhidden and
		// inserted at its position among the options already counted, so the display follows
		// registration order.
		if (option == OPTION_ALL) {
			int index = 0;

			MenuCommandListener cl;

			AbstractButton b;
			Iterator iterator = cmdListeners.iterator();
			while (iterator.hasNext()) {
				cl = (MenuCommandListener)iterator.next();
				if (!cl.isInvisible()) {
					if (cl.isHidden()) {
						cl.setHidden(false);
						if (pullDownStyle) {
							pullDownMenu.insert(cl.getButton(), index);
						} else {
							b = cl.getButton();
							buttonContainer.add(b, index);
							buttonContainer.invalidate();
						}
					}
					index++;
				}
			}
		}
	}
	
	public void showOption(String option) {
		showOption(new String[]{Str.rTrim(option)});
	}
	
	/**
	 * index counts options already shown plus those re-shown, so each re-inserted button lands in
	 * its registration-order slot. Example with A, B, C where B is hidden: A makes index 1, then B
	 * matches and is inserted at 1, before C. Options marked invisible are skipped entirely.
	 */
	public void showOption(String... options) {
		int index = 0;
		MenuCommandListener cl;
		Iterator iterator = cmdListeners.iterator();
		AbstractButton b;
		
		while (iterator.hasNext()) {
			cl = (MenuCommandListener) iterator.next();
			if (!cl.isInvisible()) {
				if (cl.isHidden()) {
					if (hasItem(cl.getOption(), options)) {
						cl.setHidden(false);
						if (pullDownStyle) {
							pullDownMenu.insert(cl.getButton(), index);
						} else {
							b = cl.getButton();
							buttonContainer.add(b, index);
							buttonContainer.invalidate();
						}
						
						index++;
					}
				}
				else {
					index++;
				}
			}
		}
	}

	private boolean hasItem(String item, String... items) {
		for (int i = 0; i < items.length; i++) {
			// Compares after Str.rTrim on both sides, ignoring case.
			if (Str.rTrim(items[i]).equalsIgnoreCase(Str.rTrim(item))) {
				return true;
			}
		}
		return false;
	}

	public void hideOption(int option) {
		// Only OPTION_ALL is handled. Under the AWT tree lock, every button is removed, every
		// listener is marked hidden, and in button style the selection is cleared.
		synchronized (mainContainer.getTreeLock()) {
			if (option == OPTION_ALL) {
				if (pullDownStyle) {
					pullDownMenu.removeAll();
				} else {
					buttonContainer.invalidate();
					buttonContainer.removeAll();
				}
				
				CommandListener cl;
				
				for (int i = 0, len = cmdListeners.size(); i < len; i++) {
					if (!(cl = (CommandListener)cmdListeners.get(i)).isHidden()) {
						cl.setHidden(true);
					}
				}
				
				if (!pullDownStyle) {
					componentWithFocus = null;
					componentIndex = -1;
				}
			}
		}
	}
	
	public void hideOption(String option) {
		hideOption(new String[]{Str.rTrim(option)});
	}
	
	public void hideOption(String... options) {
		MenuCommandListener cl;
		Iterator iterator = cmdListeners.iterator();
		
		boolean needToChangeFocus = false;
		
		// Removes matching shown options under the tree lock. If the selected button was among
		// them, selectNextButton moves the selection after the lock is released.
		synchronized (mainContainer.getTreeLock()) {
			while (iterator.hasNext()) {
				cl = (MenuCommandListener)iterator.next();
				
				if (!cl.isInvisible() && !cl.isHidden() && hasItem(cl.getOption(), options)) {
					cl.setHidden(true);
					if (pullDownStyle) {
						pullDownMenu.remove(cl.getButton());
					} else {
						AbstractButton button = cl.getButton();
						if (button == componentWithFocus) {
							needToChangeFocus = true;
						}
						
						buttonContainer.remove(button);
					}
				}
			}	
		}
		
		if (needToChangeFocus) {
			selectNextButton();
		}
	}
	
	/**
	 * Updates only option buttons that already exist. The stored font otherwise reaches only the
	 * pull-down button, and only when createPulldownMenu builds it.
	 */
	public void setFont(Font font) {
		this.font = font;

		Iterator iterator = cmdListeners.iterator();

		MenuCommandListener cl;
		while (iterator.hasNext()) {
			cl = (MenuCommandListener)iterator.next();
			AbstractButton button = cl.getButton();
			
			if (button != null) {
				button.setFont(font);
			}
		}
	}
	
	public void setTitleFont(Font font) {
		menuTitleFont = font;

		// menuTitle exists only in button style after createButtonMenu; before that, only the
		// field changes, and createButtonMenu applies it.
		if (menuTitle != null) {
			menuTitle.setFont(font);
		}
	}
}
