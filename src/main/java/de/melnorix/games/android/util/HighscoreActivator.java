/*
 * Plugs the Lines entry type into the generic highscore service.
 */
package de.melnorix.games.android.util;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.service.HighscoreService;
import de.melnorix.games.android.lines.highscore.HighscoreEntry;

public class HighscoreActivator extends HighscoreService {

    @Override
    public Class<? extends BaseHighscoreEntry> getEntryClass() {
        // Gives the service this game's entry class whenever it asks which entry type to use.
        return HighscoreEntry.class;
    }
}
