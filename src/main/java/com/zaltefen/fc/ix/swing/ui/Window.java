package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * A JComponent that is used to display Forms.
 */
@SuppressWarnings("javadoc")
public class Window extends JLayeredPane implements AbstractWindow
{
	static final int TOP = 0;
	
	/**
	 * JLayeredPane paints higher layers on top, so the form container covers the text layer.
	 */
	static final Integer WINDOW_LAYER = new Integer(30);

	static final Integer TEXT_LAYER = new Integer(20);

	//{{{ Variables
	protected WindowContainer container;

	protected TextComponent text;

	// Indexed by line code (comment, form, menu, message, prompt);
	// LINE_NOT_SET means the line has not been set yet
	int[] lines = new int[]
	{
		LINE_NOT_SET,
		LINE_NOT_SET,
		LINE_NOT_SET,
		LINE_NOT_SET,
		LINE_NOT_SET
	};

	Form currentForm;

	Form defaultForm;

	int formLine;

	ContainerListener containerListener;
	//}}}

	//{{{ Window constructor
	/**
	 * Creates a new window.
	 *
	 * @param name The window's name
	 * @param form If non-null, the form to be added automatically when the window is
	 *             first displayed
	 */
	public Window(String name, Form form)
	{
		this(name);

		defaultForm = form;
	} //}}}

	//{{{ Window constructor
	public Window(String name)
	{
		// The name must be set before configureUI, because WindowContainer's constructor reads the
		// inset adjustments, whose keys are built from it.
		setName(name);

		// Default input map
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(new InputMap());

		// Initialize UI
		configureUI();
	} //}}}

	//{{{ updateUI() method
	public void updateUI()
	{
		// Each Window.* key has a fallback: the font falls back to DEFAULT_FONT, the background to
		// Panel.background, and the border to DEFAULT_BORDER.
		Font f = UIManager.getFont("Window.font");
		if (f != null)
			setFont(f);
		else
			setFont(DEFAULT_FONT);

		Color c = UIManager.getColor("Window.background");
		if (c == null)
			c = UIManager.getColor("Panel.background");
		setBackground(c);

		Border border = UIManager.getBorder("Window.border");
		if (border == null)
			border = DEFAULT_BORDER;
		setBorder(border);
	} //}}}

	//{{{ Private members
	public static final Border DEFAULT_BORDER =
		BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(Color.black),
			BorderFactory.createBevelBorder(BevelBorder.RAISED));

	static final Font DEFAULT_FONT =
		new Font("Monospaced", Font.PLAIN, 12);

	protected MessageManager messageManager;

	protected MessageManager commentManager;

	private DisplayManager displayManager;

	//{{{ configureUI() method
	void configureUI()
	{
		container = new WindowContainer();
		add(container, WINDOW_LAYER);
		setOpaque(true);
		setVisible(false);
		setRequestFocusEnabled(false);
		updateUI();

		// Tracks the last Form added to the container as the current form, and clears it when that
		// form is removed.
		containerListener = new ContainerAdapter()
		{
			public void componentAdded(ContainerEvent ce)
			{
				Component addedComponent = ce.getChild();
				if (addedComponent instanceof Form)
					currentForm = (Form)addedComponent;
			}

			public void componentRemoved(ContainerEvent ce)
			{
				if (ce.getChild() == currentForm)
					currentForm = null;
			}
		};
		container.addContainerListener(containerListener);
	} //}}}

	//{{{ addNotify() method
	public void addNotify()
	{
		super.addNotify();

		// The default form is added only on an attach while it has no parent, and the window and
		// container take its size.
		if (defaultForm != null && defaultForm.getParent() == null)
		{
			Dimension d = defaultForm.getSize();
			setSize(d);
			container.setSize(d);
			container.add(defaultForm,FORM_CONSTRAINT);
			revalidate();
		}
	} //}}}

	//{{{ add() method
	public void add(String component, final Object constraints)
	{
		// The class is loaded on the calling thread, so a bad name fails there, while creating and
		// adding it goes through the dispatch thread. The class needs an accessible no-argument
		// constructor and must be a Component.
		final Class<?> compClass;
		try
		{
			compClass = Class.forName(component);
		}
		catch (ClassNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}

		GUIUtilities.inDispatchThread(true,new Runnable()
		{
			public void run()
			{
				container.invalidate();
				try
				{
					container.add((Component)compClass.newInstance(),
						constraints);
				}
				catch (InstantiationException ex)
				{
					throw new RuntimeException(ex);
				}
				catch (IllegalAccessException ex)
				{
					throw new RuntimeException(ex);
				}
				container.validate();
			}
		});
	} //}}}

	//{{{ getContainer() method
	public JComponent getContainer()
	{
		return container;
	} //}}}

	//{{{ getComponent() method
	public JComponent getComponent()
	{
		return this;
	} //}}}

	//{{{ setMessageManager() method
	public void setMessageManager(MessageManager m)
	{
		messageManager = m;
	} //}}}

	//{{{ getMessageManager() method
	public MessageManager getMessageManager()
	{
		if (messageManager == null)
		{
			// Creates the manager named by this UIManager option. If it cannot be loaded, created
			// or cast, the default manager is used instead. Either choice is cached in
			// messageManager.
			String managerClass = (String)UIManager.get(
				"options.message.manager");
			if (managerClass != null)
			{
				try
				{
					return messageManager = (MessageManager)
						Class.forName(managerClass).newInstance();
				}
				catch (Exception e)
				{
				}
			}

			return (messageManager = new DefaultMessageManager()
			{
				protected int getLine()
				{
					int line = getMessageLine();
					if (line < 0)
					{
						// A negative line counts from the bottom: with 24 rows, -1 gives row 23.
						line = ((XYLayout)container.getLayout()).
							getRows(container) + line;
					}
					return line;
				}
			});
		}
		else
			return messageManager;
	} //}}}

	//{{{ setCommentManager() method
	public void setCommentManager(MessageManager m)
	{
		commentManager = m;
	} //}}}

	//{{{ getCommentManager() method
	public MessageManager getCommentManager()
	{
		if (commentManager == null)
		{
			// Creates the manager named by this UIManager option. If it cannot be loaded, created
			// or cast, the default manager is used instead. Either choice is cached in
			// commentManager.
			String managerClass = (String)UIManager.get(
				"options.comment.manager");
			if (managerClass != null)
			{
				try
				{
					return commentManager = (MessageManager)
						Class.forName(managerClass).newInstance();
				}
				catch (Exception e)
				{
				}
			}

			return (commentManager = new DefaultMessageManager()
			{
				protected int getLine()
				{
					int line = getCommentLine();
					if (line < 0)
					{
						// A negative line counts from the bottom: with 24 rows, -2 gives row 22.
						line = ((XYLayout)container.getLayout()).
							getRows(container) + line;
					}
					return line;
				}
			});
		}
		else
			return commentManager;
	} //}}}

	//{{{ clear() method
	public void clear()
	{
		GUIUtilities.inDispatchThread(true,new Runnable()
		{
			public void run()
			{
				container.invalidate();
				container.removeAll();
				if (text != null)
				{
					try
					{
						text.textPane.clear();
					}
					catch (BadLocationException e)
					{
						e.printStackTrace();
					}
				}
				container.validate();
				container.repaint();
			}
		});

		if (messageManager != null)
		{
			messageManager.clear();
		}

		if (commentManager != null)
		{
			commentManager.clear();
		}
	} //}}}

	//{{{ getCurrentForm() method
	public com.zaltefen.fc.ix.ui.Form getCurrentForm()
	{
		return currentForm;
	} //}}}

	//{{{ getCommentLine() method
	/**
	 * Returns the line on which comments are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public int getCommentLine() { return getLine(COMMENT_LINE); } //}}}

	//{{{ getFormLine() method
	/**
	 * Returns the line where the form area starts. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public int getFormLine() { return getLine(FORM_LINE); } //}}}

	//{{{ getMenuLine() method
	/**
	 * Returns the line on which the horizontal menu is displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public int getMenuLine() { return getLine(MENU_LINE); } //}}}

	//{{{ getMessageLine() method
	/**
	 * Returns the line on which messages are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public int getMessageLine() { return getLine(MESSAGE_LINE); } //}}}

	//{{{ getPromptLine() method
	/**
	 * Returns the line on which prompts are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public int getPromptLine() { return getLine(PROMPT_LINE); } //}}}

	//{{{ initLines() method
	public void initLines(int formLine,
		int menuLine, int promptLine,
		int commentLine, int messageLine)
	{
		// Only unset lines take these values, so lines set earlier win. The argument order differs
		// from the storage order in lines.
		if (getFormLine() == LINE_NOT_SET)
			setFormLine(formLine);
		if (getMenuLine() == LINE_NOT_SET)
			setMenuLine(menuLine);
		if (getPromptLine() == LINE_NOT_SET)
			setPromptLine(promptLine);
		if (getCommentLine() == LINE_NOT_SET)
			setCommentLine(commentLine);
		if (getMessageLine() == LINE_NOT_SET)
			setMessageLine(messageLine);
	} //}}}

	//{{{ getLine() method
	int getLine(int lineCode)
	{
		// lineCode must be 0 to 4.
		return lines[lineCode];
	} //}}}

	//{{{ setCommentLine() method
	/**
	 * Sets the line on which comments are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public void setCommentLine(int line) { setLine(COMMENT_LINE,line); } //}}}

	//{{{ setFormLine() method
	/**
	 * Sets the line where the form area starts. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public void setFormLine(int line) { setLine(FORM_LINE,line); } //}}}

	//{{{ setMenuLine() method
	/**
	 * Sets the line on which the horizontal menu is displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public void setMenuLine(int line) { setLine(MENU_LINE,line); } //}}}

	//{{{ setMessageLine() method
	/**
	 * Sets the line on which messages are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public void setMessageLine(int line) { setLine(MESSAGE_LINE,line); } //}}}

	//{{{ setPromptLine() method
	/**
	 * Sets the line on which prompts are displayed. A line number
	 * of &gt;= 0 means the line is counted from the top of the desktop
	 * area. A negative value means the line is counted from the bottom
	 * of the desktop area.
	 */
	public void setPromptLine(int line) { setLine(PROMPT_LINE,line); } //}}}

	//{{{ setLine() method
	public void setLine(int lineCode, int line)
	{
		lines[lineCode] = line;
	} //}}}

	//{{{ getMinimumSize() method
	public Dimension getMinimumSize()
	{
		// The window never reports a minimum below its preferred size. Without a form the
		// preferred size comes from the minimum one, so the minimum is the layered pane's own.
		if (currentForm == null && defaultForm == null)
			return super.getMinimumSize();
		return getPreferredSize();
	} //}}}

	//{{{ getPreferredSize() method
	public Dimension getPreferredSize()
	{
		// The current form, or else the default form, decides the size. With neither, the layered
		// pane's own preferred size is used.
		Form f = currentForm;
		if (f == null)
			f = defaultForm;
		if (f != null)
		{
			// Cloned because the size is changed below.
			Dimension preferredSize = (Dimension)f
				.getPreferredSize().clone();

			Insets insets = getInsets();
			preferredSize.width += insets.left + insets.right;
			preferredSize.height += insets.top + insets.bottom;

			XYLayout layout = (XYLayout)container.getLayout();
			// The layout is updated to this size before any row heights are read. A form line
			// above 0 adds the height of the rows above the form.
			layout.updateLayout(container,preferredSize.width,
				preferredSize.height);
			int line = formLine;
			if (line > 0)
				preferredSize.height += layout.getAreaHeight(0,line - 1);
			int height = preferredSize.height;

			// This relocation happens on the first call that yields a positive height. Clearing
			// defaultForm also stops addNotify from adding it again.
			if (defaultForm != null && height > 0)
			{
				// Lines that fall outside the default form's area are
				// moved back into it, once
				defaultForm = null;

				line = getCommentLine();
				if (line > 0)
				{
					if (layout.getAreaHeight(0,line) >= height)
						setCommentLine(-1);
				}
				line = getMessageLine();
				if (line > 0)
				{
					if (layout.getAreaHeight(0,line) >= height)
						setMessageLine(1);
				}
				line = getPromptLine();
				if (line > 0)
				{
					if (layout.getAreaHeight(0,line) >= height)
						setPromptLine(0);
				}
				line = getMenuLine();
				if (line > 0)
				{
					if (layout.getAreaHeight(0,line) >= height)
						setMenuLine(0);
				}
			}

			return preferredSize;
		}
		else
			return super.getPreferredSize();
	} //}}}

	//}}}

	//{{{ setDisplayManager() method
	public void setDisplayManager(DisplayManager m)
	{
		displayManager = m;
	} //}}}

	//{{{ getDisplayManager() method
	public DisplayManager getDisplayManager()
	{
		if (this.displayManager == null)
			this.displayManager = new DefaultDisplayManager();

		return displayManager;
	} //}}}

	//}}}

	//{{{ DefaultMessageManager class
	abstract class DefaultMessageManager implements MessageManager
	{
		public void display(String msg, Color fore, Color back, Font font)
		{
			// Writes from column 0, then clears whatever is left on the row from an older, longer
			// message. msg must not be null.
			DisplayManager dm = getDisplayManager();
			int line = getLine();
			dm.displayAt(0,line,msg,fore,back,font);
			dm.clearToEndOfLine(line,msg.length());
		}

		protected abstract int getLine();

		public void clear()
		{
			getDisplayManager().clearToEndOfLine(getLine(),0);
		}
	} //}}}

	//{{{ DefaultDisplayManager class
	class DefaultDisplayManager implements DisplayManager
	{
		public void displayAt(int x, int y, String item)
		{
			displayAt(x,y,item,null,null);
		}

		public void displayAt(int x, int y, String item, Font f)
		{
			displayAt(x,y,item,null,null,f);
		}

		public void displayAt(int x, int y, String item, Color fore, Color back)
		{
			displayAt(x,y,item,fore,back,null);
		}

		public void displayAt(final int x, final int y,
			final String item, final Color fore, final Color back, final Font f)
		{
			// The text layer is created on first output.
			if (text == null)
			{
				invalidate();
				add(text = new TextComponent(),TEXT_LAYER);
			}
			GUIUtilities.inDispatchThread(true,new Runnable()
			{
				public void run()
				{
					validate();
					repaint();

					try
					{
						text.textPane.displayAt(
							x,y,item,fore,back,f);
					}
					catch (BadLocationException ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}

		public void clearToEndOfLine(final int line, final int startColumn)
		{
			if (text == null)
			{
				invalidate();
				add(text = new TextComponent(),TEXT_LAYER);
			}
			GUIUtilities.inDispatchThread(true,new Runnable()
			{
				public void run()
				{
					validate();

					try
					{
						text.textPane.clearToEOL(
							line,startColumn);
					}
					catch (BadLocationException ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
	} //}}}

	//{{{ WindowContainer class
	protected class WindowContainer extends JComponent
	{
		//{{{ WindowContainer constructor
		protected WindowContainer()
		{
			setLayout(new XYLayout(getTopInsetAdjust()
				+ getBottomInsetAdjust()));
			setOpaque(false);
		} //}}}

		//{{{ addImpl() method
		protected void addImpl(Component comp, Object constraints, int index)
		{
			// Constraints are compared by identity, so the shared constant objects must be passed.
			// Only one form is held at a time: the current one is removed and its old bounds are
			// marked dirty so the area it covered gets repainted.
			if (constraints == FORM_CONSTRAINT)
			{
				if (currentForm != null)
				{
					Form f = currentForm;
					remove(currentForm);
					RepaintManager.currentManager(WindowContainer.this)
						.addDirtyRegion(WindowContainer.this,f.getX(),f.getY(),
							f.getWidth(),f.getHeight());
				}

				// The form row used here is kept in formLine for getPreferredSize.
				constraints = new Point(0,formLine = getFormLine());
			}
			else if (constraints == MENU_CONSTRAINT)
			{
				// A zero preferred width keeps the menu from widening the layout, while horizontal
				// fill still stretches it across. comp must be a JComponent.
				Dimension d = comp.getPreferredSize();
				d.width = 0;
				((JComponent)comp).setPreferredSize(d);

				constraints = new GridBagConstraints(0,getMenuLine(),0,0,
					0.0,0.0,GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,0),0,0);
			}
			else if (constraints == PROMPT_CONSTRAINT)
			{
				// A zero minimum and preferred width keeps the prompt from widening the layout,
				// while horizontal fill still stretches it across. comp must be a JComponent.
				Dimension d = comp.getPreferredSize();
				d.width = 0;
				((JComponent)comp).setMinimumSize(d);
				((JComponent)comp).setPreferredSize(d);

				constraints = new GridBagConstraints(0,getPromptLine(),0,0,
					0.0,0.0,GridBagConstraints.NORTHWEST,
					GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,0),0,0);
			}

			super.addImpl(comp,constraints,index);
		} //}}}

		//{{{ addNotify() method
		public void addNotify()
		{
			super.addNotify();

			Container parent = getParent();
			// From now on the container follows the parent's size minus its insets; removeNotify
			// drops the listener.
			parent.addComponentListener(resizeListener);
			setSize(parent);
		} //}}}

		//{{{ setSize() method
		protected void setSize(Component parent)
		{
			// parentInsets is passed as the buffer getInsets fills.
			Insets insets = parentInsets;
			if (parent instanceof JComponent)
				insets = ((JComponent)parent).getInsets(insets);
			setBounds(insets.left,insets.top,
				parent.getWidth() - insets.left - insets.right,
				parent.getHeight() - insets.top - insets.bottom);
		} //}}}

		//{{{ removeNotify() method
		public void removeNotify()
		{
			// The listener is removed before super.removeNotify, while the parent is still
			// reachable.
			getParent().removeComponentListener(resizeListener);
			super.removeNotify();
		} //}}}

		//{{{ Private members
		ComponentAdapter resizeListener = new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				setSize((Component)e.getSource());
			}
		};

		Insets parentInsets = new Insets(0,0,0,0);
		//}}}
	} //}}}

	//{{{ TextComponent class
	protected class TextComponent extends JScrollPane
	{
		//{{{ TextComponent constructor
		public TextComponent()
		{
			super(VERTICAL_SCROLLBAR_NEVER,
				HORIZONTAL_SCROLLBAR_NEVER);

			setOpaque(false);
			setBorder(null);

			getViewport().setOpaque(false);
			setViewportView(textPane = new TextPane());
		} //}}}

		//{{{ addNotify() method
		public void addNotify()
		{
			super.addNotify();

			Container parent = getParent();
			parent.addComponentListener(resizeListener);
			setSize(parent);
		} //}}}

		//{{{ setSize() method
		protected void setSize(Component parent)
		{
			Insets insets = parentInsets;
			if (parent instanceof JComponent)
				insets = ((JComponent)parent).getInsets(insets);
			setBounds(insets.left,insets.top + textPane.topInsetAdjust,
				parent.getWidth() - insets.left - insets.right,
				parent.getHeight() - insets.top - insets.bottom);
		} //}}}

		//{{{ removeNotify() method
		public void removeNotify()
		{
			getParent().removeComponentListener(resizeListener);
			super.removeNotify();
		} //}}}

		//{{{ isFocusTraversable() method
		public boolean isFocusTraversable()
		{
			return false;
		} //}}}

		//{{{ Protected members
		protected TextPane textPane;
		//}}}

		//{{{ Private members
		ComponentAdapter resizeListener = new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				setSize((Component)e.getSource());
			}
		};

		Insets parentInsets = new Insets(0,0,0,0);
		//}}}
	} //}}}

	//{{{ TextPane class
	protected class TextPane extends JTextPane
	{
		//{{{ TextPane constructor
		protected TextPane()
		{
			setOpaque(false);
			setEditable(false);
			setRequestFocusEnabled(false);
			setBorder(null);
			setLayout(null);
			setForeground(Window.this.getForeground());
			setFont(Window.this.getFont());

			disableEvents(AWTEvent.MOUSE_EVENT_MASK);

			// Follow the window's font and foreground changes
			Window.this.addPropertyChangeListener("font",
				new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					setFont((Font)evt.getNewValue());
				}
			});

			Window.this.addPropertyChangeListener("foreground",
				new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					setForeground((Color)evt.getNewValue());
				}
			});

			StyleContext cont = new StyleContext();
			Style def = cont.getStyle(StyleContext.DEFAULT_STYLE);
			// Each row gets extra space below equal to the top plus bottom inset adjustment, the
			// same sum the container's XYLayout is built with. The top part is kept so setSize can
			// shift the text component down by it.
			StyleConstants.setSpaceBelow(def,(topInsetAdjust
				= getTopInsetAdjust()) + getBottomInsetAdjust());

			setDocument(new DefaultStyledDocument(cont));
		} //}}}

		//{{{ isFocusTraversable() method
		public boolean isFocusTraversable()
		{
			return false;
		} //}}}

		//{{{ getScrollableTracksViewportWidth() method
		public boolean getScrollableTracksViewportWidth()
		{
			// Keeps the pane at its own width instead of wrapping to the viewport, so a long row
			// stays on one line and column positions hold.
			return false;
		} //}}}

		//{{{ displayAt() method
		public void displayAt(int x, int y, String text, Color fore,
			Color back, Font font)
			throws BadLocationException
		{
			// Overwrites rather than inserts. Past the line end the gap is padded with spaces;
			// inside the line, up to text.length() existing characters are removed first. Example:
			// "hello" with "XY" at x = 2 removes "ll" and gives "heXYo", and the length stays 5.
			// The text must hold no line break, since the row offsets count all of it as one row.
			Document doc = getDocument();
			int[] linePosition = getLinePosition(doc,y);
			int lineOffset = linePosition[0];
			int lineLength = linePosition[1];

			if (x > lineLength)
			{
				doc.insertString(lineOffset + lineLength,
					Str.spaces(x - lineLength),null);
			}
			else if (x < lineLength)
			{
				int charsToRemove = Math.min(text.length(),lineLength - x);
				doc.remove(lineOffset + x,charsToRemove);
			}

			MutableAttributeSet attr;
			if (fore == null && back == null && font == null)
				attr = getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
			else
			{
				attr = new SimpleAttributeSet();
				attr.addAttributes(getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE));
				if (fore != null)
					StyleConstants.setForeground(attr,fore);
				if (back != null)
					StyleConstants.setBackground(attr,back);
				if (font != null)
				{
					StyleConstants.setFontFamily(attr,font.getFamily());
					StyleConstants.setFontSize(attr,font.getSize());
					StyleConstants.setBold(attr,font.isBold());
					StyleConstants.setItalic(attr,font.isItalic());
				}
			}

			doc.insertString(lineOffset + x,text,attr);

			// Any growth in length shifts the start of every later row. Example: "hello" with
			// "XYZW" at 2 gives "heXYZW", a growth of 1.
			lineLength = Math.max(x + text.length(),lineLength);
			updateOffsets(y + 1,lineLength - linePosition[1]);
			linePosition[1] = lineLength;
		} //}}}

		//{{{ clearToEOL() method
		public void clearToEOL(int y, int x) throws BadLocationException
		{
			// Only shortens the row. A column at or past its end leaves the row untouched and adds
			// no padding.
			Document doc = getDocument();
			int[] linePosition = getLinePosition(doc,y);
			int lineOffset = linePosition[0];
			int lineLength = linePosition[1];

			if (lineLength > x)
			{
				doc.remove(lineOffset + x,lineLength - x);
				linePosition[1] = x;
				updateOffsets(y + 1,-(lineLength - x));
			}
		} //}}}

		//{{{ clear() method
		public void clear() throws BadLocationException
		{
			// Dropping the cache first makes the next getLinePosition rebuild rows from offset 0
			// of the now empty document.
			linePositions = null;
			Document doc = getDocument();
			doc.remove(0,doc.getLength());
		} //}}}

		//{{{ Protected members
		int[][] linePositions;

		int topInsetAdjust;
		//}}}

		//{{{ updateOffsets() method
		protected void updateOffsets(int y, int lengthIncrease)
		{
			// Row y and every row after it move by lengthIncrease; a y past the last cached row
			// changes nothing. This is only called after getLinePosition, so linePositions is set.
			if (lengthIncrease == 0)
				return;

			int[][] tmp = linePositions;
			for (int i = y, len = tmp.length; i < len; i++)
			{
				tmp[i][0] += lengthIncrease;
			}
		} //}}}

		//{{{ getLinePosition() method
		protected int[] getLinePosition(Document doc, int y)
			throws BadLocationException
		{
			// Lazily builds the cache of {start offset, length} for each row, adding one newline
			// per new row at the document end. A row that is already cached is returned as the
			// live array, so callers that change element 1 update the cache. Example: an empty
			// document with y = 2 becomes "\n\n", with rows {0,0}, {1,0} and {2,0}.
			int start;
			if (linePositions == null)
			{
				start = 0;
				linePositions = new int[y + 1][];
			}
			else
			{
				if (y < (start = linePositions.length))
					return linePositions[y];
				else
				{
					int[][] tmp = linePositions;
					linePositions = new int[y + 1][];
					System.arraycopy(tmp,0,linePositions,0,tmp.length);
				}
			}

			// A non-empty document ends with the text of the last cached row, so a newline is
			// appended first to start the next row after it.
			int offset = doc.getLength();
			if (offset > 0)
				doc.insertString(offset++,"\n",null);
			for (int i = start; i < y; i++)
			{
				doc.insertString(offset,"\n",null);
				linePositions[i] = new int[] { offset++, 0 };
			}

			return (linePositions[y] = new int[] { offset, 0 });
		} //}}}
	} //}}}

	//{{{ Private members
	//{{{ Variables
	HashMap properties = new HashMap();
	//}}}

	//{{{ setProperty() method
	public void setProperty(String name, Object value)
	{
		properties.put(name,value);
	} //}}}

	//{{{ getProperty() method
	public Object getProperty(String name)
	{
		return properties.get(name);
	} //}}}
	//}}}

	//{{{ getTopInsetAdjust() method
	int topInset = -1;

	protected int getTopInsetAdjust()
	{
		// Computed once and cached, with -1 meaning not yet read. The per-window key
		// "Window.<name>.layout.inset.top" is passed along with the general key; a null or empty
		// name passes null in its place. A negative result falls back to the default insets. A
		// later name change is not picked up.
		if(topInset < 0)
		{
			String key1 = getName();

			if (key1 == null || key1.length() == 0)
			{
				key1 = null;
			}
			else
			{
				key1 = new StringBuilder().append("Window.").append(key1).append(".layout.inset.top").toString();
			}

			final String key2 = "Window.layout.inset.top";
			topInset = Form.getInset(key1,key2);
			if(topInset < 0)
				topInset = Form.getDefaultInsets().top;
		}
		return topInset;
	} //}}}

	//{{{ getBottomInsetAdjust() method
	int bottomInset = -1;

	protected int getBottomInsetAdjust()
	{
		// Computed once and cached, with -1 meaning not yet read. The per-window key
		// "Window.<name>.layout.inset.bottom" is passed along with the general key; a null or
		// empty name passes null in its place. A later name change is not picked up.
		if(bottomInset < 0)
		{
			String key1 = getName();

			if (key1 == null || key1.length() == 0)
			{
				key1 = null;
			}
			else
			{
				key1 = new StringBuilder().append("Window.").append(key1).append(".layout.inset.bottom").toString();
			}

			final String key2 = "Window.layout.inset.bottom";
			bottomInset = Form.getInset(key1,key2);
			if(bottomInset < 0)
				bottomInset = Form.getDefaultInsets().bottom;
		}
		return bottomInset;
	} //}}}

	//{{{ setBorder() method
	public void setBorder(boolean hasBorder)
	{
		// Uses the same border lookup and fallback as updateUI.
		if(hasBorder)
		{
			Border border = UIManager.getBorder("Window.border");
			if (border == null)
				border = DEFAULT_BORDER;
			setBorder(border);
		}
		else
		{
			setBorder(null);
		}
	}
	//}}}
}
