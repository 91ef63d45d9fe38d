// Stand-in printer for tests and README runs; it is not part of the library and never goes in its
// jar. A javax.print PrintServiceLookup (registered in META-INF/services) whose one service, also
// the default, writes the bytes of each print job to the file named by the system property
// "stub.printer.file", replacing what the file held.
package com.zaltefen.stubs.printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrintServiceLookup extends PrintServiceLookup {

    public static final String FILE_PROPERTY = "stub.printer.file";

    private static final PrintService SERVICE = new FilePrintService();

    /**
     * Ignores the flavor and the attributes and always returns the one service, whereas
     * PrintServiceLookup is meant to return only services that support them.
     */
    public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
        return getPrintServices();
    }

    public PrintService[] getPrintServices() {
        return new PrintService[] { SERVICE };
    }

    public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
        return new MultiDocPrintService[0];
    }

    public PrintService getDefaultPrintService() {
        return SERVICE;
    }

    static class FilePrintService implements PrintService {

        public String getName() {
            return "stub-file-printer";
        }

        public DocPrintJob createPrintJob() {
            return new FilePrintJob(this);
        }

        public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
        }

        public PrintServiceAttributeSet getAttributes() {
            return new HashPrintServiceAttributeSet();
        }

        public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
            return null;
        }

        public DocFlavor[] getSupportedDocFlavors() {
            return new DocFlavor[] { DocFlavor.INPUT_STREAM.AUTOSENSE };
        }

        public boolean isDocFlavorSupported(DocFlavor flavor) {
            return DocFlavor.INPUT_STREAM.AUTOSENSE.equals(flavor);
        }

        public Class<?>[] getSupportedAttributeCategories() {
            return new Class<?>[0];
        }

        public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
            return false;
        }

        public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
            return null;
        }

        public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
            return false;
        }

        public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
            return null;
        }

        public ServiceUIFactory getServiceUIFactory() {
            return null;
        }
    }

    static class FilePrintJob implements DocPrintJob {

        private final PrintService service;

        FilePrintJob(PrintService service) {
            this.service = service;
        }

        public PrintService getPrintService() {
            return service;
        }

        public PrintJobAttributeSet getAttributes() {
            return null;
        }

        public void addPrintJobListener(PrintJobListener listener) {
        }

        public void removePrintJobListener(PrintJobListener listener) {
        }

        public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
        }

        public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
        }

        /**
         * The request attributes are ignored, and no listener is told of the job's progress, since
         * the add methods above keep no listeners; a real DocPrintJob reports print job events to
         * them.
         */
        public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
            String file = System.getProperty(FILE_PROPERTY);
            if (file == null) {
                throw new PrintException("System property " + FILE_PROPERTY + " names no file");
            }
            try (InputStream in = (InputStream) doc.getPrintData(); OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            } catch (IOException e) {
                throw new PrintException(e);
            }
        }
    }
}
