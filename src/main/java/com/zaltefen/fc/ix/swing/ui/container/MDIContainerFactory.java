/*
 * Shows every container as an internal frame on one desktop JFrame, which fills the screen and is
 * made on the first createContainer call. Each internal frame stacks program containers as
 * CardLayout cards and maps each container to its program. allApps holds the programs of all
 * frames, so closing the desktop window can ask each one to exit. When an internal frame loses its
 * last container it is disposed and taken off the desktop, and the desktop frame is hidden and
 * disposed once it is empty; the frame object is kept and reused by later calls.
 */
package com.zaltefen.fc.ix.swing.ui.container;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.swing.application.ContainerFactory;
import com.zaltefen.fc.ix.swing.application.ContainerModel;
import com.zaltefen.fc.ix.swing.application.GUIApplication;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class MDIContainerFactory implements ContainerFactory
{
  private JFrame mainFrame = null;
  /**
   * Programs of every internal frame; entries are added in ApplicationContainer.add and dropped in
   * remove.
   */
  private HashSet allApps = new HashSet();

  private class ApplicationContainer extends JInternalFrame implements ContainerModel
  {
    /**
     * Maps each program container to its program, so remove can find the program for the container
     * it is given.
     */
    HashMap apps = new HashMap();

    public ApplicationContainer()
    {
      setResizable(true);
      setClosable(true);
      setIconifiable(false);
      setMaximizable(false);
      
      setContentPane(new CardContentPane(this));

      addInternalFrameListener(new InternalFrameAdapter()
        {
          public void internalFrameClosing(InternalFrameEvent we)
          {
            // Closing the internal frame asks only its own programs to exit.
            Iterator it = apps.values().iterator();
            while(it.hasNext())
            {
              Application app = (Application)it.next();
              app.exit(0);
            }
          }
        });
    }

    ActionListener al = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          pack();
        }
      };

    public void add(Application application,final Container container)
    {
      getContentPane().invalidate();
      getContentPane().add(container);
      apps.put(container,application);
      allApps.add(application);
      setTitle(application.getName());
      GUIUtilities.inDispatchThread(true,new Runnable()
        {
          public void run()
          {
            getContentPane().validate();
          }
        });
    }

    public void remove(final Container container)
    {
      getContentPane().remove(container);
      // A container that is not in the map gives null, which the set removal ignores.
      allApps.remove(apps.remove(container));

      if(apps.isEmpty())
      {
        hide();
        dispose();
        // Taken off the desktop so that the component count below reaches 0 once no frames are
        // left.
        mainFrame.getContentPane().remove(this);
        if(mainFrame.getContentPane().getComponentCount() == 0)
        {
          GUIUtilities.inDispatchThread(false,new Runnable()
            {
              public void run()
              {
                mainFrame.setVisible(false);
                mainFrame.dispose();
              }
            });
        }
      }
      else
      {
        // The title comes from the program of the first remaining card in insertion order, which
        // need not be the card shown after previous.
        setTitle(((GUIApplication)apps.get(getContentPane().getComponent(0))).getName());
      } 
    }
  }

  private class CardContentPane extends Container
  {
    private JInternalFrame parent = null;

    public CardContentPane(JInternalFrame parent)
    {
      this.parent = parent;
      setLayout(new CardLayout());
    }

    public Component add(Component component)
    {
      // The random names only satisfy CardLayout; cards are chosen with last and previous.
      add(component,String.valueOf(Math.random()));

      // Only the first card packs the internal frame, before last lays it out at its empty size,
      // and shows the desktop frame again if the end of the last program disposed it.
      if(getComponentCount() == 1)
      {
        parent.pack();
        mainFrame.setVisible(true);
      }
      ((CardLayout)getLayout()).last(this);

      return component;
    }

    public void remove(Component component)
    {
      ((CardLayout)getLayout()).previous(this);
      super.remove(component);
    }
  }

  public ContainerModel createContainer()
  {
    if(mainFrame == null)
    {
      mainFrame = new JFrame();
      mainFrame.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent we)
          {
            Iterator it = allApps.iterator();
            while(it.hasNext())
            {
              GUIApplication app = (GUIApplication)it.next();
              app.exit(0);
            }
          }
        });
      mainFrame.setContentPane(new JDesktopPane());
      mainFrame.setTitle("MDI Application Container");
      mainFrame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
      mainFrame.setVisible(true);
    }

    ApplicationContainer applicationContainer = new ApplicationContainer();
    // Each call gets a new internal frame on the shared desktop.
    mainFrame.getContentPane().add(applicationContainer);
    applicationContainer.setVisible(true);
    
    return applicationContainer;
  }
}
