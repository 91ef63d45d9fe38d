/*
 * Drives Report subclasses through complete runs and checks the text they produce on each output:
 * a file (fresh or appended), a pipe, the screen, a printer and PDF. A report is configured in its
 * constructor or before start, receives rows through outputTo and prints them in execute. execute
 * calls the on… hooks: onParamLoad copies each row into fields, then the header, group, row,
 * trailer and last-row hooks print. With setReportOrdering the rows are sorted by the group
 * hierarchy first; without it they keep arrival order, and a group closes whenever its value
 * changes. SalesReport and EXPECTED form the shared fixture that most tests compare line by line.
 */
package com.zaltefen.fc.ix.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertLinesMatch;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zaltefen.fc.ix.addon.report.PDFReportOutput;
import com.zaltefen.fc.ix.application.AppFactory;
import com.zaltefen.fc.ix.application.Application;
import com.zaltefen.fc.ix.lang.Decimal;
import com.zaltefen.fc.ix.lang.Int;
import com.zaltefen.fc.ix.lang.Record;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ReportTest {

    @TempDir
    File dir;

    /**
     * One application shared by all tests supplies the error handler and output factory that every
     * Report constructor takes.
     */
    static Application app = AppFactory.create("report-test", "");

    /**
     * REPORT sales(region, dept, item, amount) ORDER BY region, dept DESC, with both groups used,
     * group and report-wide aggregates, on pages of 13 lines.
     */
    static class SalesReport extends Report {
        String region;
        String dept;
        String item;
        Decimal amount = new Decimal(8, 2);

        /**
         * Each aggregate reads the current row's amount through getValue. As EXPECTED shows, the
         * dept functions restart for each dept and regionSum for each region.
         */
        SumFunction deptSum = new SumFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        CountFunction deptCount = new CountFunction();
        SumFunction regionSum = new SumFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        SumFunction sum = new SumFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        CountFunction count = new CountFunction();
        AverageFunction avg = new AverageFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        MinimumFunction min = new MinimumFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        MaximumFunction max = new MaximumFunction() {
            public Decimal getValue() {
                return amount;
            }
        };
        // PERCENT(*) WHERE amount > 10
        PercentFunction over10 = new PercentFunction() {
            // A row counts only when this is true: 20, 15 and 12 of the six amounts qualify,
            // giving 50%.
            public boolean whereCondition() {
                return amount.greater(Decimal.valueOf(10));
            }
        };

        SalesReport() {
            super(app.getErrorHandler(), app.getReportOutputFactory());
            // The field names fix the order in which onParamLoad reads values, and they are the
            // names the group hierarchy refers to.
            setFieldNames("region", "dept", "item", "amount");
            setReportOrdering();
            // The booleans mark descending keys, so regions sort North before South while depts
            // run Tools before Food. Rows within a dept keep their arrival order.
            setGroupHierarchy(new String[] { "region", "dept" }, new boolean[] { false, true });
            setUsedGroups("region", "dept");
            setLeftMargin(0);
            setTopMargin(1);
            setBottomMargin(1);
            setPageLength(13);
            setHeaderLines(2);
            setTrailerLines(1);
            // Functions registered with a group name restart with that group; those without one
            // run over the whole report.
            addReportFunction("dept", deptSum);
            addReportFunction("dept", deptCount);
            addReportFunction("region", regionSum);
            addReportFunction(sum);
            addReportFunction(count);
            addReportFunction(avg);
            addReportFunction(min);
            addReportFunction(max);
            addReportFunction(over10);
        }

        void run() {
            // start comes before the rows and execute after them. Rows may arrive in any order,
            // because execute sorts them.
            start();
            outputTo(new Record("South", "Food", "rice", Decimal.valueOf(4)));
            outputTo(new Record("North", "Tools", "saw", Decimal.valueOf(20)));
            outputTo(new Record("North", "Food", "bread", Decimal.valueOf(3)));
            outputTo(new Record("South", "Garden", "hose", Decimal.valueOf(15)));
            outputTo(new Record("North", "Tools", "hammer", Decimal.valueOf(12)));
            outputTo(new Record("South", "Food", "beans", Decimal.valueOf(6)));
            execute();
        }

        /**
         * Values are read in field-name order, and each getter moves on to the next value.
         */
        protected void onParamLoad(Record r) {
            region = r.getString();
            dept = r.getString();
            item = r.getString();
            amount.set(r.getDecimal());
        }

        protected void onFirstPageHeader() {
            println("SALES BY REGION");
            print("ITEM");
            // Columns are 1-based: "ITEM" plus seven blanks ends at 11, so AMOUNT starts at column
            // 12.
            goToColumn(12);
            println("AMOUNT");
        }

        protected void onPageHeader() {
            println("SALES, page ", Int.format(getPageNumber(), "<<&"));
            print("ITEM");
            goToColumn(12);
            println("AMOUNT");
        }

        protected void onBeforeGroup(String group) {
            if (group.equals("region")) {
                println("Region ", region);
            } else {
                // When fewer than three body lines remain, this starts a new page so a dept header
                // is never left alone. That is why page 2 ends with two blank lines.
                needLines(3);
                println(" ", dept);
            }
        }

        protected void onEveryRow() {
            print("  ", item);
            goToColumn(12);
            // The Decimal(8, 2) prints right-aligned in its display width of 10, so each amount
            // ends at column 21.
            println(amount);
        }

        protected void onAfterGroup(String group) {
            if (group.equals("dept")) {
                // "<<&" left-aligns the count. "###&.&&" gives the dept sum a width of 7, as in "
                // 32.00".
                println("  ", Int.format(deptCount.getCount(), "<<&"), " items ", deptSum.getSum().format("###&.&&"));
            } else {
                println("Total ", region, " ", regionSum.getSum().format("###&.&&"));
                // A blank line follows each region total.
                println();
            }
        }

        protected void onPageTrailer() {
            println("-- ", Int.format(getPageNumber(), "<<&"), " --");
        }

        protected void onLastRow() {
            // The last-row summary runs after the final group closes, on the last page before its
            // trailer.
            println("Count ", Int.format(count.getCount(), "<<&"), " sum ", sum.getSum().format("<<&.&&"), " avg ", avg.getAvg().format("<<&.&&"));
            println("Min ", min.getMin().format("<<&.&&"), " max ", max.getMax().format("<<&.&&"), " over 10: ", over10.getPercent().format("<<&.&&"), "%");
        }
    }

    // Three pages of 13 lines: top margin, header, 8 body lines (the dept header needs 3, so page 2
    // is padded), trailer, bottom margin.
    static final List EXPECTED = Arrays.asList(
        "",
        "SALES BY REGION",
        "ITEM       AMOUNT",
        "Region North",
        " Tools",
        "  saw           20.00",
        "  hammer        12.00",
        "  2 items   32.00",
        " Food",
        "  bread          3.00",
        "  1 items    3.00",
        "-- 1 --",
        "",
        "",
        "SALES, page 2",
        "ITEM       AMOUNT",
        "Total North   35.00",
        "",
        "Region South",
        " Garden",
        "  hose          15.00",
        "  1 items   15.00",
        "",
        "",
        "-- 2 --",
        "",
        "",
        "SALES, page 3",
        "ITEM       AMOUNT",
        " Food",
        "  rice           4.00",
        "  beans          6.00",
        "  2 items   10.00",
        "Total South   25.00",
        "",
        "Count 6 sum 60.00 avg 10.00",
        "Min 3.00 max 20.00 over 10: 50.00%",
        "-- 3 --",
        "");

    static List lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void groupsAndAggregatesGoToAFileWhichCanBeAppended() throws Exception {
        File f = new File(dir, "sales.txt");
        SalesReport r = new SalesReport();
        r.setOutputToFile(f.getPath());
        r.run();
        assertLinesMatch(EXPECTED, lines(f));

        // The second report opens the same file with append set, so the file must hold two full
        // copies.
        r = new SalesReport();
        r.setOutputToFile(f.getPath(), true);
        r.run();
        List twice = new ArrayList(EXPECTED);
        twice.addAll(EXPECTED);
        assertLinesMatch(twice, lines(f));
    }

    @Test
    public void trailerAfterAFullBodyKeepsTheLeftMargin() throws Exception {
        // Page 1 ends because its body is full; every printed line starts with the margin.
        File f = new File(dir, "margin.txt");
        SalesReport r = new SalesReport();
        r.setLeftMargin(2);
        r.setOutputToFile(f.getPath());
        r.run();
        List margined = new ArrayList();
        for (Object line : EXPECTED) {
            // Empty lines stay empty, because the margin goes only before printed text.
            margined.add(((String) line).isEmpty() ? "" : "  " + line);
        }
        assertLinesMatch(margined, lines(f));
    }

    @Test
    public void pipeRunsTheCommandWithoutAShell() throws Exception {
        // The quoted name stays one argument; the command's own output is not read.
        File f = new File(dir, "piped out.txt");
        SalesReport r = new SalesReport();
        // tee copies the piped report text into the file.
        r.setOutputToPipe("tee '" + f.getPath() + "'");
        r.run();
        // The report does not wait for the command, so its file is polled.
        for (int i = 0; i < 100 && !(f.exists() && lines(f).equals(EXPECTED)); i++) {
            // The file is polled up to 100 times, 100 ms apart: about ten seconds.
            Thread.sleep(100);
        }
        assertLinesMatch(EXPECTED, lines(f));
    }

    @Test
    public void screenIsTheDefaultOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            // The first report names no output and the second picks the screen explicitly; both
            // must write to System.out.
            new SalesReport().run();
            SalesReport r = new SalesReport();
            r.setOutputToScreen();
            r.run();
            // Ending the report must leave System.out open.
            System.out.print("open");
        } finally {
            System.setOut(out);
        }
        List twice = new ArrayList(EXPECTED);
        twice.addAll(EXPECTED);
        twice.add("open");
        // The -1 limit keeps empty trailing pieces, so each copy's final empty line survives and
        // "open" is the last piece.
        assertLinesMatch(twice, Arrays.asList(bytes.toString().split("\\R", -1)));
    }

    @Test
    public void printerHandsTheTextToTheDefaultPrintService() throws Exception {
        // The stand-in printer under stubs/ writes each job to the file this property names.
        File f = new File(dir, "printed.txt");
        System.setProperty("stub.printer.file", f.getPath());
        try {
            SalesReport r = new SalesReport();
            r.setOutputToPrinter();
            r.run();
        } finally {
            // The property is cleared even if the run throws, so it cannot affect later tests.
            System.clearProperty("stub.printer.file");
        }
        assertLinesMatch(EXPECTED, lines(f));
    }

    @Test
    public void pdfHoldsTheTextAndTheImageInsideThePage() throws Exception {
        File f = new File(dir, "sales.pdf");
        final BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        SalesReport r = new SalesReport() {
            protected void onFirstPageHeader() {
                print(1, 1, image);
                super.onFirstPageHeader();
            }
        };
        // PDF output using the Courier font with CP1252 encoding.
        r.setOutput(new PDFReportOutput(f, 80, 21f, BaseFont.COURIER, BaseFont.CP1252, false));
        r.run();

        PdfReader reader = new PdfReader(f.getPath());
        // The PDF breaks into three pages, just as the text output does.
        assertEquals(3, reader.getNumberOfPages());
        PdfTextExtractor text = new PdfTextExtractor(reader);
        assertTrue(text.getTextFromPage(1).contains("SALES BY REGION"));
        assertTrue(text.getTextFromPage(2).contains("Total North   35.00"));
        assertTrue(text.getTextFromPage(3).contains("Min 3.00 max 20.00 over 10: 50.00%"));

        // Column 1, line 1 is the page's top left cell: x is 0 and the image's top lies within the
        // first line, below the page's top edge.
        float height = reader.getPageSize(1).getHeight();
        // One line band is taken as the page height divided by 13.5, and the image top must fall
        // inside the first band.
        float lineHeight = height / 13.5f;
        // PDF places the 8×8 image with the matrix "8 0 0 8 x y cm". y is its lower edge, since
        // PDF coordinates grow upward, hence adding 8 below.
        Matcher m = Pattern.compile("8 0 0 8 (\\S+) (\\S+) cm").matcher(new String(reader.getPageContent(1), "ISO-8859-1"));
        assertTrue(m.find());
        assertEquals(0f, Float.parseFloat(m.group(1)));
        float top = Float.parseFloat(m.group(2)) + 8;
        assertTrue(top <= height && top > height - lineHeight, top + " in " + height);
    }

    @Test
    public void emptyReportCancelsItsOutput() throws Exception {
        File f = new File(dir, "empty.txt");
        Files.write(f.toPath(), "kept\n".getBytes());
        SalesReport r = new SalesReport();
        r.setOutputToFile(f.getPath(), true);
        r.start();
        r.execute();
        // A report that received no rows must write nothing, not even margins or headers, leaving
        // the appended file as it was.
        assertEquals("kept\n", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void orderingMergesTheSortedRunsOfMoreThanAThousandRows() throws Exception {
        // 2500 rows are sorted in three temp files and merged back, ORDER BY k DESC.
        final List seen = new ArrayList();
        Report r = new Report(app.getErrorHandler(), app.getReportOutputFactory()) {
            protected void onParamLoad(Record row) {
                seen.add(row.getObject());
            }
        };
        r.setFieldNames("k");
        r.setReportOrdering();
        r.setGroupHierarchy(new String[] { "k" }, new boolean[] { true });
        r.setOutputToFile(new File(dir, "sorted.txt").getPath());
        r.start();
        List keys = new ArrayList();
        for (int n = 0; n < 2500; n++) {
            // 37 and 2500 share no factor, so n·37 mod 2500 runs over 0..2499 in scattered order.
            // Halving gives each key 0..1249 twice, so duplicates must survive the merge.
            keys.add(Integer.valueOf(n * 37 % 2500 / 2));
            r.outputTo(new Record(keys.get(n)));
        }
        // Values loaded before execute are discarded, so only the rows delivered by execute are
        // compared.
        seen.clear();
        r.execute();
        // The expected order is descending, matching the true flag for k.
        keys.sort(Collections.reverseOrder());
        assertEquals(keys, seen);
    }

    @Test
    public void rowsPrintAsTheyComeWithoutOrderingOrReportAggregates() throws Exception {
        final StringBuffer events = new StringBuffer();
        Report r = new Report(app.getErrorHandler(), app.getReportOutputFactory()) {
            String g;

            protected void onParamLoad(Record row) {
                g = row.getString();
            }

            protected void onBeforeGroup(String group) {
                events.append("(").append(g);
            }

            protected void onEveryRow() {
                events.append(".");
            }

            protected void onAfterGroup(String group) {
                events.append(g).append(")");
            }
        };
        r.setFieldNames("g");
        // Without setReportOrdering, each change of g closes a group: a, a, b, a forms three
        // groups. onAfterGroup still sees the closing group's last row, so it prints a, not the
        // next row's b.
        r.setGroupHierarchy(new String[] { "g" }, new boolean[] { false });
        r.setUsedGroups("g");
        r.setOutputToFile(new File(dir, "plain.txt").getPath());
        r.start();
        String[] rows = { "a", "a", "b", "a" };
        for (int i = 0; i < rows.length; i++) {
            r.outputTo(new Record(rows[i]));
        }
        r.execute();
        assertEquals("(a..a)(b.b)(a.a)", events.toString());
    }

    @Test
    public void blockWrapsAtTheMarginWithoutLosingText() throws Exception {
        File f = new File(dir, "block.txt");
        Report r = new Report(app.getErrorHandler(), app.getReportOutputFactory()) {
            protected void onEveryRow() {
                // The block wraps at 10 columns and also breaks at \n: 16 characters split into 10
                // and 6, and the 20-character line into two lines of 10.
                printBlock("abcdefghijklmnop\nqrstuvwxyz0123456789", 10);
            }
        };
        r.setFieldNames("k");
        r.setLeftMargin(0);
        r.setTopMargin(0);
        r.setOutputToFile(f.getPath());
        r.start();
        r.outputTo(new Record("x"));
        r.execute();
        // The pattern allows trailing blanks on the short line, and only the first four lines are
        // compared.
        assertLinesMatch(Arrays.asList("abcdefghij", "klmnop\\s*", "qrstuvwxyz", "0123456789"), lines(f).subList(0, 4));
    }
}
