/*
 * Writes report text and images into a PDF file, choosing the font size so that a given number of
 * character columns fills a page width in centimetres. startReport must run first, because it
 * sizes the font and page and opens the document that later calls write into. Text gathers in one
 * paragraph, while line feeds and page breaks wait in a queue that the next print flushes ahead of
 * its text; endReport or cancelReport closes the file.
 */
package com.zaltefen.fc.ix.addon.report;

import com.zaltefen.fc.ix.report.output.ReportOutput;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PDFReportOutput implements ReportOutput {

    protected File outputFile;
    protected int columnsPerPage;
    protected float cmPageWidth;
    protected float ascent;
    protected float charWidth;
    protected float charHeight;
    protected com.lowagie.text.Document document;
    protected com.lowagie.text.Paragraph paragraph;
    /**
     * Queued line feeds and page breaks, added to the paragraph only by the next print or flush,
     * so trailing ones can be dropped.
     */
    protected ArrayList pendingChunks = new ArrayList(5);
    protected com.lowagie.text.pdf.PdfWriter pdfWriter;
    /**
     * Created on the first image; weak keys let a converted PDF image be reused while its AWT
     * image stays reachable.
     */
    protected java.util.Map imageCache;
    protected com.lowagie.text.pdf.BaseFont baseFont;
    protected int currentLineLen;
    protected int maxLineLen;

    public PDFReportOutput(int columsPerPage, float cmPageWidth, String fontName, String encoding, boolean embeddedFont) {
        this(columsPerPage, cmPageWidth, createBaseFont(fontName, encoding, embeddedFont));
    }

    /**
     * The temporary file is deleted when the JVM exits, so it must be read through getOutputFile
     * before then.
     */
    public PDFReportOutput(int columsPerPage, float cmPageWidth, com.lowagie.text.pdf.BaseFont baseFont) {
        this(createTempFile(), columsPerPage, cmPageWidth, baseFont);
        outputFile.deleteOnExit();
    }

    public PDFReportOutput(File outputFile, int columnsPerPage, float cmPageWidth, String fontName, String encoding, boolean embeddedFont) {
        this(outputFile, columnsPerPage, cmPageWidth, createBaseFont(fontName, encoding, embeddedFont));
    }

    public PDFReportOutput(File outputFile, int columnsPerPage, float cmPageWidth, com.lowagie.text.pdf.BaseFont baseFont) {
        this.outputFile = outputFile;
        this.columnsPerPage = columnsPerPage;
        this.cmPageWidth = cmPageWidth;
        this.baseFont = baseFont;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void startReport(int leftMargin, int topMargin, int bottomMargin, int pageLength, char topOfPageCharacter) {
        try {
            float fontSize = getFontSize();
            com.lowagie.text.Font font = new com.lowagie.text.Font(baseFont, fontSize, com.lowagie.text.Font.NORMAL);
            ascent = baseFont.getAscentPoint("W", fontSize);
            charWidth = baseFont.getWidthPoint('W', fontSize);
            charHeight = font.getCalculatedLeading(1);
            // Width is the column count times the width of 'W', rounded up, and height is
            // pageLength lines plus half a line; 80 columns of a 7.5-point 'W' give 600 points.
            com.lowagie.text.Rectangle pageSize = new com.lowagie.text.Rectangle((float)Math.ceil(charWidth * columnsPerPage), (charHeight * pageLength) + (0.5f * charHeight));
            // Margins are counted in characters and lines and converted to points; the right
            // margin is zero.
            document = new com.lowagie.text.Document(pageSize, leftMargin * charWidth, 0, topMargin * charHeight, bottomMargin * charHeight);
            pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(document, new java.io.FileOutputStream(outputFile));
            document.open();
            paragraph = new com.lowagie.text.Paragraph(charHeight, null, font);
            maxLineLen = columnsPerPage - leftMargin;
        } catch (com.lowagie.text.DocumentException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void cancelReport() {
        // If closing fails, the partly written file is deleted and the error is not passed on.
        if (document != null) {
            try {
                document.close();
            } catch (Exception ex) {
                outputFile.delete();
            }
        }
    }

    public void endReport() {
        if (document != null) {
            // Text still held in the paragraph is written before closing; queued line feeds are
            // dropped, as in newPage, since they would open a page after the last one.
            pendingChunks.clear();
            addParagraph();
            document.close();
        }
    }

    public void newPage(int pageNumber) {
        // Page 1 needs no break because opening the document started it; queued line feeds are
        // dropped rather than written at the foot of the old page.
        if (pageNumber > 1) {
            pendingChunks.clear();
            pendingChunks.add(com.lowagie.text.Chunk.NEXTPAGE);
            currentLineLen = 0;
            addParagraph();
        }
    }

    void addParagraph() {
        addPendingChunks();
        try {
            document.add(paragraph);
        } catch (com.lowagie.text.DocumentException ex) {
            throw new RuntimeException(ex);
        }
        paragraph.clear();
    }

    void addPendingChunks() {
        for (int i = 0, size = pendingChunks.size(); i < size; i++) {
            paragraph.add((com.lowagie.text.Chunk)pendingChunks.get(i));
        }
        pendingChunks.clear();
    }

    /**
     * Queued line feeds go in before the text, then the text is cut to the room left on the line;
     * with maxLineLen 78 and 75 characters printed, "hello" becomes "hel".
     */
    public void print(String text) {
        addPendingChunks();
        int len = text.length();
        int available = maxLineLen - currentLineLen;
        if (len > available) {
            len = available;
            text = text.substring(0, available);
        }
        currentLineLen += len;
        paragraph.add(new com.lowagie.text.Chunk(text));
    }

    public void print(int column, int line, Object data) {
        // Only AWT images are drawn, at an absolute column and line position; any other data is
        // ignored.
        if (data instanceof Image) {
            com.lowagie.text.Image img = null;
            if (imageCache == null) {
                imageCache = new java.util.WeakHashMap();
            } else {
                img = (com.lowagie.text.Image)imageCache.get(data);
            }
            if (img == null) {
                try {
                    img = com.lowagie.text.Image.getInstance((Image)data, null);
                } catch (com.lowagie.text.BadElementException ex) {
                    throw new RuntimeException(ex);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                imageCache.put(data, img);
            }
            setImageXY(img, column, line);
            try {
                document.add(img);
            } catch (com.lowagie.text.DocumentException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    public void printLeftMargin() {
    }

    public void printTopMargin() {
    }

    public void printBottomMargin(int remainingLines, boolean ejectingLastPage) {
    }

    /**
     * The line feeds reach the PDF only with the next printed text or flush; newPage and endReport
     * drop them.
     */
    public void skipLines(int lines) {
        for (int i = 0; i < lines; i++) {
            pendingChunks.add(com.lowagie.text.Chunk.NEWLINE);
        }
        currentLineLen = 0;
    }

    protected void setImageXY(com.lowagie.text.Image image, int column, int line) {
        image.setAbsolutePosition((column - 1) * charWidth, document.getPageSize().getHeight() - (((line - 1) * charHeight) + image.getHeight() + (charHeight - ascent)));
    }

    /**
     * The target width is the page width in points (72 per inch, 2.54 cm per inch) divided by the
     * columns; the size rises from 1 in steps of 0.5 until the 'W' width reaches it. For 21 cm and
     * 80 columns the target is about 7.44 points, and a font whose 'W' is 0.6 of its size returns
     * 12.5.
     */
    protected float getFontSize() {
        float desiredFontWidth = 72 * (cmPageWidth / 2.54f) / (float)columnsPerPage;
        float fontSize = 1;
        float diff = Float.MAX_VALUE;
        while (true) {
            float d = desiredFontWidth - baseFont.getWidthPoint('W', fontSize);
            if (d > 0 && d < diff) {
                diff = d;
            } else {
                break;
            }
            fontSize += 0.5f;
        }
        return fontSize;
    }

    /**
     * A "classpath:" name is resolved as a resource relative to this class and replaced by its
     * URL, failing with IllegalArgumentException if absent; checked font errors are rethrown
     * unchecked.
     */
    static com.lowagie.text.pdf.BaseFont createBaseFont(String fontName, String encoding, boolean embedded) {
        try {
            if (fontName.startsWith("classpath:")) {
                java.net.URL u = PDFReportOutput.class.getResource(fontName.substring("classpath:".length()));
                if (u == null)
                    throw new IllegalArgumentException("Font can not be found: " + fontName);
                else
                    fontName = u.toString();
            }
            return com.lowagie.text.pdf.BaseFont.createFont(fontName, encoding, embedded);
        } catch (com.lowagie.text.DocumentException ex) {
            throw new RuntimeException(ex);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    static File createTempFile() {
        try {
            return File.createTempFile("report-output", ".pdf");
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }
}
