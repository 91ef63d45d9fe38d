/*
 * Shows a Form inside an internal frame and fills the AbstractWindow contract. The content pane is
 * a BorderLayout panel that holds the optional form in its centre. pack and both size queries
 * follow that panel's preferred size. Most AbstractWindow methods are empty, and the manager
 * getters return null. setEnabled also selects or deselects the frame, and a string-keyed map
 * stores arbitrary properties.
 */
package com.zaltefen.fc.ix.addon.swing.ui;

import com.zaltefen.fc.ix.swing.ui.AbstractWindow;
import com.zaltefen.fc.ix.swing.ui.Window;
import com.zaltefen.fc.ix.ui.Form;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class FramedWindow extends JInternalFrame implements AbstractWindow{
	
	/**
	 * Null when the frame is built without a form; getCurrentForm returns it as is.
	 */
	Form defaultForm;
	JPanel borderedPanel = new JPanel();
	
	public FramedWindow(String name){
		this(name, null);
	}

	public FramedWindow(String name,Form f){
		super(name);
		
		setName(name);
		setResizable(true);
		setTitle(name);
		setContentPane(borderedPanel);
		borderedPanel.setLayout(new BorderLayout());		
		
		if(f != null)
		{	
			// The form must be a JPanel, or this cast fails. pack then sizes the frame to the
			// form.
			borderedPanel.add((JPanel)(defaultForm = f), BorderLayout.CENTER);
		}
		pack();
	}

	public Dimension getMinimumSize()
	{
		// Minimum and preferred size both follow the content pane, so the frame reports the form's
		// preferred size as its minimum too.
		return getContentPane().getPreferredSize();
	}

	public Dimension getPreferredSize()
	{
		return getContentPane().getPreferredSize();
	}

	public JComponent getContainer() {
		return (JComponent) getContentPane();
	}

	public JComponent getComponent() {
		return this;
	}

	public void setEnabled(boolean flag)
	{
		super.setEnabled(flag);
		try
		{
		   // Enabling also selects the frame and disabling deselects it. A veto is swallowed, so
		   // the enabled state changes even if the selection is refused.
		   setSelected(flag);
		}
		catch (PropertyVetoException ex){}
	}

	public void moveToFront(JComponent c){}
	public void setMessageManager(AbstractWindow.MessageManager m){};
	/**
	 * These manager getters return null, so callers must handle a missing manager.
	 */
	public AbstractWindow.MessageManager getMessageManager(){return null;}

	public void setCommentManager(AbstractWindow.MessageManager m){}
	public AbstractWindow.MessageManager getCommentManager(){return null;}
	public void clear(){}

	public Form getCurrentForm(){
		return defaultForm;
	}

	public void setDisplayManager(AbstractWindow.DisplayManager d){}
	public AbstractWindow.DisplayManager getDisplayManager(){return null;}

	public void setCommentLine(int line){}
	public void setFormLine(int line){}
	public void setMenuLine(int line){}
	public void setMessageLine(int line){}
	public void setPromptLine(int line){}

	public void add(String component, Object constraints){}

	HashMap properties = new HashMap();

	public void setProperty(String name,Object value) {
		// Any key and value are stored, and a later put with the same name replaces the earlier
		// value.
		properties.put(name,value);
	}

	public Object getProperty(String name) { return properties.get(name); }

	public void setBorder(boolean hasBorder) {
		if( hasBorder) {
			// This overload chooses a Border and hands it to the inherited setBorder(Border). It
			// uses the look-and-feel's "Window.border", falls back to Window.DEFAULT_BORDER when
			// that is absent, and passing false removes the border.
			Border border = UIManager.getBorder("Window.border");
			if( border== null)
				border = Window.DEFAULT_BORDER;
			this.setBorder(border);
		} else {
			this.setBorder(null);
		}
	}
}
