/*
 * Checks the WelraViaDds solver plugin: its version, the score of every card the leader can open
 * with, and scores after cards have already been played to the trick. The cards helper flattens
 * each answer into one string, so a single assertion compares the solver's whole card list,
 * including its order.
 */
package com.welravia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DdsPluginTest {
    /**
     * A deal in PBN form: "N:" followed by four space-separated hands, each written as
     * spades.hearts.diamonds.clubs.
     */
    private static final String DEAL =
            "N:QJ6.K652.J85.T98 873.J97.AT764.Q4 K5.T83.KQ9.A7652 AT942.AQ4.32.KJ3";
    private final AppHarness app = new AppHarness();

    private JSONObject solve(final String method, final String options) throws Exception {
        return app.call("WelraViaDds", method, options);
    }

    /** The solver's cards as "suit/rank/equals/score", in the order DDS gives them. */
    private static String cards(final JSONObject answer) throws Exception {
        final JSONArray cards = answer.getJSONObject("data").getJSONArray("cards");
        final List<String> found = new ArrayList<>();
        for (int i = 0; i < cards.length(); ++i) {
            final JSONObject card = cards.getJSONObject(i);
            found.add(card.getInt("suit") + "/" + card.getInt("rank") + "/"
                    + card.getInt("equals") + "/" + card.getInt("score"));
        }
        return String.join(" ", found);
    }

    @Test
    public void isAvailableAnswersTheSolversVersion() throws Exception {
        final JSONObject data = solve("isAvailable", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("2.9.0", data.getString("version"));
    }

    @Test
    public void solveLeadsScoresEveryCardOfTheLeader() throws Exception {
        final JSONObject answer = solve("solveLeads",
                "{\"pbn\":\"" + DEAL + "\",\"trump\":4,\"first\":3}");
        assertEquals("2/3/4/7 3/3/0/7 0/14/0/7 3/11/0/7 3/13/0/7 0/2/0/7 0/4/0/7 0/10/512/7"
                + " 1/14/0/6 1/4/0/6 1/12/0/6", cards(answer));
        // A request without pbn is called incomplete, while a deal of only two hands passes that
        // check and gets the calculation-failed message instead.
        assertEquals("Richiesta DDS incompleta.",
                AppHarness.error(solve("solveLeads", "{\"trump\":4,\"first\":3}")));
        assertEquals("Calcolo DDS fallito.", AppHarness.error(solve("solveLeads",
                "{\"pbn\":\"N:QJ6.K652.J85.T98 873.J97.AT764.Q4\",\"trump\":4,\"first\":3}")));
    }

    @Test
    public void solvePositionAnswersTheNextPlayersCards() throws Exception {
        // The ace of spades already played to the trick is removed from the last hand (AT942
        // becomes T942), so the pbn holds only cards still unplayed.
        final JSONObject oneCard = solve("solvePosition", "{\"pbn\":\"N:QJ6.K652.J85.T98"
                + " 873.J97.AT764.Q4 K5.T83.KQ9.A7652 T942.AQ4.32.KJ3\",\"trump\":4,\"first\":3,"
                + "\"currentSuits\":\"S\",\"currentRanks\":\"A\"}");
        assertEquals("0/6/0/6 0/12/2048/6", cards(oneCard));
        // With a second card, the 6 of spades, also removed from the first hand (QJ6 becomes QJ),
        // the answer covers the cards of the player after that one.
        final JSONObject twoCards = solve("solvePosition", "{\"pbn\":\"N:QJ.K652.J85.T98"
                + " 873.J97.AT764.Q4 K5.T83.KQ9.A7652 T942.AQ4.32.KJ3\",\"trump\":4,\"first\":3,"
                + "\"currentSuits\":\"SS\",\"currentRanks\":\"A6\"}");
        assertEquals("0/3/0/7 0/8/128/7", cards(twoCards));
        // "X" is not a suit letter, so the position call fails with its own message.
        assertEquals("Calcolo posizione DDS fallito.", AppHarness.error(solve("solvePosition",
                "{\"pbn\":\"" + DEAL + "\",\"trump\":4,\"first\":3,"
                + "\"currentSuits\":\"X\",\"currentRanks\":\"A\"}")));
    }
}
