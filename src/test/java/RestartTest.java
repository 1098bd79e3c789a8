import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A later start: the saved language is applied and the language list is skipped. */
public class RestartTest {

    @Test
    public void savedLanguageIsAppliedWithoutTheList() throws Exception {
        GameHarness.start("isEFIGS: true");
        byte[] record = new byte[46];
        record[1] = 3;   // German
        record[43] = 1;
        record[44] = 1;
        GameHarness.seedRecord(record);
        GameHarness.waitForList(Game.soundList);
        assertEquals(3, TextRenderer.currentLanguage);
        assertEquals(GameHarness.encoded(0, "TON AUS"), GameHarness.line(0, Game.soundList[1]));
        assertEquals(GameHarness.encoded(0, "NEUES SPIEL"), GameHarness.line(0, 7));
    }
}
