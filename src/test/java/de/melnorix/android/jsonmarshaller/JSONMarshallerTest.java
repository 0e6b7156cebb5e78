/*
 * checks that JSONMarshaller and JSONUnmarshaller round-trip a stored game state. It also checks
 * that a server-style array with an unknown name, a quoted number and a null is read, then written
 * back with sorted keys.
 */
package de.melnorix.android.jsonmarshaller;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import de.melnorix.games.android.lines.StateStorage;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class JSONMarshallerTest {

    @Test
    public void gameStateSurvivesRoundTrip() throws Exception {
        HighscoreEntry entry = new HighscoreEntry();
        entry.setName("Ann");
        // beyond the int range, so it must travel through the long branches.
        entry.setPoints(1234567890123L);
        entry.setUuid("u-1");
        entry.setSent(true);
        entry.setTurns(7);
        StateStorage state = new StateStorage();
        state.setCurrentScore(entry);
        // written as nested arrays and read back by recursing over the int[] rows.
        state.setFieldState(new int[][]{{1, 0}, {0, 6}});
        state.setPreviewState(new int[]{2, 3, 4});
        state.setLatestName("Bea");
        StringWriter w = new StringWriter();
        JSONMarshaller.marshall(new JsonWriter(w), state);

        StateStorage back = JSONUnmarshaller.unmarshall(new JsonReader(new StringReader(w.toString())), StateStorage.class);
        assertArrayEquals(state.getFieldState(), back.getFieldState());
        assertArrayEquals(state.getPreviewState(), back.getPreviewState());
        assertEquals("Bea", back.getLatestName());
        // the text form of the entry covers its fields, sent included, so one comparison checks
        // the whole nested bean.
        assertEquals(entry.toString(), back.getCurrentScore().toString());
    }

    @Test
    public void serverArrayWithUnknownNamesAndNullsIsRead() throws Exception {
        // player_rank has no setter, so its nested object is skipped whole; name is null and
        // points is a quoted number.
        String json = "[{\"uuid\":\"a\",\"points\":\"12\",\"player_rank\":{\"x\":[1]},\"name\":null,\"submitDate\":99},{\"uuid\":\"b\"}]";
        List<HighscoreEntry> entries = JSONUnmarshaller.unmarshallArray(new JsonReader(new StringReader(json)), HighscoreEntry.class);
        assertEquals(2, entries.size());
        // nextLong of the gson JsonReader also accepts a quoted number, so "12" becomes 12.
        assertEquals(12, entries.get(0).getPoints());
        assertEquals(99, entries.get(0).getSubmitDate());
        assertEquals(null, entries.get(0).getName());
        assertEquals("b", entries.get(1).getUuid());

        StringWriter w = new StringWriter();
        JSONMarshaller.marshallArray(new JsonWriter(w), entries.toArray());
        // keys come out in alphabetical order, and the null name is written as null.
        assertTrue(w.toString().startsWith("[{\"balls\":0,\"duration\":0,\"name\":null,\"points\":12,"));
    }
}
