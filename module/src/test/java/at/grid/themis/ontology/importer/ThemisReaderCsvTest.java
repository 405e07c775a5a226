/*
 * Writes a CSV text to a temporary file in UTF-8, reads it with ThemisReaderCsv and checks the
 * header and records it reports. The cases are a semicolon file with a quoted field containing a
 * comma, the choice between comma and tab, and an empty file.
 */
package at.grid.themis.ontology.importer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The CSV reader of the location/observation import: delimiter guess, header and rows. */
class ThemisReaderCsvTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same file in the per-test folder, so one test may read several
     * texts in turn.
     */
    private ThemisReaderCsv read(String text) throws Exception {
        File f = dir.resolve("import.csv").toFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        ThemisReaderCsv reader = new ThemisReaderCsv();
        reader.readFile(f);
        return reader;
    }

    @Test
    void readsSemicolonFileWithHeaderAndRows() throws Exception {
        // The quoted "Riss, groß" keeps its comma and loses its quotes. The first line becomes the
        // header and is not counted among the two records.
        ThemisReaderCsv r = read("Ort;Beschreibung;Code\nR1;\"Riss, groß\";A\nR2;Fleck;B\n");
        assertEquals(List.of("Ort", "Beschreibung", "Code"), r.getHeader());
        assertEquals(2, r.getRecords().size());
        assertEquals(List.of("R1", "Riss, groß", "A"), r.getRecords().get(0));
    }

    @Test
    void tabWinsOnlyWhenItSplitsMost() throws Exception {
        // In the first text the tab sits inside quotes, so the comma gives the split and the tab
        // stays in the field; in the second, tab is the only separator.
        assertEquals(List.of("a", "b\tc"), read("a,\"b\tc\"\n").getHeader());
        assertEquals(List.of("a", "b", "c"), read("a\tb\tc\n1\t2\t3\n").getHeader());
    }

    @Test
    void emptyFileGivesNoHeaderAndNoRows() throws Exception {
        // Empty text yields an empty header list and no records rather than an error.
        ThemisReaderCsv r = read("");
        assertEquals(List.of(), r.getHeader());
        assertEquals(0, r.getRecords().size());
    }
}
