package com.zaltefen.fc.ix.swing.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class GUIUtilities{
	private static WeakHashMap parents = new WeakHashMap();

	/**
	* Creates an image icon.
	*/
	public static ImageIcon createImageIcon(InputStream in)
	{
		Image image = createImage(in);
		return image == null ? null : new ImageIcon(image);
	}

	/**
	* Creates an image.
	*/
	public static Image createImage(InputStream in)
	{
		if (in == null) return null;
		FastByteArrayOutputStream out = new FastByteArrayOutputStream(2048);
		byte[] buffer = new byte[1024];
		try
		{
			int read;
			while((read = in.read(buffer)) != -1)
				out.write(buffer,0,read);
			// Passes the count because the buffer returned by toByteArray is usually larger than
			// the data read.
			return Toolkit.getDefaultToolkit()
				.createImage(out.toByteArray(),0,
				out.getCount());
		}
		catch(IOException e)
		{
			// Returns null if reading fails. createImageIcon then returns null as well.
			return null;
		}
	}


	/**
	* Revalidates the container
	*/
	public static void revalidate(final Container  container){
		container.invalidate();
		inDispatchThread(true, new Runnable(){
			public void run(){
				container.validate();
			}
		});
	}    
	/**
	* Returns the window ancestor of the component.
	*/
	public static Window getParentWindow(Component root){
		// Results are cached weakly in both key and value, so neither the component nor its window
		// is kept alive. A root that is itself a Window is not cached.
		WeakReference ref = (WeakReference)parents.get(root);
		Component parent = null;
		if(ref == null || (parent = (Component)ref.get()) == null){
			for(parent = root; parent != null
				&& !(parent instanceof Window);
				parent = parent.getParent());
			// Returns null when the component is not inside any window.
			if(parent == null)
				return null;
			if(root != parent)
				parents.put(root,new WeakReference(parent));
		}

		return (Window)parent;
	}

	/**
	* Returns the deepest component at the specified location on
	* the specified container. This is like getComponentAt(),
	* except that getComponentAt() only goes one container deep
	* and will not return any nested children of the container.
	* @param parent The container
	* @param x The x co-ordinate
	* @param y The y co-ordinate
	*/
	public static Component getDeepestComponentAt(Container parent, int x, int y){
		// x and y are relative to parent. The first visible child in index order that contains the
		// point wins, otherwise parent itself is returned.
		if (!parent.contains(x, y))
			return null;
		int len = parent.getComponentCount();
		for (int i = 0; i < len; i++){
			Component comp = parent.getComponent(i);
			if (comp == null || !comp.isVisible())
				continue;
			if (comp instanceof Container)
				comp = getDeepestComponentAt((Container) comp, x - comp.getX(), y - comp.getY());
			else
				comp = comp.getComponentAt(x - comp.getX(), y - comp.getY());
			if (comp != null && comp.isVisible())
				return comp;
		}
		return parent;
	}

	static Object lock;

	/**
	* Runs a piece of code in the AWT thread.
	* @param wait True if this method should wait for the operation to finish
	* @param r The code
	*/
	public static void inDispatchThread(final boolean wait, final Runnable r){
		// All AWT components share one tree lock, so a throwaway component is enough to obtain it.
		if (lock == null)
			lock = new Component(){}.getTreeLock();
		// waiting while holding the AWT tree lock could deadlock, so queue instead
		if (wait && (!(JDKSpec.get() > JDKSpec.JDK_1_3) || !Thread.holdsLock(lock))){
			// Runs directly on the dispatch thread, because invokeAndWait cannot be called from
			// it.
			if (SwingUtilities.isEventDispatchThread())
				r.run();
			else{
				try{
					EventQueue.invokeAndWait(r);
				}
				catch(InterruptedException e){
					// Restores the interrupt flag instead of dropping it. Exceptions thrown by r
					// are discarded.
					AccessController.doPrivileged(new PrivilegedAction(){
						public Object run(){
							Thread.currentThread().interrupt();
							return null;
						}
					});
				}
				catch(InvocationTargetException e){}
			}
		}
		else
			EventQueue.invokeLater(r);
	}

	/**
	* Modifies a scroll pane's input map so that the arrow keys for moving
	* the viewport are Alt+Up/Down/Left/Right instead of just the cursor
	* keys.
	*/
	public static void setupScrollForInput(JScrollPane scroller){
		// Builds a copy so the existing map is not changed. Alt+arrow takes over each plain
		// arrow's action, and the plain arrows are then unbound.
		InputMap newInputMap = new InputMap();
		InputMap inputMap = scroller.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		KeyStroke[] allKeys = inputMap.allKeys();
		int len = allKeys.length;
		for(int i = 0; i < len; i++)
			newInputMap.put(allKeys[i],inputMap.get(allKeys[i]));

		KeyStroke keyUp = KeyStroke.getKeyStroke(KeyEvent.VK_UP,0);
		KeyStroke keyDown = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0);
		KeyStroke keyLeft = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0);
		KeyStroke keyRight = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0);

		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,
			KeyEvent.ALT_DOWN_MASK),
			newInputMap.get(keyUp));
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,
			KeyEvent.ALT_DOWN_MASK),
			newInputMap.get(keyDown));
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
			KeyEvent.ALT_DOWN_MASK),
			newInputMap.get(keyLeft));
		newInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
			KeyEvent.ALT_DOWN_MASK),
			newInputMap.get(keyRight));

		newInputMap.remove(keyUp);
		newInputMap.remove(keyDown);
		newInputMap.remove(keyLeft);
		newInputMap.remove(keyRight);

		scroller.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,newInputMap);
	}
}
