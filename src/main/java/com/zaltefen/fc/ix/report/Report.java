package com.zaltefen.fc.ix.report;

import com.zaltefen.fc.ix.lang.Bool;
import com.zaltefen.fc.ix.lang.CodedException;
import com.zaltefen.fc.ix.lang.Dbl;
import com.zaltefen.fc.ix.lang.ExceptionListener;
import com.zaltefen.fc.ix.lang.Flt;
import com.zaltefen.fc.ix.lang.I4GLType;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Lng;
import com.zaltefen.fc.ix.lang.NoMoreValuesException;
import com.zaltefen.fc.ix.lang.Obj;
import com.zaltefen.fc.ix.lang.Record;
import com.zaltefen.fc.ix.lang.Shrt;
import com.zaltefen.fc.ix.lang.Str;
import com.zaltefen.fc.ix.lang.blob.Blob;
import com.zaltefen.fc.ix.lang.blob.Clob;
import com.zaltefen.fc.ix.report.output.FileOutput;
import com.zaltefen.fc.ix.report.output.PipeOutput;
import com.zaltefen.fc.ix.report.output.ReportOutput;
import com.zaltefen.fc.ix.report.output.StreamOutput;
import com.zaltefen.fc.ix.report.printer.DraftPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A class representing the core functionality of the report writer object.
 * <p>
 * This class must be extended when more refined functionality is intended.
 */
@SuppressWarnings({"unchecked", "rawtypes", "serial"})
public class Report {

  // ----------------------------------------------------------
  // Properties
  // ----------------------------------------------------------

  private boolean useGlobalAggregates = false;
  private boolean needSort = false;
  private int leftMargin = 5;
  private int topMargin = 3;
  private int bottomMargin = 3;
  private int rightMargin = 132;
  private int trailerLines = 0;
  private int headerLines = 0;
  // 0 means page 1 uses headerLines.
  private int firstHeaderLines = 0;
  private int reportBodyLines = 0;
  private int pageLength = 66;
  // 1-based and includes the top margin lines already printed on the page.
  private int currentReportLine = 1;
  private int currentReportPage = 1;
  private int currentReportColumn = 1;

  private boolean firstRow = true;
  private boolean printingBody = false;
  private boolean printingTrailer = false;
  private boolean pageBodyEmpty = true;
  private boolean reportEmpty = true;
  // True from a page trailer until the next header is printed.
  private boolean trailerFired = false;
  private boolean printingHeader = false;

  boolean useTopOfPageCharacter = false;

  char topOfPageCharacter = '\0';

  /**
   * Set of groups used for report formatting.
   */
  private HashSet usedGroups = new HashSet();

  /**
   * Set of fields for the report.
   */
  private HashMap reportColumns = new HashMap();

  private SortingKey sortingKeys[];

  /**
   * Variable that maintains the current row values.
   */
  private Object currentRow[];

  /**
   * Variable that maintains the previous row values.
   */
  private Object previousRow[];

  /**
   * The output device the report is written to.
   */
  private ReportOutput output;

  /**
   * Temporary table holding the report rows when they must be sorted or aggregated.
   */
  private ReportTempTable tempTable;

  /**
   * Variable that maintains the hierarchy of the groups.
   */
  private String groupHierarchy[];

  private HashMap groupFunctions;

  private HashMap groupFunctionsToApply;

  private LinkedList globalFunctions;

  private ReportFunction[] globalFunctionsToApply;

  // ----------------------------------------------------------
  // Report output properties
  // ----------------------------------------------------------

  private int tabSize = 8;

  // ----------------------------------------------------------
  // Exception listener
  // ----------------------------------------------------------

  /**
   * Exception listener for the execution of the report.
   */
  protected ExceptionListener exceptionListener;

  /**
   * Factory for creating new instances of report outputs.
   */
  protected OutputFactory outputFactory;

  // ----------------------------------------------------------
  // Constructors
  // ----------------------------------------------------------

  /**
   * Creates a new report object with the given factory.
   * 
   * @param listener Object that will react to exceptions occurred while the report is printing.
   * @param factory Object used to create implementations of ReportOutput, used for output
   *        operations.
   * @see #setOutput(ReportOutput)
   */
  public Report(ExceptionListener listener, OutputFactory factory) {
    exceptionListener = listener;
    outputFactory = factory;
  }

  /**
   * Sets the output device of the report to the specified file.
   * <p>
   * If a file with the specified name is found, it will be overwritten.
   * 
   * @param filename The name of the file to be written.
   * @see #setOutput(ReportOutput)
   */
  public void setOutputToFile(String filename) {
    setOutputToFile(filename, false);
  }

  public void setOutputToFile(String filename, boolean append) {
    filename = filename.trim();
    // If the factory throws, the exception goes to the listener and the previous output stays in
    // place.
    try {
      setOutput(outputFactory.createFileOutput(filename, append));
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Sets the output of the report to the printer.
   */
  public void setOutputToPrinter() {
    try {
      setOutput(outputFactory.createPrinterOutput());
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  /**
   * Sets the report ouput device using the specified command.
   * 
   * @param command The command to execute.
   */
  public void setOutputToPipe(String command) {
    try {
      setOutput(outputFactory.createPipeOutput(command));
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  public void setOutputToScreen() {
    try {
      setOutput(outputFactory.createScreenOutput());
    } catch (Exception ex) {
      handleException(ex);
    }
  }

  public void setReportTabSize(int tabSize) {
    // Sizes below 1 are ignored and the previous size is kept.
    if (tabSize > 0) {
      this.tabSize = tabSize;
    }
  }

  public void addReportFunction(String groupName, ReportFunction function) {
    if (groupFunctions == null) {
      groupFunctions = new HashMap();
    }

    LinkedList lst = (LinkedList) groupFunctions.get(groupName);

    if (lst == null) {
      lst = new LinkedList();
      groupFunctions.put(groupName, lst);
    }

    lst.addLast(function);
  }

  public void addReportFunction(ReportFunction function) {
    if (globalFunctions == null) {
      globalFunctions = new LinkedList();
    }

    globalFunctions.addLast(function);
  }

  // ----------------------------------------------------------
  // Start & Stop
  // ----------------------------------------------------------

  /**
   * Initializes all variables and validates if everything is ready to begin operation. This method
   * must be called before calling execute.
   * 
   * @see #execute
   */
  public void start() {

    // Crea la salida por defecto si no se ha definido ninguna
    getOutput();

    // The rows are built once, sized by the field names, and a later start keeps them. Every
    // current value starts as one shared empty byte array, which becomes the previous value of the
    // first row fed unbuffered.
    if (currentRow == null) {
      int len = reportColumns.size();
      previousRow = new Object[len];
      currentRow = new Object[len];
      Object nullValue = new byte[] {};
      for (int i = 0; i < len; i++) {
        currentRow[i] = nullValue;
      }
    }

    reportBodyLines = 0;
    firstRow = true;
    currentReportLine = 1;
    currentReportPage = 1;
    currentReportColumn = 1;

    if (groupFunctions != null) {
      // Function lists are copied into arrays here, so functions added after start apply only from
      // the next start.
      groupFunctionsToApply = new HashMap();
      Iterator i = groupFunctions.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        LinkedList lst = (LinkedList) e.getValue();
        int j = 0, len = lst.size();
        ReportFunction[] functions = new ReportFunction[len];
        Iterator it = lst.iterator();
        while (it.hasNext()) {
          functions[j++] = (ReportFunction) it.next();
        }
        groupFunctionsToApply.put(e.getKey(), functions);
      }
    } else {
      groupFunctionsToApply = null;
    }

    if (globalFunctions != null) {
      useGlobalAggregates = true;
      globalFunctionsToApply = new ReportFunction[globalFunctions.size()];
      int j = 0;
      Iterator i = globalFunctions.iterator();
      while (i.hasNext()) {
        globalFunctionsToApply[j++] = (ReportFunction) i.next();
      }
    } else {
      useGlobalAggregates = false;
      globalFunctionsToApply = null;
    }

    // Rows are buffered when sorting is on or global aggregates exist; otherwise each row is
    // printed as it arrives.
    if (needSort) {
      tempTable = createTempTable(sortingKeys);
    } else if (useGlobalAggregates) {
      tempTable = createTempTable();
    }

    // getOutput above leaves output null only when the factory failed.
    output.startReport(leftMargin, topMargin, bottomMargin, pageLength, topOfPageCharacter);
  }

  /**
   * Creates a temp table sorted by the given keys.
   */
  protected ReportTempTable createTempTable(SortingKey... keys) {
    return new SortedTempTable(keys);
  }

  /**
   * Creates an unsorted temp table.
   */
  protected ReportTempTable createTempTable() {
    return new UnsortedTempTable(20480);
  }

  // Without a listener the exception is dropped.
  protected void handleException(Exception ex) {
    if (exceptionListener != null) {
      exceptionListener.onException(ex);
    }
  }

  // ----------------------------------------------------------
  // Output methods
  // ----------------------------------------------------------

  /**
   * Feeds the values of the given record to the report as a new row. When the report is sorted or
   * uses global aggregates, the row is stored until {@link #execute()} is called.
   * 
   * @see #execute
   * @see #start
   */
  public void outputTo(Record r) {

    reportEmpty = false;

    if (useGlobalAggregates || needSort) {
      int len = currentRow.length;
      for (int i = 0; i < len; i++) {
        // Every I4GLType except Blob is stored as its clone(), so the buffered row does not hold
        // the record's own object.
        currentRow[i] = r.getObject();
        currentRow[i] = (currentRow[i] instanceof I4GLType && !(currentRow[i] instanceof Blob)) ? ((I4GLType) currentRow[i])
        .clone() : currentRow[i];
      }
      // currentRow is reused for every input row, so a copy of the array is stored and each
      // buffered row is a separate array.
      tempTable.addRow(cloneRow(currentRow));

      // The record is rewound so onParamLoad reads it from its first value; it is rewound again at
      // the end for the caller.
      r.reset();

      onParamLoad(r);

      // Global aggregates are computed while rows are collected, so they already cover every row
      // before execute replays the first one.
      if (useGlobalAggregates) {
        int len1 = globalFunctionsToApply.length;
        for (int i = 0; i < len1; i++) {
          globalFunctionsToApply[i].compute();
        }
      }

    } else {
      int len = currentRow.length;

      for (int i = 0; i < len; i++) {
        // The old value is kept in previousRow so groupChanged can compare it with the new one
        // before any event fires.
        previousRow[i] = currentRow[i];
        currentRow[i] = r.getObject();
        currentRow[i] = (currentRow[i] instanceof I4GLType && !(currentRow[i] instanceof Blob)) ? ((I4GLType) currentRow[i])
        .clone() : currentRow[i];
      }

      r.reset();

      processReportRow(firstRow, r);
      firstRow = false;
    }
    r.reset();
  }

  /**
   * Feeds a row without values to the report.
   * 
   * @see #outputTo(Record)
   * @see #start
   */
  public void outputTo() {

    reportEmpty = false;

    if (useGlobalAggregates) {
      int len = globalFunctionsToApply.length;
      for (int i = 0; i < len; i++) {
        globalFunctionsToApply[i].compute();
      }
    }

    // This row is processed at once even when rows are buffered; currentRow and previousRow stay
    // as they were, and onParamLoad receives null.
    processReportRow(firstRow, null);
    firstRow = false;
  }

  /**
   * Processes a row read back from the temporary table.
   * 
   * @param row The array of objects representing a report row. The array should have the same
   *        number of elements of the report.
   * @see #outputTo(Record)
   * @see #start
   */
  private void outputTo(Object... row) {

    reportEmpty = false;

    // Arrays are swapped, not copied, so each row passed in must be its own array and must not be
    // reused for the following row.
    previousRow = currentRow;
    currentRow = row;

    processReportRow(firstRow, new Record(row));
    firstRow = false;
  }

  private static Object[] cloneRow(Object... row) {
    Object[] result = new Object[row.length];
    System.arraycopy(row, 0, result, 0, row.length);
    return result;
  }

  /**
   * Finishes the execution of the report. This method will generate any report trailer.
   */
  public void execute() {
    if (useGlobalAggregates || needSort) {
      // Replay the rows stored in the temporary table.

      tempTable.closeOutput();
      // Nulling the reused row makes the first replayed row compare against nulls, so every group
      // with a non-null value counts as changed and fires its before-group event.
      firstRow = true;
      int len = currentRow.length;
      for (int i = 0; i < len; i++) {
        currentRow[i] = null;
      }

      Object[] row = tempTable.getRow();
      while (row != null) {
        outputTo(row);
        row = tempTable.getRow();
      }
      // Only a non-empty report fires the closing events; passing true forces every used group to
      // close.
      if (!reportEmpty) {
        // fire any final events
        raiseAfterGroupEvents(true);
        onLastRow();
      }
      tempTable.closeInput();
    } else if (!reportEmpty) {
      // fire any final events
      raiseAfterGroupEvents(true);
      onLastRow();
    }

    // An empty report gets no trailer and is cancelled instead of ended.
    if (!reportEmpty) {
      ejectPage();
      output.endReport();
    } else {
      output.cancelReport();
    }
  }

  // ----------------------------------------------------------
  // Report methods
  // ----------------------------------------------------------

  /**
   * Indicates the number of remaining lines for triggering a page break.
   */
  protected int remainingLinesForBreak() {

    // Lines left in the page body. currentReportLine already includes the top margin and header,
    // so both are added back. Example: pageLength 66, margins 3 and 3, headerLines 5, no trailer
    // gives a body of 55; after the header the line is 9, and 55 + 5 + 3 - 9 + 1 = 55. Page 1 uses
    // firstHeaderLines unless it is 0.
    return reportBodyLines
        + ((currentReportPage == 1) ? (firstHeaderLines == 0) ? headerLines : firstHeaderLines
            : headerLines) + topMargin - currentReportLine + 1;
  }

  private boolean isBeyondBody() {
    // While the trailer prints, the page never counts as full, so trailer lines cannot start a
    // nested page break.
    if (!printingTrailer && (remainingLinesForBreak() <= 0)) {
      return true;
    } else {
      return false;
    }
  }

  private void calculateBodyLines() {
    // With the defaults (66 lines, margins 3 and 3, no header or trailer) the body holds 60 lines.
    reportBodyLines = pageLength
        - ((currentReportPage == 1) ? ((firstHeaderLines == 0) ? headerLines : firstHeaderLines)
            : headerLines) - trailerLines - topMargin - bottomMargin;
  }

  protected boolean trailerDefined() {
    if (trailerLines > 0) {
      return true;
    } else {
      return false;
    }
  }

  protected void ejectPage() {
    // trailerFired means the page was already closed and no header has printed since, so ejecting
    // again would add an empty page.
    if (!trailerFired) {
      prepareForPageBreak();
      printingBody = false;
      fireOnPageTrailer(true);
    }
  }

  private void processReportRow(boolean firstRow, Record r) {

    if (firstRow) {
      calculateBodyLines();
      onParamLoad(r);
      printingBody = false;
      // The first page header follows onParamLoad, so it can show the first row's values.
      fireOnFirstPageHeader();
    } else {
      // After-group events run before onParamLoad, so they still see the parameters of the
      // previous row.
      raiseAfterGroupEvents(false);
      onParamLoad(r);
    }

    // Group aggregates are computed after the before-group events and before onEveryRow, so
    // onEveryRow sees totals that include this row.
    raiseBeforeGroupEvents();

    // Aplicar las funciones agregadas de todos los grupos
    if (groupFunctionsToApply != null) {
      Iterator i = groupFunctionsToApply.values().iterator();
      while (i.hasNext()) {
        ReportFunction[] functions = (ReportFunction[]) i.next();
        int len = functions.length;
        for (int j = 0; j < len; j++) {
          functions[j].compute();
        }
      }
    }
    printingBody = true;
    fireOnEveryRow();
  }

  private void raiseBeforeGroupEvents() {

    if (groupHierarchy != null) {

      boolean change = false;
      printingBody = true;
      // raise before group event
      int len = groupHierarchy.length;

      for (int i = 0; i < len; i++) {
        String currentGroup = groupHierarchy[i];
        // Once a group changes, every later group in the hierarchy counts as changed too, since
        // change is never reset in the loop.
        if (!change) {
          change = groupChanged(currentGroup);
        }
        // Only groups registered with setUsedGroups get events, but a change in an unused outer
        // group still carries to the inner ones.
        if (change && usedGroups.contains(currentGroup)) {
          onBeforeGroup(currentGroup);
        }
      }
    }
  }

  private boolean groupChanged(String groupName) {
    // The group name must be one of the field names, otherwise the lookup yields null and the
    // unboxing fails.
    int i = ((Integer) reportColumns.get(groupName)).intValue();
    Object previous = previousRow[i];
    Object current = currentRow[i];

    // A null on one side only is a change; null on both sides is none.
    if (previous == null) {
      if (current != null) {
        return true;
      } else {
        return false;
      }
    } else if (current == null) {
      return true;
    } else {
      Class prevClass = previous.getClass();
      Class currClass = current.getClass();

      // Si las clases son iguales y es un I4GLType
      if (prevClass == currClass) {
        if (previous instanceof I4GLType) {
          return i4glTypeChanged((I4GLType) previous, (I4GLType) current);
        } else {
          // string values
          if (previous == "") {
            if (current != "") {
              return true;
            } else {
              return false;
            }
          } else if (current == "") {
            if (previous != "") {
              return true;
            } else {
              return false;
            }
          } else {
            return (!previous.equals(current));
          }
        }
      } else {
        if (previous instanceof I4GLType && current instanceof I4GLType) {
          // Objetos I4GL de diferente clase
          return i4glTypeChanged((I4GLType) previous, (I4GLType) current);
        } else {
          // Otros objetos
          if (Obj.isNull(previous, prevClass)) {
            return (!Obj.isNull(current, currClass));
          } else if (Obj.isNull(current, currClass)) {
            return true;
          } else {
            return (!current.equals(previous));
          }
        }
      }
    }
  }

  boolean i4glTypeChanged(I4GLType prev, I4GLType curr) {
    boolean isnull;
    // Changed when exactly one side is null, or both are non-null and compareTo is not 0; two
    // nulls count as equal.
    if (((isnull = prev.isNull()) != curr.isNull())
        || !(isnull || (prev.compareTo(curr) == 0))) {
      return true;
    } else {
      return false;
    }
  }

  private void raiseAfterGroupEvents(boolean last) {

    if (groupHierarchy != null) {

      // With last set, every used group counts as changed, which closes all groups at the end of
      // the report.
      boolean change = last;
      LinkedList eventList = new LinkedList();
      // collect the groups that raise an after group event
      int len = groupHierarchy.length;
      for (int i = 0; i < len; i++) {
        String currentGroup = groupHierarchy[i];
        if (!change) {
          change = groupChanged(currentGroup);
        }
        if (change && usedGroups.contains(currentGroup)) {
          eventList.addLast(currentGroup);
        }
      }

      printingBody = true;
      // Groups are taken from the end of the list, so after-group events run innermost first.
      while (!eventList.isEmpty()) {
        String currentGroup = (String) eventList.removeLast();
        onAfterGroup(currentGroup);

        // Functions are reset only after onAfterGroup, so values read in that event still cover
        // the group that just ended.
        if (groupFunctionsToApply != null) {

          ReportFunction[] functions = (ReportFunction[]) groupFunctionsToApply.get(currentGroup);
          if (functions != null) {
            int len1 = functions.length;
            for (int i = 0; i < len1; i++) {
              functions[i].reset();
            }
          }
        }
      }
    }
  }

  public void setReportOrdering() {
    needSort = true;
  }

  /**
   * Sets the field names of the report. The field names are used for tracking the groups; each
   * name is mapped to its position in the row.
   * 
   * @param names The column names of the report rows.
   * @see #setGroupHierarchy
   * @see #setUsedGroups
   */
  public void setFieldNames(String... names) {
    int len = names.length;
    for (int i = 0; i < len; i++) {
      reportColumns.put(names[i], new Integer(i));
    }
  }

  /**
   * Sets the top margin for the report.
   */
  public void setTopMargin(int topMargin) {
    this.topMargin = topMargin;
  }

  /**
   * Sets the bottom margin for the report.
   */
  public void setBottomMargin(int bottomMargin) {
    this.bottomMargin = bottomMargin;
  }

  /**
   * Sets the left margin for the report.
   */
  public void setLeftMargin(int leftMargin) {
    this.leftMargin = leftMargin;
  }

  /**
   * Sets the right margin for the report.
   */
  public void setRightMargin(int rightMargin) {
    this.rightMargin = rightMargin;
  }

  /**
   * Sets the page length for the report (in lines).
   */
  public void setPageLength(int pageLength) {
    this.pageLength = pageLength;
  }

  /**
   * Sets the number of lines that the page trailer takes.
   * 
   * @param trailerLines The number of lines to reserve for trailer.
   */
  public void setTrailerLines(int trailerLines) {
    this.trailerLines = trailerLines;
  }

  /**
   * Sets the number of lines that the header takes. The first header lines are set to the same
   * value.
   * 
   * @param headerLines The number of lines to reserve for header.
   */
  public void setHeaderLines(int headerLines) {
    this.headerLines = headerLines;
    this.firstHeaderLines = headerLines;
  }

  /**
   * Sets the number of lines that the first header takes.
   * 
   * @param firstHeaderLines The number of lines to reserve for first header.
   */
  public void setFirstHeaderLines(int firstHeaderLines) {
    this.firstHeaderLines = firstHeaderLines;
  }

  public void setTopOfPageCharacter(String controlString) {
    // Convert 4gl's control character to ASCII 1 ~ 27
    boolean isControlChar = (controlString.charAt(0) == '^');
    useTopOfPageCharacter = true;
    if (isControlChar) {
      // A lone '^' enables the character but keeps the previous value; an empty string throws from
      // charAt(0).
      if (controlString.length() > 1) {
        char letter = controlString.charAt(1);
        // The letter is turned into its control code: '^A' gives 1 and '^L' gives 12.
        topOfPageCharacter = (char) (letter - 64);
      }
    } else {
      topOfPageCharacter = controlString.charAt(0);
    }
  }

  /**
   * Sends the specified text followed by a carriage return to the output device.
   * 
   * @param values The text to send.
   */
  public void println(Object... values) {
    print(values);
    println();
  }

  public void println(Object value) {
    print(value);
    println();
  }

  /**
   * Sends a carriage return to the output device.
   */
  public void println() {
    skipLines(1);
  }

  /**
   * Sends as much text as posible to the output device.
   * 
   * @param values The text to send.
   */
  public void print(Object... values) {
    int len = values.length;
    for (int i = 0; i < len; i++) {
      print(values[i]);
    }
  }

  /**
   * Sends as much text as posible to the output device. This method should also process the
   * different InfoX types and record objects.
   * 
   * @param value The text to send.
   */
  public void print(Object value) {
    checkToFireHeader();

    if (value instanceof Blob) {
      print((Blob) value);
    } else if (value instanceof I4GLType) {
      print(((I4GLType) value).toString());
    } else if (value instanceof Record) {
      Record r = (Record) value;
      r.reset();

      try {
        Object field = null;
        // The loop ends only through NoMoreValuesException; the record is rewound on every exit so
        // it can be read again.
        for (;;) {
          field = r.getObject();
          // Fields that are not Serializable are skipped.
          if (field instanceof Serializable) {
            print(field);
          }
        }
      } catch (NoMoreValuesException e) {
        r.reset();
      } catch (Throwable e) {
        r.reset();
        throw e;
      }
    } else {
      // Matched values are turned into text and go through print(String); any other value is
      // handed to the output at the current position without moving the column.
      Class valueClass = value.getClass();
      if (valueClass == Str.CLASS) {
        print((String) value);
      } else if (valueClass == Int.CLASS) {
        print(Int.toString(((Integer) value).intValue()));
      } else if (valueClass == Shrt.CLASS) {
        print(Shrt.toString(((Short) value).shortValue()));
      } else if (valueClass == Lng.CLASS) {
        print(Lng.toString(((Long) value).longValue()));
      } else if (valueClass == Dbl.CLASS) {
        print(Dbl.toString(((Double) value).doubleValue()));
      } else if (valueClass == Flt.CLASS) {
        print(Flt.toString(((Float) value).floatValue()));
      } else if (valueClass == Bool.CLASS) {
        print(Bool.toString(((Boolean) value).booleanValue()));
      } else {
        // Support for any class and the need of processing
        output.print(currentReportColumn, currentReportLine, value);
      }
    }
  }

  public void print(int column, int row, Object data) {
    output.print(column, row, data);
  }

  /**
   * Sends as much text as posible to the output device.
   * 
   * @param text The text to send.
   */
  public void print(String text) {
    checkToFireHeader();
    // The left margin is emitted only at the start of a line.
    if (currentReportColumn == 1) {
      output.printLeftMargin();
    }
    output.print(text);
    // Header and trailer text leave pageBodyEmpty set, so skipToNewPage on page 1 does nothing
    // until body text is printed.
    if (printingBody) {
      pageBodyEmpty = false;
    }
    // The column advances by characters, so a tab counts as one column here.
    currentReportColumn += text.length();
  }

  public void print(Blob text) {
    // Only Clob content is printed, starting at column 1 and wrapped at rightMargin; other blobs
    // print nothing.
    if (text instanceof Clob) {
      printReader(new InputStreamReader(text.getStream()), 1, rightMargin);
    }
  }

  protected void customObjectPrint(Object value, Class valueClass) {
    checkToFireHeader();
    print(value.toString());
  }

  /**
   * Sends the specified file including the final carriage return to the output device.
   * 
   * @param filename The name of the file to send.
   */
  public void printFile(String filename) {
    checkToFireHeader();

    try {
      BufferedReader reader = new BufferedReader(new FileReader(filename));
      String line;

      while ((line = reader.readLine()) != null) {
        print(line);
        // Each file line goes through println, so page breaks and headers apply as for any other
        // line.
        println();
      }

      reader.close();

    } catch (FileNotFoundException e) {
      handleException(new CodedException(-200006, filename));
    } catch (IOException e) {
      handleException(new CodedException(-200007, e.getMessage(), filename));
    }
  }

  // ----------------------------------------------------------
  // Line manipulation
  // ----------------------------------------------------------

  public void goToColumn(int column) {
    // Does nothing when already at or past the column; the column never moves back.
    if (currentReportColumn < column) {
      print(Str.spaces(column - currentReportColumn));
    }
  }

  public int getLineNumber() {
    // A pending page header is printed before the line number is computed.
    checkToFireHeader();

    // Inside the header the top margin is not counted: with topMargin 3, line 4 gives 0 during the
    // header and 3 elsewhere.
    if (!printingHeader) {
      return currentReportLine - 1;
    } else {
      return (currentReportLine - topMargin) - 1;
    }
  }

  public int getPageNumber() {
    return currentReportPage;
  }

  public void skipLines(int lines) {

    checkToFireHeader();

    int tmpCurrentReportLine = currentReportLine;

    currentReportLine += lines;

    // The line count is restored because these lines are not printed; the page is broken instead.
    if (isBeyondBody()) {
      currentReportLine = tmpCurrentReportLine;
      skipToNewPage(false);
    } else {
      currentReportColumn = 1;
      output.skipLines(lines);
    }
  }

  /**
   * Forces the report to a new page.
   */
  public void skipToNewPage() {
    skipToNewPage(true);
  }

  // ----------------------------------------------------------
  // Page control methods
  // ----------------------------------------------------------

  private void prepareForPageBreak() {
    // With a trailer, blank lines fill the rest of the body so the trailer starts at the same line
    // on every page; remainingLinesForBreak is 0 afterwards.
    if (trailerDefined()) {
      // rellenar con vacios hasta la linea que trigger el
      // breaking
      int remainingLines = remainingLinesForBreak();
      output.skipLines(remainingLines);
      currentReportLine += remainingLines;
      currentReportColumn = 1;
    }
  }

  protected void skipToNewPage(boolean forced) {
    // Nothing happens while page 1 has no body output, or at line 1, column 1, where a break has
    // just happened and its header is still pending.
    if (!pageBodyEmpty || currentReportPage > 1) {
      if (!(currentReportLine == 1 && currentReportColumn == 1)) {
        prepareForPageBreak();

        // Hubo datos en la pagina, redisparar el trailer
        printingBody = false;
        fireOnPageTrailer(false);

        // Line and column restart at 1; the next header comes from checkToFireHeader, not from
        // here.
        currentReportLine = 1;
        currentReportPage++;
        currentReportColumn = 1;
        calculateBodyLines();
      }
    }
  }

  /**
   * Ensures the availability of the requested number of lines in the current page.
   * <p>
   * The {@link #skipToNewPage()} method is invoked automatically to fulfill the request.
   * 
   * @param lines The number of lines needed.
   */
  public void needLines(int lines) {
    checkToFireHeader();

    // When fewer lines remain than requested, the page is broken and the next header printed right
    // away, so the caller's lines follow it.
    if (remainingLinesForBreak() < lines) {
      skipToNewPage();
      checkToFireHeader();
    }
  }

  public void setGroupHierarchy(String[] names, boolean[] descending) {
    // Names run from the outermost group to the innermost; before-group events follow this order,
    // after-group events the reverse.
    groupHierarchy = names;
    if (this.needSort) {
      int len = names.length;

      sortingKeys = new SortingKey[len];

      for (int i = 0; i < len; i++) {
        // setFieldNames and setReportOrdering must be called first; keys are built only when
        // sorting is on, and descending needs an entry for each name.
        sortingKeys[i] = new SortingKey(((Integer) reportColumns.get(names[i])).intValue(),
            descending[i]);
      }
    }
  }

  public void setUsedGroups(String... names) {
    int len = names.length;
    for (int i = 0; i < len; i++) {
      usedGroups.add(names[i]);
    }
  }

  // ----------------------------------------------------------
  // Report events
  // ----------------------------------------------------------

  /**
   * Method fired on every row produced by the the report query.
   * 
   * @param row The record used for the report output.
   */
  protected void onParamLoad(Record row) {
    // empty event
  }

  /**
   * Method fired on the first report page.
   */
  protected void onFirstPageHeader() {
    onPageHeader();
  }

  /**
   * Method fired on every page header.
   */
  protected void onPageHeader() {
    // empty event
  }

  /**
   * Method fired before every aggregate of a group of data.
   * <p>
   * Some of the most important details to consider are:<br>
   * <ul>
   * <li>Nested aggregates must be processed in aggregate order from the most generic to the most
   * detailed.</li>
   * <li>Aggregates for a group should be marked as used (use the {@link #setUsedGroups} method).</li>
   * <li>All aggregate values of a used group reflects aggregated values between beforeGroup and
   * afterGroup methods.</li>
   * </ul>
   * 
   * @param groupName The group to process.
   */
  protected void onBeforeGroup(String groupName) {
    // empty event
  }

  /**
   * Method fired after every aggregate of a group of data.
   * <p>
   * Some of the most important details to consider are:<br>
   * <ul>
   * <li>Nested aggregates must be processed in aggregate order from the most detailed group to the
   * most generic.</li>
   * <li>Aggregates for a group should be marked as used (use the {@link #setUsedGroups} method).</li>
   * <li>All aggregate values of a used group reflects aggregated values between beforeGroup and
   * afterGroup methods.</li>
   * </ul>
   * 
   * @param groupName The group to process.
   */
  protected void onAfterGroup(String groupName) {
    // empty event
  }

  // The header of a new page is printed lazily, on the first output after the trailer, so a break
  // at the very end leaves no header-only page.
  private void checkToFireHeader() {
    if (this.trailerFired) {
      fireOnPageHeader();
      // Recalculated after the header because page 1 may reserve a different number of header
      // lines.
      calculateBodyLines();
    }
  }

  protected void fireOnEveryRow() {
    onEveryRow();
  }

  /**
   * Method fired on every row processed (after all aggregates take place).
   */
  protected void onEveryRow() {
    // empty event
  }

  private void fireOnPageHeader() {
    trailerFired = false;
    printingHeader = true;
    printTopMargin();
    onPageHeader();
    printingHeader = false;
    printingBody = true;
    pageBodyEmpty = true;
  }

  // Unlike fireOnPageHeader, printingBody and pageBodyEmpty are left for processReportRow to set.
  private void fireOnFirstPageHeader() {
    trailerFired = false;
    printingHeader = true;
    printTopMargin();
    onFirstPageHeader();
    printingHeader = false;
  }

  private void fireOnPageTrailer(boolean ejectingLastPage) {
    printingTrailer = true;
    onPageTrailer();
    printBottomMargin(ejectingLastPage);
    printingTrailer = false;
    // Set last, so the next output prints the header of the following page.
    trailerFired = true;
  }

  /**
   * Method fired in every page trailer.
   * <p>
   * Some of the most important details to consider are:<br>
   * <ul>
   * <li>This method must be invoked just before ejecting the page.</li>
   * <li>You must be aware of the available space defined for the trailer.</li>
   * </ul>
   */
  protected void onPageTrailer() {
    // Empty event
  }

  protected void onLastRow() {
    // Empty event
  }

  protected static int compareTuples(Object[] t1, Object[] t2, SortingKey... keys) {
    int result = 0;
    int len = keys.length;

    // Keys are compared in order and the first non-zero result decides; descending negates only
    // that key's result.
    for (int i = 0; i < len && result == 0; i++) {
      Object value = t1[keys[i].index];
      if (value instanceof I4GLType) {
        result = ((I4GLType) value).compareTo(t2[keys[i].index]);
      } else {
        Class valueClass = value.getClass();
        if (valueClass == Str.CLASS) {
          result = ((String) value).compareTo((String) t2[keys[i].index]);
        } else if (valueClass == Int.CLASS) {
          int a = ((Integer) value).intValue();
          int b = ((Integer) t2[keys[i].index]).intValue();
          result = (a == b) ? 0 : (a < b) ? -1 : 1;
        } else if (valueClass == Shrt.CLASS) {
          short a = ((Short) value).shortValue();
          short b = ((Short) t2[keys[i].index]).shortValue();
          result = (a == b) ? 0 : (a < b) ? -1 : 1;
        } else if (valueClass == Dbl.CLASS) {
          double a = ((Double) value).doubleValue();
          double b = ((Double) t2[keys[i].index]).doubleValue();
          result = (a == b) ? 0 : (a < b) ? -1 : 1;
        } else if (valueClass == Lng.CLASS) {
          long a = ((Long) value).longValue();
          long b = ((Long) t2[keys[i].index]).longValue();
          result = (a == b) ? 0 : (a < b) ? -1 : 1;
        } else if (valueClass == Flt.CLASS) {
          float a = ((Float) value).floatValue();
          float b = ((Float) t2[keys[i].index]).floatValue();
          result = (a == b) ? 0 : (a < b) ? -1 : 1;
        } else {
          // Other objects & unknown types cannot be sorted. Exception must be returned!
          throw new CodedException(-100070, null);
        }
      }
      if (keys[i].descending) {
        result = -result;
      }
    }
    return result;
  }

  public void printBlock(String text) {
    printReader(new StringReader(Str.rTrim(text)), currentReportColumn, rightMargin);
  }

  public void printBlock(Blob blob) {
    printBlock(blob, rightMargin);
  }

  public void printBlock(String text, int rMargin) {
    printReader(new StringReader(Str.rTrim(text)), currentReportColumn, rMargin);
  }

  public void printBlock(Blob blob, int rMargin) {
    if (blob instanceof Clob) {
      printReader(new InputStreamReader(blob.getStream()), currentReportColumn, rMargin);
    }
  }

  private void printReader(Reader r, int lMargin, int rMargin) {
    // An out-of-range margin is reported to the listener, but printing continues.
    if (rMargin < currentReportColumn
        || rMargin > rightMargin) {
      handleException(new CodedException(-200022, null));
    }

    try {
      BufferedReader reader = new BufferedReader(r);
      String line;

      while ((line = reader.readLine()) != null) {

        // Columns left up to and including rMargin: at column 1 with rMargin 80 this is 80.
        int spacesToRMargin = rMargin - currentReportColumn + 1;

        while (line.length() > 0) {

          // 1. Expandir tabuladores cercanos al spacesToRMargin (si es menor
          // que el siguiente tabulador entonces reemplazarlo
          int c;
          // Only tabs before the margin are expanded; a tab whose stop lies at or past rMargin is
          // filled only up to the margin.
          while ((c = line.indexOf('\t')) != -1
              && c < spacesToRMargin) {
            int posTab = currentReportColumn + c + 1;
            int endTab = nextTabStopColumn(posTab);
            if (endTab < rMargin) {
              line = replaceTab(line, c, toNextTabStop(posTab));
            } else {
              line = replaceTab(line, c, rMargin - posTab + 1);
            }
          }
          // 2. Buscar último espacio en la linea

          String tmp = line.substring(0, Math.min(line.length(), spacesToRMargin + 1));

          // tmp holds one character more than fits, so a space just past the last fitting column
          // still counts as a break point.
          int index = tmp.lastIndexOf(' ');

          // A line that fits is padded with spaces through rMargin.
          if (line.length() <= spacesToRMargin) {
            // Quepa completa
            print(line);
            line = "";
            spacesToRMargin = rMargin - currentReportColumn + 1;
            print(Str.spaces(spacesToRMargin));
          } else {

            // Without a space the text is cut at the margin.
            if (index == -1) {
              // Corta en limite
              println(tmp.substring(0, tmp.length() - 1));
              line = line.substring(tmp.length() - 1);
              goToColumn(lMargin);
              spacesToRMargin = rMargin - currentReportColumn + 1;
            } else {
              // Corta en espacio
              print(tmp.substring(0, index));
              if (currentReportColumn < rMargin) {
                // skip to column
                println(Str.spaces(rMargin - currentReportColumn));
              } else if (currentReportColumn == rMargin) {
                // one character to be skipped
                println(" ");
              } else {
                // column beyond right margin
                println();
              }
              goToColumn(lMargin);
              spacesToRMargin = rMargin - currentReportColumn + 1;
              line = line.substring(index + 1);
            }
          }
        }
      }
    } catch (IOException ex) {
      handleException(ex);
    } finally {
      try { r.close(); } catch (IOException ex) {}
    }
  }

  private int nextTabStopColumn(int pos) {
    return pos + toNextTabStop(pos);
  }

  private int toNextTabStop(int pos) {
    // With tabSize 8, pos 3 gives 5 and pos 8 gives 8, a full stop rather than 0.
    return tabSize - (pos % tabSize);
  }

  private String replaceTab(String str, int pos, int count) {
    return new StringBuffer(str).replace(pos, pos + 1, Str.spaces(count)).toString();
  }

  private void printTopMargin() {
    output.newPage(currentReportPage);
    // The top margin is counted in currentReportLine, which remainingLinesForBreak relies on.
    currentReportLine += topMargin;
    output.printTopMargin();
  }

  private void printBottomMargin(boolean ejectingLastPage) {
    // Without a trailer the page was not padded, so the unused body lines are passed to the output
    // together with the bottom margin. The lines the trailer printed are not taken from them.
    int remainingLines = remainingLinesForBreak() + trailerLines;
    currentReportLine += bottomMargin + remainingLines;
    output.printBottomMargin(remainingLines, ejectingLastPage);
  }

  // ----------------------------------------------------------
  // Output device
  // ----------------------------------------------------------

  /**
   * Sets the output device for the report.
   * 
   * @param output The output device.
   */
  public void setOutput(ReportOutput output) {
    this.output = output;
  }

  protected ReportOutput getOutput() {
    if (output == null) {
      try {
        setOutput(outputFactory.createDefaultOutput());
      } catch (Exception ex) {
        handleException(ex);
      }
    }
    return output;
  }

  // ----------------------------------------------------------
  // Internal classes
  // ----------------------------------------------------------

  protected static class SortingKey {

    public int index = 0;
    public boolean descending = false;

    protected SortingKey(int index, boolean descending) {
      this.index = index;
      this.descending = descending;
    }
  }

  // ----------------------------------------------------------
  // Factories
  // ----------------------------------------------------------

  public static class DefaultOutputFactory implements OutputFactory {

    public ReportOutput createScreenOutput() {
      // Closing the report must not close System.out, only flush it.
      return new StreamOutput(new FilterOutputStream(System.out) {
        @Override
        public void close() throws IOException {
          flush();
        }
      }, null);
    }

    public ReportOutput createFileOutput(String filename, boolean append) throws Exception {
      return new FileOutput(new File(filename), null, append);
    }

    public ReportOutput createPipeOutput(String command) throws IOException {
      return new PipeOutput(command, null);
    }

    public ReportOutput createPrinterOutput() throws Exception {
      return new DraftPrinter(null, true);
    }

    public ReportOutput createDefaultOutput() {
      // The default output is the screen.
      return createScreenOutput();
    }
  }

  // Any method may throw; Report passes the exception to its listener and keeps the current
  // output.
  public interface OutputFactory {

    public ReportOutput createScreenOutput() throws Exception;

    public ReportOutput createFileOutput(String filename, boolean append)
        throws Exception;

    public ReportOutput createPipeOutput(String command) throws Exception;

    public ReportOutput createPrinterOutput() throws Exception;

    public ReportOutput createDefaultOutput() throws Exception;
  }
}
