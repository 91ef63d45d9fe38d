/*
 * Hosts applications as tabs of one shared frame. Each createContainer call adds a tab whose panel
 * stacks application views in a card layout and shows the newest one. The frame and tabbed pane
 * are built on the first call and reused after that. Removing the last view drops its tab, and
 * removing the last tab disposes the frame. Closing the window calls exit(0) on every recorded
 * application.
 */
package com.zaltefen.fc.ix.swing.ui.container;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.swing.application.ContainerFactory;
import com.zaltefen.fc.ix.swing.application.ContainerModel;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TabContainerFactory implements ContainerFactory{
	private JFrame mainFrame = null;
	/**
	 * Holds the applications of all tabs and is walked when the window closes; as a HashSet it
	 * keeps an application added twice only once.
	 */
	private HashSet allApps = new HashSet();
	private JTabbedPane tabbedPane = null;

	private class CardContentPane extends Container{
		private JPanel parent = null;
		public CardContentPane(JPanel parent){
			this.parent = parent;
			setLayout(new CardLayout());
		}
		public Component add(Component component){
			// Cards are never looked up by name, so the random string only fills the required
			// constraint; last() then shows the newest card.
			add(component,String.valueOf(Math.random()));
			((CardLayout)getLayout()).last(this);
			// Only the first card sizes and shows the frame: it packs, clamps the size to the
			// screen, then centres it, e.g. an 800x600 frame on a 1920x1080 screen lands at (560,
			// 240).
			if (getComponentCount() == 1){
				mainFrame.pack();

				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
				Dimension mainFrameSize = mainFrame.getSize();

				if (mainFrameSize.height > screenSize.height) {
					mainFrameSize.height = screenSize.height;
				}
				if (mainFrameSize.width > screenSize.width) {
					mainFrameSize.width = screenSize.width;
				}
				mainFrame.setLocation((screenSize.width - mainFrameSize.width) / 2, (screenSize.height - mainFrameSize.height) / 2);				
				mainFrame.setVisible(true);
			}
			return component;
		}
		public void remove(Component component){
			((CardLayout)getLayout()).previous(this);
			super.remove(component);
			if (getComponentCount() == 0)
				tabbedPane.remove(parent);
		}
	}
	private class ApplicationContainer extends JPanel implements ContainerModel{
		private Container contentPane = null;
		/**
		 * Applications in add order; remove takes the last one whatever container it is given, so
		 * adds and removes must pair last-in first-out.
		 */
		LinkedList apps = new LinkedList();
		Dimension oldSize;
		public ApplicationContainer(){
			setRequestFocusEnabled(false);
			setLayout(new BorderLayout());
			add(contentPane = new CardContentPane(this),BorderLayout.CENTER);
		}
		public void add(Application application,final Container container){
			contentPane.invalidate();
			contentPane.add(container);
			apps.addLast(application);
			allApps.add(application);
			tabbedPane.setTitleAt(tabbedPane.indexOfComponent(this),application.getName());
			// Validation runs on the event dispatch thread and waits, unless the caller holds the
			// AWT tree lock, in which case it is queued.
			GUIUtilities.inDispatchThread(true,new Runnable(){
				public void run(){
					contentPane.validate();
				}
			});			
		}
		public void remove(final Container container){
			contentPane.remove(container);
			allApps.remove(apps.removeLast());
			if (apps.isEmpty()){
				tabbedPane.remove(this);
				if (tabbedPane.getComponentCount() == 0){
					// Disposal is queued without waiting.
					GUIUtilities.inDispatchThread(false,new Runnable(){
						public void run(){
							mainFrame.setVisible(false);
							mainFrame.dispose();
						}
					});
				}
			}
			else
				tabbedPane.setTitleAt(tabbedPane.indexOfComponent(this),((GUIApplication)apps.getLast()).getName());
		}
	}
	public ContainerModel createContainer(){
		if(mainFrame == null){
			mainFrame = new JFrame();
			mainFrame.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent we){
					Iterator it = allApps.iterator();
					while (it.hasNext()){
						GUIApplication app = (GUIApplication)it.next();
						app.exit(0);
					}
				}
			});
			mainFrame.setTitle("TAB Application Container");
			mainFrame.getContentPane().setLayout(new BorderLayout());
			mainFrame.getContentPane().add(tabbedPane = new JTabbedPane(),BorderLayout.CENTER);
			tabbedPane.setRequestFocusEnabled(false);
		}
		final ApplicationContainer applicationContainer = new ApplicationContainer();
		// The tab is titled "App" until the first add renames it after its application.
		tabbedPane.addTab("App",applicationContainer);
		tabbedPane.setSelectedComponent(applicationContainer);
		return applicationContainer;
	}
}
