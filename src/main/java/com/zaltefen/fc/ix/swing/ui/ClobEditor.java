/*
 * Provides a modal Swing dialog for editing another text component's text in a larger window. show
 * copies the caller's document into a private text area, and the user edits it with undo/redo,
 * file load and save, and find/replace; on close the text is copied back only if the user answers
 * Yes. One UndoManager and the changed flag are shared by the undo listener, the file and
 * new-document actions and closeEditor. Text loaded by code is kept out of undo history by
 * detaching the listener around the change. Menu items and the lazily built inner FindDialog both
 * call searchNext and replaceThis, which act on the text area's current selection, so a replace
 * must follow a successful search.
 */
package com.zaltefen.fc.ix.swing.ui;

import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.swing.utils.JDKSpec;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Segment;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

public class ClobEditor extends JDialog {
    /**
     * Loaded in the constructor; if the bundle cannot be found the constructor throws
     * CodedException instead of building the dialog.
     */
    protected ResourceBundle bundle;
    static final String BUNDLE_FILENAME = "com.zaltefen.fc.ix.swing.ui.resources.clobEditorMessages";


  protected JTextArea textArea;
  /**
   * Component whose document show copied in; closeEditor writes the edited text back into it, so
   * show must run before a close with changes.
   */
  protected JTextComponent field;
  /**
   * Set by every recorded edit and by newDoc and openFile, and cleared only after a write-back on
   * Yes; show does not reset it.
   */
  boolean changed = false;
  protected UndoManager undo = new UndoManager();
  protected UndoableEditListener undoHandler = new UndoHandler();
  protected UndoAction undoAction = new UndoAction();
  protected RedoAction redoAction = new RedoAction();
  protected JMenuBar menuBar = null;

  /**
   * Receives every undoable edit from the text area's document while attached, so only user edits
   * and replaceThis end up in history. Both actions are refreshed because a new edit enables undo
   * and clears any redo.
   */
  class UndoHandler implements UndoableEditListener {
     public void undoableEditHappened(UndoableEditEvent e) {
        undo.addEdit(e.getEdit());
        undoAction.update();
        redoAction.update();
        changed = true;
     }
  }

  /**
   * Its label follows the UndoManager's presentation name while something can be undone, and falls
   * back to "Undo" and disabled otherwise.
   */
  class UndoAction extends AbstractAction {
     public UndoAction() {
        super("Undo");
        setEnabled(false);
     }

     public void actionPerformed(ActionEvent e) {
        try {
           undo.undo();
        } catch (CannotUndoException ex) {}
        // Undoing can make a redo available, so both actions resync even when CannotUndoException
        // was swallowed.
        update();
        redoAction.update();
     }

     protected void update() {
        if(undo.canUndo()) {
           setEnabled(true);
           putValue(Action.NAME, undo.getUndoPresentationName());
        } else {
           setEnabled(false);
           putValue(Action.NAME, "Undo");
        }
     }
  }

  class RedoAction extends AbstractAction {
     public RedoAction() {
        super("Redo");
        setEnabled(false);
     }

     public void actionPerformed(ActionEvent e) {
        try {
           undo.redo();
        } catch (CannotRedoException ex) {}
        // Redoing can make a further undo available, so the undo action is refreshed as well.
        update();
        undoAction.update();
     }

     protected void update() {
        if(undo.canRedo()) {
           setEnabled(true);
           putValue(Action.NAME, undo.getRedoPresentationName());
        } else {
           setEnabled(false);
           putValue(Action.NAME, "Redo");
        }
     }
  }

  public ClobEditor(Frame owner) {
     super(owner, "Text Editor");

	try {
		bundle = ResourceBundle.getBundle(BUNDLE_FILENAME, Locale.getDefault());
	} catch (MissingResourceException mre) {
		throw new CodedException(-1120, "clobEditorMessages" );
	}

     setResizable(true);
     setModal(true);
     setSize(500,600);
     Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
     Dimension frameSize = getSize();
     // Centres the 500x600 dialog; on a 1920x1080 screen the location is ((1920-500)/2,
     // (1080-600)/2) = (710, 240).
     setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
     Container cont = getContentPane();
     cont.setLayout(new BorderLayout());
     JPanel panel =new JPanel();
     panel.setLayout(new BorderLayout());
     cont.add(panel, BorderLayout.CENTER);
     textArea = new JTextArea();
     // Attached before any text is present; show and the file actions detach it temporarily so
     // their bulk inserts are not undoable.
     textArea.getDocument().addUndoableEditListener(undoHandler);
     JScrollPane scroller = new JScrollPane();
     scroller.getViewport().add(textArea);
     panel.add(scroller,BorderLayout.CENTER);
     menuBar = createMenu();
     cont.add(menuBar, BorderLayout.NORTH);
     // With DO_NOTHING_ON_CLOSE the window's close button does not hide the dialog itself;
     // windowClosing routes it through closeEditor so unsaved edits still prompt.
     setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
     addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
             closeEditor();
             }
          });
     try {
        JTextComponent source = field;
        textArea.setCaretPosition(source.getCaretPosition());
     } catch (Exception ex) {}
  }

  /**
   * The listener is removed during the copy and the history discarded afterwards, so the loaded
   * text is the baseline that undo cannot go past. Because the dialog is modal, setVisible blocks
   * until the editor is hidden.
   */
  public void show(JTextComponent field) {
     this.field = field;
     Document srcDoc = field.getDocument();
     Document destDoc = textArea.getDocument();
     destDoc.removeUndoableEditListener(undoHandler);
     copy(srcDoc, destDoc);
     destDoc.addUndoableEditListener(undoHandler);
     undo.discardAllEdits();
     this.setVisible(true);
  }

  /**
   * Clears the destination, then appends the source in chunks of at most 2048 characters,
   * advancing by the count each getText returns; a 5000-character source is read as 2048, 2048 and
   * 904. A BadLocationException stops the copy silently, leaving the destination partly filled.
   */
  void copy(Document srcDoc, Document destDoc) {
     int len = srcDoc.getLength();
     Segment text = new Segment();
     int off = 0;
     try {
        destDoc.remove(0, destDoc.getLength());
        while (len>0) {
           srcDoc.getText(off, Math.min(2048, len), text);
           destDoc.insertString(destDoc.getLength(),
                             new String(text.array, text.offset, text.count), null);
           off += text.count;
           len -= text.count;
        }
     } catch (BadLocationException ex) {}
  }

  protected void newDoc() {
     Document doc = textArea.getDocument();
     // An already empty document needs no confirmation and is left as is.
     if (doc.getLength()==0) return;
     int opt = JOptionPane.showConfirmDialog(getOwner(), gt("ContinueDiscard"), gt("Confirmation"), JOptionPane.YES_NO_OPTION);
     if (opt!=JOptionPane.YES_OPTION) return;
     // The clearing is kept out of undo history, yet changed is set so that closing still offers
     // to write the empty text back.
     doc.removeUndoableEditListener(undoHandler);
     try {
          doc.remove(0, doc.getLength());
     } catch (BadLocationException ex) {
     }
     doc.addUndoableEditListener(undoHandler);
     changed = true;
  }

  /**
   * Without changes the editor just hides. With changes, Yes copies the text back, clears changed
   * and then falls through into the No case to hide; Cancel keeps the editor open. Any other
   * answer, such as closing the prompt window, matches no case and also keeps it open.
   */
  protected void closeEditor() {
     if (changed) {
        int opt = JOptionPane.showConfirmDialog(getOwner(), gt("QuestionUpdate"), gt("Confirmation"), JOptionPane.YES_NO_CANCEL_OPTION);
        switch (opt) {
           case JOptionPane.CANCEL_OPTION: return;
           case JOptionPane.YES_OPTION: copy(textArea.getDocument(), field.getDocument());
                                        changed = false;
           case JOptionPane.NO_OPTION: setVisible(false);

        }
        return;
     }
     setVisible(false);
  }

  /**
   * Created on first use and shared by openFile and saveFile, so the last directory chosen carries
   * over; the cast holds because the constructor only accepts a Frame owner.
   */
  protected FileDialog fileDialog = null;
  protected void openFile() {
     Document doc = textArea.getDocument();
     // Asks before discarding only when the text area holds text; an empty one is replaced without
     // asking.
     if ((doc.getLength()>0)) {
        int opt = JOptionPane.showConfirmDialog(getOwner(), gt("ContinueDiscard"), gt("Confirmation"), JOptionPane.YES_NO_OPTION);
        if (opt!=JOptionPane.YES_OPTION) return;
     }
     if (fileDialog==null) {
         fileDialog = new FileDialog((Frame)getOwner());
     }
     fileDialog.setMode(FileDialog.LOAD);
     fileDialog.setVisible(true);
     String file = fileDialog.getFile();
     // getFile returns null when the user cancels the file dialog, and then nothing changes.
     if (file!=null) {
        String directory = fileDialog.getDirectory();
        File f = new File(directory, file);
        if (f.exists()) {
           doc.removeUndoableEditListener(undoHandler);
           try {
              doc.remove(0, doc.getLength());
              Reader in = new FileReader(f);
              // Reads the file with FileReader's default charset in 4096-character blocks,
              // appending each block to the end of the document.
              char[] buff = new char[4096];
              int nch;
              while ((nch = in.read(buff, 0, buff.length))!=-1)
                 doc.insertString(doc.getLength(), new String(buff, 0, nch), null);
              in.close();
              changed = true;
           } catch (BadLocationException ex) {
           } catch (IOException ex) {
              // The listener is reattached and the title set on every path through this block,
              // including after a read error.
              JOptionPane.showMessageDialog(getOwner(), gt("CannotOpenFile"));
           }
           doc.addUndoableEditListener(undoHandler);
           setTitle(file);
        }
     }
  }

  /**
   * Writes the whole text area to the chosen file without any discard prompt and without touching
   * changed, so saving to disk does not count as a write-back.
   */
  protected void saveFile() {
    if (fileDialog==null) {
        fileDialog = new FileDialog((Frame)getOwner());
     }
     fileDialog.setMode(FileDialog.SAVE);
     fileDialog.setVisible(true);
     String file = fileDialog.getFile();
     if (file!=null) {
        String directory = fileDialog.getDirectory();
        File f = new File(directory, file);
        try {
           FileWriter out= new FileWriter(f);
           Segment text = new Segment();
           Document doc = textArea.getDocument();
           int len = doc.getLength();
           // Partial return lets getText hand back fewer characters than asked, possibly a direct
           // view of the document's storage; the loop copes because it advances off and len by
           // text.count, not by the requested 2048.
           if (JDKSpec.get() >= JDKSpec.JDK_1_4) text.setPartialReturn(true);
           int off = 0;
           while (len>0) {
              doc.getText(off, Math.min(2048, len), text);
              out.write(text.array, text.offset, text.count);
              off += text.count;
              len -= text.count;
           }
           out.close();
        } catch (BadLocationException ex) {
        } catch (IOException ex) {
              JOptionPane.showMessageDialog(getOwner(), gt("CannotOpenFile"));
        }
     }

  }

  protected JMenuBar createMenu() {

     JMenuBar mb = new JMenuBar();
     JMenu menu = new JMenu(gt("File"));
     // A JMenu's action command defaults to its label, so the mnemonic is the first letter of the
     // localized menu title.
     mb.add(menu); menu.setMnemonic(menu.getActionCommand().charAt(0));
     JMenuItem item = new JMenuItem(gt("New"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           newDoc();
        }
     });
     item = new JMenuItem(gt("Open"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           openFile();
        }
     });
     item = new JMenuItem(gt("SaveAsFile"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           saveFile();
        }
     });
     menu.addSeparator();
     item = new JMenuItem(gt("Close"));
     // Close uses Alt+X because Ctrl+X is bound to Cut in the Edit menu.
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.ALT_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           closeEditor();
        }
     });

     menu = new JMenu(gt("Edit"));
     menu.setMnemonic(menu.getActionCommand().charAt(0));
     mb.add(menu);
     item = new JMenuItem(gt("Undo"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Event.CTRL_MASK));
     menu.add(item);
     // The shared undo and redo actions are registered only as listeners, so the item's own label
     // and enabled state are not tied to them; an undo with nothing to undo is caught inside the
     // action.
     item.addActionListener(undoAction);
     item = new JMenuItem(gt("Redo"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(redoAction);
     menu.addSeparator();
     item = new JMenuItem(gt("Cut"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           textArea.cut();
        }
     });
     item = new JMenuItem(gt("Copy"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           textArea.copy();
        }
     });
     item = new JMenuItem(gt("Paste"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           textArea.paste();
        }
     });
     item = new JMenuItem(gt("SelectAll"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           textArea.selectAll();
        }
     });

     menu = new JMenu(gt("Search"));
     menu.setMnemonic(menu.getActionCommand().charAt(0));
     mb.add(menu);
     item = new JMenuItem(gt("Find"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           // Search and replace commands share one lazily created FindDialog owned by this editor;
           // show(1) opens it for finding only, show(0) with the replace controls enabled.
           if (findDialog==null) findDialog = new FindDialog(ClobEditor.this);
           findDialog.show(1);
        }
     });
     item = new JMenuItem(gt("Replace"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           if (findDialog==null) findDialog = new FindDialog(ClobEditor.this);
           findDialog.show(0);
        }
     });
     menu.addSeparator();
     item = new JMenuItem(gt("FindNext"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           if (findDialog==null) findDialog = new FindDialog(ClobEditor.this);
           // Find Next and Find Previous reuse the text and case option currently in the dialog
           // even if it was never shown; a fresh dialog has an empty search text, which searchNext
           // treats as no match.
           searchNext(findDialog.getSearchedText(), findDialog.isSensitive(), true);
        }
     });
     item = new JMenuItem(gt("FindPrevious"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           if (findDialog==null) findDialog = new FindDialog(ClobEditor.this);
           searchNext(findDialog.getSearchedText(), findDialog.isSensitive(), false);
        }
     });
     item = new JMenuItem(gt("ReplaceNext"));
     item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Event.CTRL_MASK));
     menu.add(item);
     item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
           if (findDialog==null) findDialog = new FindDialog(ClobEditor.this);
           // Replacing only after a successful search guarantees replaceThis acts on the match
           // just selected.
           if (searchNext(findDialog.getSearchedText(), findDialog.isSensitive(), true)) {
              replaceThis();
           }
        }
     });
   return mb;
  }

  /**
   * Searches a copy of the whole text, lower-casing both sides when not case sensitive. Forward
   * starts at the caret; because select leaves the caret at the match end, repeated calls step
   * through matches, e.g. "ab" in "abab" from caret 0 finds 0, then 2.
   */
  protected boolean searchNext(String text, boolean sensitive, boolean forward) {
     String searched = textArea.getText();
     if (!sensitive) {
        searched = searched.toLowerCase();
        text = text.toLowerCase();
     }
     int result = 0;
     if (forward) {
        result = searched.indexOf(text, textArea.getCaretPosition());
     } else {
        // Going backwards, if the current selection already equals the search text the caret moves
        // one before it, so lastIndexOf skips that match; with "abab" and 2..4 selected the caret
        // goes to 1 and the next match is 0.
        if ((textArea.getSelectionStart()!=0) && (textArea.getSelectionEnd()!=0)) {
           String st = searched.substring(textArea.getSelectionStart(), textArea.getSelectionEnd());
           if (st.equals(text)) textArea.setCaretPosition(textArea.getSelectionStart()-1);
        }
        result = searched.lastIndexOf(text, textArea.getCaretPosition());
     }

     // On no match or an empty search text it returns false and leaves the selection unchanged.
     if ((result==-1) || (text==null) || (text.equals(""))) return false;
     textArea.setCaretPosition(result);
     textArea.select(result, result + text.length());
     return true;
  }

  /**
   * Replaces only a non-empty selection, reading the replacement from findDialog, which every
   * caller creates first. replaceRange goes through the document, so the change is undoable and
   * sets changed.
   */
  protected void replaceThis() {
     if (textArea.getSelectionStart()!=textArea.getSelectionEnd()) {
     textArea.replaceRange(findDialog.getTextToReplace(), textArea.getSelectionStart(),
                                                          textArea.getSelectionEnd());
     }
  }

  /**
   * Any failure, including a missing key, returns the key itself, so a label shows its raw key
   * instead of failing.
   */
  protected String gt(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception uhe) {
			return key;
		}
  }

  FindDialog findDialog = null;
  class FindDialog extends JDialog {
     private JCheckBox check;
     private JRadioButton forw;
     private JRadioButton back;
     private JTextField findText;
     private JTextField replaceText;
     JButton bfn, br, brn, bclose;

     public boolean isSensitive() {
        return check.isSelected();
     }
     public boolean isForward() {
        return forw.isSelected();
     }
     public String getSearchedText() {
        return findText.getText();
     }
     public String getTextToReplace() {
        return replaceText.getText();
     }

     // Owned by the modal editor, so that the editor does not block it.
     public FindDialog(Dialog owner) {
        super(owner, "Search");
        setResizable(false);
        setSize(480, 160);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = getSize();
        setLocation((screenSize.width-frameSize.width)/2, (screenSize.height-frameSize.height)/2);
        Container cont = getContentPane();
        cont.setLayout(new BorderLayout());
        JPanel buttonPanel =new JPanel();
        // Buttons stack in a 4x1 grid on the east side, while the field panel uses no layout
        // manager and places each control by absolute bounds.
        buttonPanel.setLayout(new GridLayout(4,1));
        cont.add(buttonPanel, BorderLayout.EAST);
        bfn = new JButton(gt("FindNext"));
        br = new JButton(gt("Replace"));
        brn  = new JButton(gt("ReplaceAll"));
        bclose = new JButton(gt("Close"));
        buttonPanel.add(bfn); buttonPanel.add(br); buttonPanel.add(brn); buttonPanel.add(bclose);

        JPanel fieldPanel =new JPanel();
        cont.add(fieldPanel, BorderLayout.CENTER);
        fieldPanel.setLayout(null);
        fieldPanel.setBorder(BorderFactory.createEtchedBorder());
        JLabel label = new JLabel(gt("Find") + ":");
        label.setBounds(15,20,30,15);
        fieldPanel.add(label, null);
        findText = new JTextField(15);
        findText.setBounds(100,15,250,20);
        fieldPanel.add(findText, null);

        label = new JLabel(gt("ReplaceWith"));
        label.setBounds(15,50,90,15);
        fieldPanel.add(label, null);
        replaceText = new JTextField(15);
        replaceText.setBounds(100,45,250,20);
        fieldPanel.add(replaceText, null);

        check = new JCheckBox(gt("CaseSensitive"));
        check.setBounds(45,100,150,20);
        fieldPanel.add(check, null);
        forw = new JRadioButton(gt("Forward"));
        forw.setBounds(230,90,100,20);
        back = new JRadioButton(gt("Backwards"));
        back.setBounds(230,110,100,20);
        // The group makes the two directions exclusive, with forward selected by default; only the
        // Find Next button honours this choice.
        ButtonGroup group = new ButtonGroup();
        group.add(forw); group.add(back);
        forw.setSelected(true);
        fieldPanel.add(forw, null); fieldPanel.add(back, null);

        /* listeners */
        bfn.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              searchNext(getSearchedText(), isSensitive(), isForward());
           }
        });
        br.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              replaceThis();
           }
        });
        brn.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              // Replace All searches forward from offset 0 whatever the direction and the caret,
              // and repeats search plus replace until no match is found. The caret position is
              // restored afterwards.
              int car = textArea.getCaretPosition();
              textArea.setCaretPosition(0);
              while (searchNext(getSearchedText(), isSensitive(), true)) {
                 replaceThis();
              }
              textArea.setCaretPosition(car);
           }
        });
        bclose.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
              setVisible(false);
           }
        });
     }

     /**
      * 0 enables the replacement field and both replace buttons; any other value disables them.
      * Focus goes to the search field either way.
      */
     public void show(int replace) {
        this.setVisible(true);
        if (replace==0) {
          replaceText.setEnabled(true); br.setEnabled(true); brn.setEnabled(true);
        } else {
          replaceText.setEnabled(false); br.setEnabled(false); brn.setEnabled(false);
        }
        findText.requestFocus();
     }
  }

}
