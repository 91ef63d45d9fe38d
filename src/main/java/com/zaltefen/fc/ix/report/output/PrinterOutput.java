/*
 * Extends the report output contract with printing: setup supplies a service and attribute sets,
 * getDocFlavor and getLookupAttributes describe the document for service lookup, and execute
 * prints it.
 */
package com.zaltefen.fc.ix.report.output;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * Defines services required by printers
 */
public interface PrinterOutput extends ReportOutput {

	void setup(PrintService printer, AttributeSet lookupAttrs, DocAttributeSet docAttrs, PrintRequestAttributeSet printAttrs);

	DocFlavor getDocFlavor();

	AttributeSet getLookupAttributes();

	void execute();

}
