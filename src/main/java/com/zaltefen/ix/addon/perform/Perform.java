package com.zaltefen.ix.addon.perform;

import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.input.event.InputAction;
import com.zaltefen.fc.ix.lang.ExceptionListener;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.sql.DBHelper;
import com.zaltefen.fc.ix.swing.application.WindowManager;
import com.zaltefen.fc.ix.swing.input.BasicInput;
import com.zaltefen.fc.ix.swing.input.Construct;
import com.zaltefen.fc.ix.swing.input.Input;
import com.zaltefen.fc.ix.swing.input.Menu;
import com.zaltefen.fc.ix.swing.input.event.CommandAdapter;
import com.zaltefen.fc.ix.swing.ui.Form;
import com.zaltefen.fc.ix.swing.ui.FormField;
import com.zaltefen.fc.ix.swing.ui.ScreenRecord;
import com.zaltefen.fc.ix.swing.ui.Window;
import com.zaltefen.fc.ix.swing.utils.GUIUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

        /**
 *Utility to read/insert/update/delete data from/to a database.<br>
 *The fields of a form are mapped to the columns of the tables passed to the form.
 *After mapping, the tables are connected by matching the relations specified by the methods
 *{@link PerformableForm#getJoinFields()} and
 *{@link PerformableForm#getLookupFields()}.
 */
public class Perform {
        /**
         * Property read by main, parsed with Int.valueOf and passed as maxRows; the static
         * perform() replaces a null or non-positive result with 1000.
         */
        public static final String MAX_ROWS_PROPERTY = "perform.maxrows";

        private WindowManager wm;
        private DBHelper dbHelper;
        private Form form;
        private BasicInput input;
        /**
         * Index into tableData of the table that the menu commands act on. It is -1 until setup's
         * first doTableChange moves it to 0, and getActiveTable returns null while it is out of
         * range.
         */
        private int activeTable = -1;
        /**
         * One entry per table from PerformableForm.getTables, in that order; activeTable and every
         * entry of masterDetailPaths index into this array.
         */
        private TableData[] tableData;
        /**
         * Visible FormFields found on the form at setup time; doOutput hands them to
         * TableData.output.
         */
        private List outputFields;
        /**
         * Starts as the shared immutable empty list and is replaced by a new ArrayList only when
         * the first formonly field is found, so the shared list itself is never added to.
         */
        private List displayOnlyFields = Collections.EMPTY_LIST;
        /**
         * Per table index: null when the table takes part in no relation, otherwise element 0 is
         * the master index (or -1) and any further elements are detail indexes. Example: master
         * tables[0] with details {tables[2], tables[1]} gives row 0 = {-1, 2, 1}, row 2 = {0} and
         * row 1 = {0}.
         */
        private int[][] masterDetailPaths;
        private int maxRows;

        /**
 *Creates a new Perform instance.
 *
 * @param wm window manager
 * @param dbHelper database
 * @param form The form to be performed. This must be an instance of
 * {@link PerformableForm}.
 * @param maxRows maximum number of rows loaded by a query
         */
        protected Perform(WindowManager wm, DBHelper dbHelper, Form form, int maxRows) {
                this.wm = wm;
                this.dbHelper = dbHelper;
                // setup() later casts form to PerformableForm, so the type is checked here and a
                // wrong form fails at construction rather than partway through setup.
                if(form instanceof PerformableForm)
                        this.form = form;
                else
                        throw new IllegalArgumentException("Form must implement PerformableForm");
                this.maxRows = maxRows;
        }

       /**
        *  Performs the database operations. See {@link Perform#perform(WindowManager,DBHelper,Form,int)}
        *  for details.
        */
        protected void perform() {
                // Both flags are captured before being forced on, so the finally block can give
                // the caller back its own settings whatever happens during the session.
                boolean deferInterrupt = wm.isDeferInterrupt();
                boolean inputWrap = wm.isInputWrap();
                wm.setDeferInterrupt(true);
                wm.setInputWrap(true);
                // setup() sets the listener to null for the session; the value kept here is put
                // back in the finally block.
                ExceptionListener exceptionListener = dbHelper.getExceptionListener();
                try {
		    setup();
                    input = createMainMenuInput();
                    // As the flags read after start() in doOutput show, start() runs the input
                    // loop until the menu is stopped, here by doExit, after which the finally
                    // block runs.
                    input.start();
                } finally {
                    wm.setDeferInterrupt(deferInterrupt);
                    wm.setInputWrap(inputWrap);
                    // Removes the window that is current at the end, which is the "perform" window
                    // added by setup().
                    wm.remove(wm.getCurrentWindow());
                    dbHelper.setExceptionListener(exceptionListener);
                }
        }

        /**
 * Creates the main menu input.<br>
 * This method may be overridden to provide application specific changes
 * to the main menu, ie. remove option or add your own option.
 *
 * @return The perform menu
         */
        protected BasicInput createMainMenuInput() {
                // The anonymous subclass clears the message line before every command, so the
                // result or error of the previous command is not left on screen.
                Menu menu = new Menu(wm, "PERFORM", false) {
                                protected void preActionDispatch() {
                                        getWindowManager().clearMessage();
                                        super.preActionDispatch();
                                }
                        };

                // Each option only calls a protected method, so a subclass can change one command
                // by overriding that method without rebuilding the menu.
                menu.addCommandListener(new CommandAdapter("Query", "Searches the active database table"), new InputAction() {
                                public void actionPerformed(EventObject e) {
                                        doQuery();
                                }
                        });

                menu.addCommandListener(new CommandAdapter("Next", "Shows the next row in the current list"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doNext();
                                }
		        });

		menu.addCommandListener(new CommandAdapter("Previous", "Shows the previous row in the current list"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doPrevious();
		                }
		        });

                menu.addCommandListener(new CommandAdapter("Add", "Adds a row to the active database table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doAdd();
		                }
		        });
	
                menu.addCommandListener(new CommandAdapter("Update", "Changes a row in the active database table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doUpdate();
                                }
		        });
	
                menu.addCommandListener(new CommandAdapter("Remove", "Deletes a row from the active database table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doRemove();
                                }
		        });
	
                menu.addCommandListener(new CommandAdapter("Table", "Selects the current table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doTableChange();
		                }
		        });
	
                menu.addCommandListener(new CommandAdapter("Current", "Displays the current row of the current table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        doCurrent();
		                }
		        });
	
                menu.addCommandListener(new CommandAdapter("Master", "Selects the master table of the current table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        goMasterTable();
		                }
		        });

                menu.addCommandListener(new CommandAdapter("Detail", "Selects a detail table of the current table"), new InputAction() {
		                public void actionPerformed(EventObject e) {
		                        goDetailTable();
		                }
		        });	

                menu.addCommandListener(new CommandAdapter("Output", "Output selected rows"), new InputAction() {
                                public void actionPerformed(EventObject e) {
                                        doOutput();
                                }
                        });

                // Stopping this menu ends input.start() in perform(), which then restores the
                // window manager state.
                menu.addCommandListener(new CommandAdapter("Exit", "Exits this menu"), new InputAction() {
                                public void actionPerformed(EventObject e) {
                                        doExit();
                                }
                        });

                return menu;
        }

        /**
 * Installs the form in the window manager and
 * prepares other framework objects used by this code.
         */
        void setup() {
                // The listener is cleared for the session; perform() restores the previous one in
                // its finally block.
                dbHelper.setExceptionListener(null);

	        Window w = new Window("perform");
	        w.setMessageLine(-1);
	        w.setFormLine(2);
	        w.setCommentLine(-1);
                w.setMenuLine(0);
	        w.setBorder(null);
	        w.setOpaque(false);
                wm.add(w, new Rectangle(0,0,-1,-1));
                // The form is added to the window's container on the Swing event dispatch thread,
                // because it is a live Swing component.
                GUIUtilities.inDispatchThread(true, new Runnable() {
	                public void run() {
	                        // Reads back the window current at this point, which is the one just
	                        // added by wm.add above.
	                        Window w = (Window)wm.getCurrentWindow();
	                        w.getContainer().add(form, Window.FORM_CONSTRAINT);
                        }
                });
                // Builds the TableData array before doTableChange, which needs getActiveTable and
                // the table fields.
                setup((PerformableForm)form);
                // Moves activeTable from -1 to 0 and marks the first table's fields as active.
                doTableChange();
        }

        /**
 * Initial setup of the framework objects used in this program.
         */
        void setup(PerformableForm form) {
                ScreenRecord[] tables = form.getTables();
                int len;
                // len is assigned only when tables is non-null, thanks to the short-circuit, and
                // it is read only after this check passes.
                if(tables == null || (len = tables.length) == 0)
                        throw new IllegalStateException("Can not perform a form without tables");
                tableData = new TableData[len];

                // Assign indexes to the tables
                PerformableForm.MasterDetailRelation[] relations = form.getMasterDetailRelations();
                this.masterDetailPaths = new int[len][];
                HashMap tab2idx = new HashMap();
                for(int i = 0; i < len; i++) {
                        // tab2idx maps each ScreenRecord to its array index so that relation
                        // members can be turned into indexes below.
                        tableData[i] = new TableData(dbHelper, tables[i], maxRows);
                        tab2idx.put(tables[i], new Integer(i));
                }
                // Joins are set up only after every TableData exists, because initJoins receives
                // the whole array.
                TableData.initJoins(form.getJoinFields(), form.getLookupFields(), tables, tableData);

                // Compute master-detail paths
                if(relations != null) {
                        int relationCount = relations.length;
                        for(int i = 0; i < relationCount; i++) {
                                PerformableForm.MasterDetailRelation relation = relations[i];
                                // A relation whose master is not among the form's tables is
                                // rejected instead of being skipped.
                                Integer idx = (Integer)tab2idx.get(relation.master);
                                if(idx == null)
                                        throw new IllegalArgumentException("Missing master table: " + relation.master.getName());
                                int detailCount = relation.detail.length;
                                // Slot 0 is reserved for this table's own master, and the detail
                                // indexes follow in the order the relation lists them.
                                int[] path = masterDetailPaths[idx.intValue()] = new int[detailCount + 1];
                                // -1 means no master yet; the second pass fills it in if this
                                // master is itself a detail of another table.
                                path[0] = -1;
                                for(int j = 0; j < detailCount; j++) {
                                        idx = (Integer)tab2idx.get(relation.detail[j]);
                                        if(idx == null)
                                                throw new IllegalArgumentException("Missing detail table: " + relation.detail[j].getName());
                                        path[j+1] = idx.intValue();
                                }
                        }
                        // Second pass: each detail gets its master recorded in slot 0. A detail
                        // with no row gets {i}; one that has its own details gets slot 0 filled
                        // only while it is still -1. Because i rises and a set slot is never
                        // overwritten, a table listed under two masters keeps the lower-indexed
                        // one.
                        for(int i = 0; i < len; i++) {
                                int[] path = masterDetailPaths[i];
                                if(path == null)
                                        continue;
                                int pathLength = path.length;
                                for(int j = 1; j < pathLength; j++) {
                                        int detailIdx = path[j];
                                        int[] detail = masterDetailPaths[detailIdx];
                                        if(detail == null)
                                                masterDetailPaths[detailIdx] = new int[] { i };
                                        else if(detail[0] < 0)
                                                detail[0] = i;
                                }
                        }
                }

                // Collects fields from the whole form, not per table, so output covers every
                // visible field.
                outputFields = new ArrayList();
                loadOutputFields((Container)form, outputFields);
                Iterator it = outputFields.iterator();
                while(it.hasNext()) {
                        FormField ff = (FormField)it.next();
                        // If the field is dependent on a formonly column,
                        // add it to the list of display-only fields.
                        if(ff.getAdapter().belongsTo("formonly")) {
                                if(displayOnlyFields == Collections.EMPTY_LIST)
                                        displayOnlyFields = new ArrayList();
                                displayOnlyFields.add(ff);
                        }
                }
        }

        /**
 * Collects all visible {@link FormField} instances from a {@link Container}.
 */
        private void loadOutputFields(Container container, List outputFields) {
                Component[] components = container.getComponents();
                int len = components.length;
                for(int i = 0; i < len; i++) {
                        Component c = components[i];
                        // An invisible container is skipped along with all its children.
                        if(!c.isVisible())
                                continue;
                        // A FormField is collected as a whole and its children are not searched.
                        if(c instanceof FormField) {
                                outputFields.add(c);
                        } else if(c instanceof Container) {
                                loadOutputFields((Container)c, outputFields);
                        }
                }
        }

        /**
 * Stops the main menu input.
         */
        protected void doExit() {
                input.stop();
        }

        /**
 * Searches and displays the 1st detail table selected by
 * {@link PerformableForm#getMasterDetailRelations()}.
 */
        protected void goDetailTable() {
                // Row layout is {master, detail...}, so a length of 1 means the table has a master
                // but no detail.
                int[] paths = masterDetailPaths[activeTable];
                if(paths == null || paths.length == 1) {
                        noDetailDefinedError();
                } else {
                        TableData oldTable = getActiveTable();
                        // Only the first detail listed in the relation is reachable from this
                        // command.
                        activeTable = paths[1];
                        TableData newTable = getActiveTable();
                        if(oldTable != newTable) // Normally true, but who knows?
                                doTableChange(oldTable, newTable);
                        // Unlike goMasterTable, moving to a detail also loads its rows and shows
                        // the count and the first row.
                        newTable.loadAutomaticQuery();
                        if(newTable.isListEmpty())
                                noSatisfyingRowsError();
                        else {
                                displayResultMessage(newTable.getRowCount() + " row(s) found", null);
                                displayCurrentRow(newTable);
                                raisePerformEvent(PerformableFormWithEvents.AFTER_QUERY);
                        }
                }
        }

        /**
 * Outputs the current query to a file.
         */
        protected void doOutput() {
                // The save dialog opens in the working directory with perform.out suggested as the
                // file name.
                JFileChooser fc = new JFileChooser(System.getProperty("user.dir"));
                fc.setSelectedFile(new File("perform.out"));

                int retval = fc.showSaveDialog(wm.getParentWindow());
                if (retval == JFileChooser.APPROVE_OPTION) {
                        final File outputFile = fc.getSelectedFile();
                        // One-element arrays let the anonymous menu actions set flags that this
                        // method reads after menu.start() returns.
                        final boolean[] cancel = new boolean[1];
                        final boolean[] append = new boolean[1];
                        // if file already exists, ask for options: append, overwrite or cancel
                        if (outputFile.exists()) {
                                Menu menu = new Menu(wm, "FORM OUTPUT FILE:", false);
                                menu.addCommandListener(new CommandAdapter("Append", "Adds new data to an existing output file."), new InputAction() {
                                    public void actionPerformed(EventObject e) {
                                        append[0] = true;
                                        menu.stop();
                                    }
                                });
                                // Create leaves append[0] false, so TableData.output is called
                                // without append and writes a new file.
                                menu.addCommandListener(new CommandAdapter("Create", "Creates a new output file."), new InputAction() {
                                    public void actionPerformed(EventObject e) {
                                        menu.stop();
                                    }
                                });
	
                                // The interrupt key cancels the whole output, which is checked
                                // right after this menu closes.
                                menu.addKeyAction(new InputAction() {
                                         public void actionPerformed(EventObject e) {
                                            cancel[0] = true;
                                            menu.stop();
                                         }
                                 }, wm.getInterruptKey());
                                menu.start();
                        }

                        // User pressed cancel action?
                        if (cancel[0])
                            return;

                        // Ask for data source: current list or one page
                        final boolean[] allRows = new boolean[] { true };
                        Menu menu = new Menu(wm, "FORM OUTPUT FILE LIST:", false);
                        menu.addCommandListener(new CommandAdapter("Current list", "Writes the Current List to the file."), new InputAction() {
                            public void actionPerformed(EventObject e) {
                                menu.stop();
                            }
                        });
                        menu.addCommandListener(new CommandAdapter("One page", "Writes the displayed screen to the file."), new InputAction() {
                            public void actionPerformed(EventObject e) {
                                allRows[0] = false;
                                menu.stop();
                            }
                        });
	
                        // Interrupt cancels at this second step too, so nothing is written.
                        menu.addKeyAction(new InputAction() {
                                 public void actionPerformed(EventObject e) {
                                    cancel[0] = true;
                                    menu.stop();
                                 }
                         }, wm.getInterruptKey());
                        menu.start();
                        if(cancel[0])
                            return;

                        // Writes the active table's data with the chosen append and range flags,
                        // using the field list collected at setup.
                        getActiveTable().output(outputFile, append[0], allRows[0], outputFields, form);
                }
         }


        /**
 * Searches and displays the master table of the current active table.<br>
 * The master table is selected by {@link PerformableForm#getMasterDetailRelations()}.<br>
 *
 */
        protected void goMasterTable() {
                int[] paths = masterDetailPaths[activeTable];
                // Slot 0 below zero means the table is only a master, and a null row means it is
                // in no relation.
                if(paths == null || paths[0] < 0) {
                        noMasterDefinedError();
                } else {
                        TableData oldTable = getActiveTable();
                        // Only switches table and field marking; no query is run, so the master
                        // shows whatever list it already holds.
                        activeTable = paths[0];
                        TableData newTable = getActiveTable();
                        if(oldTable != newTable) // Normally true, but who knows?
                                doTableChange(oldTable, newTable);
                }
        }

        /**
 * Changes and displays the current active table.<br>
 * The active table is cycled over all tables passed to this class.
 * Order of tables is defined by {@link PerformableForm#getTables()}.
 *
 */
        protected void doTableChange() {
                TableData oldTable = getActiveTable();
                // Pre-increment and wrap: with three tables, index 2 becomes 3 and wraps to 0, and
                // the first call after construction goes from -1 to 0.
                if(tableData == null || ++activeTable >= tableData.length)
                        activeTable = 0;
                TableData newTable = getActiveTable();
                doTableChange(oldTable, newTable);
        }

        /**
         * Marks fields of the active table. The insets of 1 at bottom and right reserve the pixels
         * on which the lines are drawn.
         */
        Border activeFieldBorder = new Border() {
                        public Insets getBorderInsets(Component c) {
                                return new Insets(0,0,1,1);
                        }
                        public boolean isBorderOpaque() {
                                return true;
                        }
                        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
                                Color oldColor = g.getColor();
                                g.setColor(Color.BLACK);
                                // For a 10 by 5 field at 0,0 the bottom line runs along y = 4 from
                                // x = 0 to 9, and the right line runs along x = 9 from y = 0 to 3,
                                // so the corner pixel is drawn only once.
                                int y0 = y + height - 1;
                                int x1 = x + width - 1;
                                g.drawLine(x, y0, x1, y0);
                                int y1 = y + height - 2;
                                g.drawLine(x1, y, x1, y1);
                                g.setColor(oldColor);
                        }
                };

        /**
 * Actions performed everytime the active table is changed.<br>
 * The active table display is enhanced to show active fields
 * and key fields are marked to ease the navigation.
 *
 */
        protected void doTableChange(TableData oldTable, final TableData newTable) {
                // The old table's fields are read before the switch; this is null on the first
                // call, when no table was active yet.
                final Component[] fields1 = oldTable == null? null: oldTable.getFields();
                final Component[] fields2 = newTable.getFields();
                GUIUtilities.inDispatchThread(true, new Runnable() {
                                public void run() {
                                        // Change border of fields from inactive table to default
                                        if(fields1 != null) {
                                                int len = fields1.length;
                                                for(int i = 0; i < len; i++) {
                                                        Component c = fields1[i];
                                                        if(c instanceof JComponent) {
                                                                JComponent jc = (JComponent)c;
                                                                // Relies on the field border being the
                                                                // CompoundBorder set by getActiveBorder; its outside
                                                                // part is the border the field had before it was
                                                                // marked.
                                                                jc.setBorder(((CompoundBorder)jc.getBorder()).getOutsideBorder());
                                                        }
                                                }
                                        }
                                        // Set up the joined fields of the new table
                                        newTable.setupJoinedFields(form);

                                        // Mark fields of newTable with the active field border
                                        BorderFactory.createLineBorder(Color.red, 1);
                                        int len = fields2.length;
                                        for(int i = 0; i < len; i++) {
                                                Component c = fields2[i];
                                                if(c instanceof JComponent) {
                                                        JComponent jc = (JComponent)c;
                                                        // Wraps the field's current border with the active
                                                        // marker through the cache below.
                                                        jc.setBorder(getActiveBorder(jc.getBorder()));
                                                }
                                                // Fields of the newly active table are made visible
                                                // if they were hidden.
                                                if(!c.isVisible())
                                                        c.setVisible(true);
                                        }
                                        // Revalidates the layout because changed border insets
                                        // change the field sizes.
                                        form.validate();
                                }
                        });
                // Runs after the border task, and outside it, with both old and new table passed
                // on.
                newTable.displayKeys(oldTable, form);
        }

        /**
         * Cache keyed by the original border, so each distinct border is wrapped only once and
         * repeated table switches reuse the same compound border.
         */
        Map borders = new HashMap();
        private Border getActiveBorder(Border oldBorder) {
                Border b = (Border)borders.get(oldBorder);
                if(b == null)
                        borders.put(oldBorder, b = BorderFactory.createCompoundBorder(oldBorder, activeFieldBorder));
                return b;
        }

        /**
 * Requests and performs a row delete.
 *
         */
  protected void doRemove() {
    // The final local is read by the Yes action below.
    final TableData tableData = getActiveTable();
                if(tableData.isListEmpty()) {
                        displayError("There are no rows in the current list");
                } else {
                        final TableData.RowData row = tableData.getCurrentRow();

                        // A null current row marks a position whose row has been deleted; a null
                        // rowid marks a row added in this session that has not been queried back.
                        if(row == null)
                                displayError("The current row position contains a deleted row");
                        else if(row.rowid == null)
                                displayError("Unable to delete an inserted row, please query it first");
                        else {
                                // BEFORE_REMOVE is raised before the confirmation menu, so it
                                // fires even when the user then answers No.
                                raisePerformEvent(PerformableFormWithEvents.BEFORE_REMOVE);
                                Menu menu = new Menu(wm, "REMOVE", false);
                                menu.addCommandListener(new CommandAdapter("Yes", "Removes this row from the active table"), new InputAction() {
                public void actionPerformed(EventObject e) {
                                        // deleteCurrentRow returns an error message or null, and
                                        // displayResultMessage shows either the error or the
                                        // success text.
                                        String error = tableData.deleteCurrentRow();
                  // Display-only fields are cleared because they would still show values of the
                  // removed row.
                  clearDisplayOnlyFields();
                                        displayResultMessage("Row deleted", error);
                  menu.stop();
                                }});
                                        menu.addCommandListener(new CommandAdapter("No", "Does NOT remove this row from the active table"), new InputAction() {
                                public void actionPerformed(EventObject e) {
                                                menu.stop();
                                        }});
                                menu.start();
                        }
                }
        }

  /**
 * Changes and updates a row in the active table.<br>
 *
 */
  protected void doUpdate() {
    TableData tableData = getActiveTable();
    if(tableData.isListEmpty()) {
      displayError("There are no rows in the current list");
    } else {
      TableData.RowData row = tableData.getCurrentRow();

      if(row == null)
        displayError("The current row position contains a deleted row");
      else if(row.rowid == null)
        displayError("Unable to update an inserted row, please query it first");
      else {
        // The flag is cleared first so that the check after input.start() reflects only an
        // interrupt pressed during this input.
        wm.setInterruptFlag(false);
                                Input input = new Input(wm, row.references, null, tableData.getFields(), true);
        // The transaction starts before the input, and an interrupt rolls it back below.
        dbHelper.beginTransaction();
                                tableData.setupUpdate(input, row);
                                // Forms with events can attach their own handlers to the update
                                // input before it starts.
                                if(form instanceof PerformableFormWithEvents)
                                        ((PerformableFormWithEvents)form).setupUpdateEvents(input);
        displayInputMessage("UPDATE:  ESCAPE changes data.  INTERRUPT discards changes.",
          "Changes this row in the active database table.",
                                  tableData);
                                input.start();
                                // Any non-interrupted end of input, such as ESCAPE per the prompt,
                                // saves the edited row; AFTER_UPDATE is raised only when updateRow
                                // reports no error.
                                if(!wm.isInterruptFlag()) {
          String error = tableData.updateRow(row);
                                        if(error == null)
                                                raisePerformEvent(PerformableFormWithEvents.AFTER_UPDATE);
                                        displayResultMessage("This row has been changed", error);
                                } else
                                        dbHelper.rollbackTransaction();
        // The two prompt lines are cleared on both the save and the discard path.
        clearInputMessage();
      }
    }
        }

  /**
 * Adds a row to the active table.<br>
 *
 */
  protected void doAdd() {
                TableData tableData = getActiveTable();
    // A new blank row supplies the references the input edits; it is inserted only if the input is
    // not interrupted.
    TableData.RowData row = tableData.createEmptyRow();
    wm.setInterruptFlag(false);
    // Display-only fields from the last shown row are blanked so that they do not appear as part
    // of the new row.
    clearDisplayOnlyFields();
                Input input = new Input(wm, row.references, null, tableData.getFields(), false);
    tableData.setupInput(input, row);
                if(form instanceof PerformableFormWithEvents)
                        ((PerformableFormWithEvents)form).setupAddEvents(input);
    displayInputMessage("ADD:  ESCAPE adds new data.  INTERRUPT discards it.  ARROW keys move cursor.",
      "Adds a row to the active database table. ",
                          tableData);
                input.start();
                // Unlike doUpdate, no transaction is opened here; the row is simply inserted when
                // the input ends without interrupt.
                if(!wm.isInterruptFlag()) {
      String error = tableData.insertRow(row);
                        if(error == null)
                                raisePerformEvent(PerformableFormWithEvents.AFTER_ADD);
                        displayResultMessage("Row added", error);
                }
    clearInputMessage();
  }

        protected void displayInputMessage(String row1, String row2, TableData tableData) {
                wm.displayAt(0, 0, row1);
                wm.displayAt(0, 1, row2);
                wm.displayAt(48, 1, "** " + (activeTable + 1) + ' ' + tableData.getTableName() + " table**");
        }

        protected void clearInputMessage() {
                wm.displayAt(0, 0, "");
                wm.displayAt(0, 1, "");
        }

        /**
 * Shows the previous row in the current list.
         */
        protected void doPrevious() {
                TableData tableData = getActiveTable();
                if(tableData.isListEmpty()) {
                        emptyListError();
                } else if (!tableData.previousRow()) {
                        noMoreRowsInDirectionError();

                } else {
                        displayCurrentRow(tableData);
                }
        }

        /**
 * Shows the next row in the current list.
         */
        protected void doNext() {
                TableData tableData = getActiveTable();
                if(tableData.isListEmpty()) {
                        emptyListError();
                } else if (!tableData.nextRow()) {
                        noMoreRowsInDirectionError();
                } else {
                        displayCurrentRow(tableData);
                }
        }

        /**
 * Shows the current row in the current list.
         */
        protected void doCurrent() {
                TableData tableData = getActiveTable();
                if(tableData.isListEmpty()) {
                        emptyListError();
                } else {
                        displayCurrentRow(tableData);
                }
        }

        /**
 * Requests and performs a query.<br>
 * See class {@link Construct}.
         */
  protected void doQuery() {
                TableData tableData = getActiveTable();

    wm.setInterruptFlag(false);
    clearDisplayOnlyFields();
                // The Construct is built over the table's columns and fields so that the query
                // conditions are entered in the form fields themselves.
                Construct construct = new Construct(wm, tableData.getColumns(), null, tableData.getFields());
                tableData.setupQuery(construct, form);

    displayInputMessage("QUERY:  ESCAPE queries.  INTERRUPT discards query.  ARROW keys move cursor.",
      "Searches the active database table.",
                          tableData);
    construct.start();
    if(!wm.isInterruptFlag()) {
                        // loadQuery returns true when more rows matched than were loaded, as the
                        // message below reports; the load is capped by maxRows.
                        boolean moreRows = tableData.loadQuery(construct.getQuery());
                        if(tableData.isListEmpty()) {
                                noSatisfyingRowsError();
                        } else {
        if(moreRows)
                                        displayResultMessage(tableData.getRowCount() + " row(s) loaded, but more available", null);
                                    else
                                        displayResultMessage(tableData.getRowCount() + " row(s) found", null);
            displayCurrentRow(tableData);
                                raisePerformEvent(PerformableFormWithEvents.AFTER_QUERY);
      }
    }
        }

  /**
   * error null means success: the success text goes to the message line, otherwise the error is
   * shown.
   */
  private void displayResultMessage(String successMessage, String error) {
    if(error == null)
                        wm.message(successMessage);
    else
      wm.error(error);
  }

        private void displayError(String error) {
                wm.error(error);
        }

  protected void displayCurrentRow(TableData tableData) {
    // A null current row means the position holds a deleted row, so nothing is displayed and no
    // AFTER_DISPLAY is raised.
    if(tableData.getCurrentRow() == null)
			displayError("The current row position contains a deleted row");
    else {
                        tableData.displayCurrentRow(form);
      raisePerformEvent(PerformableFormWithEvents.AFTER_DISPLAY);
    }
        }

        TableData getActiveTable() {
                // Returns null while activeTable is still -1, which is how the first doTableChange
                // gets a null old table.
                return activeTable >= 0 && activeTable < tableData.length?
                        tableData[activeTable]: null;
        }

        void clearDisplayOnlyFields() {
                // Skips the event-thread call when no formonly field exists.
                if(displayOnlyFields.size() > 0)
                        GUIUtilities.inDispatchThread(true, new Runnable() {
                                        public void run() {
                                                Iterator it = displayOnlyFields.iterator();
                                                while(it.hasNext())
                                                        ((FormField)it.next()).getAdapter().clear();
                                        }
                                });
        }

        /**
         * A no-op unless the form implements PerformableFormWithEvents, which then receives the
         * event code and the active table's name.
         */
        protected void raisePerformEvent(int code) {
                if(form instanceof PerformableFormWithEvents)
                        ((PerformableFormWithEvents)form).onPerformEvent(code, getActiveTable().getTableName());
        }

        protected void emptyListError() {
                displayError("There are no rows in the current list");
        }

        protected void noMoreRowsInDirectionError() {
                displayError("There are no more rows in the direction you are going");
        }

        protected void noSatisfyingRowsError() {
                displayError("There are no rows satisfying the conditions");
        }

        protected void noMasterDefinedError() {
                displayError("No master table has been specified for this table");
        }

        protected void noDetailDefinedError() {
                displayError("No detail table has been specified for this table");
        }

        /**
 * Starts a version of Perform as a stand-alone program.<br>
 * Parameters (all parameters are mandatory):
 * <ol>
 *   <li>Name of form class (will be used to instantiate the form)</li>
 *   <li>Alias of database connection</li>
 * </ol>
         */
        public static void main(String... args) {
                // Exactly two arguments are accepted; any other count prints the usage text.
                if(args.length == 2) {
                        // The application puts its laf.* settings in UIManager, so it is created
                        // before the form that reads them.
                        final Application app = AppFactory.create("perform", "");
                        ArrayList classesTried = new ArrayList();
                        // classesTried collects every name attempted, so that a failure can list
                        // them all.
                        final Form form = instantiateForm(args[0], classesTried);
                        if(form == null) {
                                System.out.println();
                                System.out.println("Cannot instantiate form '" + args[0] + '\'');
                                System.out.println("Classes tried: ");
                                Iterator it = classesTried.iterator();
                                while(it.hasNext())
                                        System.out.println(it.next());
                        } else {
                                app.start(new Runnable() {
                                                public void run() {
                                                        // Runs inside the application: its UI helper serves
                                                        // as window manager, args[1] names the connection,
                                                        // and the max-rows property may be null, in which
                                                        // case perform uses 1000.
                                                        Perform.perform((WindowManager)app.getUIHelper(), app.getDB(args[1]), form, Int.valueOf(app.getProperty(MAX_ROWS_PROPERTY)));
                                                }
                                        });
                        }
                } else {
                        System.out.println();
                        System.out.println("Params: ");
                        System.out.println("  <form class name> <connection-alias>");
                        System.out.println();
                }
        }

        /**
 * Instantiates a form.<br>
 * The method {@link #instantiateForm2(String, ArrayList)} is called
 * to do the actual instantiation. If the form is not found,
 * {@link #instantiateForm2(String, ArrayList)} will be tried for the form path
 * which can be derived from the
 * resource path. If not found, the path is simplified by leaving
 * out leading directories.
 */
        static Form instantiateForm(String formClass, ArrayList classesTried) {
                // The argument is first tried as a class name exactly as given.
                Form form = instantiateForm2(formClass, classesTried);
                if(form == null) {
                        // Otherwise the argument is treated as a resource path, for example
                        // com/x/MyForm, and its .class file is looked up through the context class
                        // loader.
                        URL formUrl = Thread.currentThread().getContextClassLoader().getResource(formClass + ".class");
                        if(formUrl != null) {
                                String path = getFormPath(formUrl.getPath());
                                // The first retry uses the path as extracted, with its slashes
                                // kept.
                                form = instantiateForm2(path, classesTried);
                                // Leading directories are removed one at a time and slashes become
                                // dots. For "/opt/app/classes/com/x/MyForm" the tries are the full
                                // path, then "opt.app.classes.com.x.MyForm",
                                // "app.classes.com.x.MyForm", "classes.com.x.MyForm" and
                                // "com.x.MyForm", stopping at the first success or when no slash
                                // is left.
                                while(form == null) {
                                        int idx = path.indexOf('/');
                                        if(idx < 0)
                                                break;
                                        path = path.substring(idx + 1);
                                        form = instantiateForm2(path.replace('/', '.'), classesTried);
                                }
                        }
                }
                return form;
        }

        /**
 * Creates an instance of a form.
 */
        static Form instantiateForm2(String className, ArrayList classesTried) {
                Form form = null;
                Class clazz = null;
                // The name is recorded before the attempt, so failures are listed too.
                classesTried.add(className);
                try {
                        // An unknown class leaves clazz null and the method returns null instead
                        // of throwing.
                        clazz = Class.forName(className);
                } catch(ClassNotFoundException e) {}
                if(clazz != null) {
                        try {
                                // newInstance needs an accessible no-argument constructor; a class
                                // that is not a Form or cannot be created also leaves form null.
                                form = (Form)clazz.newInstance();
                        } catch(ClassCastException e) {
                        } catch (InstantiationException e) {
                        } catch (IllegalAccessException e) {
                        }
                }
                return form;
        }

        /**
 * Extracts file path from resource path (eliminates 'class' extension).
 */
        static String getFormPath(String path) {
                // Removes the 6 characters of ".class".
                path = path.substring(0, path.length() - 6);
                int i;
                // Scans back from the end while characters are identifier parts or slashes and
                // stops at the first other character, which stays in the result; index 0 is never
                // checked, so a path without such a character is returned whole, leading slash
                // included.
                for(i = path.length() - 1; i > 0; i--) {
                        char ch = path.charAt(i);
                        if(!Character.isJavaIdentifierPart(ch) && ch != '/')
                                break;
                }
                return path.substring(i);
        }

        /**
 * Runs Perform and manages the database operations for the form.<br>
 * Each option of the main menu is implemented as a method
 * of class {@link Perform} and can be modified (or replaced).
 *
 * @param wm window manager
 * @param dbHelper database
 * @param form The form to be performed. This must be an instance of
 * {@link PerformableForm}.
 * @param maxRows maximum number of rows loaded by a query; 1000 is used if null or not positive
         */
        public static void perform(WindowManager wm, DBHelper dbHelper, Form form, int maxRows) {
                // Int.isNull detects the framework's null int, so both a missing property value
                // and zero or negative values fall back to 1000 rows.
                if(Int.isNull(maxRows) || maxRows <= 0)
                        maxRows = 1000;
                Perform p = new Perform(wm, dbHelper, form, maxRows);
                p.perform();
        }
}
