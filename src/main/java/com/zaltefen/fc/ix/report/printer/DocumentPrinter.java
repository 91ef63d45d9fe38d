/*
 * Base for printers that collect report output through CompoundReportOutput and then submit it to
 * a Java Print Service. setup stores the service and attribute sets; execute finds a service if
 * none was given and passes everything to the subclass's execute overload. When built with
 * printOnReportEnd, endReport first ends every output and then prints, so the document is complete
 * before printing begins.
 */
package com.zaltefen.fc.ix.report.printer;

import com.zaltefen.fc.ix.report.output.CompoundReportOutput;
import com.zaltefen.fc.ix.report.output.PrinterOutput;

import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public abstract class DocumentPrinter extends CompoundReportOutput implements PrinterOutput {

	private PrintService printService;
	private AttributeSet lookupAttrs;
	private DocAttributeSet docAttrs;
	private PrintRequestAttributeSet printAttrs;
	/**
	 * When true, endReport triggers printing; otherwise a caller must invoke execute.
	 */
	private boolean printOnReportEnd;

	protected DocumentPrinter(final boolean printOnReportEnd) {
		this.printOnReportEnd = printOnReportEnd;
	}

	public void endReport() {
		super.endReport();
		if (this.printOnReportEnd) {
			this.execute();
		}
	}

	public void setup(final PrintService printer, final AttributeSet lookupAttrs, final DocAttributeSet docAttrs, final PrintRequestAttributeSet printAttrs) {
		this.printService = printer;
		this.lookupAttrs = lookupAttrs;
		this.docAttrs = docAttrs;
		this.printAttrs = printAttrs;
	}

	public void execute() {
		// A looked-up service is stored, so later calls reuse it; lookup uses the attributes from
		// setup.
		if (this.printService == null) {
			try {
				this.printService = this.getPrintService(this.lookupAttrs);
			} catch (final PrintException e) {
				throw new RuntimeException(e);
			}
		}
		this.execute(this.printService, this.docAttrs, this.printAttrs);
	}

	/**
	 * Subclasses submit the document; the service is non-null by this point.
	 */
	protected abstract void execute(PrintService printService, DocAttributeSet docAttrs, PrintRequestAttributeSet printAttrs);

	/**
	 * Locates a print service using the given lookup attributes. If there is
	 * more than one matching print service available, then the default print
	 * service will be returned if its part of the list of found services.
	 */
	protected PrintService getPrintService(final AttributeSet lookupAttrs) throws PrintException {
		// With matches A and B and default B, B is returned; with default C, A is returned; with
		// only A matching, A is returned even if the default differs.
		PrintService defaultPrinter;
		PrintService[] printers;
		String serviceName;
		int len, i;

		defaultPrinter = PrintServiceLookup.lookupDefaultPrintService();
		printers = PrintServiceLookup.lookupPrintServices(this.getDocFlavor(), lookupAttrs);
		len = printers.length;
		// No service matches the flavor and attributes: fall back to the default, or fail if none
		// exists.
		if (len == 0) {
			if (defaultPrinter == null) {
				throw new PrintException("There is no current PrintService");
			} else {
				return defaultPrinter;
			}
		} else if (len > 1 && defaultPrinter != null) {
			serviceName = defaultPrinter.getName();
			if (serviceName != null) {
				// The default is matched by name among the found services.
				for (i = 0; i < len; i++) {
					if (serviceName.equals(printers[i].getName())) {
						return defaultPrinter;
					}
				}
			}
		}
		return printers[0];
	}

}
