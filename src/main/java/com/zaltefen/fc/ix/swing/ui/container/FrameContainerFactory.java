/*
 * Gives each created container its own resizable JFrame, whose content pane stacks added program
 * containers as CardLayout cards and shows the newest. The frame title follows the last added
 * program. remove pops that program and falls back to the name of the one before it, then hides
 * and disposes the frame once none are left. Closing the window asks each program in the frame to
 * exit.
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
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.JFrame;

public class FrameContainerFactory implements ContainerFactory
{
  private class FrameContainer extends JFrame implements ContainerModel
  {
    /**
     * Programs in the order they were added; remove drops the last one whatever container is
     * removed, so the list and the cards stay in step only when removal runs in reverse order of
     * adding.
     */
    LinkedList apps = new LinkedList();

    public FrameContainer()
    {
      setResizable(true);
      setContentPane(new CardContentPane(this));
      addWindowListener(new WindowAdapter() 
        {
          public void windowClosing(WindowEvent we)
          {
            // The count is read once, before the loop starts.
            for (int i = 0, len = apps.size(); i < len; )
              ((GUIApplication)apps.get(i++)).exit(0);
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
    
    public void add(Application app,final Container container)
    {
      getContentPane().invalidate();
      // Goes to CardContentPane.add, which shows the new card and, for the first card, sizes and
      // shows the frame.
      getContentPane().add(container);
      apps.addLast(app);
      setTitle(app.getName());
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
      apps.removeLast();

      if(apps.isEmpty())
      {
        GUIUtilities.inDispatchThread(false,new Runnable()
          {
            public void run()
            {
              setVisible(false);
              dispose();
            }
          });
      }
      else
      {
        setTitle(((GUIApplication)apps.getLast()).getName());
      }
    }
  }

  private class CardContentPane extends Container
  {
    private JFrame parent = null;

    public CardContentPane(JFrame parent)
    {
      this.parent = parent;
      setLayout(new CardLayout());
    }

    public Component add(Component component)
    {
      // CardLayout needs a name for each card; these random names are never used to pick a card,
      // which is done with last and previous.
      add(component,String.valueOf(Math.random()));

      ((CardLayout)getLayout()).last(this);
      if(getComponentCount() == 1)
      {
        parent.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension parentSize = parent.getSize();

        // Clamping affects only the centring, and the frame keeps its packed size. Example: on a
        // 1920x1080 screen, a pack of 800x1200 gives a height of 1080 and a location of (560, 0).
        if(parentSize.height > screenSize.height)
          parentSize.height = screenSize.height;
        if(parentSize.width > screenSize.width)
          parentSize.width = screenSize.width;

        parent.setLocation((screenSize.width - parentSize.width) / 2,
                           (screenSize.height - parentSize.height) / 2);

        parent.setVisible(true);
      }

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
    return new FrameContainer();
  }
}
