/*
 * Checks Blob for bytes and Clob for text, held in memory or in a file as chosen by locateInMemory
 * or locateInFile before the first set. Values come from strings, byte arrays, input streams or
 * another Blob, and are read back through toString, getStream, subset and substring. Closing a
 * Clob located in a named file removes that file. Setting a Blob whose location was never chosen
 * fails with a CodedException.
 */
package com.zaltefen.fc.ix.lang.blob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.zaltefen.fc.ix.lang.CodedException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class BlobTest
{
    @Test
    public void byteAndTextInMemoryAndInFiles(@TempDir File dir) throws IOException {
        final Clob text = new Clob();
        text.locateInMemory();
        text.set("Hello, world");
        assertEquals(12, text.length());
        assertEquals("Hello, world", text.toString());
        final Blob bytes = new Blob();
        bytes.locateInFile();
        bytes.set(new byte[] { 1, 2, 3, 4, 5 });
        // locateInFile without a name creates a file, which getFilename reports; it holds exactly
        // the five bytes.
        assertEquals(5, new File(bytes.getFilename()).length());
        // subset(1, 4) includes the start and excludes the end, giving the bytes at indexes 1 to
        // 3.
        assertArrayEquals(new byte[] { 2, 3, 4 }, bytes.subset(1, 4).getStream().readAllBytes());
        final Blob copy = new Blob();
        copy.set(bytes);
        bytes.close();
        // the copy has a file of its own, so closing the first loses none of it
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, copy.getStream().readAllBytes());
        copy.close();
        final File named = new File(dir, "text.txt");
        final Clob file = new Clob();
        file.locateInFile(named.getPath());
        file.set(new ByteArrayInputStream("abc".getBytes()));
        assertEquals("abc", new String(Files.readAllBytes(named.toPath())));
        assertEquals("abc", file.toString());
        file.close();
        assertFalse(named.exists());
        // A Blob with no location chosen rejects stream input with code -100036.
        assertEquals(-100036, assertThrows(CodedException.class, () -> new Blob().set(new ByteArrayInputStream(new byte[1]))).getCode());
    }

    @Test
    public void textInFileIsDecodedAcrossBlocks() {
        // Under a UTF-8 default charset each é takes two bytes, so the 3001 bytes hold many
        // multi-byte characters that may straddle read blocks.
        final byte[] accents = ("a" + "é".repeat(1500)).getBytes();
        final Clob text = new Clob();
        text.locateInFile();
        text.set(new ByteArrayInputStream(accents));
        assertEquals(new String(accents), text.toString());
        text.close();
    }

    @Test
    public void textSubstringFromAnyStart() {
        final Clob text = new Clob();
        text.locateInMemory();
        text.set("Hello, world");
        assertEquals("Hello", text.substring(0, 5));
        // The end index is excluded: 7 to 12 gives "world".
        assertEquals("world", text.substring(7, 12));
    }
}
