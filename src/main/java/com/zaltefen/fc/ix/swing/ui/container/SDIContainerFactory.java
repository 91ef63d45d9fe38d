/*
 * Puts every container as a card in one JFrame, with a horizontal taskbar of buttons along the
 * bottom that switches between them. createContainer builds the frame on first use, then adds a
 * new ApplicationContainer card named by the shared index counter, together with a TaskbarButton
 * holding the same index, and shows the new card. Each ApplicationContainer stacks program
 * containers as its own CardLayout cards and labels its button with the newest program. When it is
 * emptied, it leaves the frame, removes its button and, if that button was selected, clicks the
 * rightmost button still there. The frame is hidden and disposed when no containers remain, and
 * closing it asks every program to exit.
 */
package com.zaltefen.fc.ix.swing.ui.container;

import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.swing.application.ContainerFactory;
import com.zaltefen.fc.ix.swing.application.ContainerModel;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class SDIContainerFactory implements ContainerFactory
{

  private JFrame mainFrame = null;
  private HashSet allApps = new HashSet();

  private JPanel panel = null;
  private Box box = null;

  /**
   * Next card name; the ApplicationContainer constructor reads it before createContainer
   * increments it, so the button and the card share one number.
   */
  private int index = 0;
  
  /**
   * The button drawn as selected; selectButton and deselectButton swap its look.
   */
  private TaskbarButton selectedButton = null;

  private class ApplicationContainer extends JPanel implements ContainerModel
  {
    private Container contentPane = null;

    private TaskbarButton taskbarButton = null;
    LinkedList apps = new LinkedList();

    Dimension oldSize;

    public ApplicationContainer()
    {
      setLayout(new BorderLayout());
      add(contentPane = new CardContentPane(this),BorderLayout.CENTER);
      // Takes index before createContainer's index++ names this card, so the button shows this
      // card. Example: with index 3, both use 3 and the next container gets 4.
      taskbarButton = new TaskbarButton(this,index);
      selectButton(taskbarButton);
    }

    public void add(Application application,final Container container)
    {
      // Named before the first card packs the frame, so the pack counts the button's height.
      taskbarButton.setText(application.getName());
      contentPane.invalidate();
      contentPane.add(container);
      allApps.add(application);
      apps.addLast(application);
      GUIUtilities.inDispatchThread(true,new Runnable()
        {
          public void run()
          {
            contentPane.validate();
          }
        });
    }

    public void remove(final Container container)
    {
      contentPane.remove(container);

      // Drops the newest program whatever container was removed.
      allApps.remove(apps.removeLast());

      if(apps.isEmpty())
      {
        // By this point CardContentPane.remove has already taken this panel and its button away,
        // when its last card went.
        panel.remove(this);
        panel.revalidate();

        if(panel.getComponentCount() == 0)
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
        taskbarButton.setText(((Application)apps.getLast()).getName());
    }
  }
  
  private class CardContentPane extends Container
  {
    private JPanel parent = null;

    public CardContentPane(JPanel parent)
    {
      this.parent = parent;
      setLayout(new CardLayout());
    }

    public Component add(Component component)
    {
      // The random names only satisfy CardLayout; cards are chosen with last and previous.
      add(component,String.valueOf(Math.random()));

      ((CardLayout)getLayout()).last(this);
      // The first card of each container packs and re-centres the whole main frame, and clamps
      // only the size used for centring.
      if(getComponentCount() == 1)
      {
        mainFrame.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mainFrameSize = mainFrame.getSize();

        if(mainFrameSize.height > screenSize.height)
          mainFrameSize.height = screenSize.height;
        if(mainFrameSize.width > screenSize.width)
          mainFrameSize.width = screenSize.width;

        mainFrame.setLocation((screenSize.width - mainFrameSize.width) / 2,
                           (screenSize.height - mainFrameSize.height) / 2);

        mainFrame.setVisible(true);
      }

      return component;
    }

    public void remove(Component component)
    {
      ((CardLayout)getLayout()).previous(this);
      super.remove(component);

      // With no cards left, this container leaves the main panel and its button leaves the
      // taskbar.
      if(getComponentCount() == 0)
      {
        panel.remove(parent);
        box.remove(((ApplicationContainer)parent).taskbarButton);
        box.repaint();

        if(((ApplicationContainer)parent).taskbarButton == selectedButton)
        {
	    if( box.getComponentCount() > 0 ) { 
		// The rightmost button still there is clicked, which shows its card and marks it selected.
		selectedButton =
		    (TaskbarButton)box.getComponent(box.getComponentCount() - 1);
		selectedButton.doClick();
	    }
        }
      }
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
              Application app = (Application)it.next();
              app.exit(0);
            }
          }
        });
      mainFrame.setTitle("SDI Application Container");
      mainFrame.getContentPane().setLayout(new BorderLayout());
      mainFrame.getContentPane().add(panel = new JPanel(),BorderLayout.CENTER);
      mainFrame.getContentPane().add(box = Box.createHorizontalBox(),BorderLayout.SOUTH);
      panel.setLayout(new CardLayout());
      box.setBackground(Color.white);
    }

    ApplicationContainer applicationContainer = new ApplicationContainer();
    // The card name is the index value that the button captured in the constructor.
    panel.add(applicationContainer,String.valueOf(index++));
    ((CardLayout)panel.getLayout()).last(panel);
    box.add(applicationContainer.taskbarButton);
    box.setBackground(Color.white);
    return applicationContainer;
  }

  private void selectButton(TaskbarButton button)
  {
    // Only one button is drawn as selected, with white text on an opaque black background.
    if( button != null ) {
      deselectButton(selectedButton);
      selectedButton = button;
	button.setForeground(Color.white);
	button.setOpaque(true);
    }
  }

  private void deselectButton(TaskbarButton button)
  {
    if(button!=null){
	button.setForeground(Color.black);
	button.setOpaque(false);
    }
  }

  private class TaskbarButton extends JButton
  {
    private int index = -1;

    public TaskbarButton(final Container container,int index)
    {
      setOpaque(false);
      // The black background shows only when selectButton makes the button opaque.
      setBackground(Color.black);
      setBorderPainted(false);
      setRequestFocusEnabled(false);

      this.index = index;

      addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent ae)
            {
              ((CardLayout)panel.getLayout()).show(panel,String.valueOf(TaskbarButton.this.index));
              selectButton(TaskbarButton.this);
            }
          });
    }
  }
}
